/*
 * Value holder pairing a buffer of audio data with its format code, channel count, sample rate and
 * bit depth; all are fixed at construction except bitDepth.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import java.nio.ByteBuffer;

public class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final ByteBuffer data;
    private int bitDepth;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, ByteBuffer data, int bitDepth) {
        this.audioFormat = audioFormat;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.data = data;
        this.bitDepth = bitDepth;
    }

    public int getAudioFormat() {
        return this.audioFormat;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Returns the same ByteBuffer given to the constructor, so position and contents are shared
     * with whoever created it.
     */
    public ByteBuffer getData() {
        return this.data;
    }

    public int bytesPerSample() {
        return this.bitDepth;
    }
}
