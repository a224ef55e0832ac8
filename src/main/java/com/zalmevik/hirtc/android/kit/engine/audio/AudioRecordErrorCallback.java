package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Interface for WebRtcAudioRecord to notify error
 */
public interface AudioRecordErrorCallback {
    /**
     * error occurs when initialize audio record
     * @param isFromMainStream is from main stream audio or not
     * @param errorMessage    error of initialize
     */
    void onWebRtcAudioRecordInitError(boolean isFromMainStream, String errorMessage);

    /**
     * error occurs when start audio record
     * @param isFromMainStream is from main stream audio or not
     * @param errorCode       code of error
     * @param errorMessage    error of start
     */
    void onWebRtcAudioRecordStartError(boolean isFromMainStream, AudioRecordStartErrorCode errorCode, String errorMessage);

    /**
     * error occurs
     * @param isFromMainStream is from main stream audio or not
     * @param errorMessage    error message
     */
    void onWebRtcAudioRecordError(boolean isFromMainStream, String errorMessage);
}
