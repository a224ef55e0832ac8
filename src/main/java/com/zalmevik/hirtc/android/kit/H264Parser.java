/*
 * Sorts H.264 Annex B data by scanning for 00 00 01 start codes, reading the type in the low five
 * bits of each NAL header byte, and ORing a bit flag per recognised type into one mask. For
 * example, the bytes 00 00 00 01 67 AA 00 00 01 68 BB give two NALs of types 7 and 8, so the
 * result is SPS|PPS = 0x03. The ByteBuffer variant copies the remaining bytes and restores the
 * caller's position, and both variants share the same scan and classification.
 */
package com.zalmevik.hirtc.android.kit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class H264Parser {
    /**
     * Each flag is its own bit, so results can be combined with OR; INVALID (0) means no known
     * type was seen.
     */
    public @interface H264_NAL{
        int INVALID = 0;
        int SPS = 0x01;
        int PPS = 0x02;
        int I_FRAME = 0x04;
        int SLICE = 0x08;
        int SEI = 0x10;
        int AUD = 0x20;
    }

    private static final String TAG = "H264Parser";

    private static final int NAL_SHORT_START_CODE_SIZE = 3;
    private static final int NAL_TYPE_MASK = 0x1F;
    private static final int NAL_TYPE_SPS = 7;
    private static final int NAL_TYPE_PPS = 8;
    private static final int NAL_TYPE_AUD = 9; // Access unit delimiter
    private static final int NAL_TYPE_IDR = 5;
    private static final int NAL_TYPE_SLICE = 1;
    private static final int NAL_TYPE_PREFIX = 14;
    private static final int NAL_TYPE_FILTER = 12;
    private static final int NAL_TYPE_END_SEQUENCE = 10; // End of sequence
    private static final int NAL_TYPE_END_STREAM = 11;
    private static final int NAL_TYPE_SEI = 6;
    private static final int NAL_TYPE_STAP_A = 24;  //rfc3984
    private static final int NAL_TYPE_FU_A = 28;    //rfc3984

    /**
     * Start code: 00 00 00 01 or 00 00 01
     *
     * NAL unit structure:
     * 7. . 6. . 5. . 4 . . 3 2 1 0
     * F.NRI.        TYPE
     *
     * F = 0
     * NRI = nal_heade_bit[6:5]
     * 11 HIGHEST
     * 10 HIGH
     * 01 LOW
     * 00 DISPOSABLE
     *
     * TYPE:
     * 0 : UNDEF
     * 1 : NON-IDR SLICE
     * 2 : DPA
     * 3 : DPB
     * 4 : DPC
     * 5 : SLICE_IDR
     * 6 : SEI
     * 7 : SPS
     * 8 : PPS
     * 9 : AU
     * 10 : EOSEQ
     * 11 : EOSTREAM
     * 12 : FILL
     * 13..23: reserved
     * 24..31: unspecified
     *
     * fu_indicator
     *  0 1 2 3 4 5 6 7
     * +-+-+-+-+-+-+-+-+
     * |F|NRI|  Type   |
     * +-+-+-+-+-+-+-+-+
     *
     * 0 1 2 3 4 5 6 7
     * +-+-+-+-+-+-+-+-+
     * |S|E|R|  Type   |
     * +-+-+-+-+-+-+-+-+
     */

    static int parseStream(ByteBuffer streamBuffer) {
        // A null or empty buffer yields INVALID.
        if (streamBuffer != null && streamBuffer.hasRemaining()) {
            byte[] streamData = new byte[streamBuffer.remaining()];
            // The position is saved and restored so the caller's buffer looks unread.
            int position = streamBuffer.position();
            streamBuffer.get(streamData);
            ((Buffer) streamBuffer).position(position);
            int ret = H264_NAL.INVALID;
            final List<NalIndex> indices = findNalIndices(streamData);
            for (NalIndex index : indices) {
                ret |= parseSlice(streamData, index.payloadStartOffset, index.payloadSize);
            }
            return ret;
        }
        return H264_NAL.INVALID;
    }

    /**
     * A null array or one shorter than three bytes gives no indices and so INVALID.
     */
    static int parseStream(byte[] streamData) {
        int ret = H264_NAL.INVALID;
        final List<NalIndex> indices = findNalIndices(streamData);
        for (NalIndex index : indices) {
            ret |= parseSlice(streamData, index.payloadStartOffset, index.payloadSize);
        }
        return ret;
    }

    /**
     * startOffset is where the start code begins, including the extra zero of a four-byte code.
     * payloadStartOffset is the NAL header byte, and payloadSize runs up to the next start code or
     * the end of the data.
     */
    private static class NalIndex {
        public int startOffset;
        public int payloadStartOffset;
        public int payloadSize;

        NalIndex(int start, int payload, int size) {
            startOffset = start;
            payloadStartOffset = payload;
            payloadSize = size;
        }
    }

    private static List<NalIndex> findNalIndices(byte[] streamData) {
        List<NalIndex> nalIndices = new ArrayList<>();
        // Find start code index
        if (streamData == null || streamData.length < NAL_SHORT_START_CODE_SIZE) {
            return nalIndices;
        }
        // The bound keeps i+2 inside the array.
        for (int i = 0, len = streamData.length - NAL_SHORT_START_CODE_SIZE; i < len; ) {
            int next = streamData[i + NAL_SHORT_START_CODE_SIZE - 1];
            // If the third byte of the window is above 1, no start code can begin at i, i+1 or
            // i+2, so three bytes are skipped. Bytes 0x80 and up are negative in Java and take the
            // one-step path instead.
            if (next > 1) {
                i += NAL_SHORT_START_CODE_SIZE;
                continue;
            }
            if (next == 1) {
                // Bytes 00 00 01 at i.
                if (streamData[i + 1] == 0 && streamData[i] == 0) {
                    final NalIndex index = new NalIndex(i, i + NAL_SHORT_START_CODE_SIZE, 0);
                    // Found.
                    if (index.startOffset > 0) {
                        // Extend start offset to a four-byte start code.
                        if (streamData[index.startOffset - 1] == 0) {
                            index.startOffset--;
                        }
                    }
                    if (!nalIndices.isEmpty()) {
                        NalIndex previous = nalIndices.get(nalIndices.size() - 1);
                        // In the example above, the second start code is at 6, so the first NAL's
                        // size is 6-4 = 2 (67 AA).
                        previous.payloadSize = index.startOffset - previous.payloadStartOffset;
                    }
                    nalIndices.add(index);
                    i += NAL_SHORT_START_CODE_SIZE;
                } else {
                    i += 1;
                }
            } else {
                i += 1;
            }
        }
        if (!nalIndices.isEmpty()) {
            NalIndex last = nalIndices.get(nalIndices.size() - 1);
            // The last NAL runs to the end of the data; in the example that is 11-9 = 2.
            last.payloadSize = streamData.length - last.payloadStartOffset;
        }
        return nalIndices;
    }

    /**
     * Only the header byte at sliceStart decides the result.
     */
    private static int parseSlice(byte[] data, int sliceStart, int sliceLen) {
        // Masks off the F and NRI bits; 0x65 gives type 5, which is I_FRAME.
        return switch (data[sliceStart] & NAL_TYPE_MASK) {
            case NAL_TYPE_IDR:
                yield H264_NAL.I_FRAME;
            case NAL_TYPE_SPS:
                yield H264_NAL.SPS;
            case NAL_TYPE_PPS:
                yield H264_NAL.PPS;
            case NAL_TYPE_SLICE:
                yield H264_NAL.SLICE;
            case NAL_TYPE_AUD:
                yield H264_NAL.AUD;
            case NAL_TYPE_SEI:
                yield H264_NAL.SEI;
            default:
                // Every other type, including STAP-A, FU-A and end markers, is logged and adds
                // nothing to the mask.
                HiCloudLog.w(TAG, "unknown nal type:" + (data[sliceStart] & NAL_TYPE_MASK));
                yield H264_NAL.INVALID;
        };
    }
}
