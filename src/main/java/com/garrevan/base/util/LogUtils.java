package com.garrevan.base.util;

import android.util.Log;

import com.garrevan.base.define.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志打印统一入口：输出到logcat，initLogFile()之后同时写入Constant.logDir下按天归档的文件
 */
public class LogUtils {
	// 日志文件保存天数
	private static final int LOG_SAVE_DAYS = 3;
	private static final String FILE_PREFIX = "app";

	private static boolean logToFile = false;

	public static void initLogFile() {
		if (Constant.logDir == null) {
			return;
		}
		File dir = new File(Constant.logDir);
		logToFile = dir.exists() || dir.mkdirs();
	}

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logWarn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void logError(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	/**
	 * 删除保存天数以前的日志文件
	 */
	public static void deleteOldLogs() {
		if (Constant.logDir == null) {
			return;
		}
		File[] files = new File(Constant.logDir).listFiles();
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - LOG_SAVE_DAYS * 24L * 60 * 60 * 1000;
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(FILE_PREFIX) && f.lastModified() < oldest) {
				f.delete();
			}
		}
	}

	private static void write(int level, String tag, String msg) {
		if (msg == null) {
			msg = "null";
		}
		Log.println(level, tag, msg);
		if (logToFile) {
			writeToFile(tag, msg);
		}
	}

	private static synchronized void writeToFile(String tag, String msg) {
		Date now = new Date();
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
		File file = new File(Constant.logDir, FILE_PREFIX + day + ".txt");
		try (FileWriter w = new FileWriter(file, true)) {
			w.write(time + " " + tag + " " + msg + "\r\n");
		} catch (IOException e) {
			Log.e("LogUtils", "write log file error:" + e.getMessage());
		}
	}
}
