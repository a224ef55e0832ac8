/*
 * Adapts a public HiCloudVideoView to the internal sink interface and serves as that view's
 * context. Calls flow out to contentView, which calls back onInit, onVideoFrame or onRelease with
 * a view to drive. The wrapper then feeds internal views directly and passes itself as the context
 * to any other view. The current frame is held only while onFrame runs, so a callback outside that
 * window renders nothing.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudVideoViewContext;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

class HiCloudVideoViewWrapper implements HiCloudVideoViewInner, IHiCloudVideoViewContext {
    private final String TAG = getClass().getSimpleName();

    private final HiCloudVideoView contentView;
    private EglBase.Context sharedContext;
    private RenderEvents renderEvents;
    private VideoFrame videoFrame;

    HiCloudVideoViewWrapper(HiCloudVideoView view) {
        contentView = view;
    }

    public boolean containContentView(HiCloudVideoView view) {
        return contentView == view;
    }

    @Override
    public void setScalingMode(HiCloudRTCBase.VideoFillMode mode) {
        HiCloudLog.d(TAG, "setScalingMode:" + mode);
        contentView.setScalingMode(mode);
    }

    @Override
    public void setScalingType(RendererCommon.ScalingType scalingType) {

    }

    @Override
    public void init(EglBase.Context sharedContext, RenderEvents rendererEvents) {
        HiCloudLog.d(TAG, "init:" + sharedContext + ",rendererEvents:" + rendererEvents);

        // Kept so that onInit can pass the same context and events on to an internal view.
        this.sharedContext = sharedContext;
        renderEvents = rendererEvents;
        contentView.init(this);
    }

    @Override
    public void setFpsReduction(float fps) {
        contentView.setFpsReduction(fps);
    }

    @Override
    public void disableFpsReduction() {
        contentView.disableFpsReduction();
    }

    @Override
    public void pauseVideo() {
        contentView.pauseVideo();
    }

    @Override
    public void setMirror(boolean mirror) {
        contentView.setMirror(mirror);
    }

    @Override
    public void clearImage() {
        contentView.clearImage();
    }

    @Override
    public void clearImage(float red, float green, float blue, float alpha) {
        contentView.clearImage(red, green, blue, alpha);
    }

    @Override
    public void release() {
        // The stuck data is shared by all views, so releasing any one wrapper clears it for all of
        // them.
        clearStuckInfo();

        contentView.release(this);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Clearing the frame after the call means the wrapper keeps no reference to it between
        // deliveries; each delivered frame is then counted in the shared stuck statistics.
        this.videoFrame = videoFrame;
        contentView.onFrame(this);
        this.videoFrame = null;
        stuckStat.updateRenderStat(true);
    }

    @Override
    public void onInit(HiCloudVideoView view) {
        HiCloudLog.d(TAG, "onInit:" + view);

        if (view instanceof HiCloudVideoViewInner) {
            ((HiCloudVideoViewInner)view).init(sharedContext, renderEvents);
        } else {
            view.init(this);
        }
    }

    @Override
    public void onVideoFrame(HiCloudVideoView view) {
        if (videoFrame != null) {
            if (view instanceof HiCloudVideoViewInner) {
                ((HiCloudVideoViewInner)view).onFrame(videoFrame);
            } else {
                view.onFrame(this);
            }
        }
    }

    @Override
    public void onRelease(HiCloudVideoView view) {
        HiCloudLog.d(TAG, "onRelease:" + view);

        if (view instanceof HiCloudVideoViewInner) {
            ((HiCloudVideoViewInner)view).release();
        } else {
            view.release(this);
        }
    }
}
