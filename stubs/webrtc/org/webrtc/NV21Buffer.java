// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** NV21 pixels in a byte array: the Y plane, then V and U interleaved, both with stride width. */
public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final RefCount refCount;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCount = new RefCount(releaseCallback);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = i420.getDataY();
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        for (int row = 0; row < height; row++) {
            y.position(row * i420.getStrideY());
            y.put(data, row * width, width);
        }
        int chromaWidth = (width + 1) / 2;
        int vuStart = width * height;
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int at = vuStart + row * width + 2 * col;
                v.put(row * i420.getStrideV() + col, data[at]);
                u.put(row * i420.getStrideU() + col, data[at + 1]);
            }
        }
        return i420;
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }
}
