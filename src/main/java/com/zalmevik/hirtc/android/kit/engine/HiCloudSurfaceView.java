/*
 * Shows WebRTC video frames on a SurfaceView through a SurfaceEglRenderer, which is registered as
 * the holder's callback so that it follows the surface's life cycle. The constructor sets up the
 * renderer and pushes the XML clear color into it. A caller must then call init with a shared EGL
 * context before frames arrive through onFrame. The renderer reports surface and frame changes
 * back through the SurfaceCallback methods. Only frame size changes are passed on to the
 * RenderEvents given to init.
 */
package com.zalmevik.hirtc.android.kit.engine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudVideoViewInner;
import com.zalmevik.hirtc.android.kit.R;
import com.zalmevik.hirtc.android.kit.RenderEvents;
import com.zalmevik.hirtc.android.kit.StringUtil;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.VideoFrame;

public class HiCloudSurfaceView extends SurfaceView implements HiCloudVideoViewInner, EglRenderer.SurfaceCallback {
    private final String TAG = "HiCloudSurfaceView";
    private final SurfaceEglRenderer eglRenderer;
    /**
     * Entry name of this view's id, or an empty string when the view has no id resource; it
     * becomes the renderer's name.
     */
    private final String resourceName;
    /**
     * Null until init runs, so the one place that reads it checks for null.
     */
    private RenderEvents renderEvents;

    public HiCloudSurfaceView(Context context) {
        this(context, null);
    }

    public HiCloudSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The id can be read here because the View constructor has already applied android:id from
        // attrs. A view with no id has View.NO_ID, which makes the lookup throw and gives the
        // empty name.
        resourceName = getResourceName();
        eglRenderer = new SurfaceEglRenderer(resourceName);
        getHolder().addCallback(eglRenderer);
        // A transparent surface format lets pixels whose alpha is below one, from the clear color
        // or blended frames, show whatever lies behind the surface.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        eglRenderer.setSurfaceCallback(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HiCloudSurfaceView);
        // The default of 0 is fully transparent black. Each 0 to 255 channel is then scaled into 0
        // to 1. For example, 0xFF336699 gives red 51/255 = 0.2, green 0.4, blue 0.6 and alpha 1.0.
        int bkColor = a.getColor(R.styleable.HiCloudSurfaceView_clearColor, 0);
        a.recycle();
        clearImage(Color.red(bkColor) / 255.0f, Color.green(bkColor) / 255.0f, Color.blue(bkColor) / 255.0f, Color.alpha(bkColor) / 255.0f);
        HiCloudLog.d(TAG, "bkColor:" + bkColor);
    }

    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_RGBA, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents, int[] configAttribute, RendererCommon.GlDrawer drawer) {
        this.renderEvents = rendererEvents;
        // The null takes the place of the renderer's own event sink. Events reach renderEvents
        // through this view's SurfaceCallback methods instead.
        eglRenderer.init(sharedContext, null, configAttribute, drawer);
    }

    public void enableBlend(boolean enable) {
        HiCloudLog.d(TAG, "enableBlend:" + enable + ",isOpaque:" + isOpaque() + ",this:" + StringUtil.simplify(this));
        eglRenderer.enableBlend(enable);
        // Android requires setZOrderOnTop to be set before the containing window is attached, so
        // later calls may have no effect. It puts the surface above the window so that blended
        // output composites over the views.
        setZOrderOnTop(enable);
    }

    @Override
    public void release() {
        // Stall statistics are reset before the renderer is torn down. No frames should be fed to
        // this view after release.
        clearStuckInfo();
        eglRenderer.release();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
        eglRenderer.addFrameListener(listener, scale, drawer);
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        eglRenderer.removeFrameListener(listener);
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        eglRenderer.setScalingType(scalingType);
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

    @Override
    public void onFrame(VideoFrame frame) {
        // Each frame is counted in stuckStat before the renderer draws it.
        stuckStat.updateRenderStat(true);
        eglRenderer.onFrame(frame);
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    public void clearImage(float red, float green, float blue, float alpha) {
        eglRenderer.clearImage(red, green, blue, alpha);
    }

    private String getResourceName() {
        try {
            return getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    @Override
    public void onSurfaceCreated(int width, int height) {
        HiCloudLog.d(TAG, "onSurfaceCreated:" + width + "x" + height + " <- " + getWidth() + "x" + getHeight() + " " + StringUtil.simplify(this));
    }

    @Override
    public void onSurfaceSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        HiCloudLog.d(TAG, "onSurfaceSizeChanged:" + oldWidth + "x" + oldHeight + " -> " + newWidth + "x" + newHeight + " " + StringUtil.simplify(this));
    }

    @Override
    public void onSurfaceDestroyed() {
        HiCloudLog.d(TAG, "onSurfaceDestroyed " + StringUtil.simplify(this));
    }

    @Override
    public void onFrameSizeChanged(int oldWidth, int oldHeight, int oldRotation, int newWidth, int newHeight, int newRotation) {
        HiCloudLog.d(TAG, "onFrameSizeChanged:" + oldWidth + "x" + oldHeight + "@Rotation:" + oldRotation + " -> " + newWidth + "x" + newHeight + "@Rotation:" + newRotation + " "
            + StringUtil.simplify(this));
        // Frame size changes can arrive before init has stored the listener.
        if (renderEvents != null) {
            renderEvents.onFrameRendered(oldWidth, oldHeight, oldRotation, newWidth, newHeight, newRotation);
        }
    }
}
