/*
 * Routes microphone control between a default WebRtcAudioRecord and a CustomAudioSource, choosing
 * one by the useCustom flag that enableCustomCapture and disableCustomCapture toggle. It keeps the
 * requested sample rate and stereo mode, and once setNativeObject has stored a non-zero native
 * handle, it pushes parameter and source changes to native code right away. Before that handle
 * exists, settings are only stored, and the private getters hand the current rate, channel count
 * and buffer size to the native side.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.NativeHandlerListener;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;

/**
 * Audio Input Proxy
 * System init/control default microphone via this class
 */
public class AudioInputProxy {

    private final String TAG = "AudioInputProxy";

    /**
     * False until enableCustomCapture is called, so the default recorder is used from construction
     * on.
     */
    private boolean useCustom;
    private final CustomAudioSource customAudioSource; // custom microphone
    private final WebRtcAudioRecord webRtcAudioRecord;

    private int inputSampleRate;
    private boolean inputStereo;

    /**
     * Zero means no native peer is bound yet, and every native call below is guarded on it.
     */
    private long nativeObject;

    AudioInputProxy(int sampleRate, boolean stereo, CustomAudioSource customAudio, WebRtcAudioRecord defaultAudio) {

        inputSampleRate = sampleRate;
        inputStereo = stereo;

        customAudioSource = customAudio;
        webRtcAudioRecord = defaultAudio;
    }

    public boolean isUseHardwareNoiseSuppressor() {
        // Custom sources never report hardware effects, whatever the default recorder supports.
        if (useCustom) return false;

        return webRtcAudioRecord.isNoiseSuppressorSupported();
    }

    public boolean isUseHardwareEchoCanceler() {
        if (useCustom) return false;

        return webRtcAudioRecord.isAcousticEchoCancelerSupported();
    }

    // SDK interface: sample rate of microphone
    public void setSampleRate(int sampleRate) {

        HiCloudLog.d(TAG, "setSampleRate:" + sampleRate);
        // The field is set before nativeSetParameters so that getInputBufferSize computes the size
        // from the new rate and not the old one.
        inputSampleRate = sampleRate;
        if (nativeObject != 0) {
            nativeSetParameters(nativeObject, sampleRate, getChannel(), getInputBufferSize());
        }
    }

    // SDK interface: stereo mode of microphone
    public void setStereo(boolean stereo) {

        HiCloudLog.d(TAG, "setStereo:" + stereo);
        // Set first so getChannel, and with it the buffer size, already reflect the new mode when
        // they are sent to native.
        inputStereo = stereo;
        if (nativeObject != 0) {
            nativeSetParameters(nativeObject, getInputSampleRate(), getChannel(), getInputBufferSize());
        }
    }

    // enable custom capture
    public void enableCustomCapture(boolean useNative) {

        HiCloudLog.d(TAG, "enableCustomCapture:" + useNative);
        // The flag flips even without a native peer; the native side then reads it later through
        // isCustomedSource.
        useCustom = true;

        customAudioSource.setUseNative(useNative);

        if (nativeObject != 0L) {
            nativeSetCustomAudioSource(nativeObject, true);
        }
    }

    // disable custom capture
    public void disableCustomCapture() {

        HiCloudLog.d(TAG, "disableCustomCapture:" + customAudioSource);
        useCustom = false;

        // While the custom source is still running, only the Java flag changes and native keeps
        // the custom source until a later switch.
        if (customAudioSource.started()) {
            HiCloudLog.w(TAG, "disableCustomCapture while starting");
        } else {
            if (nativeObject != 0L) {
                nativeSetCustomAudioSource(nativeObject, false);
            }
        }
    }

    // Enable/disable speech data capture on both the custom and the default source
    public void enableSpeechDataCapture(boolean enabled) {
        // Both sources get the flag, so switching sources later keeps the same speech-capture
        // setting.
        customAudioSource.enableSpeechDataCapture(enabled);
        webRtcAudioRecord.enableSpeechDataCapture(enabled);
    }

