/*
 * Collects per-stream send and receive statistics from HiCloudRTCStatsReport reporters, merges
 * them with process memory, CPU and file-descriptor figures, and passes the result to a
 * StatisticsHook and to SingletonLogReport. Reporters are registered through prepareStatistics,
 * and each one delivers a local or remote entry per period through onSendReport or
 * onReceiveReport. A period is reported as soon as the entry count equals the reporter count, or
 * otherwise when the timer in getStatistics fires. Entry lists and timers are handled in tasks on
 * statisticsThread, while the reports list is guarded by its own monitor. startStatistics must run
 * before anything is reported, because an interval of zero makes statisticsReport return early.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.Debug;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;
import com.zalmevik.hirtc.android.kit.engine.HiCloudUtils;
import com.zalmevik.logreport.LogReportConst;
import com.zalmevik.logreport.SingletonLogReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the StatisticsReporter callback target for every HiCloudRTCStatsReport created in
 * prepareStatistics, which passes this object to each reporter's constructor.
 */
public class HiCloudStatistics implements HiCloudRTCStatsReport.StatisticsReporter {
    private final String TAG = "HiCloudStatistics";

    /**
     * Callback supplied by the owner. getStatistics and getSimpleAudioStats are called on each
     * timer tick to request fresh data, and onStatistics and onSimpleAudioStatsReport receive the
     * results. Every call in this class reaches the hook from a task posted to statisticsThread.
     */
    public interface StatisticsHook {
        void getStatistics();

        @Deprecated
        void getSimpleAudioStats();

        void onStatistics(HiCloudRTCStats statistics);

        @Deprecated
        void onSimpleAudioStatsReport(final String sessionId, double audioLevel);
    }

    /**
     * Length of one clock tick in milliseconds, computed as 1000 divided by the native tick rate;
     * at 100 ticks per second it is 10.
     */
    private final int jiffyTimeMs;
    /**
     * Kept-open handle on /proc/stat. It is null if opening failed, and system CPU then reads as
     * 0.
     */
    private final RandomAccessFile procStatFile;
    /**
     * Kept-open handle on this process's /proc/<pid>/stat. It is null if opening failed, and app
     * CPU then reads as 0.
     */
    private final RandomAccessFile appStatFile;

    /**
     * Report period in milliseconds, where 0 means statistics are stopped. startStatistics only
     * accepts a new value while this is 0, so a second start is ignored until a stop.
     */
    private int statsReportInterval = 0;
    /**
     * Period of the deprecated audio-level timer, following the same rule that 0 means stopped.
     */
    private int simpleStatsInterval = 0;

    /**
     * Baselines from the previous /proc reads. Null means there is no earlier sample, so the first
     * read after construction or a stop yields 0 percent.
     */
    private Long lastCpuTime;
    private Long lastIdleTime;
    private Long lastAppCpuTime;
    private long lastAppCpuStatisticsTime = 0;
    /**
     * Byte totals seen at the previous report, used to turn the cumulative counters into
     * per-period bit rates.
     */
    private long lastBytesSent = 0;
    private long lastBytesReceived = 0;

    private StatisticsHook statisticsHook;

    /**
     * Entries gathered for the current period: at most one per user and stream type for remote
     * entries, and one per stream type for local entries. Both lists are emptied after each
     * report.
     */
    private final List<HiCloudRTCStats.HiCloudRTCRemoteStatistics> remoteStatistics = new ArrayList<>();
    private final List<HiCloudRTCStats.HiCloudRTCLocalStatistics> localStatistics = new ArrayList<>();
    /**
     * Registered reporters, whose size is the number of entries a period waits for. Access is
     * wrapped in synchronized(reports) because prepareStatistics and removeReporter run on the
     * caller's thread, not on statisticsThread.
     */
    private final List<HiCloudRTCStatsReport> reports = new ArrayList<>();

    private final HiCloudThreadHelper statisticsThread = new HiCloudThreadHelper("HiCloudStatistics");
    /**
     * Kept as a single instance, so removeCallback is handed the same object that
     * postRunnableDelayed scheduled.
     */
    private final Runnable statisticsRunnable = this::getStatistics;

    @Override
    public void onReceiveReport(final HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        // The work is posted to statisticsThread, so the entry lists are changed from that thread
        // instead of under a lock. Error events are raised for every incoming entry, before it is
        // stored.
        statisticsThread.postRunnableIfNeeded(() -> {
            reportVideoReceiveErrorEvent(statistics);
            reportAudioReceiveErrorEvent(statistics);
            // A second report for the same user and stream type within one period replaces the
            // first instead of being added. This keeps the count compared below at one entry per
            // reporter.
            HiCloudRTCStats.HiCloudRTCRemoteStatistics replace = null;
            for (HiCloudRTCStats.HiCloudRTCRemoteStatistics i : remoteStatistics) {
                if (TextUtils.equals(i.userId, statistics.userId)) {
                    if (i.streamType == statistics.streamType) {
                        replace = i;
                        HiCloudLog.w(TAG, "duplicated receiver report for stream " + i.streamType + " of user " + i.userId);
                        break;
                    }
                }
            }
            if (replace != null) {
                remoteStatistics.remove(replace);
            }
            remoteStatistics.add(statistics);
            // Once every registered reporter has delivered, the period is reported at once rather
            // than waiting for the timer. For example, with one local and two remote reporters,
            // the third distinct arrival triggers the report.
            if (remoteStatistics.size() + localStatistics.size() == getReporterSize()) {
                statisticsReport();
            }
        });
    }

