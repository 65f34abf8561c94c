/*
 * Sends log messages to logcat and, when external storage is mounted, also appends them to a text
 * file under CPAppManager.APP_DIR. logD, logW and logE each choose a level and pass into log. log
 * prints to logcat, creates the folder and file if needed, then appends a block: a separator, the
 * level and a timestamp, the tag and message, and for errors the current call stack. formatLogSize
 * empties the file once it exceeds 1 MB, and it must be called separately to trim the file.
 */
package com.evrevex.njsw.cputil.log;

import android.os.Environment;
import android.util.Log;

import com.evrevex.njsw.cputil.app.CPAppManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CPLog {
    public static final String TAG = CPLog.class.getName();

    public static final String LOG_FILE = "log.txt";
    public static final String LOG_PATH = CPAppManager.APP_DIR + File.separator + LOG_FILE;
    private static final boolean RECORD_LOG = false;

    /**
     * Levels 0 to 2. Any other value prints nothing to logcat and writes "N/A" as the level in the
     * file.
     */
    public class LogMode {
        public static final int DEBUG = 0;
        public static final int WARNING = 1;
        public static final int ERROR = 2;
    }

    public static void formatLogSize() {
        File logFile = new File(LOG_PATH);
        if (logFile.exists()) {
            try {
                // The threshold is 1024 * 1024 = 1,048,576 bytes, and the file must be strictly
                // larger. The logD notice is appended just before the truncation, so it remains
                // only in logcat.
                if (logFile.length() > 1024 * 1024) {
                    logD(TAG, "The log file \"" + LOG_PATH + "\"size is more than 1 MB, it will be emptied!");
                    FileWriter fw = new FileWriter(logFile);
                    fw.write("");
                    fw.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public static void logD(String tag, String info) {
        log(LogMode.DEBUG, tag, info);
    }

    public static void logW(String tag, String info) {
        log(LogMode.WARNING, tag, info);
    }

    public static void logE(String tag, String info) {
        log(LogMode.ERROR, tag, info);
    }

    public static void log(int logMode, String tag, String info) {
        // A null or empty tag or message is dropped entirely, from both logcat and the file.
        if (null == tag || 0 == tag.length() || null == info || 0 == info.length())
            return ;
        String modeStr = "N/A";
        switch (logMode) {
            case LogMode.DEBUG:
                modeStr = "Debug";
                Log.d(tag, info);
                break;
            case LogMode.ERROR:
                modeStr = "Error";
                Log.e(tag, info);
                break;
            case LogMode.WARNING:
                modeStr = "Warning";
                Log.w(tag, info);
                break;
        }

        // Logcat output has already happened by this point; only the file write is skipped.
        if (!checkSDCardAvailable()) {
            Log.w(TAG, "SDCard is NOT Available!");
            return;
        }

        // 存放本地目录和日志文件
        File dir = new File(CPAppManager.APP_DIR);
        if (!dir.exists()) {
            Log.w(TAG, "the dir \"" + CPAppManager.APP_DIR + "\" is NOT exist! mkdirs...");
            // 如果目录不存在，则创建此目录
            dir.mkdirs();
        }
        File file = new File(LOG_PATH);
        if (!file.exists()) {
            try {
                // If mkdirs failed above, creation fails here with an IOException and the entry is
                // not written to the file.
                file.createNewFile();
            } catch (IOException e) {
                Log.e(tag, "create file \"" + LOG_PATH + "\" failed: " + e.toString());
                return;
            }
        }

        BufferedWriter buf = null;
        try {
            /*
             * 1、 分隔线;
             * 2、 [ Debug ] yyyy-MM-dd HH:mm:ss;
             * 3、 [ tag ] info.
             */
            buf = new BufferedWriter(new FileWriter(file, true));
            buf.append("------------------------------------------");
            buf.newLine();
            buf.append("[ ");
            buf.append(modeStr);
            buf.append(" ] ");
            buf.append(formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
            buf.newLine();
            buf.newLine();
            buf.append("[ " + tag + " ] " + info);
            buf.newLine();
            // 如果是输出的错误信息，那么把堆栈写入
            if (LogMode.ERROR == logMode) {
                // The trace includes the getStackTrace and log frames themselves. Each frame is
                // also echoed to logcat at error level.
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                for (int i = 0; i < st.length; i++) {
                    buf.append("[" + tag + "] " + st[i].toString());
                    Log.e(tag, st[i].toString());
                    buf.newLine();
                }
            }
            buf.newLine();
            // This close, followed by the one in finally, is harmless because closing an already
            // closed BufferedWriter does nothing.
            buf.close();
        } catch (IOException e) {
            Log.e(tag, "can NOT open to write the file \"" + LOG_PATH + "\" : " + e.toString());
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                }
            }
        }
    }

    public static boolean checkSDCardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String formatDate(String format, Date date) {
        SimpleDateFormat sdf;

        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }
}