    // SDK interface: only affects the default AudioRecord
    public void setAudioSource(int audioSource) {
        if (isCustomedSource()) {
            HiCloudLog.w(TAG, "setAudioSource: this is for default AudioRecord, but customized audio is set now...");
        }
        // The setting is still applied to the default recorder in custom mode; the warning is only
        // informational.
        webRtcAudioRecord.setAudioSource(audioSource);
    }

    // SDK interface: only affects the default AudioRecord
    public void setCaptureToBuffer(boolean enabled) {
        if (isCustomedSource()) {
            HiCloudLog.w(TAG, "setCaptureToBuffer: this is for default AudioRecord, but customized audio is set now...");
        }
        webRtcAudioRecord.setCaptureToBuffer(enabled);
    }

    // SDK interface: media projection for the default AudioRecord
    public void setMediaProjection(HiCloudMediaProjectionManager mediaProjectionManager) {
        webRtcAudioRecord.setMediaProjectionManager(mediaProjectionManager);
    }

    // When use customized audio, call this function to feed capture data
    public void putPacket(final HiCloudRTCBase.AudioFrame frame) {
        // Frames given while the default recorder is active are dropped after the warning.
        if (isCustomedSource()) {
            customAudioSource.putPacket(frame);
        } else {
            HiCloudLog.w(TAG, "putPacket, not set customized audio...");
        }
    }

    // SDK interface: to receive native handler events
    public void setNativeHandlerListener(NativeHandlerListener listener) {
        if (isCustomedSource()) {
            customAudioSource.setNativeHandlerListener(listener);
        } else {
            HiCloudLog.w(TAG, "setNativeHandlerListener, not set customized audio...");
        }
    }

    void setMicrophoneMute(boolean on) {
        if (isCustomedSource()) {
            customAudioSource.setMicrophoneMute(on);
        } else {
            webRtcAudioRecord.setMicrophoneMute(on);
        }
    }

    void openMicrophone() {

        // In custom mode this is a no-op; the default recorder is not opened.
        if (!isCustomedSource()) {
            webRtcAudioRecord.openMicrophone(inputSampleRate, getChannel());
        }
    }

    void closeMicrophone() {

        if (!isCustomedSource()) {
            webRtcAudioRecord.closeMicrophone();
        }
    }

    void dispose() {
        // Both sources are disposed regardless of which one is active.
        customAudioSource.dispose();
        webRtcAudioRecord.dispose();
    }

    private int getChannel() {
        // Stereo gives 2 channels and mono gives 1; for example, 48000 Hz stereo asks the recorder
        // for a buffer sized for 48000 and 2.
        return inputStereo ? 2 : 1;
    }

    /************************************ callback for jni  ***************************************/
    private void setNativeObject(long obj) {
        nativeObject = obj;
        HiCloudLog.d(TAG, "setNativeObject:" + obj);
    }

    public boolean isCustomedSource() {
        return useCustom;
    }

    private CustomAudioSource getCustomedSource() {
        return customAudioSource;
    }

    private WebRtcAudioRecord getDefaultSource() {
        HiCloudLog.d(TAG, "getDefaultSource:" + webRtcAudioRecord);
        return webRtcAudioRecord;
    }

    private int getInputSampleRate() {
        HiCloudLog.d(TAG, "getInputSampleRate:" + inputSampleRate);
        return inputSampleRate;
    }

    private int getInputChannel() {

        int channel = getChannel();
        HiCloudLog.d(TAG, "getInputChannel:" + channel);
        return channel;
    }

    private int getInputBufferSize() {

        // The size is derived by the default recorder even in custom mode, from the stored rate
        // and channel count.
        final int bufSize = webRtcAudioRecord.getInputBufferSize(inputSampleRate, getChannel());
        HiCloudLog.d(TAG, "getInputBufferSize:" + bufSize);
        return bufSize;
    }

    private native void nativeSetCustomAudioSource(long nativeObject, boolean use);
    private native void nativeSetParameters(long nativeObject, int sampleRate, int channel, int bufferSize);
}
