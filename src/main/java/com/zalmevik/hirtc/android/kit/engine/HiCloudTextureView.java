/*
 * Shows WebRTC video frames on a TextureView through a plain EglRenderer. As its own
 * SurfaceTextureListener, the view creates the EGL surface when the texture becomes available,
 * asks for a refresh when the size changes and releases the surface when the texture is destroyed.
 * When the dynamicLargeBuffer attribute is set, the texture's buffer is sized from the frame
 * resolution, widened or heightened to the view's aspect ratio, rather than from the view size.
 * The frame size comes from onFrameSizeChanged, already adjusted for rotation. The surface size
 * comes from onSurfaceCreated and onSurfaceTextureSizeChanged. Both are kept in fields that
 * updateLargeBuffer combines.
 */
package com.zalmevik.hirtc.android.kit.engine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudVideoViewInner;
import com.zalmevik.hirtc.android.kit.R;
import com.zalmevik.hirtc.android.kit.RenderEvents;
import com.zalmevik.hirtc.android.kit.StringUtil;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

public class HiCloudTextureView extends TextureView implements HiCloudVideoViewInner, EglRenderer.SurfaceCallback,
    TextureView.SurfaceTextureListener {
    private static final String TAG = "HiCloudTextureView";
    private final EglRenderer eglRenderer;
    /**
     * Read once from XML and fixed afterwards. When false, the buffer fields stay 0 and refreshes
     * use the view size.
     */
    private final boolean useLargeBuffer;
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure =
        new RendererCommon.VideoLayoutMeasure();
    /**
     * Counts onSurfaceTextureAvailable calls, so that only a recreated texture triggers a refresh.
     */
    private long createCount = 0;
    private RenderEvents renderEvents;
    /**
     * Frame size as displayed, with width and height already swapped for 90 and 270 degree
     * rotation. A value of 0 means unknown, and onSurfaceDestroyed resets it to 0.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Last buffer size computed by updateLargeBuffer. It is not reset when the surface is
     * destroyed.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Size last reported for the render surface. A value of 0 means unknown.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    public HiCloudTextureView(Context context) {
        this(context, null);
    }

    public HiCloudTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer(getResourceName());
        // Setting this view as the listener makes it, not the renderer, drive EGL surface creation
        // and release.
        setSurfaceTextureListener(this);

        eglRenderer.setSurfaceCallback(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HiCloudTextureView);
        int bkColor = a.getColor(R.styleable.HiCloudTextureView_bkColor, 0);
        useLargeBuffer = a.getBoolean(R.styleable.HiCloudTextureView_dynamicLargeBuffer, false);
        boolean refreshWhenLayoutChanged = a.getBoolean(
            R.styleable.HiCloudTextureView_refreshWhenLayoutChanged, false);
        a.recycle();
        // The clear color's 0 to 255 channels are scaled into 0 to 1. For example, 0x80FF0000
        // gives red 1.0, green 0, blue 0 and alpha 128/255, about 0.5.
        clearImage(Color.red(bkColor) / 255.0f, Color.green(bkColor) / 255.0f, Color.blue(bkColor) / 255.0f, Color.alpha(bkColor) / 255.0f);
        HiCloudLog.d(TAG, "bkColor:" + bkColor + ",useLargeBuffer:" + useLargeBuffer
            + ",enableRefreshLastFrame:" + refreshWhenLayoutChanged + " " + StringUtil.simplify(eglRenderer)
            + " for " + StringUtil.simplify(this));
    }

    public void enableBlend(boolean enable) {
        HiCloudLog.d(TAG, "enableBlend:" + enable + ",isOpaque:" + isOpaque() + ",this:" + StringUtil.simplify(this));
        eglRenderer.enableBlend(enable);
        // Only a non-opaque TextureView is composited with its alpha, which blending needs. An
        // opaque view lets the compositor skip that work.
        setOpaque(!enable);
    }

    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_RGBA, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents, int[] configAttribute, RendererCommon.GlDrawer drawer) {
        this.renderEvents = rendererEvents;
        // No EGL surface exists yet at this point. It is created later, in
        // onSurfaceTextureAvailable.
        eglRenderer.init(sharedContext, configAttribute, drawer);
    }

    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }

    public void disableFpsReduction() {
        eglRenderer.disableFpsReduction();
    }

    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }

    private String getResourceName() {
        try {
            return getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        stuckStat.updateRenderStat(true);
        eglRenderer.onFrame(frame);
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        if (eglRenderer != null) {
            eglRenderer.setScalingType(scalingType);
        }
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    public void clearImage(float red, float green, float blue, float alpha) {
        eglRenderer.clearImage(red, green, blue, alpha);
    }

    @Override
    public void release() {
        clearStuckInfo();
        eglRenderer.release();
    }

    /**
     * Takes the rotation-adjusted size and recomputes the buffer, but only in large-buffer mode.
     */
    private void updateFrameSize(int width, int height) {
        HiCloudLog.d(TAG, "updateFrameSize:" + width + "x" + height + ",available:" + isAvailable());
        frameWidth = width;
        frameHeight = height;
        if (useLargeBuffer) {
            updateLargeBuffer();
        }
    }

    private boolean ratioChanged(int width,
                                 int height,
                                 int width2,
                                 int height2) {
        if (height == 0 || height2 == 0) {
            return true;
        }
        double tolerance = 0.1;
        double ratio1 = (double) width / (double) height;
        double ratio2 = (double) width2 / (double) height2;
        return !(Math.abs(ratio1 - ratio2) < tolerance);
    }

    /**
     * Stores the view surface size and, in large-buffer mode, recomputes the buffer against the
     * current frame size.
     */
    private void updateSurfaceSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        if (useLargeBuffer) {
            updateLargeBuffer();
        }
    }

    /**
     * Example with a portrait surface of 1080x1920 (ratio 0.5625) and a frame of 1280x720. The
     * frame is wider, since 1920*1280 > 1080*720, so the buffer is 1280 by 1280/0.5625 = 2275.
     * Example with a surface of 1920x1080 and a frame of 640x480. The frame is not wider, so the
     * buffer is 480*1.777 = 853 by 480.
     */
    private void updateLargeBuffer() {
        HiCloudLog.d(TAG, "updateLargeBuffer surface:" + surfaceWidth + "x" + surfaceHeight
            + ",frame:" + frameWidth + "x" + frameHeight + " for " + StringUtil.simplify(this));
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        // If the texture is missing or any size is still 0, nothing changes and the previous
        // buffer size stays in effect.
        if (surfaceTexture != null && surfaceWidth != 0 && surfaceHeight != 0 && frameWidth != 0 && frameHeight != 0) {
            float surfaceRatio = (float) surfaceWidth / (float) surfaceHeight;
            // Expand the frame to the surface's aspect ratio, keeping the frame's larger side.
            boolean frameWiderThanSurface = surfaceHeight * frameWidth > surfaceWidth * frameHeight;

            bufferWidth = frameWiderThanSurface ? frameWidth : (int) (frameHeight * surfaceRatio);
            bufferHeight = frameWiderThanSurface ? (int) (frameWidth / surfaceRatio) : frameHeight;
            HiCloudLog.d(TAG, "updateLargeBuffer:" + bufferWidth + "x" + bufferHeight + ",surfaceTexture:"
                + surfaceTexture);
            // The renderer then draws at this buffer size, and the TextureView scales the result
            // to the view's bounds.
            surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
        }
    }

    @Override
    public void onSurfaceCreated(int width, int height) {
        HiCloudLog.d(TAG, "onSurfaceCreated:" + width + "x" + height + " <- " + getWidth() + "x" + getHeight()
            + " " + StringUtil.simplify(this));
        // One of two places that record the surface size; the other is
        // onSurfaceTextureSizeChanged.
        updateSurfaceSize(width, height);
    }

    @Override
    public void onSurfaceSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        HiCloudLog.d(TAG, "onSurfaceSizeChanged:" + oldWidth + "x" + oldHeight + " -> " + newWidth + "x" + newHeight + " "
            + StringUtil.simplify(this));

    }

    @Override
    public void onSurfaceDestroyed() {
        HiCloudLog.d(TAG, "onSurfaceDestroyed " + StringUtil.simplify(this));
        // Clearing these keeps updateLargeBuffer idle until a new surface and a new frame size are
        // both reported.
        surfaceWidth = 0;
        surfaceHeight = 0;
        frameWidth = 0;
        frameHeight = 0;
    }

    @Override
    public void onFrameSizeChanged(int oldWidth, int oldHeight, int oldRotation, int newWidth, int newHeight, int newRotation) {
        HiCloudLog.d(TAG, "onFrameSizeChanged:" + oldWidth + "x" + oldHeight + "@Rotation:" + oldRotation + " -> "
            + newWidth + "x" + newHeight + "@Rotation:" + newRotation + " " + StringUtil.simplify(this));
        // Rotations of 90 and 270 degrees swap the sides. For example, 640x480 at rotation 90 is
        // stored as 480x640, so the buffer ratio matches the picture as shown.
        if (newRotation % 180 == 0) {
            updateFrameSize(newWidth, newHeight);
        } else {
            updateFrameSize(newHeight, newWidth);
        }
        if (renderEvents != null) {
            renderEvents.onFrameRendered(oldWidth, oldHeight, oldRotation, newWidth, newHeight, newRotation);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        HiCloudLog.d(TAG, "onVisibilityChanged:" + StringUtil.simplify(changedView) + ",visibility:" + visibility + " " + StringUtil.simplify(this));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        HiCloudLog.d(TAG, "setVisibility, visibility:" + visibility + " " + StringUtil.simplify(this));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Throws unless called on the main thread, where TextureView delivers these callbacks.
        ThreadUtils.checkIsOnMainThread();
        HiCloudLog.d(TAG, "onSurfaceTextureAvailable: " + width + "x" + height + ":" + StringUtil.simplify(this));
        eglRenderer.createEglSurface(surface);
        // The post-increment sees 0 on the first call and skips the refresh. When a texture is
        // created again later, the renderer is asked to refresh at the new size.
        if (createCount++ > 0) {
            eglRenderer.refreshFrame(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnMainThread();
        HiCloudLog.d(TAG, "onSurfaceTextureSizeChanged: " + width + "x" + height + ":" + StringUtil.simplify(this));
        updateSurfaceSize(width, height);
        if (renderEvents != null) {
            renderEvents.onViewChanged(width, height);
        }

        // In large-buffer mode the texture's buffer has the computed size rather than the view
        // size, so the refresh uses that size.
        if (useLargeBuffer && bufferWidth > 0 && bufferHeight > 0) {
            eglRenderer.refreshFrame(bufferWidth, bufferHeight);
        } else {
            eglRenderer.refreshFrame(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ThreadUtils.checkIsOnMainThread();
        HiCloudLog.d(TAG, "onSurfaceTextureDestroyed:" + StringUtil.simplify(this));
        // The SurfaceTexture is released only in the callback, after the renderer has released its
        // EGL surface on it. Returning false tells TextureView not to release the texture itself.
        eglRenderer.releaseEglSurface(() -> {
            surface.release();
        });
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

}
