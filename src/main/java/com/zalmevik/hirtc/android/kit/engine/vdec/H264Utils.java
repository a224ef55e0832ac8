package com.zalmevik.hirtc.android.kit.engine.vdec;

/**
 * H.264 codec choices shared by the encoder factories.
 */
public class H264Utils {
    private static volatile boolean rtcUseX264 = false;

    /**
     * true makes software H.264 encoders use x264 (v_x264).
     */
    public static void enableRtcUseX264(boolean enable) {
        rtcUseX264 = enable;
    }
}
