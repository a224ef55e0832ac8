/*
 * Base class for capture sources. It runs each subclass's start, stop and dispose steps on a
 * capture thread owned by a SurfaceTextureHelper from SharedRuntime, and delivers resolution
 * changes on the thread that called initCapture. Frames pass through CaptureStatistics: inputFrame
 * counts arrivals and captureFrame emits them. initCapture must come first; before it, start and
 * frame calls only log. Stop and dispose block for up to 3 s until the capture thread finishes, so
 * teardown is done before the caller goes on.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import com.zalmevik.hirtc.android.kit.engine.CaptureStatistics;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public abstract class HiCloudCapture {
    /**
     * Takes the subclass's simple name, so log lines show the concrete source.
     */
    public final String TAG = getClass().getSimpleName();
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Volatile because the caller thread writes these fields and the capture thread reads them.
     */
    protected volatile int width;
    protected volatile int height;
    protected volatile int fps;
    protected boolean started;
    /**
     * Handler of the helper's thread; null before setup and after release. Posts made while it is
     * null are dropped, or run inline when safe is set.
     */
    private volatile Handler captureHandler;
    private volatile Handler captureCallerHandler;
    private CaptureChangeCallback changeCallback;
    private CaptureStatistics captureStatistics;

    void initCapture(CapturerObserver observer, CaptureChangeCallback changeCallback) {
        this.createSurfaceTextureHelper();
        this.changeCallback = changeCallback;
        // A no-argument Handler binds to the current thread's Looper, so initCapture must run on a
        // thread that has one.
        this.captureCallerHandler = new Handler();
        this.captureStatistics = new CaptureStatistics(this, observer);
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Stop waits for stopInternal, so the start posted afterwards runs after it on the capture
        // thread.
        stopCapture();
        notifyResolutionChanged(width, height);
        startCapture(width, height, framerate);
    }

    void notifyResolutionChanged(final int width, final int height) {
        HiCloudLog.d(TAG, "notifyResolutionChanged:" + width + "x" + height);
        // Runs directly when already on the caller thread, because waiting on its own queue would
        // block it.
        if (isOnCallerThread()) {
            changeCallback.onResolutionChanged(width, height);
        } else {
            executeOnCallerThread(() -> changeCallback.onResolutionChanged(width, height), true);
        }
    }

    void startCapture(int width, int height, int fps) {
        HiCloudLog.d(TAG, "startCapture, width:" + width + ", height:" + height);
        this.width = width;
        this.height = height;
        this.fps = fps;
        if (captureStatistics != null) {
            // Posted without waiting, so startInternal runs on the capture thread after this
            // returns.
            executeOnCaptureThread(this::startInternal);
            captureStatistics.startStatistics();
        } else {
            HiCloudLog.w(TAG, "startCapture without initialize");
        }
    }

    void stopCapture() {
        HiCloudLog.d(TAG, "stopCapture");
        this.width = 0;
        this.height = 0;
        this.fps = 0;
        if (captureStatistics != null) {
            captureStatistics.stopStatistics();
            // safe is false and waitUntilDone is true: this blocks up to 3000 ms until
            // stopInternal finishes, and does nothing if there is no capture thread.
            executeOnCaptureThread(this::stopInternal, false, true);
        }
    }

    void dispose() {
        captureCallerHandler = null;
        // Once this is cleared, later inputFrame and captureFrame calls only log.
        captureStatistics = null;
        HiCloudLog.d(TAG, "dispose");
        // Must finish before the helper is released, because the release clears captureHandler.
        executeOnCaptureThread(this::disposeInternal, false, true);
        releaseSurfaceTextureHelper();
        HiCloudLog.d(TAG, "dispose done");
    }

    public void createSurfaceTextureHelper() {
        // Any earlier helper is disposed first, so only one exists at a time.
        releaseSurfaceTextureHelper();
        surfaceTextureHelper = SharedRuntime.sharedInstance().createSurfaceTextureHelper(TAG, true);
        captureHandler = surfaceTextureHelper.getHandler();
    }

    private boolean isOnCallerThread() {
        return captureCallerHandler != null && (captureCallerHandler.getLooper().getThread() == Thread.currentThread());
    }

    protected SurfaceTextureHelper getSurfaceTextureHelper() {
        return surfaceTextureHelper;
    }

    /**
     * Get the SurfaceTexture.
     */
    protected SurfaceTexture getSurfaceTexture() {
        if (surfaceTextureHelper != null) {
            return surfaceTextureHelper.getSurfaceTexture();
        }
        HiCloudLog.w(TAG, "getSurfaceTexture not prepared!!!");
        return null;
    }

    protected void refreshFrame() {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.refreshCapture();
        }
    }

    protected void setTextureSize(int width, int height) {
        // Both sizes must be positive; otherwise only a warning is logged.
        if (surfaceTextureHelper != null && width > 0 && height > 0) {
            surfaceTextureHelper.setTextureSize(width, height);
        } else {
            HiCloudLog.w(TAG, "setTextureSize:" + width + "x" + height + " for " + surfaceTextureHelper);
        }
    }

    /**
     * Start listen.
     */
    protected void startListen(final VideoSink listener) {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.startListening(listener);
        } else {
            HiCloudLog.w(TAG, "startListen not prepared!!!");
        }
    }

    /**
     * Stop listening.
     */
    protected void stopListen() {
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
        }
    }

    private void releaseSurfaceTextureHelper() {
        // Cleared before disposal, so later posts take the no-handler path.
        captureHandler = null;
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    public void inputFrame() {
        if (captureStatistics != null) {
            captureStatistics.inputFrame();
        } else {
            HiCloudLog.w(TAG, "inputFrame without initialize");
        }
    }

    public void captureFrame(final VideoFrame frame) {
        if (captureStatistics != null) {
            captureStatistics.emitFrame(frame);
        } else {
            HiCloudLog.w(TAG, "captureFrame without initialize");
        }
    }

    public void removeRunnable(Runnable runnable) {
        if (captureHandler != null) {
            captureHandler.removeCallbacks(runnable);
        } else {
            HiCloudLog.w(TAG, "removeRunnable without initialize:" + runnable);
        }
    }

    public boolean executeOnCaptureThread(Runnable runnable) {
        return executeOnCaptureThread(runnable, false, false);
    }

    /**
     * Returns false only when there is no handler and safe is false. With safe set, the runnable
     * runs on the calling thread instead. Waiting places the task at the front of the queue and
     * gives up after 3000 ms.
     */
    public boolean executeOnCaptureThread(Runnable runnable, boolean safe, boolean waitUntilDone) {
        if (captureHandler != null) {
            if (waitUntilDone) {
                ThreadUtils.invokeAtFrontUninterruptibly(captureHandler, runnable, 3000L);
            } else {
                captureHandler.post(runnable);
            }
        } else {
            if (safe) {
                // No capture thread: run on the calling thread.
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                HiCloudLog.w(TAG, "executeOnCaptureThread without initialize:" + runnable);
                return false;
            }
        }
        return true;
    }

    /**
     * when is a delay in milliseconds; with no handler the task is dropped and logged.
     */
    public void executeOnCaptureThread(Runnable runnable, int when) {
        if (captureHandler != null) {
            captureHandler.postDelayed(runnable, when);
        } else {
            HiCloudLog.w(TAG, "executeOnCaptureThread without initialize:" + when + "," + runnable);
        }
    }

    public void executeOnCallerThread(Runnable runnable, boolean waitUntilDone) {
        if (captureCallerHandler != null) {
            if (waitUntilDone) {
                // Unlike the capture-thread wait, this one has no timeout.
                ThreadUtils.invokeAtFrontUninterruptibly(captureCallerHandler, runnable);
            } else {
                captureCallerHandler.post(runnable);
            }
        } else {
            HiCloudLog.w(TAG, "executeOnCallerThread without initialize:" + runnable);
        }
    }

    public abstract boolean isScreenCast();

    protected abstract void startInternal();

    protected abstract void stopInternal();

    protected abstract void disposeInternal();
}
