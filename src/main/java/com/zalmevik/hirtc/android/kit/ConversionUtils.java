/*
 * Stateless helpers that translate SDK enums to and from internal rotation degrees, time units and
 * stream types.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.util.concurrent.TimeUnit;

public class ConversionUtils {

    /**
     * Null, and any value other than Rotation_90, 180 or 270, maps to 0 degrees; for example,
     * Rotation_270 gives 270.
     */
    public static int toInternalRotation(HiCloudRTCBase.VideoRotation rotation) {
        if (rotation == null) {
            return 0;
        }
        switch (rotation) {
            case Rotation_90:
                return 90;
            case Rotation_180:
                return 180;
            case Rotation_270:
                return 270;
            default:
                return 0;
        }
    }

    public static long ms2Ns(long ms) {
        return TimeUnit.MILLISECONDS.toNanos(ms);
    }

    /**
     * Truncates toward zero: 1,999,999 ns gives 1 ms.
     */
    public static long ns2Ms(long ns) {
        return TimeUnit.NANOSECONDS.toMillis(ns);
    }

    public static HiCloudRTCBase.VideoStreamType getStreamType(boolean isMain) {
        return isMain ? HiCloudRTCBase.VideoStreamType.Main : HiCloudRTCBase.VideoStreamType.Sub;
    }

    /**
     * Any type other than Main, including null, counts as not main.
     */
    public static boolean isMainStream(HiCloudRTCBase.VideoStreamType type) {
        return type == HiCloudRTCBase.VideoStreamType.Main;
    }

}
