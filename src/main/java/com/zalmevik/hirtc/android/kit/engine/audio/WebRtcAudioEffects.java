/*
 * Reports whether the platform offers a hardware acoustic echo canceler and noise suppressor;
 * WebRtcAudioRecord combines these answers with its own flags before enabling either effect.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * Which hardware audio effects the device offers for capture.
 */
final class WebRtcAudioEffects {

    private WebRtcAudioEffects() {
    }

    static boolean isAcousticEchoCancelerSupported() {
        return AcousticEchoCanceler.isAvailable();
    }

    static boolean isNoiseSuppressorSupported() {
        return NoiseSuppressor.isAvailable();
    }
}
