/*
 * Reasons reported when audio recording fails to start.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

public enum AudioRecordStartErrorCode {
    AUDIO_RECORD_START_EXCEPTION,
    AUDIO_RECORD_START_STATE_MISMATCH,
}
