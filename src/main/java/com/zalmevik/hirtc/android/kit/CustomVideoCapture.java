/*
 * Feeds application-supplied video into the capture pipeline, accepting H.264 (AVC), Bitmap,
 * RGBA32, NV21 or I420 frames through putPacket. Encoded frames go through a dedicated input
 * thread into a bounded queue of 10, which the decoder drains through onInputData. Decoded
 * pictures return either on the listened SurfaceTexture or through onOutputData, and both paths
 * end in captureFrame. Bitmap and RGBA32 frames are uploaded into one reusable GL texture on the
 * capture thread, with only the newest pending frame kept until the previous texture is released.
 * NV21 and I420 frames are wrapped into WebRTC buffers and delivered directly, and stopInternal
 * resets all of this state so a restart begins fresh.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.JavaI420Buffer;
import org.webrtc.NV21Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class CustomVideoCapture extends HiCloudCapture implements HiCloudDecoder.DecoderCallback {
    private final boolean isSub;
    private final boolean surfaceMode = true;
    private final HiCloudDecoder videoDecoder = new HiCloudDecoder(false);
    /**
     * Size of the last AVC packet; it stays zero until the first one, so that packet starts the
     * decoder instead of counting as a change.
     */
    private int packetWidth;
    private int packetHeight;
    /**
     * Shared between the input thread, which offers encoded frames, and the decoder input
     * callback, which peeks and polls them.
     */
    private final LinkedBlockingDeque<HiCloudRTCBase.VideoFrame> frameQueue = new LinkedBlockingDeque<>(10);
    private final Dumper dumper = new Dumper(false);
    private final HiCloudThreadHelper inputThreadHelper;
    /**
     * Set when an offer times out; while it is set, incoming encoded frames are discarded and
     * counted in droppingCount.
     */
    private boolean dropping = false;
    private int droppingCount = 0;

    /**
     * Newest Bitmap or RGBA32 frame waiting for the texture; it is set and consumed on the capture
     * thread.
     */
    private HiCloudRTCBase.VideoFrame readyFrame;
    /**
     * True from delivering a texture frame until its release callback runs, since every frame
     * reuses the same texture.
     */
    private boolean textureBusy;
    private GlTextureFrameBuffer frameBuffer;
    private YuvConverter yuvConverter;

    public CustomVideoCapture(boolean isSub) {
        this.isSub = isSub;
        inputThreadHelper = new HiCloudThreadHelper("CustomInput");
    }

    @Override
    protected void startInternal() {
        tryCreateDecoder();
        dumper.openDump(null);
    }

    @Override
    protected void disposeInternal() {

    }

    /**
     * Clears every per-session field. Zeroing the packet size means the first AVC frame after a
     * restart is treated as a first frame, not a resolution change.
     */
    @Override
    protected void stopInternal() {
        dumper.closeDump();
        frameQueue.clear();

        stopListen();
        videoDecoder.stopDecoder();

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
        readyFrame = null;
        textureBusy = false;
        dropping = false;
        droppingCount = 0;
        packetWidth = packetHeight = 0;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // Runs as one task: the old capture stops before listeners hear the new size, and a new
        // surface texture helper exists before capture restarts at the new size.
        executeOnCallerThread(() -> {
            stopCapture();
            notifyResolutionChanged(width, height);
            createSurfaceTextureHelper();
            startCapture(width, height, framerate);
        }, true);
    }

    @Override
    public boolean isScreenCast() {
        return isSub;
    }

    public void putPacket(HiCloudRTCBase.VideoFrame frame) {
        // Rejects a null frame, a non-Bitmap frame without data, and a Bitmap frame without a
        // bitmap.
        if (frame == null || frame.data == null && frame.videoFormat != HiCloudRTCBase.VideoPixelFormat.Bitmap || frame.bitmap == null && frame.videoFormat == HiCloudRTCBase.VideoPixelFormat.Bitmap) {
            HiCloudLog.e(TAG, "putPacket: invalid frame");
            return;
        }
        inputFrame();
        // AVC goes to the input thread and decoder, Bitmap and RGBA32 to the GL texture path, and
        // everything else to putRawVideo, which logs formats it cannot handle.
        if (frame.videoFormat == HiCloudRTCBase.VideoPixelFormat.AVC) {
            putEncodedVideo(frame);
        } else if (frame.videoFormat == HiCloudRTCBase.VideoPixelFormat.Bitmap || frame.videoFormat == HiCloudRTCBase.VideoPixelFormat.RGBA32) {
            putRawVideoToTexture(frame);
        } else {
            putRawVideo(frame);
        }
    }

    private void frameToQ(HiCloudRTCBase.VideoFrame frame) {
        // Only a result with both the 1 and 2 bits set counts as lastPacket; a value with just one
        // of them set does not end dropping.
        int result = H264Parser.parseStream(frame.data);
        boolean lastPacket;
        lastPacket = (result & 1) == 1
                && (result & 2) == 2;
        try {
            // Room is judged before the offer, so a full queue keeps dropping in effect even for a
            // frame with both flags.
            boolean fullBuffer = frameQueue.remainingCapacity() <= 0;
            boolean realDrop = (lastPacket && !fullBuffer);

            // stop dropping once a frame with both flags arrives and the queue has room
            if (realDrop){
                HiCloudLog.d(TAG, "dropped Count:" + droppingCount);
                dropping = false;
                droppingCount = 0;
            } else if (dropping){
                droppingCount++;
                // 这里不写解码器 decoder 了 （丢弃这一帧）
                return;
            }

            long start = SystemClock.elapsedRealtime();
            // Blocks the input thread for up to 300 ms. Example: with 10 frames queued and a
            // stalled decoder, the 11th frame times out and droppingCount becomes 1. Later frames
            // are counted and skipped until a flagged frame finds room.
            if (!frameQueue.offer(frame, 300, TimeUnit.MILLISECONDS)) {
                dropping = true;
                droppingCount++;
            }
            long cost = SystemClock.elapsedRealtime() - start;
            if (cost > 10) {
                HiCloudLog.i(TAG, "putEncodedVideo wait:" + cost + ", full:" + fullBuffer);
            }
        } catch (Exception e) {
            HiCloudLog.w(TAG, "putEncodedVideo exception:" + e);
        }
    }
    private void putEncodedVideo(HiCloudRTCBase.VideoFrame frame) {
        // Decoder setup runs before queueing within the same input-thread task, so a size change
        // is handled before that frame is queued.
        inputThreadHelper.postRunnable(() -> {
            createVideoDecoder(frame.videoFormat, frame.width, frame.height);
            frameToQ(frame);
        });
    }

    private void tryCreateDecoder() {
        // Runs on the capture thread and does nothing while the decoder is running or the capture
        // size is not yet positive.
        executeOnCaptureThread(() -> {
            if (videoDecoder.isStarted() || width <= 0 || height <= 0) {
                return;
            }
            HiCloudLog.d(TAG, "createVideoDecoder:" + ",resolution:" + width + "x" + height);
            MediaFormat decodeFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            Surface decoderSurface = null;
            // With a SurfaceTexture, the decoder renders into it and captureFrame receives those
            // frames; without one, the decoder starts with a null surface.
            if (surfaceTexture != null) {
                setTextureSize(width, height);
                startListen(this::captureFrame);
                decoderSurface = new Surface(surfaceTexture);
            }
            videoDecoder.startDecoder(decodeFormat, decoderSurface, this);
            HiCloudLog.d(TAG, "createVideoDecoder successfully:" + videoDecoder);
        });
    }

    private void createVideoDecoder(HiCloudRTCBase.VideoPixelFormat pixelFormat, int width, int height) {
        if (pixelFormat != HiCloudRTCBase.VideoPixelFormat.AVC) {
            HiCloudLog.w(TAG, "unknown pixel format:" + pixelFormat);
            return;
        }

        // Example: after 1280x720, another 1280x720 packet returns here, while a 1920x1080 packet
        // logs the change and restarts capture at 1920x1080 with the current fps.
        if (this.packetWidth == width && this.packetHeight == height) {
            return;
        }

        if (this.packetWidth != 0 && this.packetHeight != 0) {
            HiCloudLog.w(TAG, "parameters changed:" + packetWidth + "x" + packetHeight + "->" + width + "x" + height);
            changeCaptureFormat(width, height, fps);
        }
        this.packetWidth = width;
        this.packetHeight = height;
        // Also reached for the very first size, when packetWidth and packetHeight are still zero.
        tryCreateDecoder();
    }



    /**
     * Only Bitmap frames hold a resource here, and their bitmap is recycled.
     */
    private void releaseFrame(HiCloudRTCBase.VideoFrame frame) {
        if (frame == null) {
            return;
        }

        if (frame.bitmap != null) {
            frame.bitmap.recycle();
        }
    }

    private void putRawVideoToTexture(HiCloudRTCBase.VideoFrame frame) {
        // Replaces any frame still waiting for the texture and recycles its bitmap, so at most one
        // pending frame is held. If the task cannot be posted, the new frame's bitmap is recycled
        // instead.
        boolean ret = executeOnCaptureThread(() -> {
            releaseFrame(readyFrame);
            readyFrame = frame;
            generateFrame();
        });
        if (!ret) {
            releaseFrame(frame);
        }
    }

    private void generateFrame() {
        // Waits while the texture is still held downstream; returnFrameTexture calls back here
        // once it is free.
        if (readyFrame == null || textureBusy) {
            return;
        }
        int width = readyFrame.width;
        int height = readyFrame.height;
        ByteBuffer data = readyFrame.data;
        Bitmap bitmap = readyFrame.bitmap;
        HiCloudRTCBase.VideoPixelFormat format = readyFrame.videoFormat;
        long timestamp = TimeUnit.MILLISECONDS.toNanos(readyFrame.timestamp);
        int rotation = ConversionUtils.toInternalRotation(readyFrame.rotation);
        // Cleared before upload so each frame is converted once.
        readyFrame = null;

        // Converter and framebuffer are created lazily here and released in stopInternal.
        if (yuvConverter == null) {
            yuvConverter = new YuvConverter();
        }
        if (frameBuffer == null) {
            frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        }

        frameBuffer.setSize(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                frameBuffer.getTextureId(), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBuffer.getTextureId());

        Matrix matrix = new Matrix();
        if (format == HiCloudRTCBase.VideoPixelFormat.RGBA32) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, data);
        } else if (format == HiCloudRTCBase.VideoPixelFormat.Bitmap) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The bitmap is recycled right after upload, so callers must not reuse a bitmap once
            // it has been passed in.
            bitmap.recycle();
            //像素坐标系从 Bitmap 翻转到 OpenGL
            matrix.preTranslate(0.5f, 0.5f);
            // The net transform maps y to 1 - y and leaves x unchanged; for example, 0.2 becomes
            // 0.8.
            matrix.preScale(1f, -1f);
            matrix.preTranslate(-0.5f, -0.5f);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The release callback is returnFrameTexture, and the Handler is bound to the current
        // thread's looper.
        VideoFrame.TextureBuffer textureBuffer = new TextureBufferImpl(width,
                height,
                VideoFrame.TextureBuffer.Type.RGB,
                frameBuffer.getTextureId(),
                matrix,
                new Handler(),
                yuvConverter,
                this::returnFrameTexture,
                0);

        // Marked busy before delivery. Releasing the local reference after captureFrame lets the
        // texture come back once every other holder has released it too.
        textureBusy = true;
        VideoFrame sourceFrame = new VideoFrame(textureBuffer, rotation, timestamp);
        captureFrame(sourceFrame);
        sourceFrame.release();
    }

    private void returnFrameTexture(){
        executeOnCaptureThread(() -> {
            textureBusy = false;
            generateFrame();
        });
    }

    /**
     * Timestamps come from arrival time on the capture thread, not from frame.timestamp.
     */
    private void putRawVideo(HiCloudRTCBase.VideoFrame frame) {
        executeOnCaptureThread(() -> {
            VideoFrame sourceFrame = null;
            ByteBuffer data = frame.data;
            int rotation = ConversionUtils.toInternalRotation(frame.rotation);
            long timestamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            switch (frame.videoFormat) {
                case NV21:
                    // NV21 is copied into a heap array of width*height*3/2 bytes (460800 for
                    // 640x480), so the empty release callback has nothing to free. Rewinding
                    // afterwards leaves frame.data at position 0.
                    byte[] array = new byte[frame.width * frame.height * 3 / 2];
                    data.rewind();
                    data.get(array);
                    data.rewind();
                    NV21Buffer buffer = new NV21Buffer(array, frame.width, frame.height, () -> {
                    });
                    sourceFrame = new VideoFrame(buffer, rotation, timestamp);
                    dumper.dumpData(array);
                    break;

                case I420:
                    // Assumes tightly packed I420: for 640x480, Y occupies bytes 0-307199, U
                    // 307200-383999 and V 384000-460799.
                    int ySize = frame.width * frame.height;
                    int uvSize = (ySize >> 2);
                    data.position(0);
                    data.limit(ySize);
                    ByteBuffer dataY = data.slice();

                    data.position(ySize);
                    data.limit(ySize + uvSize);
                    ByteBuffer dataU = data.slice();
                    data.position(ySize + uvSize);

                    data.limit(ySize + uvSize + uvSize);
                    ByteBuffer dataV = data.slice();

                    VideoFrame.I420Buffer i420Buffer;
                    // Direct slices are wrapped without copying, so frame.data must stay unchanged
                    // until the frame is released downstream; heap data is copied into a new
                    // buffer.
                    if (dataY.isDirect() && dataU.isDirect() && dataV.isDirect()) {
                        i420Buffer = JavaI420Buffer.wrap(frame.width, frame.height,
                                dataY, frame.width,
                                dataU, frame.width >> 1,
                                dataV, frame.width >> 1, null);
                    } else {
                        i420Buffer = JavaI420Buffer.allocate(frame.width, frame.height);
                        i420Buffer.getDataY().put(dataY);
                        i420Buffer.getDataU().put(dataU);
                        i420Buffer.getDataV().put(dataV);
                    }

                    sourceFrame = new VideoFrame(i420Buffer, rotation, timestamp);
                    break;

                default:
                    HiCloudLog.e(TAG, "disable case:" + frame.videoFormat);
            }

            if (sourceFrame != null) {
                captureFrame(sourceFrame);
                sourceFrame.release();
            }
        });
    }

    @Override
    public void onInputData(ByteBuffer inputBuffer, MediaCodec.BufferInfo info) {
        if (inputBuffer == null || info == null) {
            HiCloudLog.e(TAG, "onInputData bad parameters, inputBuffer:" + inputBuffer + ",info:" + info);
            return;
        }

        // Defaults to an empty input, so leaving without data hands the codec size 0.
        info.presentationTimeUs = 0;
        info.size = 0;

        HiCloudRTCBase.VideoFrame videoFrame = null;
        while (width > 0 && height > 0 && videoFrame == null) {
            videoFrame = frameQueue.peek();
            if (videoFrame != null) {
                int size;
                // A frame larger than the codec buffer is split: this call copies what fits and
                // advances the frame's data, leaving the frame at the head. Example: with 300 KB
                // left and 200 KB of room, 200 KB goes now and the other 100 KB on the next call,
                // which then removes the frame.
                if (videoFrame.data.remaining() > inputBuffer.remaining()) {
                    byte[] array;
                    int position;
                    int length;
                    HiCloudLog.d(TAG, "data size:" + videoFrame.data.remaining() + ",buffer size:" + inputBuffer.remaining());
                    length = inputBuffer.remaining();
                    if (videoFrame.data.hasArray()) {
                        array = videoFrame.data.array();
                        position = videoFrame.data.position();
                        videoFrame.data.position(position + length);
                    } else {
                        array = new byte[length];
                        videoFrame.data.get(array);
                        position = 0;
                    }
                    inputBuffer.put(array, position, length);
                    size = length;
                } else {
                    size = videoFrame.data.remaining();
                    inputBuffer.put(videoFrame.data);
                    // Removed only after its last byte has been copied.
                    frameQueue.poll();
                }

                // Frame timestamps are milliseconds and the codec takes microseconds, so 40 ms
                // becomes 40000.
                info.presentationTimeUs = videoFrame.timestamp * 1000;
                info.size = size;

            } else {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    @Override
    public void onOutputData(VideoFrame.Buffer buffer, long timestamp) {
        executeOnCaptureThread(() -> {
            VideoFrame videoFrame = new VideoFrame(buffer, 0, timestamp);
            captureFrame(videoFrame);
            videoFrame.release();
        });
    }

    @Override
    public void onFormatChanged(int width, int height) {
        setTextureSize(width, height);
    }

    @Override
    public boolean onDecodeDone() {
        return true;
    }

    @Override
    public void onCodecError() {
        HiCloudLog.w(TAG, "onCodecError");
        stopCapture();
    }
}
