package com.zalmevik.hirtc.android.kit.engine;

/**
 * SurfaceView生命周期回调接口。
 */
public interface IHiCloudVideoViewContext {
    /**
     * 初始化。
     * @param v 视频视图。
     */
    void onInit(HiCloudVideoView v);
    /**
     * 视频帧到达。
     * @param v 视频视图。
     */
    void onVideoFrame(HiCloudVideoView v);
    /**
     * 视图已释放。
     * @param v 视频视图。
     */
    void onRelease(HiCloudVideoView v);
}
