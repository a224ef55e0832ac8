/*
 * Captures the screen by having a MediaProjection draw into a virtual display whose Surface wraps
 * this capture's surface texture. This class is also a VideoSink, and it receives the rendered
 * frames in onFrame. startInternal fixes the orientation, registers the optional projection
 * callback, builds the display and then starts listening; stopInternal undoes these steps and
 * finally stops the projection. Each frame gets a new timestamp and may be held back by a sleep,
 * so that frames are spaced at least 1/fps apart. After every frame a RefreshRunnable is
 * rescheduled to run refreshFrame if no newer frame arrives within one frame interval.
 */
package com.zalmevik.hirtc.android.kit.utils;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.HiCloudCapture;
import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.Utils;

import java.util.concurrent.TimeUnit;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * 屏幕采集类
 */
public class HiCloudScreenCapture extends HiCloudCapture implements VideoSink {

    /**
     * 虚拟屏幕 DPI
     */
    private static final int VIRTUAL_DISPLAY_DPI = 400;

    /**
     * 虚拟屏幕帧率默认值
     */
    private static final int VIRTUAL_DISPLAY_FRAME_RATE = 15;

    /**
     * 虚拟屏幕标志
     */
    private static final int DISPLAY_FLAGS = 3;


    /**
     * 刷新任务
     */
    private RefreshRunnable refreshRunnable = new RefreshRunnable();

    /**
     * MediaProjection
     */
    private final MediaProjection mediaProjection;

    /**
     * MediaProjection回调
     */
    private final MediaProjection.Callback mediaProjectionCallback;

    /**
     * 虚拟屏幕
     */
    private VirtualDisplay virtualDisplay;

    /**
     * 虚拟屏幕使用的 Surface
     */
    private Surface surface;

    /**
     * 屏幕方向
     */
    private int rotation;

    /**
     * 创建虚拟屏幕时使用的显示标志
     */
    private final int displayFlag;

    /**
     * The displayFlag value is passed unchanged to createVirtualDisplay. The callback may be null,
     * in which case start and stop skip registering and unregistering it.
     */
    public HiCloudScreenCapture(
        MediaProjection mediaProjection,
        MediaProjection.Callback mediaProjectionCallback,
        int displayFlag
    ) {
        this.mediaProjection = mediaProjection;
        this.mediaProjectionCallback = mediaProjectionCallback;
        this.displayFlag = displayFlag;
    }

    /**
     * 开始采集
     */
    @Override
    protected void startInternal() {
        this.rotation = Utils.getDisplayRotation();
        // An odd rotation value counts as landscape, so the configured size is transposed. For
        // example, 1280x720 with rotation 1 becomes width 720 and height 1280.
        if (this.rotation % 2 != 0) { // 屏幕方向不为0,2,即横屏采集
            // 交换宽高
            int tempWidth = width;
            width = height;
            height = tempWidth;
        }
        HiCloudLog.d(TAG, "startCapture:" + width + "x" + height + "@" + fps
                + ",rotation:" + rotation + ", mediaProjectionCallback:"
                +(this.mediaProjectionCallback != null)
        );
        // new Handler() binds to the calling thread's Looper, so startInternal must run on a
        // thread that has one when a callback is supplied.
        if (this.mediaProjectionCallback != null) {
            // 注册MediaProjection回调
            mediaProjection.registerCallback(this.mediaProjectionCallback, new Handler());
        }
        // 创建虚拟屏幕
        createVirtualDisplay();

        this.startListen(this);

    }

    /**
     * 停止采集
     */
    @Override
    protected void stopInternal() {

        // The pending refresh is cancelled before the display is torn down, so it cannot fire
        // against a released surface.
        this.removeRunnable(this.refreshRunnable);

        destroyVirtualDisplay();

        this.stopListen();

        HiCloudLog.d(TAG, "stopInternal:" + width + "x" + height + "@" + fps
                + ",rotation:" + rotation + ", mediaProjectionCallback:"
                + (this.mediaProjectionCallback != null)
        );
        if (this.mediaProjectionCallback != null) {
            // 取消注册MediaProjection回调
            mediaProjection.unregisterCallback(this.mediaProjectionCallback);
        }
        // 停止MediaProjection
        mediaProjection.stop();
    }

    /**
     * 释放资源
     * 此处没有用到
     */
    @Override
    protected void disposeInternal() {
    }

    /**
     * 用于切换采集分辨率
     * @param width 宽度
     * @param height 高度
     * @param frames 帧率(未使用)
     */
    @Override
    public void changeCaptureFormat(int width, int height, int frames) {
        // The frames argument is ignored. The new size must be stored before the rebuild because
        // createVirtualDisplay reads these fields.
        this.width = width;
        this.height = height;

        destroyVirtualDisplay();
        // 重建虚拟屏幕, 大小跟随改变
        createVirtualDisplay();
    }

