/*
 * Counts video render stalls and their total duration. Each rendered frame calls
 * updateRenderStat(true), which times the gap since the previous frame; getVideoStuck calls it
 * with false so a stall still in progress is counted too, then reads the count and duration under
 * the same lock. A one-second window of frame times gives the fps shown in the logs.
 */
package com.zalmevik.hirtc.android.kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoRenderStuckStat {
    private final String TAG = "VideoRenderStuckStat";
    private static final long kMaxFrameRecordDurationMs = 1 * 1000; // 1s时间统计fps
    public static final long kMaxMaxFrameIntervalMs = 600; // 600ms 帧间隔
    public static final long kScreenMaxFrameIntervalMs = kMaxMaxFrameIntervalMs*2; // 屏幕共享帧间隔
    /**
     * Frame times within the last second; its size is the frame rate.
     */
    private List<Long> timestamp = new ArrayList<Long>(); // 统计渲染帧的fps
    /**
     * 0 means no frame since creation or reset, which disables both gap checks.
     */
    private long last_update_time = 0; // 上一个渲染帧的时间
    private long stuck_count = 0; //卡顿次数
    private long stuck_duration = 0; //卡顿时长
    /**
     * Left untouched by reset(); setStuckInterval can raise it, e.g. to kScreenMaxFrameIntervalMs
     * for screen sharing.
     */
    private long stuck_interval = kMaxMaxFrameIntervalMs; //卡顿间隔

    public HashMap<String, Long> getVideoStuck() {
        updateRenderStat(false);

        HashMap<String, Long> ret = new HashMap<>();
        synchronized (this) {
            ret.put("count", stuck_count);
            ret.put("duration", stuck_duration);
        }
        return ret;
    }

    /**
     * 设置卡顿判断间隔
     */
    public void setStuckInterval(long interval) {
        stuck_interval = interval;
    }

    /**
     * 重置状态
     */
    public void reset() {
        synchronized (this) {
            timestamp.clear();
            last_update_time = 0;
            stuck_count = 0;
            stuck_duration = 0;
        }
    }

    /**
     * 更新帧的fps及卡顿时长统计
     *
     * @param has_frame true 正常的帧更新回调, false 仅检查持续卡顿
     */
    public void updateRenderStat(boolean has_frame) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // 清理1s时间外的帧记录
            while (timestamp.size() > 0 && timestamp.get(0) < now - kMaxFrameRecordDurationMs) {
                timestamp.remove(0);
            }
            if (has_frame) {
                // 1. 统计卡顿时长，last_update_time初始化为0时，跳过统计
                if (last_update_time > 0) {
                    long interruption = now - last_update_time;
                    // 判断是否卡顿
                    if (interruption > stuck_interval) {
                        stuck_count++;
                        stuck_duration += interruption;
                        HiCloudLog.i(TAG, "video interruption=" + interruption + " count=" + stuck_count + " duration=" + stuck_duration + " fps=" + timestamp.size());
                    }
                }
                // 2. 统计fps
                timestamp.add(now);
                last_update_time = now;
            } else {
                // Without a new frame, a stall is counted only once the gap exceeds twice the
                // interval; it adds the gap minus one interval and moves last_update_time to now
                // minus one interval, e.g. interval 600, last frame at 0, check at 1500 adds 900
                // and sets it to 900.
                long interruption = now - last_update_time;
                // 连续判断发生第2次卡顿判断
                if (interruption > 2 * stuck_interval && last_update_time > 0) {
                    // 本次卡顿时长
                    interruption = interruption - stuck_interval;
                    // 下次判断，只考虑新增卡顿时长
                    last_update_time = now - stuck_interval;

                    stuck_count++;
                    stuck_duration += interruption;
                    HiCloudLog.i(TAG, "video continue interruption=" + interruption + " count=" + stuck_count + " duration=" + stuck_duration + " fps=" + timestamp.size());
                }
            }
        }
    }
}
