package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Interface for WebRtcAudioTrack to notify error
 */
public interface AudioTrackErrorCallback {
    /**
     * error occurs when initialize audio track
     * @param errorMessage    error of initialize
     */
    void onWebRtcAudioTrackInitError(String errorMessage);

    /**
     * error occurs when start audio track
     * @param errorCode       code of error
     * @param errorMessage    error of start
     */
    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    /**
     * error occurs
     * @param errorMessage    error message
     */
    void onWebRtcAudioTrackError(String errorMessage);
}
