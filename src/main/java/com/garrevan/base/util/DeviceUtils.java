package com.garrevan.base.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

/**
 * 设备及进程信息
 *
 */
public class DeviceUtils {
	private static String processName;

	/**
	 * 当前进程名
	 *
	 * @param useCache 使用上次取得的进程名
	 */
	public static String getCurrentProcessName(boolean useCache, Context context) {
		if (useCache && processName != null) {
			return processName;
		}
		String name = null;
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null && am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.pid == pid) {
					name = info.processName;
					break;
				}
			}
		}
		if (name == null) {
			name = Application.getProcessName();
		}
		processName = name;
		return name;
	}
}
