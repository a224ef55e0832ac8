/*
 * Sets the operations of a video view. The default init, onFrame and release methods pass the view
 * itself to an IHiCloudVideoViewContext, which handles that step. Implementers supply frame-rate
 * reduction, pausing, fill mode, mirroring and clearing.
 */
package com.zalmevik.hirtc.android.kit.engine;

public interface HiCloudVideoView {
    /**
     * The context must not be null; the call is made on it without a check.
     */
    default void init(IHiCloudVideoViewContext videoViewContext) {
        videoViewContext.onInit(this);
    }

    default void onFrame(IHiCloudVideoViewContext videoViewContext) {
        videoViewContext.onVideoFrame(this);
    }

    default void release(IHiCloudVideoViewContext videoViewContext) {
        videoViewContext.onRelease(this);
    }

    void setFpsReduction(float fps);

    void disableFpsReduction();

    void pauseVideo();

    /**
     * 设置视频窗口效果，即video显示模式，用户可以参考{@link HiCloudRTCBase.VideoFillMode}定义
     *
     * @param fillMode 视频显示模式
     */
    void setScalingMode(HiCloudRTCBase.VideoFillMode fillMode);

    /**
     * 设置窗口镜像模式
     *
     * @param isMirror 是否为镜像
     */
    void setMirror(boolean isMirror);

    void clearImage();

    void clearImage(float r, float g, float b, float a);
}
