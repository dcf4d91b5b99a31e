package com.ixritec.ralvitra.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * sdk日志：按级别输出到logcat，开启文件日志时同时追加到日志目录下的文件
 */
public final class Logger {

    private static final String TAG = "RalvitraSDK";

    private static final String FILE_NAME = "ralvitra.log";

    public static boolean debugEnabled = false;

    private static boolean fileLogEnabled = false;

    // 与android.util.Log的级别一致，低于此级别的日志不输出
    private static int logLevel = Log.VERBOSE;

    private static String fileLogPath = null;

    private Logger() {
    }

    public static void setDebugMode(boolean enable) {
        debugEnabled = enable;
    }

    public static void setFileLogEnabled(boolean enable) {
        fileLogEnabled = enable;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setFileLogPath(Context context, String path) {
        fileLogPath = path;
    }

    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, false);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg, false);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, false);
    }

    public static void log(String msg) {
        print(Log.INFO, TAG, msg, false);
    }

    public static void log(String tag, String msg) {
        print(Log.INFO, tag, msg, false);
    }

    public static void info(String msg) {
        print(Log.INFO, TAG, msg, false);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg, false);
    }

    public static void warn(String msg) {
        print(Log.WARN, TAG, msg, false);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg, false);
    }

    /**
     * @param toFile 为true时即使未开启文件日志也写入日志文件
     */
    public static void warn(String tag, String msg, boolean toFile) {
        print(Log.WARN, tag, msg, toFile);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, false);
    }

    private static void print(int level, String tag, String msg, boolean toFile) {
        if (level < logLevel) {
            return;
        }
        if (debugEnabled) {
            Log.println(level, tag, String.valueOf(msg));
        }
        if ((fileLogEnabled || toFile) && fileLogPath != null) {
            writeFile(level, tag, msg);
        }
    }

    private static synchronized void writeFile(int level, String tag, String msg) {
        File dir = new File(fileLogPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(dir, FILE_NAME), true);
            writer.write(time + " " + "VDIWE".charAt(level - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "write log file failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
