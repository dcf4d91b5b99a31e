/*
 * Singleton that appends timestamped message lines, without a tag, to a per-day, per-process text
 * file under a static directory, reporting its own status through BleLogger. The enabled flag only
 * gates createLogFile. It is false at construction, so no file exists until configure enables
 * logging with a new directory or a later writeLog call creates it. Once logFile is set, writeLog
 * keeps appending to it even if configure later turns enabled off. Pruning of old files is static
 * and works on whichever directory is current.
 */
package com.ralvitra.bleconfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class ModelLogger {
    /**
     * Static and shared: configure replaces it through the instance, and static deleteOldLogs
     * reads it.
     */
    private static String logDir =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/ralvitraBleConfig/ModelLog";

    private File logFile;

    /**
     * Cached process-name suffix, with colons stripped before it goes into the file name.
     */
    private String processName;

    private boolean enabled = false;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ModelLogger instance = null;

    /**
     * enabled is still false here, so this createLogFile call returns at once.
     */
    private ModelLogger() {
        createLogFile();
    }

    public static ModelLogger getInstance() {
        if(instance == null) {
            synchronized (ModelLogger.class) {
                if(instance == null) {
                    instance = new ModelLogger();
                }
            }
        }
        return instance;
    }

    private void createLogFile() {
        if (!enabled) {
            return;
        }
        final String tag = "ModelLog";
        File file = new File(logDir);
        if (!file.exists()) {
            Log.i(tag, "Create log path:" + logDir);
            file.mkdirs();
        }

        if (processName == null) {
            processName = getProcessName(AppContext.context);
            if (processName != null) {
                processName = processName.replaceAll(":","");
            }
        }

        if (processName != null) {
            // The file name is ModelLog, then yyyyMMdd, then the process suffix. The date is fixed
            // when the file is created and writeLog never compares it to today, so lines keep
            // going to this file until it goes missing or configure switches directory.
            String logName = tag + formatDate(Calendar.getInstance()) + processName + ".txt";
            logFile = new File(logDir + File.separator + logName);
            if(!logFile.exists()){
                BleLogger.error(tag, "Create log file:" + logName);
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            BleLogger.debug(tag, "createLogFile mProcessName null");
        }
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * A new file is made here only when enabled and logDir differs from the current one; otherwise
     * creation waits for the first writeLog. Pruning then runs on the resulting directory whether
     * or not logging is enabled, and is skipped for deleteDays <= 0.
     */
    public void configure(boolean enabled, int deleteDays,String logDir) {
        this.enabled = enabled;

        if(enabled){
            if(!TextUtils.isEmpty(logDir)){
                if(!this.logDir.equals(logDir)){
                    this.logDir=logDir;
                    this.createLogFile();
                }
            }
        }

        deleteOldLogs(deleteDays);
    }

    /**
     * Synchronized on the instance so that appends and file re-creation don't interleave. Each
     * successful write also emits a BleLogger debug line, which goes to BleLogger's own file when
     * its file logging is on.
     */
    public synchronized void writeLog(String content) {
        String tag = "ModelLog";
        Calendar cal = Calendar.getInstance();
        String info = formatLogLine(content, cal);

        try {
            if(logFile==null) createLogFile();
            if(logFile==null){
                BleLogger.debug(tag, "createLogFile error");
                return;
            }
            // Recreates the file if it was deleted after it was opened; the second check covers
            // creation failing, or being skipped while disabled.
            if(!logFile.exists()) createLogFile();
            if(!logFile.exists()) {
                BleLogger.debug(tag, "writeFileToSD file not exist");
                return;
            }

            RandomAccessFile randomFile = new RandomAccessFile(logFile,"rw");
            //将写文件指针移动到文件尾。
            randomFile.seek(logFile.length());
            randomFile.write(info.getBytes());
            randomFile.close();
            BleLogger.debug(tag, "writeFileToSD 写入完毕");
        }catch(Exception e){
            // String concatenation turns a null exception message into the text null.
            BleLogger.error(tag, ""+e.getMessage());
        }
    }

    //日期格式
    private static String formatDate(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        int mon = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        sb.append(cal.get(Calendar.YEAR));
        sb.append(mon < 10 ? ("0" + mon) : mon);
        sb.append(day < 10 ? ("0" + day) : day);
        return sb.toString();
    }

    /**
     * Returns the text after the last colon of this process's name, or an empty string when
     * context is null or no pid matches.
     */
    private static String getProcessName(Context context) {
        if (context == null) {
            Log.e("ModelLog", "no context when init log");
            return "";
        } else {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess :
                    mActivityManager.getRunningAppProcesses()) {

                if (appProcess.pid == pid) {
                    String[] strs = appProcess.processName.split(":");
                    return strs[strs.length - 1];
                }
            }
        }
        return "";
    }

    /**
     * Same retention rule as BleLogger.deleteOldLogs, applied to this logger's directory: any file
     * whose name lacks one of the last N yyyyMMdd strings is deleted.
     */
    public static void deleteOldLogs(int log_retention_days) {
        if (log_retention_days <= 0) return;
        final String tag = "ModelLog";
        File file = new File(logDir);
        File[] files = null;
        if (file.exists())
            files = file.listFiles();
        if (files == null) return;
        String[] ss = new String[log_retention_days];
        boolean find;
        long current = System.currentTimeMillis();
        for (int i = 0; i < log_retention_days; i++)
            ss[i] = formatMillis(current - 1000L * 60 * 60 * 24 * i);
        for (File f : files) {
            if (f.isDirectory()) continue;
            String name = f.getName();
            find = false;
            for (int i = 0; i < log_retention_days; i++)
                if (name.contains(ss[i])) {
                    find = true;
                    break;
                }
            if (!find)
                Log.i(tag, "删除的log文件名称为：" + f.getName() + "----" + f.delete());
        }
    }

    //毫秒格式化日期
    public static String formatMillis(long l) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(l);
        return formatDate(cal);
    }

    //完整的log格式！！！
    private static String formatLogLine(String message, Calendar cal) {
        //格式化log字符串
        StringBuilder sb = new StringBuilder();
        // Minutes and seconds are zero-padded; year, month, day, hour and millis are not.
        StringBuilder sb1 = new StringBuilder();

        sb1.append(cal.get(Calendar.YEAR));
        sb1.append("-");
        sb1.append(cal.get(Calendar.MONTH) + 1);
        sb1.append("-");
        sb1.append(cal.get(Calendar.DAY_OF_MONTH));
        sb1.append(" ");
        sb1.append(cal.get(Calendar.HOUR_OF_DAY));
        sb1.append(":");
        sb1.append(cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : cal.get(Calendar.MINUTE));
        sb1.append(":");
        sb1.append(cal.get(Calendar.SECOND) < 10 ? ("0" + cal.get(Calendar.SECOND)) : cal.get(Calendar.SECOND));
        sb1.append(".");
        sb1.append(cal.get(Calendar.MILLISECOND));
        // A null message yields an empty string, so writeLog appends zero bytes.
        if (message != null) {
            sb.append(sb1);
            sb.append(" ");
            sb.append(message);
            sb.append("\r\n");
        }
        return sb.toString();
    }

}
