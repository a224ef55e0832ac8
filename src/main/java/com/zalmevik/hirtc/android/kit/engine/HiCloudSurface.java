/*
 * Draws WebRTC video frames onto an Android Surface supplied by the caller, wrapping an
 * EglRenderer behind the HiCloudVideoViewInner interface. The constructor creates the renderer,
 * registers this object for its surface callbacks and requests a clear to the transparent
 * background. init then supplies the shared EGL context and creates the EGL surface on the wrapped
 * Surface. Most methods forward straight to the renderer, and the surface callbacks only log. The
 * exception is onFrameSizeChanged, which also notifies the RenderEvents listener given to init.
 */
package com.zalmevik.hirtc.android.kit.engine;

import android.graphics.Color;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudVideoViewInner;
import com.zalmevik.hirtc.android.kit.RenderEvents;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

public class HiCloudSurface implements HiCloudVideoViewInner, EglRenderer.SurfaceCallback{
    private static final String TAG = "HiCloudSurface";
    private final EglRenderer eglRenderer;
    private final Surface surface;
    private RenderEvents rendererEvents;
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();

    /**
     * Color.TRANSPARENT is 0, so every channel extracted from it in the constructor is 0 and the
     * initial clear colour is (0, 0, 0, 0), fully transparent black.
     */
    private int bkColor = Color.TRANSPARENT;

    public HiCloudSurface(Surface surface) {
        this.surface = surface;
        eglRenderer = new EglRenderer(surface.toString());
        eglRenderer.setSurfaceCallback(this);
        // Color channels run from 0 to 255 while the clear call takes floats from 0 to 1, hence
        // the division by 255f; a channel value of 255 becomes 1.0.
        clearImage(Color.red(bkColor)/255f, Color.green(bkColor)/255f, Color.blue(bkColor)/255f, Color.alpha(bkColor)/255f);
        HiCloudLog.d(TAG, "constructor:"+surface);
    }

    @Override
    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents) {
        // Uses the RGBA EGL config and a new GlRectDrawer on each call.
        init(sharedContext, rendererEvents, EglBase.CONFIG_RGBA, new GlRectDrawer());
    }

    public void init(
            final EglBase.Context sharedContext, RenderEvents rendererEvents, final int[] configAttributes, RendererCommon.GlDrawer drawer) {
        // Kept for onFrameSizeChanged, which skips forwarding while this is null, as it is between
        // construction and init.
        this.rendererEvents = rendererEvents;
        eglRenderer.init(sharedContext, configAttributes, drawer);
        eglRenderer.createEglSurface(surface);
    }

    @Override
    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }

    @Override
    public void disableFpsReduction() {
        eglRenderer.disableFpsReduction();
    }

    @Override
    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }

    public void enableBlend(boolean enabled) {
        HiCloudLog.d(TAG, "enableBlend:"+ enabled);
        eglRenderer.enableBlend(enabled);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
        stuckStat.updateRenderStat(true);
    }

    @Override
    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    @Override
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        if (eglRenderer != null) {
            eglRenderer.setScalingType(scalingType);
        }
    }

    @Override
    public void clearImage() {
        eglRenderer.clearImage();
    }

    @Override
    public void clearImage(float red, float green, float blue, float alpha) {
        eglRenderer.clearImage(red, green, blue, alpha);
    }

    @Override
    public void release() {
        clearStuckInfo();
        // Releases the EGL surface first and passes eglRenderer::release as the completion
        // callback, so the renderer itself is released only after the surface is gone.
        eglRenderer.releaseEglSurface(eglRenderer::release);
    }

    @Override
    public void onSurfaceCreated(int surfaceWidth, int surfaceHeight) {
        HiCloudLog.d(TAG, "onSurfaceCreated:" + surfaceWidth +"x" +surfaceHeight);
    }

    @Override
    public void onSurfaceSizeChanged(int surfaceWidth, int surfaceHeight, int newSurfaceWidth, int newSurfaceHeight) {
        HiCloudLog.d(TAG, "onSurfaceSizeChanged:"+ surfaceWidth +"x" +surfaceHeight + " -> "+newSurfaceWidth+"x"+newSurfaceHeight);
    }

    @Override
    public void onSurfaceDestroyed() {
        HiCloudLog.d(TAG, "onSurfaceDestroyed");
    }

    @Override
    public void onFrameSizeChanged(int frameWidth, int frameHeight, int frameRotation, int newFrameWidth, int newFrameHeight, int newFrameRotation) {
        HiCloudLog.d(TAG, "onFrameSizeChanged:"+ frameWidth +"x" +frameHeight+ "@Rotation:"+frameRotation + " -> "+newFrameWidth+"x"+newFrameHeight + "@Rotation:"+newFrameRotation);
        if (rendererEvents != null) {
            // The previous and new width, height and rotation are all forwarded unchanged.
            rendererEvents.onFrameRendered(frameWidth, frameHeight, frameRotation, newFrameWidth, newFrameHeight, newFrameRotation);
        }
    }
}
