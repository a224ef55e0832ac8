/*
 * Declares three static native methods; calling one before its native library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.zalmevik.hirtc.android.kit.engine;

public class HiCloudUtils {

    public static native int nativeGetTicks();

    public static native String nativeGetBuildTime();

    public static native String nativeGetBuildCommit();
}
