/*
 * Java side of a native reporting library. Loading the class loads the library. A single lazily
 * created instance exposes native methods that work with handles passed as long values, and OnLog
 * forwards messages to whichever callback was registered last.
 */
package com.zalmevik.logreport;

public class LogReportNative {
    private static final String TAG = "LogReportNative";
    static {
        // Runs once, when the class is first used. If the library cannot be found, this throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("HiLogReport");
    }

    private static class SingletonLogReport {
        /**
         * The holder class defers creating the instance until Get first runs, and JVM class
         * initialization runs this creation only once, even with concurrent callers.
         */
        private static LogReportNative instance = new LogReportNative();
    }

    public static LogReportNative Get() {
        return SingletonLogReport.instance;
    }

    public native long initialize(String dns, String cloudkit, String path, String cpu, String memory, String netmode);

    public native boolean destroy(long env);

    public native long createDict();

    public native boolean addToDict(long handle, String key, String value);

    public native boolean reportDict(long handle, String type, long time);

    public native boolean reportJson(long handle, String jsonInfo, String type);

    public native boolean releaseDict(long handle);

    private LogCallback callback;

    public void addLogCallback(LogCallback callback) {
        this.callback = callback;
    }

    public void OnLog(int type, String message) {
        // Reads the field once into a local, so the null check and the call both use the same
        // callback even if addLogCallback replaces it in between.
        LogCallback callback = this.callback;
        if (callback != null) {
            callback.OnLog(type, message);
        }
    }
}