    @Override
    public void onSendReport(HiCloudRTCStats.HiCloudRTCLocalStatistics statistics) {
        statisticsThread.postRunnableIfNeeded(() -> {
            // Finds the matching local reporter, creating and registering one if none exists, in
            // order to read its configured frame rate. The entry's userId serves as the session
            // id, and only the Main stream type counts as a main stream.
            HiCloudRTCStatsReport mediaStatsObserver = prepareStatistics(statistics.userId, statistics.streamId, statistics.streamType == HiCloudRTCBase.VideoStreamType.Main);
            // With no reporter the setting is 0, and 0 / 2 = 0, so the capture check in
            // reportVideoSendErrorEvent then fires only for a capture rate of 0 or less.
            int videoFpsSetting = mediaStatsObserver != null ? mediaStatsObserver.getVideoFpsSetting() : 0;
            reportVideoSendErrorEvent(statistics, videoFpsSetting);
            reportAudioSendErrorEvent(statistics);
            HiCloudRTCStats.HiCloudRTCLocalStatistics replace = null;
            // Local entries are matched by stream type alone; userId is not compared.
            for (HiCloudRTCStats.HiCloudRTCLocalStatistics i : localStatistics) {
                if (i.streamType == statistics.streamType) {
                    replace = i;
                    HiCloudLog.w(TAG, "duplicated sender report for stream " + i.streamType);
                    break;
                }
            }

            if (replace != null) {
                localStatistics.remove(replace);
            }
            localStatistics.add(statistics);
            if (remoteStatistics.size() + localStatistics.size() == getReporterSize()) {
                statisticsReport();
            }
        });
    }

    @Override
    public void onAudioVolumeReport(final String sessionId, final double audioLevel) {
        // Deprecated path that only forwards the audio level to the hook. It does nothing once
        // dispose has set the hook to null.
        statisticsThread.postRunnableIfNeeded(() -> {
            if (statisticsHook != null) {
                statisticsHook.onSimpleAudioStatsReport(sessionId, audioLevel);
            }
        });
    }

    /**
     * Opens the two /proc stat files once and keeps them for repeated seek-and-read sampling. The
     * app file is opened first, so a failure on /proc/stat still keeps the app handle, while a
     * failure on the app file leaves both handles null.
     */
    HiCloudStatistics(StatisticsHook mediaStatsHook) {
        statisticsHook = mediaStatsHook;
        RandomAccessFile temStatFile = null;
        RandomAccessFile temAppStatFile = null;
        try {
            temAppStatFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
            temStatFile = new RandomAccessFile("/proc/stat", "r");
        } catch (FileNotFoundException e) {
            HiCloudLog.e(TAG, "Can not get process cpu info:" + e);
        }
        procStatFile = temStatFile;
        appStatFile = temAppStatFile;
        // Reads the clock tick rate from native code. Integer division then gives jiffyTimeMs, for
        // example 1000 / 100 = 10 ms.
        int tick = HiCloudUtils.nativeGetTicks();

        HiCloudLog.d(TAG, "HiCloudStatistics ticks:" + tick);
        jiffyTimeMs = 1000 / tick;
    }

