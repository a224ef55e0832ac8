// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 pixels in three planes held in Java ByteBuffers. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final RefCount refCount;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY.slice();
        this.dataU = dataU.slice();
        this.dataV = dataV.slice();
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCount = new RefCount(releaseCallback);
    }

    /** Wraps existing planes; releaseCallback (may be null) runs on the last release. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        // Unlike WebRTC's JavaI420Buffer.wrap, this stub does not reject null or non-direct planes
        // with IllegalArgumentException. A null plane fails with a NullPointerException from slice
        // in the constructor instead.
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return allocate(width, height, 1);
    }

    /** New zeroed planes whose strides are rounded up to a multiple of alignment. */
    public static JavaI420Buffer allocate(int width, int height, int alignment) {
        int align = Math.max(alignment, 1);
        int chromaHeight = (height + 1) / 2;
        int strideY = (width + align - 1) / align * align;
        int strideUV = ((width + 1) / 2 + align - 1) / align * align;
        int sizeY = strideY * height;
        int sizeUV = strideUV * chromaHeight;
        ByteBuffer all = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
        return new JavaI420Buffer(width, height, slice(all, 0, sizeY), strideY, slice(all, sizeY, sizeUV), strideUV,
                slice(all, sizeY + sizeUV, sizeUV), strideUV, null);
    }

    /** A black frame of the given size. */
    static JavaI420Buffer blank(int width, int height) {
        JavaI420Buffer buffer = allocate(width, height);
        for (ByteBuffer plane : new ByteBuffer[] {buffer.dataU, buffer.dataV}) {
            for (int i = 0; i < plane.capacity(); i++) {
                plane.put(i, (byte) 128);
            }
        }
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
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
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    /** Already I420: the same pixels, with one more reference for the caller. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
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
