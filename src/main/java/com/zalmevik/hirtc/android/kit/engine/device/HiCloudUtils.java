/*
 * Formats diagnostics for logs: a label naming the calling thread, and one debug line listing the
 * Android version and build identifiers under the caller's tag.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.os.Build;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

/**
 * Log helpers of the device classes.
 */
public class HiCloudUtils {

    /**
     * The calling thread, for log lines: "@[name=main, id=1]".
     */
    public static String getThreadInfo() {
        Thread thread = Thread.currentThread();
        // The id is added because thread names need not be unique, and it stays fixed for the
        // thread's lifetime.
        return "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
    }

    public static void logDeviceInfo(String tag) {
        HiCloudLog.d(tag, "Android SDK: " + Build.VERSION.SDK_INT
                + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND
                + ", Device: " + Build.DEVICE
                + ", Hardware: " + Build.HARDWARE
                + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL
                + ", Product: " + Build.PRODUCT);
    }
}
