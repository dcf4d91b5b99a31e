/*
 * Sends log messages to logcat and/or appends them to one text file per day and per process, kept
 * in a log directory. The debug, info and error methods check two static flags, then hand off to
 * the synchronized writeLogToFile. That method opens a file lazily and starts a new file when the
 * date changes. File names are "addDeviceUtil", then the yyyyMMdd date, the process-name suffix
 * and ".txt", and deleteOldLogs matches that same date text to keep only recent days. Call init
 * first to choose the directory; otherwise the first write uses the default directory and takes
 * the process name from SmartConfigManager.appContext.
 */
package com.garrevan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * 日志打印统一入口,该类负责把日志打印到指定的文件夹下，归档
 */
public class FileLogger {

    /**
     * Defaults to false, so nothing reaches logcat until configure sets it.
     */
    public static boolean logToLogcat;
    /**
     * createLogFile clears this when external storage is not mounted, which stops later file
     * writes; the write already in progress still goes ahead.
     */
    private static boolean logToFile = true;

    // Log文件的目录，可在init()方法中指定
    private static String logDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/AddDeviceUtil";

    /**
     * Today's log file: null until init or the first write, and replaced by writeLogToFile when
     * the date in its name is no longer today's.
     */
    private static File   logFile;

    /**
     * Text after the last ':' of this process's name, or "" when unknown; filled in once by init
     * or lazily, then reused in every file name.
     */
    private static String processName;

    public static void configure(boolean logToLogcat, boolean logToFile,
                                 int logSavePeriod) {
        FileLogger.logToLogcat = logToLogcat;
        FileLogger.logToFile = logToFile;
        // Pruning uses whatever logDir is current at this moment, so calling configure before init
        // prunes the default directory.
        deleteOldLogs(logSavePeriod);
    }

    public static void error(String tag, String log) {
        error(tag, log, true);
    }

    public static void debug(String tag, String log) {
        debug(tag, log, true);
    }

