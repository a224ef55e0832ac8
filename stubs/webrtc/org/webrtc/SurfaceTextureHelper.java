// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns a SurfaceTexture and its thread. Each picture a producer posts to the texture reaches the listener as a
 * texture frame of the texture size, on the helper's thread.
 */
public class SurfaceTextureHelper {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);
    private final HandlerThread thread;
    private final Handler handler;
    private final EglBase.Context sharedContext;
    private final int textureId = nextTextureId.getAndIncrement();
    private final YuvConverter yuvConverter = new YuvConverter();
    private SurfaceTexture surfaceTexture;
    private volatile VideoSink listener;
    private volatile int textureWidth;
    private volatile int textureHeight;
    private volatile boolean hasPicture;
    private boolean disposed;

    private SurfaceTextureHelper(HandlerThread thread, EglBase.Context sharedContext) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null && !disposed) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                hasPicture = true;
                deliverFrame();
            }, handler);
            if (textureWidth > 0 && textureHeight > 0) {
                surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
            }
        }
        return surfaceTexture;
    }

    /**
     * The library throws IllegalArgumentException for a width or height that is not positive. This
     * stub stores such values instead, and deliverFrame then drops pictures until both are
     * positive.
     */
    public synchronized void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * A listener that is already set is replaced here, where the library's helper throws
     * IllegalStateException.
     */
    public void startListening(VideoSink listener) {
        this.listener = listener;
    }

    public void stopListening() {
        listener = null;
    }

    /** Delivers the last picture again, if the texture has had one. */
    public void refreshCapture() {
        handler.post(() -> {
            if (hasPicture) {
                deliverFrame();
            }
        });
    }

    public void dispose() {
        stopListening();
        handler.post(() -> {
            synchronized (this) {
                disposed = true;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
            }
            yuvConverter.release();
            thread.quitSafely();
        });
    }

    private void deliverFrame() {
        VideoSink sink = listener;
        if (sink == null || textureWidth <= 0 || textureHeight <= 0) {
            return;
        }
        // Frames here carry texture type RGB and the System.nanoTime clock, while the library's
        // helper delivers OES textures stamped with the SurfaceTexture's timestamp.
        VideoFrame frame = new VideoFrame(new TextureBufferImpl(textureWidth, textureHeight,
                VideoFrame.TextureBuffer.Type.RGB, textureId, new Matrix(), handler, yuvConverter, null, 0), 0,
                System.nanoTime());
        sink.onFrame(frame);
        frame.release();
    }
}
