package com.zalmevik.hirtc.android.kit.engine.audio;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.NativeHandlerListener;

/**
 * Audio Output Proxy
 * System init/control default speaker via this class
 */
public class AudioOutputProxy {

    private final String TAG = "AudioOutputProxy";

    private boolean useCustom;
    private final AudioTrackCustom audioTrackCustom; // custom speaker
    private final WebRtcAudioTrack webRtcAudioTrack;

    private int outputSampleRate;
    private boolean outputStereo;

    private long nativeObject;

    /**
     * Starts with useCustom false, so the default track is active until enableCustomPlayback.
     */
    AudioOutputProxy(int outputSampleRate, boolean outputStereo, AudioTrackCustom audioTrackCustom, WebRtcAudioTrack webRtcAudioTrack) {

        this.outputSampleRate = outputSampleRate;
        this.outputStereo = outputStereo;

        this.audioTrackCustom = audioTrackCustom;
        this.webRtcAudioTrack = webRtcAudioTrack;
    }

    public void setStreamType(int type) {
        if (isCustomedTrack()) {
            HiCloudLog.w(TAG, "setStreamType: this is for default AudioTrack, but customized audio is set now...");
        }
        webRtcAudioTrack.setStreamType(type);
    }

    // SDK interface: sample rate of speaker
    public void setSampleRate(int sampleRate) {
        // Only stored; unlike the input proxy, native is not notified here. Native picks the value
        // up when it calls getOutputSampleRate.
        this.outputSampleRate = sampleRate;
    }

    // SDK interface: stereo mode of speaker
    public void setStereo(boolean stereo) {
        this.outputStereo = stereo;
    }

    // SDK interface: latency of playback
    public void setLatency(int latencyMs) {
        // Only the currently active track gets the latency. Switching tracks later does not carry
        // it over, and getPlayoutLatency reads from whichever track is active then.
        if (useCustom) {
            audioTrackCustom.setLatency(latencyMs);
        } else {
            webRtcAudioTrack.setLatency(latencyMs);
        }
    }

    private int getChannel() {
        return outputStereo ? 2 : 1;
    }

    // enable custom playback
    public void enableCustomPlayback(boolean useNative) {

        useCustom = true;

        audioTrackCustom.setUseNative(useNative);

        if (nativeObject != 0L) {
            nativeSetCustomAudioTrack(nativeObject, true);
        }
    }

    // disable custom playback
    public void disableCustomPlayback() {

        // No check of whether the custom track is still playing; native is switched back at once
        // if attached.
        useCustom = false;

        if (nativeObject != 0L) {
            nativeSetCustomAudioTrack(nativeObject, false);
        }
    }

    // SDK interface: to receive native handler events
    public void setNativeHandlerListener(NativeHandlerListener listener) {
        if (isCustomedTrack()) {
            audioTrackCustom.setNativeHandlerListener(listener);
        } else {
            HiCloudLog.w(TAG, "setNativeHandlerListener, not set customized audio...");
        }
    }

    // SDK interface: mute speaker
    public void setSpeakerMute(boolean on) {
        if (isCustomedTrack()) {
            audioTrackCustom.setSpeakerMute(on);
        } else {
            webRtcAudioTrack.setSpeakerMute(on);
        }
    }

    void dispose() {
        // Only the default track is disposed here.
        webRtcAudioTrack.dispose();
    }

    /**************************************** callback for jni  ***************************************/
    private void setNativeObject(long obj) {
        nativeObject = obj;
    }

    private boolean isCustomedTrack() {
        return useCustom;
    }

    private AudioTrackCustom getCustomedTrack() {
        return audioTrackCustom;
    }

    private WebRtcAudioTrack getDefaultTrack() {
        return webRtcAudioTrack;
    }

    /**
     * get the sample rate of audio output
     * @return sample rate of speaker
     */
    private int getOutputSampleRate() {
        HiCloudLog.d(TAG, "getOutputSampleRate:" + outputSampleRate);
        return outputSampleRate;
    }

    /**
     * get the channel mode of audio output
     * @return channel of speaker
     */
    private int getOutputChannel() {
        int channel = getChannel();
        HiCloudLog.d(TAG, "getOutputChannel:" + channel);
        return channel;
    }

    /**
     * get the buffer size of audio output
     * @return buffer size
     */
    private int getOutputBufferSize() {
        // Always sized by the default track, even in custom mode.
        int bufSize = webRtcAudioTrack.getOutputBufferSize(outputSampleRate, getChannel());
        HiCloudLog.d(TAG, "getOutBufferSize:" + bufSize);
        return bufSize;
    }

    /**
     * This function is for native
     * @return latency of playback
     */
    private int getPlayoutLatency() {

        int latency;

        // Reports the latency of whichever track is active at the time of the call.
        if (useCustom) {
            latency = audioTrackCustom.getLatency();
        } else {
            latency = webRtcAudioTrack.getLatency();
        }
        HiCloudLog.v(TAG, "getPlayoutLatency:" + latency);

        return latency;
    }

    private native void nativeSetCustomAudioTrack(long nativeObject, boolean use);
}
