package com.zalmevik.hirtc.android.kit.engine.audio;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.nio.ByteBuffer;

/**
 * Base for playout sinks. It holds the format set by initPlayout and the latency that native reads
 * back.
 */
public abstract class AudioOutput {

    static final int BITS_PER_SAMPLE = 16;
    static final int CALLBACK_BUFFER_SIZE_MS = 10;
    /**
     * 1000 / 10 = 100 callbacks per second.
     */
    static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;

    private final String TAG = getClass().getSimpleName();

    /**
     * volatile so a mute set on one thread is seen by the thread that reads it, without locking.
     */
    protected volatile boolean speakerMute;

    protected int sampleRate;
    protected int channels;

    // Playback latency
    private int playbackLatency = 150; // 150ms

    protected long nativeAudioTrack;

    protected ByteBuffer emptyBytes;

    void setNativeAudioTrack(long obj) {
        nativeAudioTrack = obj;
    }

    abstract int GetPlayoutUnderrunCount();

    public void setLatency(int latencyMs) {
        playbackLatency = latencyMs;
    }

    public int getLatency() {
        return playbackLatency;
    }

    boolean initPlayout(int sampleRate, int channels, double bufferSizeFactor) {

        HiCloudLog.d(TAG, "initPlayout(sampleRate=" + sampleRate + ", channels=" + channels
                + ", bufferSizeFactor=" + bufferSizeFactor + ")");
        this.sampleRate = sampleRate;
        this.channels = channels;
        // one 10ms buffer of silence
        emptyBytes = ByteBuffer.allocateDirect(channels * (BITS_PER_SAMPLE / 8) * (sampleRate / BUFFERS_PER_SECOND));
        return true;
    }

    abstract boolean startPlayout();

    abstract boolean stopPlayout();

    // this is for hardware audio output, has not supported on AudioTrackCustom yet
    public void setSpeakerMute(boolean on) {
        HiCloudLog.w(TAG,"setSpeakerMute(" + on + ")");
        speakerMute = on;
    }

    // this is for hardware audio output, has not supported on AudioTrackCustom yet
    abstract int getStreamMaxVolume();

    // this is for hardware audio output, has not supported on AudioTrackCustom yet
    abstract boolean setStreamVolume(int volume);

    // this is for hardware audio output, has not supported on AudioTrackCustom yet
    abstract int getStreamVolume();
}
