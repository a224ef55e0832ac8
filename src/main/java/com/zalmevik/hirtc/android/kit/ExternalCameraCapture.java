/*
 * Video capture source whose frames come from an external handler callback. On start it asks the
 * callback whether to use surface mode and whether to mirror. In surface mode, frames arrive on
 * the SurfaceTexture listener, can be flipped horizontally, and are passed to captureFrame.
 * Otherwise a loop that reschedules itself on the capture thread polls the callback every 1000/fps
 * ms. It copies I420 bytes into a new buffer, or sends a 16x16 placeholder frame when no data
 * comes back. A session counter, raised on every stop, ends loop runs that were queued before the
 * stop.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.Matrix;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import org.webrtc.JavaI420Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

public class ExternalCameraCapture extends HiCloudCapture {

    /**
     * Returned as isScreenCast.
     */
    private final boolean isSub;

    private final HiCloudRTCBase.ExternalCameraHandler callback;
    private boolean isStarted;
    /**
     * Time base for placeholder timestamps; set by the first placeholder and reset on stop.
     */
    private long dummyFrameStartTimeNs = 0;
    /**
     * The polling loop remembers this value when it schedules a run and stops rescheduling once it
     * differs.
     */
    private int captureSession = 0;

    public ExternalCameraCapture(boolean isSub, HiCloudRTCBase.ExternalCameraHandler callback) {
        this.isSub = isSub;
        this.callback = callback;
    }

    @Override
    public void startInternal() {
        if (isStarted) {
            HiCloudLog.d(TAG, "startCapture already started");
            return;
        }
        final boolean isSurfaceMode;
        final boolean isMirror;
        if (callback != null) {
            isSurfaceMode = callback.onSurfaceMode();
            isMirror = callback.onMirror();
            // The surface texture is handed over only in surface mode, and the callback's return
            // value decides whether capture counts as started.
            isStarted = callback.onStarted(width, height, fps, isSurfaceMode ? getSurfaceTexture() : null);
        } else {
            // With no callback the polling loop runs, but it can only emit placeholder frames.
            HiCloudLog.d(TAG, "startCapture dummy");
            isStarted = true;
            isSurfaceMode = false;
            isMirror = false;
        }
        HiCloudLog.d(TAG, "startCapture isStarted:" + isStarted + ",surfaceMode:" + isSurfaceMode);
        if (isStarted) {
            if (isSurfaceMode) {
                setTextureSize(width, height);
                // Copied into a final local so the listener lambda can capture it.
                final boolean usePreProcess = isMirror;
                startListen(frame -> {
                    try {
                        VideoFrame out;
                        if (usePreProcess) {
                            TextureBufferImpl buffer = (TextureBufferImpl) frame.getBuffer();
                            // Mirrors around the texture centre: shift by -0.5, negate x, shift
                            // back, so x maps to 1-x (0.2 becomes 0.8) and y is unchanged.
                            final Matrix matrix = new Matrix();
                            matrix.preTranslate(0.5f, 0.5f);
                            matrix.preScale(-1f, 1f); // Mirror.
                            matrix.preTranslate(-0.5f, -0.5f);
                            buffer = buffer.applyTransformMatrix(matrix, buffer.getWidth(), buffer.getHeight());
                            out = new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
                        } else {
                            out = frame;
                        }
                        // The statistics input is counted before the frame is emitted.
                        inputFrame();
                        captureFrame(out);
                        // Only the mirrored frame built here is released; the incoming frame is
                        // left to its source.
                        if (out != frame) {
                            out.release();
                        }
                    } catch (Exception e) {
                        HiCloudLog.w(TAG, "feedback frame exception:" + e);
                    }
                });
            } else {
                // Integer division: fps 30 gives a 33 ms delay.
                capture(1000 / fps);
            }
        }
    }

    @Override
    public void stopInternal() {
        HiCloudLog.d(TAG, "stopInternal");
        // The listener is detached first so no more texture frames arrive during teardown.
        stopListen();
        if (callback != null) {
            callback.onStopped();
        }
        isStarted = false;
        // Makes any queued polling run from the old session exit without rescheduling.
        captureSession++;
        dummyFrameStartTimeNs = 0;
        HiCloudLog.d(TAG, "stopInternal done");
    }

    @Override
    protected void disposeInternal() {
        HiCloudLog.d(TAG, "disposeInternal");
        if (callback != null) {
            callback.onReleased();
        }
    }

    @Override
    public boolean isScreenCast() {
        return isSub;
    }

    private void capture(int delay) {
        // Counted when the run is scheduled, not when it executes.
        inputFrame();
        final int session = captureSession;
        executeOnCaptureThread(() -> {
            // Runs only if capture is still active and no stop has happened since this run was
            // scheduled.
            if (isStarted && session == captureSession) {
                HiCloudLog.d(TAG, "capture:" + delay);
                VideoFrame frame;
                final HiCloudRTCBase.VideoFrame vf = callback != null ? callback.onFrame() : null;
                if (vf != null && vf.data != null) {
                    final byte[] data = vf.data.array();
                    // The callback bytes are read as contiguous I420: for 640x480, Y is 307200
                    // bytes at 0, U is 76800 at 307200, and V is 76800 at 384000 (w*h*5/4).
                    final JavaI420Buffer buffer = JavaI420Buffer.allocate(vf.width, vf.height);
                    buffer.getDataY().put(data, 0, vf.width * vf.height);
                    buffer.getDataU().put(data, vf.width * vf.height, vf.width * vf.height / 4);
                    buffer.getDataV().put(data, vf.width * vf.height * 5 / 4, vf.width * vf.height / 4);
                    frame = new VideoFrame(buffer, ConversionUtils.toInternalRotation(vf.rotation), ConversionUtils.ms2Ns(vf.timestamp));
                    captureFrame(frame);
                    frame.release();
                } else {
                    if (dummyFrameStartTimeNs == 0) {
                        dummyFrameStartTimeNs = System.nanoTime();
                    }
                    // Placeholder timestamps count up from the first placeholder, so the first one
                    // is 0 ns.
                    frame = new VideoFrame(JavaI420Buffer.allocate(16, 16), ConversionUtils.toInternalRotation(HiCloudRTCBase.VideoRotation.Rotation_0), System.nanoTime() - dummyFrameStartTimeNs);
                    captureFrame(frame);
                    frame.release();
                }
                // Schedules the next run with the same delay; the chain ends when the session
                // changes or isStarted is false.
                capture(delay);
            }
        }, delay);
    }
}
