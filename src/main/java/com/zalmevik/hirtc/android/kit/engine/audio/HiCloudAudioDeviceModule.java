/*
 * Adapts an input proxy and an output proxy to the WebRTC AudioDeviceModule interface. Capture
 * settings, custom-source toggles, mute and microphone control are forwarded to whichever proxy
 * owns them. The native module is built lazily from both proxies under nativeLock and cached in
 * nativeAudioDeviceModule. releaseRef drops that native reference and clears the cache. release
 * only disposes the proxies, so a caller that wants both cleaned up must call both methods.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.NativeHandlerListener;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;

import org.webrtc.JniCommon;
import org.webrtc.audio.AudioDeviceModule;

public class HiCloudAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "HiCloudAudioDeviceModule";
    private final AudioInputProxy audioInput;
    private final AudioOutputProxy audioOutput;

    /**
     * Guards nativeAudioDeviceModule so that concurrent getNativeAudioDeviceModulePointer and
     * releaseRef calls cannot create two native modules or release the same one twice.
     */
    private final Object nativeLock = new Object();

    /**
     * A value of 0 means no native module exists, either because none has been requested yet or
     * because releaseRef has cleared it.
     */
    private long nativeAudioDeviceModule;

    public HiCloudAudioDeviceModule(AudioInputProxy audioInput, AudioOutputProxy audioOutput) {
        this.audioInput = audioInput;
        this.audioOutput = audioOutput;
        HiCloudLog.d(TAG, "audioInput:" + audioInput + ",audioOutput:" + audioOutput);
    }

    public boolean isUseHardwareNoiseSuppressor() {
        return this.audioInput.isUseHardwareNoiseSuppressor();
    }

    public boolean isUseHardwareEchoCanceler() {
        return this.audioInput.isUseHardwareEchoCanceler();
    }

    public void setInputSampleRate(int sampleRate) {
        this.audioInput.setSampleRate(sampleRate);
    }

    public void setInputStereo(boolean isStereo) {
        this.audioInput.setStereo(isStereo);
    }

    public void setOutputLatency(int latency) {
        this.audioOutput.setLatency(latency);
    }

    public void setAudioOutputStreamType(int streamType) {
        this.audioOutput.setStreamType(streamType);
    }

    public void setAudioSource(int audioSource) {
        this.audioInput.setAudioSource(audioSource);
    }

    public void setCaptureToBuffer(boolean captureToBuffer) {
        this.audioInput.setCaptureToBuffer(captureToBuffer);
    }

    public void setMediaProjection(HiCloudMediaProjectionManager mediaProjectionManager) {
        this.audioInput.setMediaProjection(mediaProjectionManager);
    }

    /**
     * The boolean is passed unchanged to the input proxy's enableCustomCapture; what it toggles is
     * decided there.
     */
    public void enableCustomAudioInput(boolean isEnableMicrophone) {
        audioInput.enableCustomCapture(isEnableMicrophone);
    }

    public void enableSpeechDataCapture(boolean isEnableMicrophone) {
        audioInput.enableSpeechDataCapture(isEnableMicrophone);
    }

    public boolean isCustomAudioInput() {
        return audioInput.isCustomedSource();
    }

    public void disableCustomAudioInput() {
        audioInput.disableCustomCapture();
    }

    public void enableCustomAudioOutput(boolean isEnableSpeaker) {
        audioOutput.enableCustomPlayback(isEnableSpeaker);
    }

    public void disableCustomAudioOutput() {
        audioOutput.disableCustomPlayback();
    }

    /**
     * 传入自定义音频数据帧
     * @param frame 帧数据包
     */
    public void sendCustomAudioData(HiCloudRTCBase.AudioFrame frame) {
        // The frame goes straight to the input proxy's putPacket; this class neither buffers nor
        // checks it.
        audioInput.putPacket(frame);
    }

    /**
     * 设置内部监听
     * @param listener
     */
    public void setNativeHandlerListener(NativeHandlerListener listener) {
        // Both proxies get the same listener instance, so input and output events reach one
        // handler.
        audioInput.setNativeHandlerListener(listener);
        audioOutput.setNativeHandlerListener(listener);
    }

    /**
     * 获取原生音频设备模块指针，首次调用时创建
     * @return JNI native value
     */
    @Override
    public long getNativeAudioDeviceModulePointer() {
        synchronized (nativeLock) {
            // Only the first caller while the value is 0 creates the module. Later callers get the
            // cached handle until releaseRef resets it to 0, after which the next call builds a
            // new module from the same proxies.
            if (nativeAudioDeviceModule == 0L) {
                nativeAudioDeviceModule = nativeCreateAudioDeviceModule(this.audioInput, this.audioOutput);
            }
            return nativeAudioDeviceModule;
        }
    }

    /**
     * 释放音频输入输出
     */
    @Override
    public void release() {
        // The native handle is left untouched here; only releaseRef gives it up.
        audioInput.dispose();
        audioOutput.dispose();
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        HiCloudLog.d(TAG, "setSpeakerMute: " + mute);
        if (audioOutput != null) {
            audioOutput.setSpeakerMute(mute);
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        HiCloudLog.d(TAG, "setMicrophoneMute: " + mute);
        if (audioInput != null) {
            audioInput.setMicrophoneMute(mute);
        }
    }

    public void releaseRef(){
        synchronized (this.nativeLock) {
            // Releasing only a non-zero handle and then storing 0 makes repeated releaseRef calls
            // harmless and prevents a stale handle from being returned later.
            if (this.nativeAudioDeviceModule != 0L) {
                JniCommon.nativeReleaseRef(this.nativeAudioDeviceModule);
                this.nativeAudioDeviceModule = 0L;
            }

            return;
        }
    }

    /**
     * Returns the native module handle that getNativeAudioDeviceModulePointer caches and
     * releaseRef later frees through JniCommon.nativeReleaseRef.
     */
    private static native long nativeCreateAudioDeviceModule(AudioInputProxy audioInput, AudioOutputProxy audioOutput);

    /**
     * 打开麦克风
     */
    public void openMicrophone() {
        if (audioInput != null) {
            audioInput.openMicrophone();
        }
    }

    /**
     * 关闭麦克风
     */
    public void closeMicrophone() {
        HiCloudLog.d(TAG, "closeMicrophone");
        if (audioInput != null) {
            audioInput.closeMicrophone();
        }
    }
}
