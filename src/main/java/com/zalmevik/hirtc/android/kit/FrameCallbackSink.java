/*
 * Converts each sunk WebRTC frame to I420 and copies its pixels into one new direct buffer with no
 * row padding. That buffer goes to the consumer given at construction, together with the frame's
 * size, rotation and timestamp. The constructor fixes the output format once; onFrame lays three
 * slices over the buffer and fills them either by plane copies or by an interleaving conversion.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.ImageProcessor;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

/**
 * Hands each frame it sinks to an app callback (render and post-process callbacks) as a
 * HiCloudRTCBase.VideoFrame of tightly packed pixels in the format asked for: I420 (Y, U, V),
 * NV12 (Y, then UV pairs) or NV21 (Y, then VU pairs). Any other format is delivered as I420.
 */
class FrameCallbackSink implements VideoSink {
    private final HiCloudRTCBase.VideoPixelFormat format;
    private final Consumer<HiCloudRTCBase.VideoFrame> callback;

    FrameCallbackSink(HiCloudRTCBase.VideoPixelFormat format, Consumer<HiCloudRTCBase.VideoFrame> callback) {
        // A null format also falls back to I420.
        this.format = format == HiCloudRTCBase.VideoPixelFormat.NV12 || format == HiCloudRTCBase.VideoPixelFormat.NV21
                ? format : HiCloudRTCBase.VideoPixelFormat.I420;
        this.callback = callback;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // Chroma sizes round up, so odd sizes keep the last column and row: 641x481 gives 321x241
        // chroma and a buffer of 308321 + 2 * 77361 = 463043 bytes.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer data = ByteBuffer.allocateDirect(width * height + 2 * chromaWidth * chromaHeight);
        ByteBuffer dataY = data.slice();
        data.position(width * height);
        ByteBuffer dataU = data.slice();
        // For NV12 and NV21 the interleaved chroma plane starts at dataU with a stride of 2 *
        // chromaWidth, which fills exactly the U and V region; dataV then goes unused.
        data.position(width * height + chromaWidth * chromaHeight);
        ByteBuffer dataV = data.slice();
        // The slices are independent views, so moving data's position does not move them;
        // rewinding leaves the whole buffer readable from byte 0 for the consumer.
        data.rewind();
        if (format == HiCloudRTCBase.VideoPixelFormat.NV12) {
            ImageProcessor.I420ToNV12(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(),
                    buffer.getDataV(), buffer.getStrideV(), dataY, width, dataU, 2 * chromaWidth, width, height);
        } else if (format == HiCloudRTCBase.VideoPixelFormat.NV21) {
            ImageProcessor.I420ToNV21(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(),
                    buffer.getDataV(), buffer.getStrideV(), dataY, width, dataU, 2 * chromaWidth, width, height);
        } else {
            YuvHelper.copyPlane(buffer.getDataY(), buffer.getStrideY(), dataY, width, width, height);
            YuvHelper.copyPlane(buffer.getDataU(), buffer.getStrideU(), dataU, chromaWidth, chromaWidth, chromaHeight);
            YuvHelper.copyPlane(buffer.getDataV(), buffer.getStrideV(), dataV, chromaWidth, chromaWidth, chromaHeight);
        }
        // Released only after every copy from its planes is done.
        buffer.release();
        HiCloudRTCBase.VideoFrame out = new HiCloudRTCBase.VideoFrame();
        out.videoFormat = format;
        out.data = data;
        out.width = width;
        out.height = height;
        // The rotation in degrees over 90, modulo 4, indexes the rotation constants: 270 gives
        // index 3, and 360 wraps to 0.
        out.rotation = HiCloudRTCBase.VideoRotation.values()[frame.getRotation() / 90 % 4];
        out.timestamp = ConversionUtils.ns2Ms(frame.getTimestampNs());
        callback.accept(out);
    }
}
