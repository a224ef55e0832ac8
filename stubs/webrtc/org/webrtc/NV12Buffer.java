// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** NV12 pixels from the buffer's position: a Y plane of stride x sliceHeight, then U and V interleaved with the same stride. */
public class NV12Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private final int stride;
    private final int sliceHeight;
    private final ByteBuffer buffer;
    private final int alignment;
    private final RefCount refCount;

    public NV12Buffer(int width, int height, int stride, int sliceHeight, ByteBuffer buffer, Runnable releaseCallback,
                      int alignment) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.sliceHeight = sliceHeight;
        this.buffer = buffer;
        this.alignment = alignment;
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

    /** New I420 planes (strides rounded up to alignment) with the chroma de-interleaved. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height, alignment);
        YuvHelper.copyPlane(buffer, stride, i420.getDataY(), i420.getStrideY(), width, height);
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        int uvStart = buffer.position() + stride * sliceHeight;
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < (width + 1) / 2; col++) {
                int at = uvStart + row * stride + 2 * col;
                u.put(row * i420.getStrideU() + col, buffer.get(at));
                v.put(row * i420.getStrideV() + col, buffer.get(at + 1));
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
