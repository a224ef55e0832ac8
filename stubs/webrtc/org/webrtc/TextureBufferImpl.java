// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/** A frame held in a GL texture. There is no GL here: toI420 gives a black buffer of the texture's size. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCount refCount;
    private final int flag;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
                             YuvConverter yuvConverter, Runnable releaseCallback, int flag) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCount = new RefCount(releaseCallback);
        this.flag = flag;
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
        return JavaI420Buffer.blank(width, height);
    }

    /** The same texture with matrix applied after the current transform, at the given size. */
    public TextureBufferImpl applyTransformMatrix(Matrix matrix, int newWidth, int newHeight) {
        Matrix combined = new Matrix(transformMatrix);
        combined.preConcat(matrix);
        retain();
        return new TextureBufferImpl(newWidth, newHeight, type, id, combined, toI420Handler, yuvConverter, this::release,
                flag);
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
