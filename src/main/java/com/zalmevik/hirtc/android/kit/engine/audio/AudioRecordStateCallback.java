package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Interface for WebRtcAudioRecord to notify status including record/stop
 */
public interface AudioRecordStateCallback {
    // Audio recording has started.
    void onWebRtcAudioRecordStart(boolean isFromMainStream, int sampleRate, int channel);

    // Audio recording has stopped.
    void onWebRtcAudioRecordStop(boolean isFromMainStream);
}
