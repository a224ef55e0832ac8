/*
 * Rates network quality from RTC statistics. Each measure (round-trip time, loss, delay, jitter,
 * frame rate, bandwidth) becomes a 0..1 fraction through FetchRangePercentH, or through its
 * inverse FetchRangePercentL where lower values are better. The fractions are weighted by which of
 * audio and video are active, and the result is scaled to 0.5..5.5. Both calc methods return 0 for
 * null statistics and -1 when neither stream is active. convertNetLevel separately maps an integer
 * level to a NetworkQuality value.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;

public class LevelConverter {

    private static final String TAG = "LevelConverter";

    /**
     * Levels 0 and 1 both give Vbad; 5 and every other value, including negatives and anything
     * above 5, fall through to Excellent.
     */
    public static HiCloudRTCBase.NetworkQuality convertNetLevel(int nLevel) {
        switch (nLevel) {
            case 0:
            case 1:
                return HiCloudRTCBase.NetworkQuality.Vbad;
            case 2:
                return HiCloudRTCBase.NetworkQuality.Bad;
            case 3:
                return HiCloudRTCBase.NetworkQuality.Poor;
            case 4:
                return HiCloudRTCBase.NetworkQuality.Good;
            case 5:
            default:
                return HiCloudRTCBase.NetworkQuality.Excellent;
        }
    }

    /**
     * At or below a MIN a measure scores 1 through FetchRangePercentL, at or above its MAX it
     * scores 0, and in between it is linear.
     */
    private static final double RTT_MIN = 50;
    private static final double RTT_MAX = 200;
    private static final double FRACTION_LOST_MIN = 5;
    private static final double FRACTION_LOST_MAX = 10;

    /**
     * For example, an RTT of 125 with the 50..200 range gives 1 - 75/150 = 0.5.
     */
    private static double FetchRangePercentL(double nValue, double nMin, double nMax) {
        return 1 - FetchRangePercentH(nValue, nMin, nMax);
    }

    public static double calcUpNetLevelStat(HiCloudRTCStats.HiCloudRTCLocalStatistics
                                                    st,
                                            long audioSendFractionLost,
                                            long videoSendFractionLost,
                                            int audioTargetBandwidth,
                                            int videoTargetBandwidth) {
        if (st == null) {
            return 0;
        }

        double fLevel;
        double fArttLevel = 0;
        double fVrttLevel = 0;
        double fAlostLevel = 0;
        double fVlostLevel = 0;
        double fBwLevel = 0;

        if (!st.audioMute) {
            fArttLevel = FetchRangePercentL(st.audioRtt, RTT_MIN, RTT_MAX);
            fAlostLevel = FetchRangePercentL((double) audioSendFractionLost,
                    FRACTION_LOST_MIN, FRACTION_LOST_MAX);
        }

        // A negative sendLayerMax counts as not sending, even when video is unmuted.
        boolean bSending = (!st.videoMute && st.sendLayerMax >= 0);
        if (bSending) {
            fVrttLevel = FetchRangePercentL(st.videoRtt, RTT_MIN, RTT_MAX);
            fVlostLevel = FetchRangePercentL((double) videoSendFractionLost,
                    FRACTION_LOST_MIN, FRACTION_LOST_MAX);
            // With no measured send bandwidth, fBwLevel stays 0, so the heaviest weight below
            // contributes nothing.
            if (st.sendBandwidth > 0) {
                // screen-share streams are scaled down and truncated to whole bps
                int targetBandwidth = videoTargetBandwidth;
                if (st.streamType == HiCloudRTCBase.VideoStreamType.Sub) {
                    // For example, a target of 1,000,000 becomes 400000 for a Sub stream.
                    targetBandwidth = (int) (videoTargetBandwidth * kScreencastStreamBWJitterRatio);
                }

                // The lower bound is the smaller of the audio target and kMinVideoBitrate. For
                // example, an audio target of 32000 and a video target of 1,000,000 make the range
                // 32000..1,000,000, so sending 516000 scores 484000/968000 = 0.5.
                fBwLevel = FetchRangePercentH((double) st.sendBandwidth, Math.min(audioTargetBandwidth, kMinVideoBitrate),
                        targetBandwidth);
            }
        }

        // The weights in each branch sum to 1, so fLevel stays within 0..1. The float literals
        // widen to double.
        if (st.audioMute && !bSending) {
            return -1.0;
        } else if (!st.audioMute && bSending) {
            fLevel = 0.1f * (fArttLevel + fVrttLevel) + 0.1f * (fAlostLevel + fVlostLevel);
            fLevel += 0.6f * fBwLevel;
        } else if (st.audioMute) {
            fLevel = 0.1f * fVrttLevel + 0.2f * fVlostLevel;
            fLevel += 0.7f * fBwLevel;
        } else {
            fLevel = 0.5 * fArttLevel + 0.5 * fAlostLevel;
        }
        HiCloudLog.i(TAG, "calcUpNetLevelStat" +
                " level=" + fLevel +
                " audioMute=" + st.audioMute +
                " videoMute=" + st.videoMute +
                " sending=" + bSending +
                " requireLayerMax=" + st.requireLayerIndex +
                " sendLayerMax=" + st.sendLayerMax +
                " artt=" + fArttLevel +
                " vrtt=" + fVrttLevel +
                " alost=" + fAlostLevel +
                " vlost=" + fVlostLevel +
                " bwl=" + fBwLevel);
        // For example, an fLevel of 0.5 gives 0.5 + 2.5 = 3.0.
        return 0.5f + 5.0f * fLevel;
    }

    private static final double DELAY_MIN = 80.0;
    private static final double DELAY_MAX = 300.0;
    private static final double JITTER_MIN = 80.0;
    private static final double JITTER_MAX = 400.0;
    private static final double FPS_MIN = 2.0;
    private static final double kScreencastStreamBWJitterRatio = 0.4;
    private static final int kMinVideoBitrate = 60000;

    public static double calcDownNetLevelStat(HiCloudRTCStats.HiCloudRTCRemoteStatistics st, int targetFps) {
        if (st == null) {
            return 0;
        }

        double fLevel;
        double fADelayLevel = 0;
        double fVDelayLevel = 0;
        double fAJitterLevel = 0;
        double fVJitterLevel = 0;
        double fFpsLevel = 0;
        double fBwLevel = 0;

        if (!st.audioMute) {
            if (st.audioEstimateDelay >= 0) {
                fADelayLevel = FetchRangePercentL(st.audioEstimateDelay, DELAY_MIN, DELAY_MAX);
            }
            if (st.audioJitter >= 0) {
                fAJitterLevel = FetchRangePercentL((double) st.audioJitter, JITTER_MIN, JITTER_MAX);
            }
        }

        if (!st.videoMute) {
            if (st.videoEstimateDelay >= 0) {
                fVDelayLevel = FetchRangePercentL(st.videoEstimateDelay, DELAY_MIN, DELAY_MAX);
            }
            // Unlike the delays, video jitter has no negative guard; a negative value is below
            // JITTER_MIN and scores 1.
            fVJitterLevel = FetchRangePercentL((double) st.videoJitter, JITTER_MIN, JITTER_MAX);
            // With targetFps 30, a receiveFps of 16 scores 14/28 = 0.5. When targetFps is 0, the
            // received rate is its own maximum, so any rate above 2 scores 1 and any rate at or
            // below 2 scores 0.
            fFpsLevel = FetchRangePercentH((double) st.receiveFps, FPS_MIN,
                    (double) (targetFps != 0 ? targetFps : st.receiveFps));
            // Both bandwidths must be positive; otherwise fBwLevel stays 0.
            if ((st.videoTargetBandwidth > 0) && (st.videoBandwidthReceive > 0)) {
                double dTargetBW = (double) st.videoTargetBandwidth;
                if (st.streamType == HiCloudRTCBase.VideoStreamType.Sub) {
                    dTargetBW *= kScreencastStreamBWJitterRatio;
                }
                fBwLevel = FetchRangePercentH((double) st.videoBandwidthReceive, ((double) kMinVideoBitrate),
                        dTargetBW);
            }
        }
        if (st.audioMute && st.videoMute) {
            return -1.0;
        } else if (!st.audioMute && !st.videoMute) {
            // video delay and jitter are only logged, not weighted
            fLevel = 0.1f * fADelayLevel + 0.1f * fAJitterLevel;
            fLevel += 0.6f * fFpsLevel;
            fLevel += 0.2f * fBwLevel;
        } else if (st.audioMute) {
            fLevel = (0.4f * fBwLevel) + (0.6f * fFpsLevel);
        } else {
            fLevel = 0.5f * fADelayLevel + 0.5f * fAJitterLevel;
        }
        HiCloudLog.i(TAG, "calcDownNetLevelStat" +
                " level=" + fLevel +
                " audioMute=" + st.audioMute +
                " videoMute=" + st.videoMute +
                " adelay=" + fADelayLevel +
                " vdelay=" + fVDelayLevel +
                " ajitter=" + fAJitterLevel +
                " vjitter=" + fVJitterLevel +
                " bwl=" + fBwLevel +
                " frameLevel=" + fFpsLevel);
        return 0.5 + 5 * fLevel;
    }

    /**
     * Clamps to 0..1 before dividing. A zero or inverted range never reaches the division, because
     * any value above nMin is then at or above nMax and returns 1.
     */
    private static double FetchRangePercentH(double nValue, double nMin, double nMax) {
        if (nValue <= nMin) {
            return 0;
        } else if (nValue >= nMax) {
            return 1;
        } else {
            double fRange = nMax - nMin;
            return 1.0 * (nValue - nMin) / fRange;
        }
    }
}
