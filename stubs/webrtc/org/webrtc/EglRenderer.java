// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders frames to a surface. There is no GL here: the renderer keeps its settings and surface state,
 * counts the frames it renders, reports surface and frame-size changes to its SurfaceCallback and hands
 * frame listeners a grey-scale bitmap of each rendered frame.
 */
public class EglRenderer implements VideoSink {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public interface SurfaceCallback {
        void onSurfaceCreated(int width, int height);

        void onSurfaceSizeChanged(int width, int height, int newWidth, int newHeight);

        void onSurfaceDestroyed();

        void onFrameSizeChanged(int width, int height, int rotation, int newWidth, int newHeight, int newRotation);
    }

    private static class FrameListenerAndScale {
        final FrameListener listener;
        final float scale;

        FrameListenerAndScale(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    protected final String name;
    private final List<FrameListenerAndScale> frameListeners = new CopyOnWriteArrayList<>();
    private volatile SurfaceCallback surfaceCallback;
    private EglBase.Context sharedContext;
    private RendererCommon.GlDrawer drawer;
    private boolean hasSurface;
    private int surfaceWidth;
    private int surfaceHeight;
    // 0 renders every frame, Long.MAX_VALUE renders none (paused).
    private long minRenderPeriodNs;
    private long nextRenderTimeNs;
    private boolean mirror;
    private boolean blend;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private final float[] clearColor = new float[4];
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesReceived;
    private long framesRendered;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void setSurfaceCallback(SurfaceCallback callback) {
        surfaceCallback = callback;
    }

    public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.sharedContext = sharedContext == null ? EglBase.create().getEglBaseContext() : sharedContext;
        this.drawer = drawer;
        Logging.log(Logging.Severity.LS_INFO, "EglRenderer", name + " init");
    }

    /**
     * The surface argument is ignored in this stub, whereas WebRTC's EglRenderer builds its EGL
     * window surface from it.
     */
    public void createEglSurface(Surface surface) {
        createSurface();
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        createSurface();
    }

    private void createSurface() {
        int width;
        int height;
        synchronized (this) {
            hasSurface = true;
            width = surfaceWidth;
            height = surfaceHeight;
        }
        SurfaceCallback callback = surfaceCallback;
        if (callback != null) {
            callback.onSurfaceCreated(width, height);
        }
    }

    /** A new surface size; the last frame is drawn again at that size. */
    public void refreshFrame(int width, int height) {
        int oldWidth;
        int oldHeight;
        synchronized (this) {
            oldWidth = surfaceWidth;
            oldHeight = surfaceHeight;
            surfaceWidth = width;
            surfaceHeight = height;
            if (framesRendered > 0) {
                framesRendered++;
            }
        }
        SurfaceCallback callback = surfaceCallback;
        if (callback != null && (oldWidth != width || oldHeight != height)) {
            callback.onSurfaceSizeChanged(oldWidth, oldHeight, width, height);
        }
    }

    public void releaseEglSurface(Runnable completionCallback) {
        boolean had;
        synchronized (this) {
            had = hasSurface;
            hasSurface = false;
        }
        SurfaceCallback callback = surfaceCallback;
        if (had && callback != null) {
            callback.onSurfaceDestroyed();
        }
        if (completionCallback != null) {
            // Runs at once on the caller's thread here, whereas WebRTC's EglRenderer runs it on
            // its render thread after the EGL surface is released.
            completionCallback.run();
        }
    }

    public void release() {
        releaseEglSurface(null);
        frameListeners.clear();
        synchronized (this) {
            sharedContext = null;
            drawer = null;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    public synchronized void setFpsReduction(float fps) {
        minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1_000_000_000L / fps);
        nextRenderTimeNs = 0;
    }

    public void disableFpsReduction() {
        setFpsReduction(Float.POSITIVE_INFINITY);
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void enableBlend(boolean enable) {
        this.blend = enable;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /** Clears the surface to the clear colour. */
    public void clearImage() {
        synchronized (this) {
            if (!hasSurface) {
                return;
            }
        }
        // This stub only logs, whereas WebRTC's EglRenderer clears the surface with GL and swaps
        // buffers.
        Logging.log(Logging.Severity.LS_VERBOSE, "EglRenderer", name + " clearImage");
    }

    public void clearImage(float r, float g, float b, float a) {
        synchronized (this) {
            clearColor[0] = r;
            clearColor[1] = g;
            clearColor[2] = b;
            clearColor[3] = a;
        }
        clearImage();
    }

    public void addFrameListener(FrameListener listener, float scale) {
        frameListeners.add(new FrameListenerAndScale(listener, scale));
    }

    public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
        // The drawer is ignored here, whereas WebRTC's EglRenderer draws the listener's bitmap
        // with it.
        addFrameListener(listener, scale);
    }

    public void removeFrameListener(FrameListener listener) {
        frameListeners.removeIf(item -> item.listener == listener);
    }

    /** Renders the frame unless the renderer is released, paused or within its reduced frame period. */
    @Override
    public void onFrame(VideoFrame frame) {
        int oldWidth;
        int oldHeight;
        int oldRotation;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (this) {
            framesReceived++;
            long now = System.nanoTime();
            if (sharedContext == null || minRenderPeriodNs == Long.MAX_VALUE || now < nextRenderTimeNs) {
                return;
            }
            nextRenderTimeNs = minRenderPeriodNs == 0 ? 0 : now + minRenderPeriodNs;
            framesRendered++;
            oldWidth = frameWidth;
            oldHeight = frameHeight;
            oldRotation = frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        SurfaceCallback callback = surfaceCallback;
        if (callback != null && (oldWidth != width || oldHeight != height || oldRotation != rotation)) {
            callback.onFrameSizeChanged(oldWidth, oldHeight, oldRotation, width, height, rotation);
        }
        // In this stub listeners stay registered and are called for every rendered frame, on the
        // thread that called onFrame. WebRTC's EglRenderer calls each frame listener once and then
        // removes it. It also passes null when the scaled size rounds to zero, where this stub
        // clamps the bitmap to at least 1x1.
        for (FrameListenerAndScale item : frameListeners) {
            item.listener.onFrame(toBitmap(frame, item.scale));
        }
    }

    /** The frame's luma as a grey ARGB bitmap scaled by scale. */
    private static Bitmap toBitmap(VideoFrame frame, float scale) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int width = Math.max(1, (int) (i420.getWidth() * scale));
        int height = Math.max(1, (int) (i420.getHeight() * scale));
        int[] pixels = new int[width * height];
        ByteBuffer y = i420.getDataY();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = y.get(row * i420.getHeight() / height * i420.getStrideY() + col * i420.getWidth() / width) & 0xff;
                pixels[row * width + col] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        i420.release();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