    /**
     * The display is released before the Surface it draws into. The null checks make repeated
     * calls, or a call before any creation, harmless.
     */
    private void destroyVirtualDisplay() {
        HiCloudLog.d(TAG, "createVirtualDisplay");
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    /**
     * 创建虚拟屏幕
     */
    private void createVirtualDisplay() {
        try {
            // The texture is sized first so that the Surface wrapping it matches the display size.
            // Any exception is only logged, which can leave capture running with no virtual
            // display.
            this.setTextureSize(this.width, this.height);
            this.surface = new Surface(this.getSurfaceTexture());
            this.virtualDisplay =
                this.mediaProjection.createVirtualDisplay(
                    "HiCloudScreenCapture",
                    this.width,
                    this.height,
                    VIRTUAL_DISPLAY_DPI,
                    this.displayFlag,
                    this.surface,
                    null,
                    null
                );
            HiCloudLog.i(TAG, "createVirtualDisplay:" + width + "x" + height + " -> " + this.virtualDisplay);
        } catch (Exception e) {
            HiCloudLog.e(
                TAG,
                "createVirtualDisplay exception:"
                    + width
                    + "x"
                    + height
                    + " -> "
                    + virtualDisplay
                    + ",exception:"
                    + e
            );
        }
    }

    /**
     * 获取当前设置的帧率 fps
     * @return fps
     */
    private int getFrameRate() {
        // An fps of 0 falls back to 15.
        return this.fps == 0? VIRTUAL_DISPLAY_FRAME_RATE : this.fps;
    }

    /**
     * 用于刷新视频帧
     */
    private class RefreshRunnable implements Runnable {

        /**
         * 上一帧的时间, 单位纳秒
         */
        private long lastFrameTs;

        /**
         * 当前时间, 单位纳秒
         */
        public long currentNanos() {
            // elapsedRealtime is in milliseconds, so these nanosecond timestamps only change in
            // whole-millisecond steps.
            return TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }

        /**
         * 获取上一帧的时间
         */
        public long getLastFrameTs() {
            return this.lastFrameTs;
        }

        /**
         * 更新上一帧时间
         */
        public long getNewFrameTs() {
            // Stores the current time as the last-frame time and also returns it, so the stored
            // value and the frame timestamp always match.
            return lastFrameTs = currentNanos();
        }

        @Override
        public void run() {
            // 刷新视频帧
            refreshFrame();
        }
    }

    /**
     * 刷新时间戳
     */
    private VideoFrame refreshFrameTime(VideoFrame videoFrame) {
        // 上一帧时间戳
        long lastFrameTs = refreshRunnable.getLastFrameTs();
        // 当前时间戳
        long currentNanos = refreshRunnable.currentNanos();

        // lastFrameTs starts at 0, so the first frame sees a very large gap and never sleeps.
        long diffMs = TimeUnit.NANOSECONDS.toMillis(currentNanos - lastFrameTs);
        // 原始一帧时间间隔
        final long originFrameDuration = TimeUnit.SECONDS.toMillis(1) / getFrameRate();

        // Sleeping blocks the thread that delivers frames. For example, at 15 fps a frame arriving
        // 20 ms after the previous one waits 46 ms.
        if (diffMs < originFrameDuration) {
            try {
                // 当时间小于原始帧时间. 则线程休眠时差对应时间
                // 让当前帧时间跟上一帧时间差(帧时间间隔)跟 1/fps(原始一帧时间间隔)值一样
                Thread.sleep(originFrameDuration - diffMs);
            } catch (InterruptedException e) {
            }
        }
        // 返回使用新时间戳的 VideoFrame
        return new VideoFrame(
                videoFrame.getBuffer(),
                videoFrame.getRotation(),
                refreshRunnable.getNewFrameTs()
        );
    }

    /**
     * 接收帧
     * @param videoFrame receved VideoFrame
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {
        final int currentRotation = Utils.getDisplayRotation();
        // 判断当前屏幕方向, 横竖屏切换时需要重建虚拟屏幕
        if (this.rotation % 2 !=currentRotation % 2) {
            // 只对横竖屏产生影响
            rotation = currentRotation;
            // 交换宽高重新切换采集
            changeCaptureFormat(this.height, this.width, this.fps);
            return;
        }
        // 通过处理帧时间戳并让线程休眠的方式, 将帧率限制在设定值以内
        VideoFrame mappedFrame = refreshFrameTime(videoFrame);

        // 帧率统计
        inputFrame();
        // 采集帧
        captureFrame(mappedFrame);
        // The previous refresh is removed before a new one is scheduled, so at most one refresh is
        // pending at a time.
        this.removeRunnable(this.refreshRunnable);
        // 一帧间隔后若没有新帧到来, 则刷新帧
        this.executeOnCaptureThread(this.refreshRunnable,(int)(TimeUnit.SECONDS.toMillis(1) / getFrameRate()));
    }

    /**
     * 当前采集是否为屏幕分享
     * @return true or false
     */
    @Override
    public boolean isScreenCast() {
        // Always reports this capture as a screen cast.
        return true;
    }
}
