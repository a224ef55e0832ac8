package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

/**
 * Hands each frame it sinks to an app callback (render and post-process callbacks) as a
 * HiCloudRTCBase.VideoFrame of tightly packed I420 pixels: Y, then U, then V.
 */
class FrameCallbackSink implements VideoSink {
    private final Consumer<HiCloudRTCBase.VideoFrame> callback;

    FrameCallbackSink(Consumer<HiCloudRTCBase.VideoFrame> callback) {
        this.callback = callback;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer data = ByteBuffer.allocate(width * height + 2 * chromaWidth * chromaHeight);
        YuvHelper.copyPlane(buffer.getDataY(), buffer.getStrideY(), data, width, width, height);
        data.position(width * height);
        YuvHelper.copyPlane(buffer.getDataU(), buffer.getStrideU(), data, chromaWidth, chromaWidth, chromaHeight);
        data.position(width * height + chromaWidth * chromaHeight);
        YuvHelper.copyPlane(buffer.getDataV(), buffer.getStrideV(), data, chromaWidth, chromaWidth, chromaHeight);
        data.rewind();
        buffer.release();
        HiCloudRTCBase.VideoFrame out = new HiCloudRTCBase.VideoFrame();
        out.videoFormat = HiCloudRTCBase.VideoPixelFormat.I420;
        out.data = data;
        out.width = width;
        out.height = height;
        out.rotation = HiCloudRTCBase.VideoRotation.values()[frame.getRotation() / 90 % 4];
        out.timestamp = ConversionUtils.ns2Ms(frame.getTimestampNs());
        callback.accept(out);
    }
}