    public void dispose() {
        // The posted task drops pending callbacks, stops statistics and closes both /proc handles
        // before ending the thread. Setting the hook to null keeps any task that still runs from
        // calling back into the owner.
        statisticsThread.postAtFrontOfQueue(() -> {
            statisticsThread.removeAllCallbacks();
            HiCloudLog.d(TAG, "HiCloudStatistics disposed");
            // stopStatisticsInternal also empties reports and the cached entries, so nothing
            // gathered before dispose is reported.
            stopStatisticsInternal();
            statisticsHook = null;
            if (procStatFile != null) {
                try {
                    procStatFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (appStatFile != null) {
                try {
                    appStatFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            statisticsThread.quitRunnableThread();
            HiCloudLog.d(TAG, "HiCloudStatistics disposed done");
        });
    }

    private void updateResourceUsage() {
        // Runs when statistics start, giving SingletonLogReport fresh memory and CPU values. The
        // app CPU read here also stores the baseline, so the first periodic report already has a
        // delta to work from.
        int memory = memoryStatistics();
        int appCpuCost = appCPUStatistics();
        SingletonLogReport.Get().updateMemory(memory);
        SingletonLogReport.Get().updateCpu(appCpuCost);
    }

    /**
     * Unregisters the reporter right away on the caller's thread, so getReporterSize drops at
     * once, then removes the cached entry later on statisticsThread. Local entries are matched
     * only by main versus non-main; remote entries are also matched by sessionId against userId.
     */
    public void removeLastStatistics(String sessionId, String streamId, boolean mainStream, boolean local) {
        removeReporter(sessionId, streamId, mainStream);
        statisticsThread.postRunnable(()-> {
            if (local) {
                for (HiCloudRTCStats.HiCloudRTCLocalStatistics i : localStatistics) {
                    if (mainStream == (i.streamType == HiCloudRTCBase.VideoStreamType.Main)) {
                        // The break right after the removal stops the for-each from advancing its
                        // iterator over the changed list.
                        localStatistics.remove(i);
                        break;
                    }
                }
            } else {
                for (HiCloudRTCStats.HiCloudRTCRemoteStatistics i : remoteStatistics) {
                    if (TextUtils.equals(sessionId, i.userId) && (mainStream == (i.streamType == HiCloudRTCBase.VideoStreamType.Main))) {
                        remoteStatistics.remove(i);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns the reporter matching sessionId, streamId and mainStream, creating and registering
     * one if none exists. Calling it twice returns the same object, so the number of awaited
     * entries grows only once per stream.
     */
    public HiCloudRTCStatsReport prepareStatistics(String sessionId, String streamId, final boolean mainStream) {
        synchronized (reports) {
            HiCloudRTCStatsReport statistics = null;
            for (HiCloudRTCStatsReport result : reports) {
                if (result.isSameCallback(sessionId, streamId, mainStream)) {
                    statistics = result;
                    break;
                }
            }
            if (statistics == null) {
                statistics = new HiCloudRTCStatsReport(this, sessionId, streamId, mainStream);
                reports.add(statistics);
                HiCloudLog.d(TAG, "prepareStatistics:" + sessionId + ",isMainStream:" + mainStream);
            }
            return statistics;
        }
    }

    /**
     * Returns the media server address of the matching reporter, or "-1" when none is registered.
     */
    private String getMFSServer(String sessionId, String streamId, final boolean mainStream) {
        String mfsServer = "-1";
        synchronized (reports) {
            for (HiCloudRTCStatsReport result : reports) {
                if (result.isSameCallback(sessionId, streamId, mainStream)) {
                    mfsServer = result.getMfsIp();
                    break;
                }
            }
        }
        return mfsServer;
    }

    /**
     * Builds the video interruption record for one remote stream. It is sent even while video is
     * muted, with mute set to 1.
     */
    public void reportVideoStuck(HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        long videoImpairedCount = statistics.videoStuckCount;
        long videoImpairedTime = statistics.videoStuckDuration;
        HashMap<String, String> stats = new HashMap<>();
        stats.put("streamid", statistics.streamId);
        stats.put("streamtype", getLogReportStreamType(statistics.streamType));
        stats.put("mute", statistics.videoMute ? "1" : "0");
        stats.put("interruption_count", String.valueOf(videoImpairedCount));
        stats.put("interruption_duration", String.valueOf(videoImpairedTime));
        stats.put("mediatype", "video");
        stats.put("layerindex", String.valueOf(statistics.receivedLayer)); // receive layer index
        stats.put("peeruserid", statistics.userId);
        // weak is 1 only at the Vbad quality level.
        stats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");
        stats.put("bytesrcvd", String.valueOf(statistics.videoBytesReceive));

        SingletonLogReport.Get().reportStuckVideo(stats);
    }

    /**
     * Audio counterpart of reportVideoStuck, also sent whether or not audio is muted.
     */
    private void reportAudioStuck(HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        HashMap<String, String> stats = new HashMap<>();
        stats.put("mediatype", "audio");
        stats.put("streamid", statistics.streamId);
        stats.put("streamtype", getLogReportStreamType(statistics.streamType));
        stats.put("interruption_count", String.valueOf(statistics.audioInterruptionCount));
        stats.put("interruption_duration", String.valueOf(statistics.audioInterruptionDuration));
        stats.put("mute", statistics.audioMute ? "1" : "0");
        stats.put("peeruserid", statistics.userId);
        stats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");
        stats.put("bytesrcvd", String.valueOf(statistics.audioBytesReceive));

        SingletonLogReport.Get().reportStuckAudio(stats);
    }

    /**
     * Builds the fields shared by every sent video layer. reportSender calls it once per layer and
     * then adds the layer-specific keys to the returned map.
     */
    private HashMap<String, String> setSenderVideoCommon(HiCloudRTCStats.HiCloudRTCLocalStatistics statistics, String codec) {
        HashMap<String, String> stats = new HashMap<>();
        stats.put("streamid", statistics.streamId);
        stats.put("streamtype", getLogReportStreamType(statistics.streamType));
        stats.put("mediatype", "video");
        stats.put("codec", codec);
        stats.put("bwtarget", String.valueOf(statistics.targetEncBps));
        stats.put("bwactual", String.valueOf(statistics.actualEncBps));
        stats.put("encodetime", String.valueOf(statistics.totalEncodeTime));
        stats.put("bwsend", String.valueOf(statistics.transmitBps));
        stats.put("mute", statistics.videoMute ? "1" : "0");
        stats.put("fpscap", String.valueOf(statistics.captureFrameRate));
        stats.put("fps", String.valueOf((long) statistics.frameRate));
        stats.put("remb", String.valueOf(statistics.sendRemb));
        stats.put("reqlayerindex", String.valueOf(statistics.requireLayerIndex));
        // netlevel is the enum ordinal shifted down by one, so the first NetworkQuality constant
        // reports -1.
        stats.put("netlevel", String.valueOf(statistics.quality.ordinal() - 1));
        stats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");

        return stats;
    }

    /**
     * Sends an uplink audio record when audio is not muted, and uplink video records when video is
     * not muted and requireLayerIndex is 0 or more. Audio fields that have no value are filled
     * with "-1".
     */
    private void reportSender(HiCloudRTCStats.HiCloudRTCLocalStatistics statistics) {
        if(!statistics.audioMute) {
            HashMap<String, String> audioStats = new HashMap<>();
            audioStats.put("streamid", statistics.streamId);
            audioStats.put("streamtype", getLogReportStreamType(statistics.streamType));
            audioStats.put("mediatype", "audio");
            audioStats.put("ssrc", String.valueOf(statistics.audioSsrc));
            audioStats.put("bwtransmit", "-1");
            audioStats.put("bwretransmit", "-1");
            audioStats.put("bwtarget", "-1");
            audioStats.put("bwactual", "-1");
            audioStats.put("reqlayerindex", "-1");
            audioStats.put("netlevel", String.valueOf(statistics.quality.ordinal() - 1));
            audioStats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");

            // Keeps the part after the first slash, so "audio/opus" gives "opus". A name with no
            // slash, or one whose only slash is its last character, stays "-1".
            String codecName = "-1";
            if (!TextUtils.isEmpty(statistics.audioCodec)) {
                int index = statistics.audioCodec.indexOf("/");
                if (index >= 0 && index < statistics.audioCodec.length() - 1) {
                    codecName = statistics.audioCodec.substring(index + 1);
                }
            }
            audioStats.put("codec", codecName);

            audioStats.put("bytessent", String.valueOf(statistics.audioBytesSent));
            audioStats.put("bwsend", String.valueOf(statistics.audioBitrate));
            audioStats.put("pktssent", String.valueOf(statistics.audioPacketsSent));
            audioStats.put("pktslost", String.valueOf(statistics.audioPacketsLost));
            audioStats.put("rtt", String.valueOf(statistics.audioRtt));
            audioStats.put("audiolevel", String.valueOf(statistics.audioLevel));
            audioStats.put("mute", statistics.audioMute ? "1" : "0");

            // Echo values are scaled by 1000 and truncated toward zero, so 0.0125 is sent as 12.
            audioStats.put("restecho", String.valueOf((long)(statistics.residualEcho * 1000)));
            audioStats.put("restechomax", String.valueOf((long)(statistics.residualEchoMax * 1000)));
            audioStats.put("innoise", String.valueOf((long)statistics.audioInputNoise));
            audioStats.put("outnoise", String.valueOf((long)statistics.audioOutputNoise));
            audioStats.put("inecho", String.valueOf((long)(statistics.inputEcho * 1000)));
            audioStats.put("echojitter", String.valueOf(statistics.echoJitter));
            audioStats.put("echojittermax", String.valueOf(statistics.echoJitterMax));
            audioStats.put("echoqsize", String.valueOf(statistics.echoQSize));
            audioStats.put("audioplayframes", String.valueOf(statistics.audioPlayFrames));
            audioStats.put("audiolevelmic", String.valueOf(statistics.audioLevelMic));
            audioStats.put("audiolevelapm", String.valueOf(statistics.audioLevelApm));

            SingletonLogReport.Get().reportQosUpAudio(audioStats);
        }
        if (!statistics.videoMute && statistics.requireLayerIndex >= 0) {
            String codecName = "-1";
            if (!TextUtils.isEmpty(statistics.videoCodec)) {
                int index = statistics.videoCodec.indexOf("/");
                if (index >= 0 && index < statistics.videoCodec.length() - 1) {
                    codecName = statistics.videoCodec.substring(index + 1);
                }
            }

            // Splits an implementation string of the form prefix:names. With a comma after the
            // colon the names are used per layer, so "x:a,b" gives "a" for layer 0 and "b" for
            // layer 1. Without a comma, "x:a" gives "a", which is used only in the single-record
            // branch. Any other shape is used whole.
            String codecImplementName = statistics.videoCodecImpl;
            String[] videoCodecImplNames = new String[0];
            if (!TextUtils.isEmpty(codecImplementName)) {
                String[] codecImplementSplit = codecImplementName.split(":");
                if (codecImplementSplit.length == 2) {
                    if (codecImplementSplit[1].contains(",")) {
                        videoCodecImplNames = codecImplementSplit[1].split(",");
                    } else {
                        codecImplementName = codecImplementSplit[1];
                    }
                }
            }

            List<HashMap<String, String>> stats = new ArrayList<>();
            // With sub-streams, each sent layer gets its own record. Otherwise one record is built
            // from the stream-level counters with layer index 0.
            if (statistics.videoSubStreams != null && statistics.videoSubStreams.size() > 0) {
                for (int i = 0; i < statistics.videoSubStreams.size(); i++) {
                    StatisticsSendSubStream sub = statistics.videoSubStreams.get(i);
                    if (sub.width != 0 || sub.height != 0) { // filter unsent sub-stream
                        // A skipped layer still advances i, so layerindex is the position in
                        // videoSubStreams and can skip numbers.
                        HashMap<String, String> subStats = setSenderVideoCommon(statistics, codecName);
                        subStats.put("layerindex", String.valueOf(i)); // send layer index
                        subStats.put("ssrc", String.valueOf(sub.ssrc));
                        subStats.put("bwtransmit", String.valueOf(sub.totalBps));
                        subStats.put("bwretransmit", String.valueOf(sub.reTransmitBps));
                        subStats.put("width", String.valueOf(sub.width));
                        subStats.put("height", String.valueOf(sub.height));
                        subStats.put("bytessent", String.valueOf(sub.bytesSent));
                        subStats.put("pktssent", String.valueOf(sub.packetsSent));
                        subStats.put("pktslost", String.valueOf(sub.packetsLost));
                        subStats.put("fir", String.valueOf(sub.firCount));
                        subStats.put("pli", String.valueOf(sub.pliCount));
                        subStats.put("nack", String.valueOf(sub.nackCount));
                        subStats.put("rtt", String.valueOf(sub.rtt));
                        // A layer beyond the end of the comma list is reported as "-1". So is
                        // every layer when the implementation string had no comma, because the
                        // name array is then empty.
                        subStats.put("codecname", i < videoCodecImplNames.length ? videoCodecImplNames[i] : "-1");
                        stats.add(subStats);
                    }
                }
            } else {
                HashMap<String, String> videoStats = setSenderVideoCommon(statistics, codecName);
                videoStats.put("layerindex", "0"); // send layer index
                videoStats.put("ssrc", String.valueOf(statistics.videoSsrc));
                videoStats.put("bwtransmit", String.valueOf(statistics.transmitBps));
                videoStats.put("bwretransmit", String.valueOf(statistics.reTransmitBps));
                videoStats.put("width", String.valueOf(statistics.width));
                videoStats.put("height", String.valueOf(statistics.height));
                videoStats.put("bytessent", String.valueOf(statistics.videoBytesSent));
                videoStats.put("pktssent", String.valueOf(statistics.videoPacketsSent));
                videoStats.put("pktslost", String.valueOf(statistics.videoPacketsLost));
                videoStats.put("fir", String.valueOf(statistics.videoFir));
                videoStats.put("pli", String.valueOf(statistics.videoPli));
                videoStats.put("nack", String.valueOf(statistics.videoNack));
                videoStats.put("rtt", String.valueOf(statistics.videoRtt));
                videoStats.put("codecname", codecImplementName);
                stats.add(videoStats);
            }

            SingletonLogReport.Get().reportQosUpVideo((List) stats);
        }
    }

    /**
     * Stuck records for audio and video go out for every remote entry, while the QoS records below
     * are sent only for unmuted media.
     */
    private void reportReceiver(HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        reportAudioStuck(statistics);
        reportVideoStuck(statistics);

        // audio statistics
        if(!statistics.audioMute) {
            HashMap<String, String> audioStats = new HashMap<>();
            audioStats.put("streamid", statistics.streamId);
            audioStats.put("streamtype", getLogReportStreamType(statistics.streamType));
            audioStats.put("mediatype", "audio");
            audioStats.put("ssrc", String.valueOf(statistics.audioSsrc));
            audioStats.put("bwtransmit", "-1");
            audioStats.put("bwretransmit", "-1");

            String codecName = "-1";
            if (!TextUtils.isEmpty(statistics.audioCodec)) {
                int index = statistics.audioCodec.indexOf("/");
                if (index >= 0 && index < statistics.audioCodec.length() - 1) {
                    codecName = statistics.audioCodec.substring(index + 1);
                }
            }
            audioStats.put("codec", codecName);

            audioStats.put("bytesrcvd", String.valueOf(statistics.audioBytesReceive));
            audioStats.put("pktsrcvd", String.valueOf(statistics.audioPacketsReceive));
            audioStats.put("pktslost", String.valueOf(statistics.audioPacketsLost));
            // Delay, jitter and bitrate are truncated to whole numbers.
            audioStats.put("delay", String.valueOf((long) statistics.audioEstimateDelay));
            audioStats.put("jitter", String.valueOf((long) statistics.audioJitter));
            audioStats.put("bwrecv", String.valueOf((long)statistics.audioBitrate));
            audioStats.put("remb", "-1");
            audioStats.put("audiolevel", String.valueOf(statistics.audioLevel));
            audioStats.put("mute", statistics.audioMute ? "1" : "0");
            audioStats.put("peeruserid", statistics.userId);
            audioStats.put("netlevel", String.valueOf(statistics.quality.ordinal() - 1));
            audioStats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");

            SingletonLogReport.Get().reportQosDownAudio(audioStats);
        }

        // video
        if (!statistics.videoMute) {
            HashMap<String, String> videoStats = new HashMap<>();
            videoStats.put("streamid", statistics.streamId);
            videoStats.put("streamtype", getLogReportStreamType(statistics.streamType));
            videoStats.put("mediatype", "video");
            videoStats.put("layerindex", String.valueOf(statistics.receivedLayer)); // receive layer index
            videoStats.put("ssrc", String.valueOf(statistics.videoSsrc));
            videoStats.put("bwrecv", String.valueOf(statistics.videoBitrate));
            videoStats.put("bwtransmit", "-1");
            videoStats.put("bwretransmit", "-1");

            String codecName = "-1";
            if (!TextUtils.isEmpty(statistics.videoCodec)) {
                int index = statistics.videoCodec.indexOf("/");
                if (index >= 0 && index < statistics.videoCodec.length() - 1) {
                    codecName = statistics.videoCodec.substring(index + 1);
                }
            }

            videoStats.put("codec", codecName);
            videoStats.put("codecname", statistics.videoCodecImpl);

            videoStats.put("bytesrcvd", String.valueOf(statistics.videoBytesReceive));
            videoStats.put("pktsrcvd", String.valueOf(statistics.videoPacketsReceive));
            videoStats.put("pktslost", String.valueOf(statistics.videoPacketsLost));
            videoStats.put("framesdropped", String.valueOf(statistics.frameDropped));
            videoStats.put("width", String.valueOf(statistics.width));
            videoStats.put("height", String.valueOf(statistics.height));
            videoStats.put("fps", String.valueOf(statistics.receiveFps));
            videoStats.put("fpsout", String.valueOf(statistics.renderFps));
            videoStats.put("fir", String.valueOf(statistics.videoFir));
            videoStats.put("pli", String.valueOf(statistics.videoPli));
            videoStats.put("nack", String.valueOf(statistics.videoNack));
            videoStats.put("remb", String.valueOf(statistics.videoReceiveRemb));
            videoStats.put("delay", String.valueOf((long) statistics.videoEstimateDelay));
            videoStats.put("jitter", String.valueOf(statistics.videoJitter));
            videoStats.put("mute", statistics.videoMute ? "1" : "0");
            videoStats.put("peeruserid", statistics.userId);
            videoStats.put("netlevel", String.valueOf(statistics.quality.ordinal() - 1));
            videoStats.put("weak", statistics.quality == HiCloudRTCBase.NetworkQuality.Vbad ? "1" : "0");

            SingletonLogReport.Get().reportQosDownVideo(videoStats);
        }
    }

    /**
     * Main maps to "1"; every other value, including null, maps to "2".
     */
    private String getLogReportStreamType(HiCloudRTCBase.VideoStreamType streamType) {
        String streamTypeStr;
        if (streamType == HiCloudRTCBase.VideoStreamType.Main) {
            streamTypeStr = "1";
        } else {
            streamTypeStr = "2";
        }
        return streamTypeStr;
    }

    /**
     * Timer tick. Entries left over from an incomplete previous period are reported first, then
     * the hook is asked for new statistics, and the tick is rescheduled statsReportInterval
     * milliseconds later.
     */
    private void getStatistics() {
        // A tick that runs after a stop finds 0 and returns without rescheduling, which ends the
        // loop.
        if (statsReportInterval == 0) {
            return;
        }

        if (remoteStatistics.size() > 0 || localStatistics.size() > 0) {
            HiCloudLog.w(TAG, "report statistics for next period:" + remoteStatistics.size() + "+" + localStatistics.size() + "?=" + getReporterSize());
            statisticsReport();
        }

        if (statisticsHook != null) {
            statisticsHook.getStatistics();
        }

        // The callback is removed before it is posted again, so a restart does not leave a second
        // copy of this runnable queued.
        statisticsThread.removeCallback(statisticsRunnable);
        statisticsThread.postRunnableDelayed(statisticsRunnable, statsReportInterval);
    }

    /**
     * Deprecated audio-level timer, shaped like getStatistics but driven by simpleStatsInterval.
     */
    private void getSimpleAudioStats() {
        if (simpleStatsInterval == 0) {
            return;
        }

        if (statisticsHook != null) {
            statisticsHook.getSimpleAudioStats();
        }

        statisticsThread.removeCallback(this::getSimpleAudioStats);
        statisticsThread.postRunnableDelayed(this::getSimpleAudioStats, simpleStatsInterval);
    }

    /**
     * Posted to statisticsThread. The interval is accepted only while stopped and only if
     * positive, so 0 or a negative value is ignored. The first getStatistics call runs right away,
     * not after one interval.
     */
    public void startStatistics(final int intervalMs) {
        statisticsThread.postRunnable(() -> {
            if (statsReportInterval == 0 && intervalMs > 0) {
                statsReportInterval = intervalMs;
                updateResourceUsage();
                HiCloudLog.d(TAG, "startStatistics");
                getStatistics();
            }
        });
    }

    @Deprecated
    public void startGetSimpleAudioStats(final int intervalMs) {
        statisticsThread.postRunnable(() -> {
            if (simpleStatsInterval == 0 && intervalMs > 0) {
                HiCloudLog.d(TAG, "startGetSimpleAudioStats");
                simpleStatsInterval = intervalMs;
                getSimpleAudioStats();
            }
        });
    }

    @Deprecated
    public void stopSimpleAudioStatsReport() {
        statisticsThread.postAtFrontOfQueue(()-> {
            HiCloudLog.d(TAG, "stopAudioLevelReport:" + simpleStatsInterval);
            if (simpleStatsInterval > 0) {
                statisticsThread.removeCallback(this::getSimpleAudioStats);
                simpleStatsInterval = 0;
            }
            HiCloudLog.d(TAG, "stopAudioLevelReport done");
        });
    }

    /**
     * Posted with postAtFrontOfQueue. stopStatisticsInternal then clears the reporters, the cached
     * entries, and every rate and CPU baseline.
     */
    public void stopStatistics() {
        statisticsThread.postAtFrontOfQueue(this::stopStatisticsInternal);
    }

    /**
     * Number of registered reporters, read under the reports lock because registration happens on
     * other threads.
     */
    private int getReporterSize() {
        synchronized (reports) {
            return reports.size();
        }
    }

    /**
     * Removes only the first matching reporter. The break right after reports.remove means the
     * iterator is never used on the changed list.
     */
    private void removeReporter(String sessionId, String streamId, final boolean mainStream) {
        boolean success = false;
        synchronized (reports) {
            HiCloudRTCStatsReport result;
            for (Iterator<HiCloudRTCStatsReport> iter = reports.iterator(); iter.hasNext(); ) {
                result = iter.next();
                if (result.isSameCallback(sessionId, streamId, mainStream)) {
                    success = reports.remove(result);
                    break;
                }
            }
        }
        if (success) {
            HiCloudLog.d(TAG, "removeReporter:" + sessionId + ",isMainStream:" + mainStream);
        }
    }

    /**
     * Returns to the state just after construction: timer off, no reporters, no entries, and null
     * CPU baselines so the next start measures from a fresh sample. The byte baselines go back to
     * 0, so the first rates after a restart are computed from the full cumulative totals.
     */
    private void stopStatisticsInternal() {
        HiCloudLog.d(TAG, "stopStatisticsInternal:" + statsReportInterval);
        if (statsReportInterval > 0) {
            statisticsThread.removeCallback(statisticsRunnable);
            statsReportInterval = 0;
        }

        synchronized (reports) {
            reports.clear();
        }
        lastCpuTime = null;
        lastIdleTime = null;
        lastAppCpuTime = null;
        lastAppCpuStatisticsTime = 0;
        lastBytesSent = 0;
        lastBytesReceived = 0;

        clear();
        HiCloudLog.d(TAG, "stopStatisticsInternal done");
    }

    /**
     * Builds one HiCloudRTCStats from the cached entries, hands it to the hook and to
     * SingletonLogReport, then empties the entry lists for the next period. The packet and byte
     * totals include only entries whose quality is not Unknown.
     */
    private void statisticsReport() {
        // When stopped, returns without reporting and without clearing the entries.
        if (statsReportInterval == 0) {
            return;
        }
        HiCloudRTCStats stats = new HiCloudRTCStats();
        stats.memory = memoryStatistics();
        stats.appCpu = appCPUStatistics();
        stats.systemCpu = sysCPUStatistics();
        // Only logs the descriptor count and limit; nothing is stored in stats.
        fdStatistics();
        stats.remoteStatistics.addAll(remoteStatistics);
        stats.localStatistics.addAll(localStatistics);
        long receivedPackets = 0;
        long receivedLostPackets = 0;
        long receivedBytes = 0;
        int knownQualityCount = 0;
        int qualitySum = 0;
        for (HiCloudRTCStats.HiCloudRTCRemoteStatistics remote : remoteStatistics) {
            if (remote.quality != HiCloudRTCBase.NetworkQuality.Unknown) {
                qualitySum += remote.quality.ordinal();
                receivedLostPackets += remote.audioPacketsLost + remote.videoPacketsLost;
                receivedPackets += remote.audioPacketsReceive + remote.videoPacketsReceive;
                receivedBytes += remote.audioBytesReceive + remote.videoBytesReceive;
                knownQualityCount++;
            }
        }
        // The counters are cumulative, so the rate uses the change since the last report. For
        // example, 125000 new bytes in a 1000 ms period gives 125000 * 8000 / 1000 = 1000000
        // bit/s. If the total falls below the previous one, for example when a stream drops out of
        // the sum, the rate is clamped to 0.
        stats.receivedRate = (int) ((receivedBytes - lastBytesReceived) * 8000 / statsReportInterval); // bit per second
        if (stats.receivedRate < 0) {
            stats.receivedRate = 0;
        }
        // Percent of lost packets over received packets, rounded down: 5 lost of 200 gives 2, and
        // no packets gives 0.
        stats.downLoss = receivedPackets > 0 ? (int) (receivedLostPackets * 100 / receivedPackets) : 0; // percent
        lastBytesReceived = receivedBytes;
        long sentLostPackets = 0;
        long sentPackets = 0;
        long sentBytes = 0;
        for (HiCloudRTCStats.HiCloudRTCLocalStatistics local : localStatistics) {
            if (local.quality != HiCloudRTCBase.NetworkQuality.Unknown) {
                qualitySum += local.quality.ordinal();
                sentLostPackets += local.audioPacketsLost + local.videoPacketsLost;
                sentPackets += local.audioPacketsSent + local.videoPacketsSent;
                sentBytes += local.audioBytesSent + local.videoBytesSent;
                knownQualityCount++;
            }
        }
        stats.sentRate = (int) ((sentBytes - lastBytesSent) * 8000 / statsReportInterval);
        if (stats.sentRate < 0) {
            stats.sentRate = 0;
        }
        stats.rtt = getRtt();
        stats.upLoss = sentPackets > 0 ? (int) (sentLostPackets * 100 / sentPackets) : 0;
        // Quality is the average ordinal over all entries with known quality, rounded down.
        // Ordinals 2, 3 and 4 average to 3, which picks values()[3]; with no known entry the
        // result is Unknown.
        stats.netQuality = knownQualityCount > 0 ? HiCloudRTCBase.NetworkQuality.values()[qualitySum / knownQualityCount] : HiCloudRTCBase.NetworkQuality.Unknown;

        HiCloudLog.d(TAG, "receivedRate:" + stats.receivedRate + ",downLoss:" + stats.downLoss
                + ",sentRate:" + stats.sentRate + ",upLoss:" + stats.upLoss + ",netQuality:" + stats.netQuality);

        // The sent baseline moves only when the average quality is known, whereas the received
        // baseline above is updated on every report.
        if (stats.netQuality != HiCloudRTCBase.NetworkQuality.Unknown) {
            lastBytesSent = sentBytes;
        }
        if (statisticsHook != null) {
            statisticsHook.onStatistics(stats);
        }

        logReport(stats);

        // Emptying the lists here resets the count that onSendReport and onReceiveReport compare
        // with getReporterSize.
        clear();
    }

    /**
     * Mean of the audio and video RTT over the unmuted media of all local entries, whatever their
     * quality. Audio 40 and video 60 give 50; if everything is muted the result is 0.
     */
    private int getRtt() {
        long rttSum = 0;
        int avaRtt = 0;
        for (HiCloudRTCStats.HiCloudRTCLocalStatistics local : localStatistics) {
            if (!local.audioMute) {
                rttSum += local.audioRtt;
                avaRtt++;
            }
            if (!local.videoMute) {
                rttSum += local.videoRtt;
                avaRtt++;
            }

        }
        return avaRtt > 0 ? (int) (rttSum / avaRtt) : 0;
    }

    /**
     * Sends the CPU and memory figures, then the uplink records for each local entry and the
     * downlink records for each remote entry.
     */
    private void logReport(HiCloudRTCStats stats) {

        SingletonLogReport.Get().updateCpu(stats.appCpu);
        SingletonLogReport.Get().updateMemory(stats.memory);

        for (HiCloudRTCStats.HiCloudRTCLocalStatistics local : stats.localStatistics) {
            reportSender(local);
        }
        for (HiCloudRTCStats.HiCloudRTCRemoteStatistics remote : stats.remoteStatistics) {
            reportReceiver(remote);
        }
    }

    private void clear() {
        remoteStatistics.clear();
        localStatistics.clear();
    }

    /**
     * Logs the PSS breakdown and returns total PSS converted from kilobytes to megabytes and
     * truncated, so 204800 KB gives 200.
     */
    private int memoryPrint(Debug.MemoryInfo info) {
        int totalPss = info.getTotalPss();
        StringBuilder appendix = new StringBuilder();
        appendix.append("\n\tgraphics   :").append(info.getMemoryStat("summary.graphics"));
        appendix.append("\n\tjava-heap  :").append(info.getMemoryStat("summary.java-heap"));
        appendix.append("\n\tnative-heap:").append(info.getMemoryStat("summary.native-heap"));
        appendix.append("\n\tstack      :").append(info.getMemoryStat("summary.stack"));
        HiCloudLog.d(TAG, "memoryPrint:" + totalPss / 1024 +"MB,detail KB:" + appendix);
        return totalPss / 1024;
    }

    private int memoryStatistics() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        return memoryPrint(memoryInfo);
    }

    /**
     * Reads the first line of /proc/stat, where the fields after the "cpu" label start after two
     * spaces. Splitting on one space therefore leaves toks[1] empty, puts user time at toks[2] and
     * idle at toks[5], and sums the seven fields from user through softirq. Busy percent is 100
     * minus the idle change over the total change: total up 1000 jiffies with idle up 600 gives
     * 40. The first call only stores the baseline and returns 0.
     */
    private int sysCPUStatistics() {
        int cpu = 0;
        if (procStatFile != null) {
            try {
                // Seeking to 0 on the kept handle rereads the file from the start, giving a
                // current snapshot on each call.
                procStatFile.seek(0);
                String load = procStatFile.readLine();
                String[] toks = load.split(" ");
                Long idle1 = Long.parseLong(toks[5]);
                Long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                        + Long.parseLong(toks[8]);
                if (lastCpuTime != null && lastIdleTime != null) {
                    Long diffCpu = cpu1 - lastCpuTime;
                    Long diffIdle = idle1 - lastIdleTime;

                    cpu = (int) (100 - (diffIdle * 100 / diffCpu));
                    HiCloudLog.d(TAG, "CPUStatistics system:" + cpu);
                }

                lastCpuTime = cpu1;
                lastIdleTime = idle1;
            } catch (IOException ex) {
                HiCloudLog.e(TAG, "Can not get system cpu data:" + ex);
            }
        }
        return cpu;
    }

    /**
     * Reads this process's stat line, where toks[13] to toks[16] are utime, stime, cutime and
     * cstime in clock ticks. The tick change times jiffyTimeMs gives CPU milliseconds, which are
     * then divided by the wall-clock milliseconds and the processor count. For example, 50 ticks
     * at 10 ms over 1000 ms on 4 cores gives 50 * 10 * 100 / 1000 / 4 = 12 percent.
     */
    private int appCPUStatistics() {
        int cpu= 0;
        if (appStatFile != null) {
            try {
                appStatFile.seek(0);
                String load = appStatFile.readLine();

                String[] toks = load.split(" ");

                long appTimeCpu = (Long.parseLong(toks[13]) + Long.parseLong(toks[14]) + Long.parseLong(toks[15])
                        + Long.parseLong(toks[16]));
                long currentTime = System.currentTimeMillis();

                // The first call after construction or a stop has no baseline, so it stores one
                // and returns 0.
                if (lastAppCpuTime != null && lastAppCpuStatisticsTime != 0) {
                    // CPU = (AppTime1-AppTime0)*Jiffy/(T1-T0)/N
                    cpu = (int) ((appTimeCpu - lastAppCpuTime) * jiffyTimeMs * 100 / (currentTime - lastAppCpuStatisticsTime)/ Runtime.getRuntime().availableProcessors());
                    HiCloudLog.d(TAG, "CPUStatistics app:" + cpu);
                }
                lastAppCpuTime = appTimeCpu;
                lastAppCpuStatisticsTime = currentTime;
            } catch (IOException ex) {
                HiCloudLog.e(TAG, "Can not get app cpu data:" + ex);
            }
        }
        return cpu;
    }

    /**
     * Counts the entries in /proc/<pid>/fd and takes the soft limit from the "Max open files" line
     * of /proc/<pid>/limits; both values are only logged.
     */
    private void fdStatistics() {
        File[] fdFiles = new File("/proc/" + android.os.Process.myPid() + "/fd/").listFiles();
        int curFdNum = fdFiles != null ? fdFiles.length : 0 ;
        int allFdNum = 0;
        RandomAccessFile limitsFile = null;
        try {
            limitsFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/" +  "limits", "r");
            limitsFile.seek(0);
            String line = "";
            String info = "" ;
            Pattern p = Pattern.compile("Max open files(\\s+)(\\d+)(\\s+)(\\d+)(\\s+)files");
            Matcher m = null ;
            // Each pass tests the previously read line before reading the next, so the first pass
            // tests an empty string. The loop ends at a match or at the first empty or missing
            // line, since readLine returns null at end of file.
            while (true) {
                m = p.matcher(info);
                if (m.find()) {
                    // Group 2 is the first number after the label, which is the soft limit column.
                    allFdNum = Integer.parseInt(m.group(2));
                    break;
                }
                line = limitsFile.readLine();
                if(!TextUtils.isEmpty(line)) {
                    info = line ;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file or a parse error, leaves the limit at 0 and is
            // only logged.
            HiCloudLog.d(TAG, "fdStatistics exception:" + e);
        } finally {
            if (limitsFile != null) {
                try {
                    limitsFile.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        HiCloudLog.d(TAG, "currentFd:" + curFdNum + ",totalFd:" + allFdNum);

    }

    /**
     * Checks the receive pipeline stage by stage and reports only the first idle stage: zero
     * bitrate, then zero received frames, then zero decoded frames, then zero rendered frames.
     * Video paths pass "2" as the type and audio paths pass "1".
     */
    private void reportVideoReceiveErrorEvent(HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        if (!statistics.videoMute) {

            String errorMsg = null;
            LogReportConst.ErrorCode errorCode = null;
            if (statistics.videoBitrate == 0) {
                errorCode = LogReportConst.ErrorCode.RECEIVER;
                errorMsg = "no new packets";
            } else if (statistics.receiveFps == 0) {
                errorCode = LogReportConst.ErrorCode.RTPDEMUX;
                errorMsg = "demux stop";
            } else if (statistics.decodingFps == 0) {
                errorCode = LogReportConst.ErrorCode.DECODER;
                errorMsg = "decoder stop";
            } else if (statistics.renderFps == 0) {
                errorCode = LogReportConst.ErrorCode.RENDER;
                errorMsg = "render stop";
            }

            if (errorCode != null) {
                // The final argument is true here and in the other per-entry checks, while
                // reportError below passes false.
                SingletonLogReport.Get().reportError(statistics.streamId, statistics.userId, "2",  errorCode.key(), errorMsg,
                        statistics.mfsIp, ConversionUtils.isMainStream(statistics.streamType), true);
            }
        }
    }

    /**
     * Audio receive check: only a zero bitrate on unmuted audio raises a RECEIVER error.
     */
    private void reportAudioReceiveErrorEvent(HiCloudRTCStats.HiCloudRTCRemoteStatistics statistics) {
        if (!statistics.audioMute) {
            if (statistics.audioBitrate == 0) {
                LogReportConst.ErrorCode errorCode = LogReportConst.ErrorCode.RECEIVER;
                SingletonLogReport.Get().reportError(statistics.streamId, statistics.userId, "1", errorCode.key(), "no new packets",
                        statistics.mfsIp, ConversionUtils.isMainStream(statistics.streamType), true);
            }
        }
    }

    /**
     * Checks the send side from capture onward and reports only the first problem found. First
     * comes capture at or below half the configured rate, such as 15 or less for a 30 fps setting.
     * Then, for a layer being sent, comes output below half the capture rate, such as 11 against
     * 24, and last a zero bitrate.
     */
    private void reportVideoSendErrorEvent(HiCloudRTCStats.HiCloudRTCLocalStatistics statistics, int videoFpsSetting) {
        if (!statistics.videoMute) {
            String errorMsg = null;
            LogReportConst.ErrorCode errorCode = null;
            if (statistics.captureFrameRate <= videoFpsSetting / 2) {
                errorCode = LogReportConst.ErrorCode.CAPTURER;
                errorMsg = "fps low:" + statistics.captureFrameRate;
            } else if (statistics.requireLayerIndex >= 0) {
                if (statistics.frameRate < statistics.captureFrameRate / 2) {
                    errorCode = LogReportConst.ErrorCode.ENCODER;
                    errorMsg = "encode stop";
                } else if (statistics.videoBitrate == 0) {
                    errorCode = LogReportConst.ErrorCode.SENDER;
                    errorMsg = "no new packets";
                }
            }

            if (errorCode != null) {
                SingletonLogReport.Get().reportError(statistics.streamId, statistics.userId, "2", errorCode.key(), errorMsg,
                        statistics.mfsIp, ConversionUtils.isMainStream(statistics.streamType), true);
            }
        }
    }

    /**
     * Audio send check: a zero bitrate on unmuted audio raises a SENDER error.
     */
    private void reportAudioSendErrorEvent(HiCloudRTCStats.HiCloudRTCLocalStatistics statistics) {
        if (!statistics.audioMute) {
            if (statistics.audioBitrate == 0) {
                LogReportConst.ErrorCode errorCode = LogReportConst.ErrorCode.SENDER;
                SingletonLogReport.Get().reportError(statistics.streamId, statistics.userId, "1", errorCode.key(), "no new packets",
                        statistics.mfsIp, ConversionUtils.isMainStream(statistics.streamType), true);
            }
        }
    }

    /**
     * Reports an error raised elsewhere, attaching the media server address of the matching
     * reporter, or "-1" if none is registered. Unlike the per-entry checks, it passes false as the
     * last argument.
     */
    void reportError(String streamId, String sessionId, String type, String errorStr, String errorMessage, boolean mainStream) {
        String mfsServer = getMFSServer(sessionId, streamId, mainStream);
        SingletonLogReport.Get().reportError(streamId, sessionId, type, errorStr, errorMessage, mfsServer, mainStream, false);
    }

    /**
     * Forwards a user event to SingletonLogReport unchanged.
     */
    void reportEvent(String streamId, String userId, String userEvent, long elapsed, final boolean mainStream, int layerCount, int layerIndex, Boolean video, Boolean mute) {
        SingletonLogReport.Get().reportEvent(streamId, userId, userEvent, elapsed, mainStream, layerCount, layerIndex, video, mute);
    }
}
