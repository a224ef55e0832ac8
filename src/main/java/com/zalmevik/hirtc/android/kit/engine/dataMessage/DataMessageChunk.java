/*
 * Wraps one framed data-channel chunk. The chunk is an 8-byte big-endian header, then optional
 * extension entries, then the payload. In the header, byte 0 is the payload type, byte 1 the
 * flags, bytes 2 to 3 a short sequence and bytes 4 to 7 an int time difference. The sending
 * constructor stamps the header into a buffer whose payload the caller has already filled, and the
 * receiving constructor parses it back. mOffset marks where the payload starts, so payload() and
 * length() skip both header and extensions.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

import java.nio.ByteBuffer;

public class DataMessageChunk {
    private ByteBuffer mData;
    private byte mFlag;
    private byte mPt;
    private short mSeq;
    private int mTimeDifference;
    /**
     * Index of the first payload byte: the header size, or further on when extension entries
     * follow.
     */
    private int mOffset;

    public DataMessageChunk(ByteBuffer data, byte flag, byte pt, short seq, int timeDifference) {
        this.mData = data;
        this.mFlag = flag;
        this.mPt = pt;
        this.mSeq = seq;
        this.mTimeDifference = timeDifference;
        this.mOffset = DataMessageChunkPacket.kChunkHeaderSize;
        // Absolute puts leave the buffer position untouched, so the payload already copied after
        // byte 8 stays where it is.
        mData.put(0, this.mPt);
        mData.put(1, this.mFlag);
        mData.putShort(2, this.mSeq);
        mData.putInt(4, this.mTimeDifference);
    }

    public DataMessageChunk(ByteBuffer data) {
        this.mData = data;
        this.mOffset = DataMessageChunkPacket.kChunkHeaderSize;
        mPt = data.get();
        mFlag = data.get();
        mSeq = data.getShort();
        mTimeDifference = data.getInt();
        data.rewind();
        if ((mFlag & DataMessageChunkPacket.kChunkFlagHaveExtendHeader) == DataMessageChunkPacket.kChunkFlagHaveExtendHeader) {
            // Each extension entry is a type byte and a length byte followed by that many bytes.
            // Type 0 ends the list, and its own two bytes are still skipped. Example: an entry (1,
            // 3, three bytes) followed by (0, 0) moves the payload start from 8 to 13, then to 15.
            for (int i = DataMessageChunkPacket.kChunkHeaderSize; i + 2 <= data.limit(); i = mOffset) {
                data.position(i);
                byte extendType = data.get();
                byte extendLength = data.get();
                mOffset += 2;
                if (extendType != 0) {
                    if (extendLength > 0) {
                        mOffset += extendLength;
                    } else {
                        // A negative byte stands for a length of 128 to 255, read as unsigned.
                        mOffset += extendLength & 0xFF;
                    }
                } else {
                    break;
                }
            }
            // Clamp so length() never goes negative when an entry claims more bytes than the chunk
            // holds.
            if (mOffset > data.limit()) {
                mOffset = data.limit();
            }

        }
    }

    /**
     * mOffset stays 0 and no header is written, so all of the string's bytes count as payload.
     */
    public DataMessageChunk(String data) {
        this.mData = ByteBuffer.wrap(data.getBytes());
        this.mFlag = DataMessageChunkPacket.kChunkFlagStart | DataMessageChunkPacket.kChunkFlagEnd;
        this.mPt = 0;
        this.mSeq = 0;
        this.mTimeDifference = 0;
    }

    public int size() {
        return mData.limit();
    }

    public ByteBuffer buffer() {
        return mData.duplicate();
    }

    public int length() {
        return mData.limit() - mOffset;
    }

    public ByteBuffer payload() {
        ByteBuffer data = mData.duplicate();
        data.position(mOffset);
        return data;
    }

    public byte getPt() {
        return mPt;
    }

    public short getSeq() {
        return mSeq;
    }

    public byte getFlag() {
        return mFlag;
    }
}
