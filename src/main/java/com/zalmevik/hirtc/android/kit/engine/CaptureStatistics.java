/*
 * Tracks frame rates for a HiCloudCapture and detects stalled output on its capture thread.
 * startStatistics signals that the capturer started and schedules a check every 5 seconds.
 * inputFrame counts arriving frames, and emitFrame forwards each frame to the observer and counts
 * it. stopStatistics cancels the check, resets the counters and signals stop. The counters are
 * plain ints shared by these methods and the periodic runnable.
 */
package com.zalmevik.hirtc.android.kit.engine;

import com.zalmevik.hirtc.android.kit.HiCloudCapture;
import com.zalmevik.hirtc.android.kit.HiCloudLog;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

public class CaptureStatistics {
    private static final String SUFFIX = "Statistics";
    private static final int VIDEO_OBSERVER_PERIOD_MS = 5000;
    private static final int VIDEO_FREEZE_REPORT_TIMEOUT_MS = 15000;
    private final HiCloudCapture capture;
    private final CapturerObserver capturerObserver;
    private final String TAG;
    private int emitCount;
    private int captureCount;
    private int freezePeriodCount;
    private final Runnable cameraObserver = new Runnable() {
        public void run() {
            // Check capture frame state.
            int emitFps = Math.round((float) emitCount * 1000 / VIDEO_OBSERVER_PERIOD_MS);
            int captureFps = Math.round((float) captureCount * 1000 / VIDEO_OBSERVER_PERIOD_MS);
            HiCloudLog.d(TAG, "capture fps: " + captureFps + "->" + emitFps);
            if (emitCount == 0) {
                freezePeriodCount++;
                // Three empty periods in a row (3*5000 >= 15000) log a freeze and return without
                // rescheduling. Checking then stays off until startStatistics runs again.
                if (freezePeriodCount * VIDEO_OBSERVER_PERIOD_MS >= VIDEO_FREEZE_REPORT_TIMEOUT_MS) {
                    HiCloudLog.e(TAG, "capture frozen.");
                    return;
                }
            } else {
                freezePeriodCount = 0;
            }
            emitCount = 0;
            captureCount = 0;
            // Reposting itself makes a repeating 5-second timer on the capture thread.
            capture.executeOnCaptureThread(this, VIDEO_OBSERVER_PERIOD_MS);
        }
    };

    /***
     * 构造函数
     * @param capture 视频采集对象
     * @param observer 视频采集数据分派接口
     */
    public CaptureStatistics(HiCloudCapture capture, CapturerObserver observer) {
        if (capture == null) {
            throw new IllegalArgumentException("capture handler is null");
        }
        // The capture's TAG with "Statistics" appended. A null capture is rejected first, since
        // this line would throw on it.
        this.TAG = capture.TAG + SUFFIX;
        this.capture = capture;
        this.capturerObserver = observer;
        this.emitCount = 0;
        this.freezePeriodCount = 0;
    }

    /***
     * 启动统计定时器
     */
    public void startStatistics() {
        capture.executeOnCaptureThread(() -> {
            if (capturerObserver != null) {
                capturerObserver.onCapturerStarted(true);
            }
        });
        capture.executeOnCaptureThread(cameraObserver, VIDEO_OBSERVER_PERIOD_MS);
    }

    /**
     * 分发采集帧
     */
    public void emitFrame(VideoFrame frame) {
        if (capturerObserver != null) {
            capturerObserver.onFrameCaptured(frame);
        }
        emitCount++;
    }

    /***
     * 采集帧数量记录
     */
    public void inputFrame() {
        // The increment is posted to the capture thread, where the periodic runnable reads and
        // resets captureCount.
        capture.executeOnCaptureThread(() -> {
            captureCount++;
        });
    }

    /***
     * 停止统计定时器
     */
    public void stopStatistics() {
        // Cancels the pending check first. The reset and onCapturerStopped are then queued on the
        // capture thread.
        capture.removeRunnable(cameraObserver);
        capture.executeOnCaptureThread(() -> {
            emitCount = 0;
            captureCount = 0;
            freezePeriodCount = 0;
            if (capturerObserver != null) {
                capturerObserver.onCapturerStopped();
            }
        });
    }
}