    /**
     * Synchronized so that concurrent callers can't interleave appends or race to replace logFile
     * at a date change.
     */
    private synchronized static void writeLogToFile(String tag, String message) {
        Calendar calendar = Calendar.getInstance();
        String logLine = formatLogLine(tag, message, calendar);
        try {

            if (logFile == null) {
                // 创建文件
                createLogFile();
            }

            if (logFile == null) {
                Log.i("AddDeviceUtil", "createLogFile error");
                return;
            }

            // A file deleted while in use is recreated under its old name, and the date check
            // below is skipped for this write.
            if (!logFile.exists()) {
                // 创建文件夹
                File dirFile = new File(logDir);
                if (!dirFile.exists()) {
                    Log.d("AddDeviceUtil", "Create log path:" + logDir);
                    dirFile.mkdirs();
                }
                logFile.createNewFile();
            } else {

                if (processName == null) {
                    processName = getProcessName(SmartConfigManager.appContext);
                }

                // Only the yyyyMMdd part is compared, so the file changes at local midnight, not
                // after 24 hours of use.
                String tmpFormatDate = formatDate(calendar);
                String fileName = "addDeviceUtil" + tmpFormatDate + processName
                        + ".txt";
                String logName = logFile.getName();

                // 当前log为昨天的，则新建立
                if (!logName.contains(tmpFormatDate)) {
                    Log.d("AddDeviceUtil", "Create log:" + fileName);
                    logFile = new File(logDir + File.separator + fileName);
                    logFile.createNewFile();
                }
            }

            // 写文件到文件夹
            RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
            // Opening in "rw" mode does not truncate, so seeking to the current length turns the
            // write into an append.
            raf.seek(logFile.length());
            // Encodes with the platform default charset.
            raf.write(logLine.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.i("AddDeviceUtil", logFile.toString());
            Log.e("AddDeviceUtil",
                    "Error on writeLogToSD. Error msg:" + e.getMessage());
        }
    }

    public static void error(String tag, String log, boolean printToLogFile) {
        if (logToLogcat) {
            // A null message shows as "null" in logcat, but in the file it leaves just the
            // timestamp and tag.
            if (log == null) {
                Log.e(tag, "null");
            } else {
                Log.e(tag, log);
            }
        }

        if (logToFile && printToLogFile) {
            writeLogToFile(tag, log);
        }
    }

    public static void debug(String tag, String log, boolean printToLogFile) {
        if (logToLogcat) {
            if (log == null) {
                Log.d(tag, "null");
            } else {
                Log.d(tag, log);
            }
        }

        if (logToFile && printToLogFile) {
            writeLogToFile(tag, log);
        }
    }

    /**
     * When logDir is null, init only records the process name. If mkdirs fails, logDir and logFile
     * keep their earlier values. Both branches then open today's file in the same way.
     */
    public static void init(Context context, String logDir) {
        if (!logToFile) {
            return;
        }

        processName = getProcessName(context);

        if (logDir != null) {
            File dirFile = new File(logDir);
            if (!dirFile.exists()) {
                Log.i("AddDeviceUtil", "Create log path:" + logDir);
                File f = dirFile;
                if (f.mkdirs()) {
                    FileLogger.logDir = logDir;
                    String tmpFormatDate = formatDate(Calendar.getInstance());

                    String fileName = "addDeviceUtil" + tmpFormatDate
                            + processName + ".txt";
                    logFile = new File(FileLogger.logDir + File.separator
                            + fileName);

                    if (!logFile.exists()) {
                        Log.e("AddDeviceUtil", "Create log file:" + fileName);
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                FileLogger.logDir = logDir;
                String tmpFormatDate = formatDate(Calendar.getInstance());

                String fileName = "addDeviceUtil" + tmpFormatDate + processName
                        + ".txt";
                logFile = new File(FileLogger.logDir + File.separator
                        + fileName);

                if (!logFile.exists()) {
                    Log.e("AddDeviceUtil", "Create log file:" + fileName);
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void info(String tag, String log) {
        info(tag, log, true);
    }

    public static void info(String tag, String log, boolean printToLogFile) {
        if (logToLogcat) {
            if (log == null) {
                Log.i(tag, "null");
            } else {
                Log.i(tag, log);
            }
        }

        if (logToFile && printToLogFile) {
            writeLogToFile(tag, log);
        }
    }

    /**
     * Builds "year-month-day hour:mm:ss.ms tag message" ending in CRLF. Only minutes and seconds
     * are zero-padded: 9:05:03 and 42 ms gives "9:05:03.42".
     */
    private static String formatLogLine(String tag, String message,
                                        Calendar calendar) {
        StringBuilder logLine = new StringBuilder();
        StringBuilder logTime = new StringBuilder();
        logTime.append(calendar.get(Calendar.YEAR)).append("-")
                .append((calendar.get(Calendar.MONTH) + 1)).append("-")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                .append((calendar.get(Calendar.MINUTE) < 10) ? ("0" + calendar.get(Calendar.MINUTE)) : (calendar.get(Calendar.MINUTE)))
                .append(":")
                .append((calendar.get(Calendar.SECOND) < 10) ? ("0" + calendar.get(Calendar.SECOND)) : (calendar.get(Calendar.SECOND)))
                .append(".").append(calendar.get(Calendar.MILLISECOND));
        if (message == null) {
            logLine.append(logTime).append(" ").append(tag).append("\r\n");
        } else {
            logLine.append(logTime).append(" ").append(tag).append(" ")
                    .append(message).append("\r\n");
        }
        return logLine.toString();
    }

    /**
     * Gives a fixed-width yyyyMMdd, for example month 3 and day 7 give "0307" after the year.
     * deleteOldLogs depends on this fixed width for its contains() matches.
     */
    private static String formatDate(Calendar calendar) {
        StringBuilder logTime = new StringBuilder();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        logTime.append(calendar.get(Calendar.YEAR))
                .append((month < 10) ? ("0" + month) : month)
                .append((day < 10) ? ("0" + day) : day);
        return logTime.toString();
    }

    /**
     * Always assigns logFile a path in logDir, even when storage is not mounted, and creates the
     * file if it is missing.
     */
    private static void createLogFile() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.e("AddDeviceUtil", "SD card is not avaiable/writeable right now.");
            logToFile = false;
        }

        File dirFile = new File(logDir);

        if (!dirFile.exists()) {
            Log.i("AddDeviceUtil", "Create log path:" + logDir);
            dirFile.mkdirs();
        }

        if (processName == null) {
            processName = getProcessName(SmartConfigManager.appContext);
        }

        String tmpFormatDate = formatDate(Calendar.getInstance());

        String fileName = "addDeviceUtil" + tmpFormatDate + processName
                + ".txt";
        logFile = new File(logDir + File.separator + fileName);

        if (!logFile.exists()) {
            Log.e("AddDeviceUtil", "Create log file:" + fileName);
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The name is split on ':' and the last piece is kept. "com.example.app:remote" gives
     * "remote", and a main process without a colon gives its full name. Returns "" when the
     * context is null or no entry has this pid.
     */
    private static String getProcessName(Context context) {

        if (context == null) {
            Log.e("AddDeviceUtil", "no context when init log");
            return "";
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo ra : am.getRunningAppProcesses()) {
            if (ra.pid == pid) {
                String[] split = ra.processName.split(":");
                return split[split.length - 1];
            }
        }

        return "";
    }

    /**
     * 根据传入天数，删除多余的log文件
     */
    public static void deleteOldLogs(int saveDays) {
        if (saveDays <= 0) {
            return;
        }

        File dirFile = new File(logDir);

        File[] logFiles = null;

        if (dirFile.exists()) {
            logFiles = dirFile.listFiles();
        }

        if (logFiles == null) {
            return;
        }

        String[] sDates = new String[saveDays];
        long now = System.currentTimeMillis();
        for (int i = 0; i < saveDays; i++) {
            // The 24L makes the product a long, so large day counts don't overflow int.
            sDates[i] = formatMillis(now - i * 24L * 60 * 60 * 1000);
        }

        for (File logF : logFiles) {
            boolean find = false;
            if (logF.isDirectory()) {
                continue;
            }

            String name = logF.getName();
            for (int i = 0; i < saveDays; i++) {
                if (name.contains(sDates[i])) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                // Logs the result of delete(), so a failed delete shows up as false.
                Log.i("AddDeviceUtil", "删除的log文件名称为：" + logF.getName() + "----"
                        + logF.delete());
            }

        }

    }

    /**
     * Formats an epoch-millisecond time as a local yyyyMMdd date, using the same format as the
     * file names.
     */
    public static String formatMillis(long millis) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(millis);

        return formatDate(cal);
    }

}
