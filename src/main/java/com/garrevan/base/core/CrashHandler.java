package com.garrevan.base.core;

import android.content.Context;
import android.util.Log;

import com.garrevan.base.util.LogUtils;

/**
 * 未捕获异常处理：记录崩溃日志，再交给系统默认的处理
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtils.logError(TAG, "crash in " + context.getPackageName() + " thread " + thread.getName() + ": "
				+ Log.getStackTraceString(ex));
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
