/*
 * Holds the statistics for one stream: one LogReportStat each for audio down, video down and audio
 * up, plus up to three video-up layers. GetLogStat selects one of these by group type, and for
 * video up also by layer index.
 */
package com.zalmevik.logreport;

public class LogReportGroup {
    public static final int kMaxVideoLayers = 3;

    public enum LogReporGroupType {
        kLogGroupAudioUp,
        kLogGroupVideoUp,
        kLogGroupAudioDown,
        kLogGroupVideoDown
    }

    private String stream_id_;
    private LogReportStat stat_audio_down_;
    private LogReportStat stat_video_down_;
    private LogReportStat stat_audio_up_;
    /**
     * One slot per video-up layer. All slots stay null until the first kLogGroupVideoUp lookup
     * fills them.
     */
    private LogReportStat stat_video_up_[];

    public LogReportGroup() {
        stream_id_ = "";
        stat_audio_down_ = new LogReportStat();
        stat_video_down_ = new LogReportStat();
        stat_audio_up_ = new LogReportStat();
        stat_video_up_ = new LogReportStat[kMaxVideoLayers];
    }

    public LogReportStat GetLogStat(LogReporGroupType type, int index) {
        if (type == LogReporGroupType.kLogGroupAudioDown) {
            return stat_audio_down_;
        } else if (type == LogReporGroupType.kLogGroupVideoDown) {
            return stat_video_down_;
        } else if (type == LogReporGroupType.kLogGroupAudioUp) {
            return stat_audio_up_;
        } else if (type == LogReporGroupType.kLogGroupVideoUp) {
            // If any slot is null, all three are replaced with new stats. The slots are always
            // filled together, so after the first fill this never runs again and existing layer
            // values are kept.
            if (stat_video_up_[0] == null || stat_video_up_[1] == null || stat_video_up_[2] == null) {
                for (int i = 0; i < kMaxVideoLayers; i++) {
                    stat_video_up_[i] = new LogReportStat();
                }
            }
            // Only the upper bound is checked here: an index of 3 returns null, and a negative
            // index throws ArrayIndexOutOfBoundsException.
            if (index < kMaxVideoLayers) {
                return stat_video_up_[index];
            }
        }
        // Reached for a video-up index of 3 or more, or for a null type, because every ==
        // comparison above is false.
        return null;
    }

}
