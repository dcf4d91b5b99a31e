package com.ixritec.ralvitra.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * 当前进程的信息
 */
public final class DeviceInfo {

    private static String processName = null;

    private DeviceInfo() {
    }

    /**
     * 当前进程名，如 包名 或 包名:CloudService
     *
     * @param useCache 为true时使用上次查到的进程名
     */
    public static String getProcessName(boolean useCache, Context context) {
        if (useCache && processName != null) {
            return processName;
        }
        String name = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    name = info.processName;
                    break;
                }
            }
        }
        if (name == null) {
            name = context.getPackageName();
        }
        processName = name;
        return name;
    }
}
