/*
 * Holds the chunks of one payload type in arrival order, along with their total byte size and the
 * last sequence number added. Adding a chunk enforces consecutive sequence numbers, and
 * ClearIncomplete trims chunks that come before a Start chunk.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.util.LinkedList;
import java.util.Queue;

public class QueuedDataMessage {
    protected final String TAG = "QueuedDataMessage";
    /**
     * Sum of size() over the queued chunks, headers included.
     */
    private int mSize;
    private short mSeq;
    private Queue<DataMessageChunk> mQueued;

    public QueuedDataMessage() {
        mSize = 0;
        mSeq = 0;
        mQueued = new LinkedList<>();
    }

    public void AddDataMessage(DataMessageChunk dataMessageChunk) {
        // If the queue is non-empty and there is a gap, everything queued is dropped and the queue
        // starts over with this chunk. Example: with last seq 5, an incoming seq 7 clears the
        // queue. The short cast makes 32767 followed by -32768 count as consecutive. An empty
        // queue accepts any sequence.
        if (mQueued.size() > 0 && (short) (mSeq + 1) != dataMessageChunk.getSeq()) {
            ClearIncomplete();
            mQueued.clear();
            mSize = 0;
            HiCloudLog.d(TAG, "drop invalid message, pt: " + dataMessageChunk.getPt() + ",seq:" + dataMessageChunk.getSeq() + ",size:" + dataMessageChunk.length());
        }
        mSize += dataMessageChunk.size();
        mSeq = dataMessageChunk.getSeq();
        mQueued.add(dataMessageChunk);
    }

    /**
     * Returns null when the queue is empty.
     */
    public DataMessageChunk PopDataMessage() {
        DataMessageChunk result = null;
        if (mQueued.size() > 0) {
            result = mQueued.poll();
            mSize -= result.size();
        }
        return result;
    }

    /**
     * Stops at the first chunk carrying Start, or when the queue is empty.
     */
    public void ClearIncomplete() {
        while (true) {
            if (mQueued.size() <= 0) {
                break;
            }
            DataMessageChunk dataMessageChunk = mQueued.element();
            if ((dataMessageChunk.getFlag() & DataMessageChunkPacket.kChunkFlagStart) == DataMessageChunkPacket.kChunkFlagStart) {
                break;
            }

            HiCloudLog.d(TAG, "drop incomplete message, pt: " + dataMessageChunk.getPt() + ",seq:" + dataMessageChunk.getSeq() + ",size:" + dataMessageChunk.length());

            mQueued.poll();
            mSize -= dataMessageChunk.size();
        }
    }

    public int getQSize() {
        return mQueued.size();
    }

    public int getSize() {
        return mSize;
    }

    public short getSeq() {
        return mSeq;
    }
}
