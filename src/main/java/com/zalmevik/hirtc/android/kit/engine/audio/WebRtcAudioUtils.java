package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Helpers shared by the audio classes.
 */
final class WebRtcAudioUtils {

    private WebRtcAudioUtils() {
    }

    /**
     * Name and id of the calling thread, for log lines.
     */
    static String getThreadInfo() {
        Thread thread = Thread.currentThread();
        return "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
    }
}
