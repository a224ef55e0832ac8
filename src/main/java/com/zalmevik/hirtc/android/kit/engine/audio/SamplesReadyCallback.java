package com.zalmevik.hirtc.android.kit.engine.audio;

/**
 * Receiver for captured audio; the flag marks sub-stream samples or a silent volume block.
 */
public interface SamplesReadyCallback {
    /**
     * 采集回调音频片段,原始音频数据
     */
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples, boolean isSubStream);

    /**
     * 本次回调的音量及是否静音的旗标
     */
    void onNotifyLocalAudioVolume(AudioSamples samples, boolean isSilent);
}
