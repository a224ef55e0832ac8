/*
 * Provides a singleton logger for the kit's own calls and, through Loggable, for WebRTC. Messages
 * below a minimum severity are dropped; the rest go to logcat, to a small rotating set of files,
 * and to an optional user callback. The caller's thread formats each file line, then posts the
 * write to one HandlerThread, so only that thread touches the stream, the size counters and the
 * current file name. File output starts only after setLogDirPath succeeds.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.webrtc.Loggable;
import org.webrtc.Logging;

//单文件最大20M 最多5个文件(rtc0~rtc4)
public class HiCloudLog implements Loggable {
    private static final String TAG = "HiCloudLog";

    /**
     * Volatile so the double-checked locking in sharedInstance never sees a partly built object.
     */
    private static volatile HiCloudLog hiCloudLog = null;

    /**
     * Every file operation is serialized on this handler's single thread.
     */
    private final Handler logHandler;
    private OutputStream out = null;
    /**
     * Counts characters written since the last flush. totalWriteSize counts the current file's
     * size, including content it already had when opened.
     */
    private int outputSize = 0;

    /**
     * This is the minimum severity that passes. The default of verbose lets everything through.
     */
    private volatile Logging.Severity logSeverity = Logging.Severity.LS_VERBOSE;
    private HiCloudRTCBase.LogLevel logUserSeverity = HiCloudRTCBase.LogLevel.Error;
    private volatile boolean consoleEnable = true;
    /**
     * Read only when the next file name is built, so a change takes effect at the next file
     * switch.
     */
    private volatile boolean compressEnable = false;


    private HiCloudRTCEventHandler.IHiCloudRTCLogCallback callback = null;
    private String logPath = null;
    private String usedLogName = null;
    private long totalWriteSize = 0;
    /**
     * When true, the stream is closed after every write, so each line reaches disk at once and the
     * file is reopened for the next write.
     */
    private boolean logClose = false;
    //max log file size
    private static final int MAX_LOG_SIZE = 20000000;
    private static final int LOG_FILE_MAX = 5;
    private static final String PLAIN_SUFFIX = ".log";
    private static final String COMPRESS_SUFFIX = ".gz";
    //为了性能flush log
    private static final int FLUSH_LOG_SIZE = 10000;
    /**
     * SimpleDateFormat is not thread-safe, and timestamps are formatted on many caller threads, so
     * each thread gets its own copy.
     */
    private static final ThreadLocal<SimpleDateFormat> SDF = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        }
    };

    public static HiCloudLog sharedInstance() {
        if (hiCloudLog == null) {
            synchronized (HiCloudLog.class) {
                if (hiCloudLog == null) {
                    hiCloudLog = new HiCloudLog();
                }
            }
        }
        return hiCloudLog;
    }

    /**
     * After this, the next logging call builds a fresh instance with default settings and no log
     * directory.
     */
    public static void destroyInstance() {
        synchronized (HiCloudLog.class) {
            if (hiCloudLog != null) {
                hiCloudLog.dispose();
                hiCloudLog = null;
            }
        }
    }

    /**
     * startLogging returns to buffered writes, and flush switches to closing after each write. The
     * flag is only applied on the next write.
     */
    public static void startLogging() {
        synchronized (HiCloudLog.class) {
            if (hiCloudLog != null) {
                hiCloudLog.flushLogFile(false);
            }
        }
    }

    public static void flush() {
        synchronized (HiCloudLog.class) {
            if (hiCloudLog != null) {
                hiCloudLog.flushLogFile(true);
            }
        }
    }

    /**
     * "abc" becomes "abc\r\n", while "abc\n", empty and null are returned unchanged.
     */
    private static String addNewLineAtRareIfNeeded(String logs) {
        if (!TextUtils.isEmpty(logs) && logs.lastIndexOf("\n") != logs.length() - 1) {
            return logs + "\r\n";
        }
        return logs;
    }

    public static void v(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_VERBOSE, tag);
    }

    /**
     * d and i both log at LS_INFO.
     */
    public static void d(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_INFO, tag);
    }

    public static void i(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_INFO, tag);
    }

    public static void w(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_WARNING, tag);
    }

    public static void e(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_ERROR, tag);
    }

    public static void f(String tag, String message) {
        sharedInstance().onLogMessage(message, Logging.Severity.LS_ERROR, tag);
    }

    /**
     * The handler thread lives until dispose makes its looper quit.
     */
    private HiCloudLog() {
        final HandlerThread thread = new HandlerThread("HiCloudLog");
        thread.start();
        logHandler = new Handler(thread.getLooper());
    }

    /**
     * Posting keeps this flag change in order with writes already queued.
     */
    private void flushLogFile(final boolean close) {
        logHandler.post(() -> {
            logClose = close;
        });
    }

    private void setLogPath(final String logDirPath) {
        logHandler.post(() -> logPath = logDirPath);
    }

    /**
     * Off the log thread, this re-posts itself so it runs after queued writes. Resetting the
     * counters makes the next write reopen the current name and re-read its length.
     */
    private void closeLogFile() {
        if (logHandler.getLooper().getThread() != Thread.currentThread()) {
            postRunnable(this::closeLogFile);
            return;
        }
        outputSize = 0;
        totalWriteSize = 0;
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeLogFile error:" + e);
        } finally {
            out = null;
        }
    }


    //dispose log internal
    public void dispose() {
        // The close is queued before the quit, and quitSafely lets pending writes run before the
        // looper stops.
        closeLogFile();
        postRunnable(() -> logHandler.getLooper().quitSafely());
    }

    public void setLogLevel(HiCloudRTCBase.LogLevel level) {
        logSeverity = levelTransform(level);
    }

    public void setConsoleEnabled(boolean enabled) {
        consoleEnable = enabled;
    }

    public void setLogCompressEnabled(boolean enabled) {
        compressEnable = enabled;
    }

    /**
     * Returns false for an empty path or when the directory cannot be created. The path and then a
     * close are posted in order. The next write reopens the current file name inside the new
     * directory.
     */
    public boolean setLogDirPath(final String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        boolean ret = true;

        if (!file.exists()) {
            ret = file.mkdirs();
        }
        if (ret) {
            setLogPath(path);
            closeLogFile();
        }
        return ret;
    }

    public void setLogCallback(HiCloudRTCEventHandler.IHiCloudRTCLogCallback callback) {
        this.callback = callback;

    }

    /**
     * Index 2 with compression on gives "rtc2.gz".
     */
    private String makeLogFileName(int index) {
        return "rtc" + index + (compressEnable ? COMPRESS_SUFFIX : PLAIN_SUFFIX);
    }

    /**
     * Takes the first of rtc0 to rtc4 that is missing (creating it) or under the size cap. If all
     * are full, the least recently modified one is deleted and recreated empty. On IOException the
     * previous name is restored.
     */
    private void switchFile() {
        if (logHandler.getLooper().getThread() != Thread.currentThread()) {
            postRunnable(this::switchFile);
            return;
        }
        if (logPath == null) {
            return;
        }
        final String preUsedLogName = usedLogName;
        try {
            usedLogName = null;
            long minTime = Long.MAX_VALUE;
            String minTimeName = null;
            for (int i = 0; i < LOG_FILE_MAX; i++) {
                String logName = makeLogFileName(i);
                File file = new File(logPath, logName);
                if (!file.exists()) {
                    file.createNewFile();
                    usedLogName = logName;
                    break;
                } else if (file.length() < MAX_LOG_SIZE) {
                    usedLogName = logName;
                    break;
                } else if (file.lastModified() < minTime) {
                    minTime = file.lastModified();
                    minTimeName = logName;
                }
            }

            if (usedLogName == null) {
                if (minTimeName != null) {
                    usedLogName = minTimeName;
                } else {
                    usedLogName = makeLogFileName(0);
                }
                File file = new File(logPath, usedLogName);
                file.delete();
                file.createNewFile();
            }
            Log.d(TAG, "switchFile path:" + logPath + ",usedLogName:" + usedLogName);
        } catch (IOException e) {
            Log.e(TAG, "switchFile path:" + logPath + "error:" + e + ", revert to backup file:" + preUsedLogName);
            usedLogName = preUsedLogName;
        }
    }

    /**
     * Debug folds into LS_INFO and Fatal into LS_ERROR. Unknown levels become LS_ERROR.
     */
    private Logging.Severity levelTransform(HiCloudRTCBase.LogLevel level) {
        Logging.Severity severity;
        switch (level) {
            case Verbose:
                severity = Logging.Severity.LS_VERBOSE;
                break;
            case Debug:
            case Info:
                severity = Logging.Severity.LS_INFO;
                break;
            case Warn:
                severity = Logging.Severity.LS_WARNING;
                break;
            case Error:
            case Fatal:
                severity = Logging.Severity.LS_ERROR;
                break;
            case None:
                severity = Logging.Severity.LS_NONE;
                break;
            default:
                severity = Logging.Severity.LS_ERROR;
                break;
        }
        return severity;
    }

    /**
     * This maps back for the callback only, so Debug and Fatal are not recoverable.
     */
    private HiCloudRTCBase.LogLevel severityTransform(Logging.Severity level) {
        HiCloudRTCBase.LogLevel logLevel;
        switch (level) {
            case LS_VERBOSE:
                logLevel = HiCloudRTCBase.LogLevel.Verbose;
                break;
            case LS_INFO:
                logLevel = HiCloudRTCBase.LogLevel.Info;
                break;
            case LS_WARNING:
                logLevel = HiCloudRTCBase.LogLevel.Warn;
                break;
            case LS_NONE:
                logLevel = HiCloudRTCBase.LogLevel.None;
                break;
            case LS_ERROR:
            default:
                logLevel = HiCloudRTCBase.LogLevel.Error;
                break;
        }
        return logLevel;
    }

    private void consoleLogging(String message, Logging.Severity severity, String tag) {
        if (!consoleEnable) {
            return;
        }
        switch (severity) {
            case LS_VERBOSE:
                Log.v(tag, message);
                break;
            case LS_INFO:
                Log.i(tag, message);
                break;
            case LS_WARNING:
                Log.w(tag, message);
                break;
            case LS_ERROR:
                Log.e(tag, message);
                break;
            case LS_NONE:
            default:
                Log.d(tag, message);
        }
    }

    /**
     * Once dispose has ended the looper thread, tasks are dropped with a warning instead of being
     * posted.
     */
    private void postRunnable(Runnable runnable) {
        if (!logHandler.getLooper().getThread().isAlive()) {
            Log.w(TAG, "system already disposed!!!");
            return;
        }
        if (runnable != null) {
            logHandler.post(runnable);
        }
    }


    /**
     * Builds "MM-dd HH:mm:ss.SSS L|pid tid|tag|message" on the caller's thread, so the time and
     * thread id belong to the caller, not to the log thread.
     */
    private void fileLogging(String message, Logging.Severity severity, String tag) {
        final String date = SDF.get().format(new Date());
        final String levelStr;
        switch (severity) {
            case LS_VERBOSE:
                levelStr = "V";
                break;
            case LS_INFO:
                levelStr = "I";
                break;
            case LS_WARNING:
                levelStr = "W";
                break;
            case LS_ERROR:
                levelStr = "E";
                break;
            default:
                levelStr = "D";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(date).append(' ')
                .append(levelStr)
                .append('|')
                .append(android.os.Process.myPid()).append(' ')
                .append(android.os.Process.myTid())
                .append('|')
                .append(tag)
                .append('|')
                .append(addNewLineAtRareIfNeeded(message));
        final String log = builder.toString();
        postRunnable(() -> {
            // Lines logged before a directory is set are discarded.
            if (logPath != null) {
                try {
                    // A switch happens when the size cap is reached or when no file has been
                    // chosen yet.
                    if (totalWriteSize >= MAX_LOG_SIZE || usedLogName == null) {
                        closeLogFile();
                        switchFile();
                    }
                    // Opens in append mode and seeds totalWriteSize with the existing length, so
                    // earlier content counts toward the cap. The name's suffix picks a plain or
                    // gzip stream.
                    if (out == null && usedLogName != null) {
                        File file = new File(logPath, usedLogName);
                        totalWriteSize = file.length();
                        if (usedLogName.contains(PLAIN_SUFFIX)) {
                            out = new BufferedOutputStream(new FileOutputStream(file, true));
                        } else {
                            out = new GZIPOutputStream(new FileOutputStream(file, true));
                        }
                    }
                    if (out != null) {
                        out.write(log.getBytes());
                        outputSize += log.length();
                        totalWriteSize += log.length();
                        // A flush happens once more than 10000 characters are buffered, unless
                        // close-after-write mode is on.
                        if (logClose) {
                            closeLogFile();
                        } else if (outputSize > FLUSH_LOG_SIZE) {
                            out.flush();
                            outputSize = 0;
                        }
                    }
                } catch (Exception ex) {
                    // Write failures go to logcat only.
                    Log.e(TAG, "onLogMessage error:" + ex);
                }
            }
        });

    }

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        // Compares in Severity declaration order. With a threshold of LS_WARNING, warnings and
        // errors pass and info is dropped.
        if (logSeverity.compareTo(severity) <= 0) {
            consoleLogging(message, severity, tag);
            fileLogging(message, severity, tag);
            if (callback != null) {
                callback.onLog(tag, severityTransform(severity), message);
            }
        }
    }

}
