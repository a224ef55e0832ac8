/*
 * Splits outgoing messages into numbered chunks, paces their hand-out against a one-second bitrate
 * window, and rebuilds incoming chunks into whole messages. Chunks are kept per payload type in
 * QueuedDataMessage queues, and every queue operation runs under ptMutex. SendDataMessage fills
 * the queues and counts queued payload bytes against a buffer limit. GetDataMessage hands out one
 * chunk per call unless the bitrate is over the limit, and OnSentSize releases payload bytes from
 * the buffer count. OnRecvDataMessage uses the same per-type queues to collect chunks until an End
 * chunk completes a message.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PacedDataMessage {

    protected final String TAG = "PacedDataMessage";
    private final Object ptMutex = new Object();
    /**
     * One queue per payload type; the same map serves sending or receiving, depending on which
     * methods an instance is used for.
     */
    private Map<Byte, QueuedDataMessage> mPtMessages = new HashMap<>();
    private long mMaxBufferSize; //bytes
    /**
     * Payload bytes accepted by SendDataMessage and not yet released by OnSentSize; headers are
     * not counted.
     */
    private long mCurrentBufferSize;//bytes
    private long mSentSize; //bytes
    private int mMaxBps;//bits per sec
    /**
     * Last measured rate, refreshed in GetDataMessage only when more than three records remain;
     * otherwise it keeps its previous value.
     */
    private int mCurrentBps;//bits per sec
    /**
     * Time and full chunk size of each chunk handed out, oldest first, trimmed to the last second.
     */
    private LinkedList<DeliverRecord> mDeliverRecord;

    public PacedDataMessage() {
        mMaxBps = DataMessageChunkPacket.kDefaultDataChannelBpsLimit;
        mCurrentBps = 0;
        mDeliverRecord = new LinkedList<>();
        mMaxBufferSize = DataMessageChunkPacket.kDefaultDataChannelBufferBytesLimit;
        mCurrentBufferSize = 0;
        mSentSize = 0;
    }


    public boolean SendDataMessage(ByteBuffer dataContent, byte pt, long timestampBase) {
        synchronized (ptMutex) {
            // Uses limit() as the message length, so the buffer is expected to be positioned at 0;
            // the relative gets below advance its position as chunks are cut.
            int size = dataContent.limit();
            // The whole message is refused if it does not fit, and no partial chunks are queued.
            if (mCurrentBufferSize + size > mMaxBufferSize) {
                HiCloudLog.d(TAG, "SendDataMessage reached max_buffer_size: " + mMaxBufferSize + ",current_buffer_size:" + mCurrentBufferSize + ",size:" + size + ",pt:" + pt);
                return false;
            }
            QueuedDataMessage ptQueued = mPtMessages.get(pt);
            if (ptQueued == null) {
                ptQueued = new QueuedDataMessage();
                mPtMessages.put(pt, ptQueued);
            }

            // The sequence continues from the last chunk queued for this type and wraps as a
            // short, so receivers can detect gaps per type.
            short seq = ptQueued.getSeq();
            byte flag;
            int offset = 0;
            // Example for 3000 bytes: chunk one takes 1400 bytes with Start, chunk two 1400 bytes
            // with no flag, and chunk three the last 200 bytes in a 208-byte buffer with End. A
            // message of exactly 1400 bytes becomes one chunk flagged Start and End. An empty
            // message queues nothing yet still returns true.
            do {
                seq++;
                flag = (offset == 0) ? (byte) DataMessageChunkPacket.kChunkFlagStart : 0;
                int remain = size - offset;
                if (remain > DataMessageChunkPacket.kMaxChunkBodySize) {
                    ByteBuffer data = ByteBuffer.wrap(new byte[DataMessageChunkPacket.kMaxChunkBodySize + DataMessageChunkPacket.kChunkHeaderSize]);
                    dataContent.get(data.array(), DataMessageChunkPacket.kChunkHeaderSize, DataMessageChunkPacket.kMaxChunkBodySize);

                    offset += DataMessageChunkPacket.kMaxChunkBodySize;
                    if (offset == size) {
                        flag |= DataMessageChunkPacket.kChunkFlagEnd;
                    }

                    // The time difference is milliseconds since timestampBase, truncated to int.
                    DataMessageChunk dm = new DataMessageChunk(data, flag, pt, seq, (int) (System.currentTimeMillis() - timestampBase));
                    ptQueued.AddDataMessage(dm);
                } else {
                    if (remain > 0) {
                        ByteBuffer data = ByteBuffer.wrap(new byte[size + DataMessageChunkPacket.kChunkHeaderSize - offset]);
                        dataContent.get(data.array(), DataMessageChunkPacket.kChunkHeaderSize, remain);

                        flag |= DataMessageChunkPacket.kChunkFlagEnd;
                        DataMessageChunk dm = new DataMessageChunk(data, flag, pt, seq, (int) (System.currentTimeMillis() - timestampBase));
                        ptQueued.AddDataMessage(dm);
                    }
                    break;
                }
            } while (true);

            mCurrentBufferSize += size;
            return true;
        }
    }

    public DataMessageChunk GetDataMessage() {
        synchronized (ptMutex) {
            long timestamp = System.currentTimeMillis();
            DataMessageChunk ptDataMessage = null;
            // Compute current bps
            while (mDeliverRecord.size() > 0 && timestamp - mDeliverRecord.getFirst().getTimestamp() > 1 * 1000) {
                mDeliverRecord.remove();
            }
            // The do/while(false) lets the over-limit case break out before anything is popped.
            do {
                // The rate is measured only with more than three records and a non-zero span.
                // Example: four 1408-byte chunks over 50 ms give 5632 * 8 * 1000 / 50 = 901,120
                // bps, above the 512,000 default, so null is returned and the queues are
                // untouched.
                if (mDeliverRecord.size() > DataMessageChunkPacket.kMinQSizeForBandwidth && timestamp - mDeliverRecord.getFirst().getTimestamp() > 0) {
                    int totalSize = 0;
                    for (DeliverRecord record : mDeliverRecord) {
                        totalSize += record.getSize();
                    }
                    int timeDiff = (int) (timestamp - mDeliverRecord.getFirst().getTimestamp());
                    mCurrentBps = totalSize * 8 * 1000 / (int) (timestamp - mDeliverRecord.getFirst().getTimestamp());
                    if (mCurrentBps > mMaxBps) {
                        HiCloudLog.d(TAG, "GetDataMessage reached maxBps:" + mMaxBps + " bps ,currentBps:" + mCurrentBps + " bps,"
                                + "currentBufferSize:" + mCurrentBufferSize + " ,totalSize:" + totalSize + " ,timeDiff:" + timeDiff);
                        break;
                    }
                }

                // Takes from the first non-empty queue in HashMap iteration order, which does not
                // follow the order in which payload types were added.
                for (Map.Entry<Byte, QueuedDataMessage> iter : mPtMessages.entrySet()) {
                    if (iter.getValue().getQSize() <= 0) {
                        continue;
                    }
                    ptDataMessage = iter.getValue().PopDataMessage();
                    if (ptDataMessage != null) {
                        // update current bps
                        mDeliverRecord.addLast(new DeliverRecord(System.currentTimeMillis(), ptDataMessage.size()));
                        break;
                    }
                }
            } while (false);
            return ptDataMessage;
        }
    }

    /**
     * Expects a sent size that includes one 8-byte header; for example, 1408 releases 1400 payload
     * bytes. Sizes below 8, or ones that would release more than is buffered, are only logged.
     */
    public void OnSentSize(long sentSize) {
        boolean legalSize = false;
        if (sentSize >= DataMessageChunkPacket.kChunkHeaderSize) {
            long sendSize = sentSize - DataMessageChunkPacket.kChunkHeaderSize;
            if (sendSize <= mCurrentBufferSize) {
                legalSize = true;
            }
        }
        if (legalSize) {
            synchronized (ptMutex) {
                mSentSize += sentSize - DataMessageChunkPacket.kChunkHeaderSize;
                mCurrentBufferSize -= (sentSize - DataMessageChunkPacket.kChunkHeaderSize);
            }
        } else {
            HiCloudLog.d(TAG, "OnSentSize :" + sentSize + " ,currentBufferSize:" + mCurrentBufferSize);
        }
    }

    /**
     * Applies from the next SendDataMessage; chunks already queued are unaffected.
     */
    public void SetMaxBufferLimit(long maxSize) {
        mMaxBufferSize = maxSize;
    }

    /**
     * Checked in the next GetDataMessage and by IsBwOveruse.
     */
    public void SetMaxBpsLimit(int maxBps) {
        mMaxBps = maxBps;
    }

    /**
     * Uses the last rate GetDataMessage computed, not a fresh measurement.
     */
    public boolean IsBwOveruse() {
        return mCurrentBps > mMaxBps;
    }

    /**
     * Returns a complete message, or null while chunks are still missing or the data is too short
     * to hold a header.
     */
    public DataMessageChunk OnRecvDataMessage(byte[] data) {
        synchronized (ptMutex) {
            if (data == null || data.length < DataMessageChunkPacket.kChunkHeaderSize) {
                HiCloudLog.d(TAG, "OnRecvDataMessage drop short message, size:" + (data == null ? 0 : data.length));
                return null;
            }
            // Copies the bytes into a direct buffer, so the chunk does not share the caller's
            // array.
            ByteBuffer dataBuffer = ByteBuffer.allocateDirect(data.length);
            dataBuffer.put(data);
            dataBuffer.rewind();

            DataMessageChunk dataMessageChunk = new DataMessageChunk(dataBuffer);
            // A self-contained chunk is returned as is and never touches the queues.
            if ((dataMessageChunk.getFlag() & DataMessageChunkPacket.kChunkFlagStart) == DataMessageChunkPacket.kChunkFlagStart && (dataMessageChunk.getFlag() & DataMessageChunkPacket.kChunkFlagEnd) == DataMessageChunkPacket.kChunkFlagEnd) {
                return dataMessageChunk;
            }

            byte pt = dataMessageChunk.getPt();
            QueuedDataMessage ptQueued = mPtMessages.get(pt);
            if (ptQueued == null) {
                ptQueued = new QueuedDataMessage();
                mPtMessages.put(pt, ptQueued);
            }
            // A sequence gap here empties this type's queue before the chunk is added.
            ptQueued.AddDataMessage(dataMessageChunk);

            if ((dataMessageChunk.getFlag() & DataMessageChunkPacket.kChunkFlagEnd) == DataMessageChunkPacket.kChunkFlagEnd) {
                // Leading chunks without Start belong to a message whose beginning was lost, so
                // they are dropped first.
                ptQueued.ClearIncomplete();
                if (ptQueued.getQSize() > 0) {
                    int offset = 0;
                    // Sized to the queued chunks' full sizes, which is more than needed.
                    ByteBuffer dataByteBuffer = ByteBuffer.allocateDirect(ptQueued.getSize());

                    while (ptQueued.getQSize() > 0) {
                        DataMessageChunk dataMessage = ptQueued.PopDataMessage();
                        // Example: chunks of 1408, 1408 and 208 bytes allocate 3024 bytes and
                        // write 1408 + 1400 + 200 = 3008.
                        if (offset == 0) {
                            dataByteBuffer.put(dataMessage.buffer());
                            offset += dataMessage.size();
                        } else {
                            dataByteBuffer.put(dataMessage.payload());
                            offset += dataMessage.length();
                        }
                    }
                    // only the first chunk keeps its header, so cut off the unused tail
                    dataByteBuffer.limit(offset);
                    dataByteBuffer.rewind();
                    // The rebuilt chunk re-reads the first chunk's header, so it reports that
                    // chunk's payload type, sequence and flags.
                    return new DataMessageChunk(dataByteBuffer);
                }
            }
            return null;
        }
    }

    /**
     * One hand-out in the bitrate window: when it happened, in milliseconds, and the chunk's full
     * size in bytes.
     */
    public class DeliverRecord {
        private long timestamp;//ms
        private int size;//bytes

        public DeliverRecord(long timestamp, int size) {
            this.timestamp = timestamp;
            this.size = size;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getSize() {
            return size;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }
}
