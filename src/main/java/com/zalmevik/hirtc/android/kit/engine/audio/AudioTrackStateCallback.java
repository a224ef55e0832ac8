package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Interface for WebRtcAudioTrack to notify status including play/stop
 */
public interface AudioTrackStateCallback {
    // Audio playout has started.
    void onWebRtcAudioTrackStart();

    // Audio playout has stopped.
    void onWebRtcAudioTrackStop();
}
