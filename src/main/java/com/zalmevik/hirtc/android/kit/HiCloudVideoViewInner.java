/*
 * Internal view contract: a WebRTC VideoSink plus the public view API, with init, scaling and
 * release hooks. The default methods share one static stuckStat, so the stuck data and the
 * interval are common to every implementation.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;

import java.util.HashMap;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public interface HiCloudVideoViewInner extends VideoSink, HiCloudVideoView {

    public final static VideoRenderStuckStat stuckStat = new VideoRenderStuckStat();

    void init(EglBase.Context sharedContext, RenderEvents rendererEvents);

    void setScalingType(RendererCommon.ScalingType scalingType);

    void release();

    default HashMap<String, Long> getVideoStuck() {
        return stuckStat.getVideoStuck();
    }

    default void clearStuckInfo() {
        stuckStat.reset();
    }

    default void setStuckInterval(long interval) {
        stuckStat.setStuckInterval(interval);
    }

    default void setScalingMode(HiCloudRTCBase.VideoFillMode mode) {
        RendererCommon.ScalingType scalingType;
        // Fill maps to aspect-fill; every other mode falls back to aspect-fit.
        switch (mode) {
            case Fill:
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                break;

            default:
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                break;

        }
        setScalingType(scalingType);
    }
}
