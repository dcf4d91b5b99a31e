/*
 * Static logger that echoes tagged messages to Logcat and, when file logging is on, appends
 * timestamped lines to a per-day, per-process text file under logDir. configure sets both switches
 * and prunes old files. It must run before init, since init does nothing while fileEnabled is
 * false. init may move logDir and open today's file; otherwise writeToFile creates the file
 * lazily, using AppContext.context for the process suffix. All state is static and shared by every
 * caller, and writeToFile is synchronized on the class so appends and file switches don't
 * interleave.
 */
package com.ralvitra.bleconfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class BleLogger {
    /**
     * Public switch for Logcat output only; writing to the file is governed separately by
     * fileEnabled.
     */
    public static boolean enabled = true;
    /**
     * Default directory on external storage; init replaces it only when the directory it is given
     * already exists or mkdirs succeeds.
     */
    private static String logDir =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/ralvitraBleConfig";

    /**
     * Current day's log file, null until init or the first file write; writeToFile swaps it once
     * the date in its name is no longer today's.
     */
    private static File logFile;

    /**
     * Off by default, so nothing reaches disk until configure turns it on; createLogFile clears it
     * when external storage isn't mounted.
     */
    private static boolean fileEnabled;
    /**
     * Process-name suffix for file names, filled by init or lazily from AppContext.context; empty
     * when there is no context or no matching process.
     */
    private static String logSuffix;

    /**
     *
     * @param enabled console log
     * @param fileEnabled write log to file
     * @param log_retention_days days of log files to keep
     */
    public static void configure(boolean enabled, boolean fileEnabled, int log_retention_days) {
        BleLogger.enabled = enabled;
        BleLogger.fileEnabled = fileEnabled;
        // Pruning uses whatever logDir is current, so calling configure before init prunes the
        // default directory, not a directory passed to init later.
        deleteOldLogs(log_retention_days);
    }

    public static void error(String tag, String content) {
        error(tag, content, true);
    }

    //写文件
    private synchronized static void writeToFile(String tag, String content) {
        Calendar cal = Calendar.getInstance(); // 创建一个Calendar类对象
        String info = formatLogLine(tag, content, cal);

        try {
            if(logFile==null) createLogFile();
            if(logFile==null){
                Log.i("RalvitraBleConfig", "createLogFile error");
                return;
            }
            if (!logFile.exists()) {
                File file = new File(logDir);
                if (!file.exists()) {
                    Log.d("RalvitraBleConfig", "Create log path:" + logDir);
                    file.mkdirs();
                }
                logFile.createNewFile();
            } else {
                if (logSuffix == null)
                    logSuffix = getProcessName(AppContext.context);

                String newDate = formatDate(cal);
                String logName = "ralvitraBleConfig" + newDate + logSuffix + ".txt";

                // Date rollover: the name holds the yyyyMMdd of its creation day, so the first
                // write after midnight switches to a new file named for the new date.
                if (!logFile.getName().contains(newDate)) { //不是今天的日志
                    Log.d("RalvitraBleConfig", "Create log:" + logName);
                    logFile = new File(logDir + File.separator + logName);
                    logFile.createNewFile();
                }
            }
            // Seeking to the current length turns the rw open into an append; info.getBytes() uses
            // the platform default charset.
            RandomAccessFile randomFile = new RandomAccessFile(logFile,"rw");
            //将写文件指针移动到文件尾。
            randomFile.seek(logFile.length());
            randomFile.write(info.getBytes());
            randomFile.close();
        }catch(Exception e){
            Log.i("RalvitraBleConfig", logFile.toString());
            Log.e("RalvitraBleConfig", "Error on writeLogToSD. Error msg:" + e.getMessage());
        }
    }

    public static void debug(String tag, String content) { debug(tag, content, true); }

    /**
     * Null content is shown as "null" in Logcat, while the file line omits the content part (see
     * formatLogLine).
     */
    public static void error(String tag, String content, boolean writeFile) {
        if(enabled){
            if (content == null) Log.e(tag, "null");
            else Log.e(tag, content);
        }
        // writeFile lets a caller keep a message out of the file while still echoing it to Logcat.
        if(fileEnabled && writeFile)
            writeToFile(tag, content);
    }

    public static void debug(String tag, String content, boolean writeFile) {
        if(enabled){
            if (content == null) Log.d(tag, "null");
            else Log.d(tag, content);
        }
        if(fileEnabled && writeFile)
            writeToFile(tag, content);
    }

    /**
     * If dir is missing and mkdirs fails, logDir and logFile stay unchanged and later writes fall
     * back to the default directory. A null dir only sets the suffix.
     */
    public static void init(Context ctx, String dir) {
        if(fileEnabled){
            logSuffix = getProcessName(ctx); //进程名

            if(dir!=null){
                File file = new File(dir);

                if (!file.exists()) {
                    Log.i("RalvitraBleConfig", "Create log path:" + dir);
                    if (file.mkdirs()) {
                        logDir = dir;
                        String logName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + logSuffix + ".txt";
                        logFile = new File(logDir + File.separator + logName);
                        if(!logFile.exists()){
                            Log.e("RalvitraBleConfig", "Create log file:" + logName);
                            try {
                                logFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    logDir = dir;
                    String logName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + logSuffix + ".txt";
                    logFile = new File(logDir + File.separator + logName);
                    if(!logFile.exists()){
                        Log.e("RalvitraBleConfig", "Create log file:" + logName);
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    public static void info(String tag, String content) {
        info(tag, content, true);
    }

    public static void info(String tag, String content, boolean writeFile) {
        if(enabled){
            if (content == null) Log.i(tag, "null");
            else Log.i(tag, content);
        }
        if(fileEnabled && writeFile)
            writeToFile(tag, content);
    }


    //完整的log格式！！！
    private static String formatLogLine(String tag, String content, Calendar cal) {
        //格式化log字符串
        StringBuilder sb = new StringBuilder();
        // The timestamp is year-month-day hour:mm:ss.millis, with only minutes and seconds
        // zero-padded; for example 9 h, 5 min, 3 s and 7 ms gives 9:05:03.7.
        StringBuilder sb1 = new StringBuilder();

        sb1.append(cal.get(Calendar.YEAR));
        sb1.append("-");
        sb1.append(cal.get(Calendar.MONTH)+1);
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

        // Null content drops the trailing field, leaving timestamp, space and tag; every line ends
        // with CRLF.
        if (content == null) {
            sb.append(sb1);
            sb.append(" ");
            sb.append(tag);
            sb.append("\r\n");
        } else {
            sb.append(sb1);
            sb.append(" ");
            sb.append(tag);
            sb.append(" ");
            sb.append(content);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    //日期格式
    private static String formatDate(Calendar cal) {
        // Builds yyyyMMdd. MONTH is zero-based, so index 2 becomes 03, and day 7 becomes 07; both
        // follow the four-digit year. This string is part of the file names and is also the key
        // deleteOldLogs matches on.
        StringBuilder sb = new StringBuilder();
        int mon = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        sb.append(cal.get(Calendar.YEAR));
        sb.append(mon < 10 ? ("0" + mon) : mon);
        sb.append(day < 10 ? ("0" + day) : day);
        return sb.toString();
    }

    /**
     * Creates logDir and today's file if missing. An unmounted storage state disables later file
     * writes, but this call still goes on with the attempt.
     */
    private static void createLogFile() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.e("RalvitraBleConfig", "SD card is not avaiable/writeable right now.");
            fileEnabled=false;
        }

        File file = new File(logDir);
        if (!file.exists()) {
            Log.i("RalvitraBleConfig", "Create log path:" + logDir);
            file.mkdirs();
        }

        if (logSuffix == null)
            logSuffix = getProcessName(AppContext.context);

        String logName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + logSuffix + ".txt";
        logFile = new File(logDir + File.separator + logName);
        if(!logFile.exists()){
            Log.e("RalvitraBleConfig", "Create log file:" + logName);
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds this process in ActivityManager's running-process list by pid and returns the part
     * after the last colon: pkg:remote yields remote, and a name without a colon is returned
     * whole. Returns an empty string when context is null or no entry matches.
     */
    private static String getProcessName(Context context) {
        if (context == null) {
            Log.e("RalvitraBleConfig", "no context when init log");
            return "";
        } else {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {

                if (appProcess.pid == pid) {
                    String[] strs = appProcess.processName.split(":");

                    return strs[strs.length - 1];
                }
            }
        }
        return "";
    }

    /**
     * Keeps a non-directory file only if its name contains one of the last N date strings, from
     * today back to N-1 days earlier; every other file in logDir is deleted, whatever its name.
     * With N = 3, names holding today's, yesterday's or the day before's yyyyMMdd survive. N <= 0
     * or a missing directory deletes nothing.
     */
    public static void deleteOldLogs(int log_retention_days) {
        if(log_retention_days<=0) return;
        String tag = "RalvitraBleConfig";
        File file = new File(logDir);
        File[] files = null;
        if(file.exists())
            files = file.listFiles();
        if(files==null) return;
        String[] ss = new String[log_retention_days];
        boolean find;
        long current = System.currentTimeMillis();
        for(int i=0;i<log_retention_days;i++)
            ss[i] = formatMillis(current-1000L*60*60*24*i);

        for(File f:files){
            if(f.isDirectory()) continue;
            String name = f.getName();
            find = false;
            for (int i=0;i<log_retention_days;i++)
                if(name.contains(ss[i])){find=true;break;}
            if(!find)
                Log.i(tag,"删除的log文件名称为：" + f.getName() + "----" + f.delete());

        }

    }

    //毫秒格式化日期
    public static String formatMillis(long l){
        // Converts epoch millis to yyyyMMdd in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(l);
        return formatDate(cal);
    }

}
