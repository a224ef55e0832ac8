/*
 * Loads the native_bridge library when the class initializes and logs any failure instead of
 * throwing; it declares two static native output controls.
 */
package com.zalmevik.hiclient;

import android.util.Log;

public class NativeBridge {

    private static String TAG = "NativeBridge";

    static {
        try {
            System.loadLibrary("native_bridge");
        } catch (Throwable e) {
            Log.w(TAG, "loadLibrary exception:" + e);
        }
    }

    public native static void setOutputHandler(long handler);

    public native static void stopOutput();
}
