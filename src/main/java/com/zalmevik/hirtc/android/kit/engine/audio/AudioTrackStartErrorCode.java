/*
 * Reasons reported when audio playout fails to start.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

public enum AudioTrackStartErrorCode {
    AUDIO_TRACK_START_EXCEPTION,
    AUDIO_TRACK_START_STATE_MISMATCH,
}
