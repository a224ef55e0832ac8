/*
 * Shared constants for chunk framing, header flags and the default pacing limits.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

public class DataMessageChunkPacket {
    public static final int kMinQSizeForBandwidth = 3;

    public static final long kDefaultDataChannelBufferBytesLimit = 2 * 1024 * 1024;

    public static final int kDefaultDataChannelBpsLimit = 512 * 1000;

    public static final int kMessageBufferFullError = 0;

    /**
     * Flag bits in header byte 1; a message that fits in one chunk carries both Start and End.
     */
    public static final int kChunkFlagStart = 0x01;

    public static final int kChunkFlagEnd = 0x02;

    public static final int kChunkFlagHaveExtendHeader = 0x04;

    public static final int kChunkHeaderSize = 8;

    public static final int kChunkHeaderSizeWithExtend = 8;

    /**
     * Largest payload per chunk, so a sent chunk is at most 1408 bytes including its header.
     */
    public static final int kMaxChunkBodySize = 1400;

    /**
     * Only payload types below this value reach remote-assist decoding in DataMessageManager.
     */
    public static final byte kBasedApplicationPT = 100;

    public static final int kExtendHeaderMarkEnd = 0;
}
