/*
 * Runs an Android MediaCodec decoder on background threads. One thread creates, configures and
 * starts the codec from the given format, then loops feeding input buffers that the callback
 * fills. A second thread drains decoded output: with no surface it turns each output Image into an
 * I420 buffer for the callback, and with a surface it renders frames to it. The volatile state
 * field is shared by both loops and by stopDecoder, which sets QUITTING so the loops exit, then
 * waits for the decoder thread. Output width, height, color, stride and slice height are read once
 * at start and again on each output format change.
 */
package com.zalmevik.hirtc.android.kit;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class HiCloudDecoder extends AndroidDecoderOutput {
    private final String TAG = "HiCloudDecoder";

    private MediaCodec mediaCodec = null;
    private Thread mediaThread = null;
    /**
     * Written from the caller's thread in stopDecoder and read by both worker loops, so volatile
     * makes a stop request visible within one 10 ms dequeue timeout.
     */
    private volatile STATE state = STATE.UNINITIALIZED;
    /**
     * When true, the output loop sleeps between frames so they are released at the pace of their
     * presentation timestamps.
     */
    private final boolean frameRateControl;
    /**
     * These output geometry fields are filled only by setFormat, which runs on the decoder and
     * output threads.
     */
    private int outputStride;
    private int outputSliceHeight;
    private int outputWidth;
    private int outputHeight;
    private int outputColor;

    public interface DecoderCallback {
        //返回解码后的数据
        void onOutputData(VideoFrame.Buffer frameBuf, long timestamp);

        //填充输入数据，size为0时视为输入结束
        void onInputData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        //输入流播放完成返回 true表示继续 false表示结束
        boolean onDecodeDone();

        //解码器失败
        void onCodecError();

        //mediaformat改变
        void onFormatChanged(int newWidth, int newHeight);
    }

    /**
     * RUNNING is set only after the codec started with no stop pending. QUITTING marks a stop
     * request. UNINITIALIZED is both the starting and the finished state.
     */
    private enum STATE {
        UNINITIALIZED, QUITTING, RUNNING
    }

    public HiCloudDecoder(boolean openFrameRateControl) {
        frameRateControl = openFrameRateControl;
    }

    /**
     * This depends on the thread reference, not on state. It stays true after the worker thread
     * ends by itself, until stopDecoder clears it, so a restart is refused until then.
     */
    public boolean isStarted() {
        return mediaThread != null;
    }

    public void startDecoder(final MediaFormat format, final Surface surface, final DecoderCallback callback) {
        if (isStarted()) {
            HiCloudLog.i(TAG, "capture thread started");
            return;
        }
        if (format == null || callback == null) {
            HiCloudLog.i(TAG, "invalid parameters, format:" + format + ",callback:" + callback);
            return;
        }
        HiCloudLog.i(TAG, "startDecoder:" + format);
        // Codec setup and the input loop run on this thread, so startDecoder returns at once.
        mediaThread = new Thread(() -> {
            HiCloudLog.i(TAG, "media codec thread start");
            try {
                // The input format sets the first output dimensions before the codec exists. If
                // width or height is missing, this throws and the catch below handles it.
                setFormat(format, surface);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // With no mime the codec is never created and state is left unchanged, so neither
                // loop runs and the thread goes straight to cleanup.
                if (mime != null) {
                    mediaCodec = MediaCodec.createDecoderByType(mime);
                    mediaCodec.configure(format, surface, null, 0);
                    mediaCodec.start();
                    // A stopDecoder call that arrived during codec creation has already set
                    // QUITTING, and that must not be overwritten.
                    if (state != STATE.QUITTING) {
                        state = STATE.RUNNING;
                    }
                }
            } catch (Exception e) {
                HiCloudLog.e(TAG, "create decoder failed for:" + format.getString(MediaFormat.KEY_MIME) + " e:" + e);
                // After a failure, execution falls through to the shared cleanup below. Both loops
                // are skipped because state is no longer RUNNING.
                releaseDecoder();
                state = STATE.UNINITIALIZED;
                callback.onCodecError();
            }
            HiCloudLog.i(TAG, "mediaCodec started");
            Thread outputThread = null;


            if (state == STATE.RUNNING) {
                outputThread = new Thread(() -> {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // A value of -1 means no frame has been seen yet. The first frame only records
                    // its timestamp and is never delayed.
                    long lastTimeStamp = -1;
                    long lastReleaseTime = -1;


                    while (state == STATE.RUNNING) {
                        if (mediaCodec == null) {
                            break;
                        }
                        try {
                            // A 10000 µs (10 ms) timeout, so the loop rechecks state at least
                            // every 10 ms.
                            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                            if (index >= 0) {
                                //update time
                                if (frameRateControl) {
                                    if (lastTimeStamp == -1) {
                                        lastTimeStamp = bufferInfo.presentationTimeUs;
                                    } else {
                                        //spent timeStamp ms
                                        long timeGap = (bufferInfo.presentationTimeUs - lastTimeStamp) / 1000;
                                        //time since last release ms
                                        long spentTime = (SystemClock.uptimeMillis() - lastReleaseTime);
                                        lastTimeStamp = bufferInfo.presentationTimeUs;
                                        if (spentTime < timeGap) {
                                            try {
                                                // An interrupt from stopDecoder or from the input
                                                // thread's cleanup ends the output loop here.
                                                Thread.sleep(timeGap - spentTime);
                                            } catch (InterruptedException e) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The callback receives a null buffer when the codec returns no
                                // Image. The timestamp is converted from µs to ns, so 33000 µs
                                // becomes 33000000.
                                if (surface == null) {//I420
                                    VideoFrame.I420Buffer i420Buffer = null;
                                    Image image = mediaCodec.getOutputImage(index);
                                    if (image != null) {
                                        i420Buffer = getDataFromImage(image,0);
                                        image.close();
                                    }
                                    //yuv data
                                    callback.onOutputData(i420Buffer, bufferInfo.presentationTimeUs * 1000);
                                }
                                // Every dequeued buffer is returned to the codec, with or without
                                // a surface. Passing true renders it when a surface was
                                // configured.
                                mediaCodec.releaseOutputBuffer(index, true);
                                lastReleaseTime = SystemClock.uptimeMillis();
                                // End of stream stops the output loop. This is what the join after
                                // queueing the end-of-stream input waits for.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    break;
                                }
                            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // The stored dimensions are refreshed before the callback reports
                                // them.
                                setFormat(mediaCodec.getOutputFormat(), surface);
                                callback.onFormatChanged(outputWidth, outputHeight);
                            }
                        } catch (Exception e) {
                            // A codec error stops only the output loop. The input loop keeps
                            // running until state changes.
                            HiCloudLog.d(TAG, "output Exception:" + e);
                            break;
                        }
                    }
                });
                outputThread.setName("HiCloudOutput");
                outputThread.start();
            }

            HiCloudLog.i(TAG, "decoder thread started");


            // This one BufferInfo is reused for every input buffer. The callback must set size and
            // presentationTimeUs on each call.
            MediaCodec.BufferInfo inputInfo = new MediaCodec.BufferInfo();

            while (state == STATE.RUNNING) {
                try {
                    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                    int index = mediaCodec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        callback.onInputData(inputBuffers[index], inputInfo);
                        // Data is queued with the callback's timestamp and no flags.
                        if (inputInfo.size > 0) {
                            mediaCodec.queueInputBuffer(index, 0, inputInfo.size, inputInfo.presentationTimeUs, 0);
                        } else {
                            // Size 0 ends the input. true queues an empty buffer and keeps going.
                            // false sends end-of-stream, waits for the output to drain, and stops
                            // both loops.
                            if (callback.onDecodeDone()) {
                                mediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
                            } else {
                                // Waits for the output thread to drain up to the end-of-stream
                                // buffer. Setting UNINITIALIZED then ends this loop.
                                mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                if (outputThread != null) {
                                    outputThread.join();
                                }
                                state = STATE.UNINITIALIZED;
                            }
                        }
                    }
                } catch (Exception e) {
                    // This also catches the InterruptedException raised when stopDecoder
                    // interrupts the join above.
                    HiCloudLog.w(TAG, "exception happened:" + e);
                    break;
                }
            }

            // The output thread may still be waiting on the codec. It is interrupted, and the join
            // is retried until it succeeds, so the codec is never released while that thread is
            // still using it.
            if (outputThread != null) {
                if (outputThread.isAlive()) {
                    outputThread.interrupt();
                    boolean joined = false;
                    while (!joined) {
                        try {
                            outputThread.join();
                            joined = true;
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
            // Released only after both loops have finished.
            releaseDecoder();

            // The caller's surface is released here, so it must not be reused after the decoder
            // stops.
            if (surface != null) {
                surface.release();
            }

            HiCloudLog.i(TAG, "capture thread quit");
        });
        mediaThread.setName("HiCloudDecoder");
        mediaThread.start();
    }

    /**
     * Sets QUITTING so both loops exit within their 10 ms timeouts, then interrupts to wake any
     * sleep or join and waits for the decoder thread. An interrupted wait is swallowed. The
     * finally block still clears mediaThread so isStarted becomes false.
     */
    public void stopDecoder() {
        HiCloudLog.d(TAG, "stopDecoder:" + state);
        state = STATE.QUITTING;
        try {
            if (mediaThread != null && mediaThread.isAlive()) {
                mediaThread.interrupt();
                mediaThread.join();
            }
        } catch (InterruptedException e) {

        } finally {
            mediaThread = null;
            state = STATE.UNINITIALIZED;
        }
        resetPrint();
        HiCloudLog.d(TAG, "stopDecoder done");
    }

    /**
     * Each value falls back when its key is absent. Color becomes the surface format if a surface
     * is given, otherwise semi-planar. A 1280x720 format with no stride or slice height gives
     * stride 1280 and slice height 720.
     */
    private void setFormat(MediaFormat outputFormat, Surface surface) {
        outputWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        outputHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            outputColor = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        } else if (surface != null) {
            outputColor = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        } else {
            outputColor = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        if (outputFormat.containsKey("stride")) {
            outputStride = outputFormat.getInteger("stride");
        } else {
            outputStride = outputWidth;
        }
        if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
            outputSliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        } else {
            outputSliceHeight = outputHeight;
        }
        HiCloudLog.i(TAG, "resolution:" + outputWidth + "x" + outputHeight + ",outputColor:" + outputColor + ",outputStride:" + outputStride + "x" + outputSliceHeight);
    }

    /**
     * Stop and release errors are only logged, and the field is always nulled. A second call
     * therefore does nothing, and the output loop breaks when it sees null.
     */
    private void releaseDecoder() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                HiCloudLog.w(TAG, "releaseDecoder exception:" + e);
            } finally {
                mediaCodec = null;
            }
        }
    }
}
