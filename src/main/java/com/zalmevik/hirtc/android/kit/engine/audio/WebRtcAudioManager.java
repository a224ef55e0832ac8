package com.zalmevik.hirtc.android.kit.engine.audio;

import android.media.AudioManager;

/**
 * Audio parameters read from the system's AudioManager.
 */
final class WebRtcAudioManager {

    // Used when the device does not report its native rate.
    private static final int DEFAULT_SAMPLE_RATE_HZ = 48000;

    private WebRtcAudioManager() {
    }

    /**
     * The device's native output sample rate, which input and output both start with.
     */
    static int getSampleRate(AudioManager audioManager) {
        String rate = audioManager == null ? null
                : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            return rate == null ? DEFAULT_SAMPLE_RATE_HZ : Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return DEFAULT_SAMPLE_RATE_HZ;
        }
    }
}
