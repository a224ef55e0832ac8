/*
 * Turns WebRTC stats reports for one stream, identified by user id, stream id and a main/sub flag,
 * into receive and send statistics objects that it passes to a StatisticsReporter.
 * onStatsDelivered offers every stats entry to both parseReceiveReport and parseSendReport, which
 * fill new statistics objects and build log fragments. Rates and loss are then worked out as the
 * change in cumulative counters kept from the previous delivery, divided by the uptime that has
 * passed since. setContextInfo supplies the publish id, the required layer and the layer list, and
 * seeds the timestamps; receive handling reads the layer list with no null check, so
 * setContextInfo must run first. onSimpleAudioStatsDelivered forwards only audio levels.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats.HiCloudRTCLocalStatistics;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats.HiCloudRTCRemoteStatistics;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * report the rtc state of a stream
 * */
public class HiCloudRTCStatsReport implements RTCStatsCollectorCallback {

    /**
     * Log tag used for every HiCloudLog call in this class.
     */
    private static final String TAG = "HiCloudRTCStatsReport";

    /**
     * Receives volume, receive and send reports; each full delivery produces at most one receive
     * report and one send report.
     */
    private final StatisticsReporter statisticsReporter;
    /**
     * These three identity fields are fixed at construction and matched by isSameCallback;
     * streamId also tags volume reports, while statistics objects carry publishId.
     */
    private final String userId;
    private final String streamId;
    private final boolean isMain;

    /**
     * Written into the streamId of both statistics objects; it stays null until setContextInfo is
     * called.
     */
    private String publishId;
    /**
     * Holds "-1" until a host-type remote candidate is parsed, then "ip:port"; both parsers may
     * overwrite it on the same entry.
     */
    private String mfsIp = "-1";
    /**
     * Reported as subscribedLayer and requireLayerIndex, and used as the top index in
     * getSumOfMaxBitrate.
     */
    private int layerIndexRequired; // configured layer
    /**
     * Indexed by layer number; used to map a received resolution to a layer and to look up
     * bitrates and fps.
     */
    private List<VideoLayerInfo> layerInfo;

    /**
     * Both start true and are ORed into every report's mute flags, so reports show muted until
     * updateMuteStatus clears them.
     */
    private boolean serverMuteVideo = true;
    private boolean serverMuteAudio = true;

    // audio sent report flag
    private boolean audioSentReport = false;
    // video sent report flag
    private boolean videoSentReport = false;

    /**
     * Cumulative send counters from the previous send report; they start at zero, so the first
     * interval's delta is the whole running total.
     */
    private long lastVideoPacketsSentLost;
    private long lastVideoPacketsSent;
    private long lastVideoBytesSent;
    private long lastAudioPacketsSentLost;
    private long lastAudioPacketsSent;
    private long lastAudioBytesSent;

    /**
     * Receive baselines; loss and packet counts are stored as audio plus video sums.
     */
    private long lastPacketsReceiveLost;
    private long lastPacketsReceive;
    private long lastVideoBytesReceive;
    private long lastAudioBytesReceive;

    /**
     * Uptime milliseconds of the last and current report for each direction, kept apart so the two
     * intervals advance independently.
     */
    private double lastReceiveTimestampMs;
    private double currentReceiveTimestampMs;
    private double lastSentTimestampMs;
    private double currentSentTimestampMs;

    /**
     * Package-private; only identity is set here, and context comes later through setContextInfo.
     */
    HiCloudRTCStatsReport(final StatisticsReporter statisticsReporter, final String userId,
                          final String streamId, final boolean isMain) {
        this.statisticsReporter = statisticsReporter;
        this.userId = userId;
        this.streamId = streamId;
        this.isMain = isMain;
    }

    public boolean isSameCallback(String userId, String streamId, boolean isMain) {
        // TextUtils.equals treats two nulls as equal, so a null id matches a null id.
        return TextUtils.equals(userId, this.userId)
                && TextUtils.equals(streamId, this.streamId)
                && isMain == this.isMain;
    }

    /**
     * Returns the latest host candidate address seen by either parser, or "-1".
     */
    public String getMfsIp() {
        return mfsIp;
    }

    /**
     * The streamId argument becomes publishId and leaves the identity streamId untouched; the
     * layer list reference is stored as given.
     */
    public void setContextInfo(final String streamId, int layerIndexRequired,
                               List<VideoLayerInfo> layerInfo, long timestampMs) {
        this.publishId = streamId;
        this.layerIndexRequired = layerIndexRequired;
        this.layerInfo = layerInfo;
        // Seeds both baselines only while the receive baseline is still zero, so later calls keep
        // the running interval; without any call, the first elapsed time covers all uptime since
        // boot.
        if (lastReceiveTimestampMs == 0) {
            // initial start timestamp for calculate time diff.
            currentReceiveTimestampMs = timestampMs;
            lastReceiveTimestampMs = currentReceiveTimestampMs;
            currentSentTimestampMs = timestampMs;
            lastSentTimestampMs = currentSentTimestampMs;
        }
    }

    /**
     * Server-side mute state; it is ORed into the parsed mute flags rather than replacing them.
     */
    public void updateMuteStatus(boolean video, boolean audio) {
        this.serverMuteVideo = video;
        this.serverMuteAudio = audio;
    }

    /**
     * Uses the fps of layer 0 as the expected frame rate for download quality, or 0 when no layers
     * are known.
     */
    public int getVideoFpsSetting() {
        if (layerInfo != null && layerInfo.size() > 0) {
            return layerInfo.get(0).videoParameter.fps;
        }
        return 0;
    }

    /**
     * Returns 0 for a missing list or an index outside 0..size-1, including -1 from
     * getSendActualLayer.
     */
    public int getMinBitrate(int layerIndex) {
        if (layerInfo != null && layerIndex < layerInfo.size() && layerIndex >= 0) {
            return layerInfo.get(layerIndex).minBitrate;
        }
        return 0;
    }

    public int getMaxBitrate(int layerIndex) {
        if (layerInfo != null && layerIndex < layerInfo.size() && layerIndex >= 0) {
            return layerInfo.get(layerIndex).maxBitrate;
        }
        return 0;
    }

    /**
     * Adds the max bitrates of layers 0 through layer inclusive; with maxima 300, 800 and 1500,
     * layer 2 gives 2600; a negative layer gives 0, and indices past the list add 0.
     */
    public int getSumOfMaxBitrate(int layer) {
        int bitrate = 0;
        for (int i = 0; i <= layer; i ++) {
            bitrate += getMaxBitrate(i);
        }
        return bitrate;
    }

    /**
     * callback interface for statistics reporter.
     */
    public interface StatisticsReporter {
        // audio level report
        void onAudioVolumeReport(String streamId, double audioLevel);

        // receive statistics report
        void onReceiveReport(HiCloudRTCStats.HiCloudRTCRemoteStatistics remoteStats);

        // sender statistics report
        void onSendReport(HiCloudRTCStats.HiCloudRTCLocalStatistics localStats);
    }

    /**
     * Each element must carry every key, because getLong throws JSONException when a key is
     * missing; the catch then logs, and elements added before the failure are still returned. Null
     * input gives an empty list.
     */
    private List<StatisticsSendSubStream> parseSubStreams(final String streamJson) {
        List<StatisticsSendSubStream> subStreams = new ArrayList<>();
        if (streamJson != null) {
            try {
                JSONArray array = new JSONArray(streamJson);
                for (int i = 0; i < array.length(); i ++) {
                    JSONObject subInfo = array.getJSONObject(i);
                    StatisticsSendSubStream subStream = new StatisticsSendSubStream();
                    subStream.ssrc = subInfo.getLong("ssrc");
                    subStream.width = subInfo.getLong("width");
                    subStream.height = subInfo.getLong("height");
                    subStream.framesEncoded = subInfo.getLong("frames");
                    subStream.keyFramesEncoded = subInfo.getLong("key_frames");
                    subStream.bytesSent = subInfo.getLong("bytes_sent");
                    subStream.packetsSent = subInfo.getLong("packets_sent");
                    subStream.packetsLost = subInfo.getLong("packets_lost");
                    subStream.paddingBytes = subInfo.getLong("padding_bytes");
                    subStream.sendDelayMs = subInfo.getLong("send_delay_ms");
                    subStream.firCount = subInfo.getLong("fir");
                    subStream.pliCount = subInfo.getLong("pli");
                    subStream.nackCount = subInfo.getLong("nack");
                    subStream.totalBps = subInfo.getLong("total_bps");
                    subStream.reTransmitBps = subInfo.getLong("retransmit_bps");
                    subStream.fractionLost = subInfo.getLong("fraction_lost");
                    subStream.jitter = subInfo.getLong("jitter");
                    subStream.rtt = subInfo.getLong("rtt");
                    subStreams.add(subStream);
                }
            } catch (Exception e) {
                HiCloudLog.w(TAG, "illegal streams:" + streamJson + ",error:" + e);
            }
        }
        return subStreams;
    }

    /**
     * Returns true only when the entry filled receive fields, and onStatsDelivered uses that to
     * decide whether to send a receive report. The casts follow the member types in org.webrtc,
     * where uint64 becomes BigInteger, uint32 and int64 become Long, and int32 becomes Integer; a
     * missing member that gets unboxed throws NullPointerException.
     */
    private boolean parseReceiveReport(HiCloudRTCRemoteStatistics remoteStats, RTCStats rtcStats,
                                       Map<String, RTCStats> rtcStatsMap, StringBuilder recvInfo) {
        Map<String, Object> statsMap = rtcStats.getMembers();
        String statsType = rtcStats.getType();
        String codecId;
        switch (statsType) {
            case "inbound-rtp": {
                String kind = (String)statsMap.get("kind");
                switch (kind) {
                    case "audio": {
                        // bytesReceived is a uint64 member, so it arrives as BigInteger and is
                        // narrowed with longValue.
                        remoteStats.audioBytesReceive = ((BigInteger) statsMap.get("bytesReceived")).longValue();
                        remoteStats.audioPacketsLost = (int) statsMap.get("packetsLost");
                        remoteStats.audioPacketsReceive = (long) statsMap.get("packetsReceived");
                        remoteStats.audioSsrc = (long) statsMap.get("ssrc");
                        codecId = (String) statsMap.get("codecId");
                        if (!TextUtils.isEmpty(codecId)) {
                            // The codec entry is looked up in the same report by codecId to get
                            // its mimeType.
                            remoteStats.audioCodec = (String) rtcStatsMap.get(codecId).getMembers().get("mimeType");
                            // clockRate is a Long member and is narrowed to int, for example
                            // 48000.
                            remoteStats.audioSampleRate = (int) ((long) rtcStatsMap.get(codecId).getMembers().get("clockRate"));
                        }
                        // Each fragment starts with a comma so it joins directly after the prefix
                        // built in onStatsDelivered.
                        recvInfo.append(",audioBytesReceive:")
                                .append(remoteStats.audioBytesReceive)
                                .append(",audioPacketsLost:")
                                .append(remoteStats.audioPacketsLost).append(",audioPacketsReceive:")
                                .append(remoteStats.audioPacketsReceive)
                                .append(",audioSsrc:")
                                .append(remoteStats.audioSsrc)
                                .append(",audioCodec:")
                                .append(remoteStats.audioCodec);
                        break;
                    }
                    case "video": {
                        remoteStats.videoBytesReceive = ((BigInteger) statsMap.get("bytesReceived")).longValue();
                        remoteStats.videoPacketsLost = (int) statsMap.get("packetsLost");
                        remoteStats.videoPacketsReceive = (long) statsMap.get("packetsReceived");
                        remoteStats.videoCodecImpl = (String) statsMap.get("decoderImplementation");
                        remoteStats.videoFir = (long) statsMap.get("firCount");
                        remoteStats.videoPli = (long) statsMap.get("pliCount");
                        remoteStats.videoNack = (long) statsMap.get("nackCount");
                        remoteStats.videoSsrc = (long) statsMap.get("ssrc");
                        codecId = (String) statsMap.get("codecId");
                        if (!TextUtils.isEmpty(codecId)) {
                            remoteStats.videoCodec = (String) rtcStatsMap.get(codecId).getMembers().get("mimeType");
                        }
                        recvInfo.append(",videoBytesReceive:")
                                .append(remoteStats.videoBytesReceive)
                                .append(",videoPacketsLost:")
                                .append(remoteStats.videoPacketsLost)
                                .append(",videoPacketsReceive:")
                                .append(remoteStats.videoPacketsReceive)
                                .append(",videoSsrc:")
                                .append(remoteStats.videoSsrc)
                                .append(",nack:")
                                .append(remoteStats.videoNack)
                                .append(",videoCodec:")
                                .append(remoteStats.videoCodec)
                                .append(",videoCodecImpl:")
                                .append(remoteStats.videoCodecImpl);
                        break;
                    }
                    // An inbound-rtp entry of any other kind fills nothing and does not count
                    // toward a receive report.
                    default: {
                        HiCloudLog.w(TAG, "unknown kind for inbound-rtp:" + kind);
                        return false;
                    }
                }
                return true;
            }
            // Only remote stream-status entries belong here; the local ones are taken by
            // parseSendReport.
            case "stream-status": {
                boolean remote = (boolean)statsMap.get("remote");
                if (remote) {
                    remoteStats.audioMute = (boolean)statsMap.get("audioMute");
                    remoteStats.videoMute = (boolean)statsMap.get("videoMute");
                    recvInfo.append(",audioMute:").append(remoteStats.audioMute)
                            .append(",videoMute:").append(remoteStats.videoMute);
                    return true;
                }
                return false;
            }
            // Only tracks with remoteSource true are handled here; local tracks go to
            // parseSendReport.
            case "track": {
                boolean remote = (boolean)statsMap.get("remoteSource");
                if (remote) {
                    String kind = (String) statsMap.get("kind");
                    switch (kind) {
                        case "video": {
                            remoteStats.frameDropped = (long) statsMap.get("framesDropped");
                            // When the frame size members are absent, width and height keep the
                            // default of the new object, and that default is what
                            // getReceiveActualLayer then compares.
                            if (statsMap.containsKey("frameWidth")) {
                                remoteStats.width = (int) ((long) statsMap.get("frameWidth"));
                            }
                            if (statsMap.containsKey("frameHeight")) {
                                remoteStats.height = (int) ((long) statsMap.get("frameHeight"));
                            }
                            remoteStats.framesReceived = (long) statsMap.get("framesReceived");
                            // Converts seconds to milliseconds, so 0.25 becomes 250.0.
                            remoteStats.videoEstimateDelay = (double)statsMap.get("currentDelaySec") * 1000.0;
                            // Truncated to whole milliseconds, so 0.0345 seconds becomes 34.
                            remoteStats.videoJitter = (long)((double)statsMap.get("jitterBufferSec") * 1000.0);
                            remoteStats.receiveFps = (long)statsMap.get("receiveFps");
                            remoteStats.decodingFps = (long)statsMap.get("decodingFps");
                            remoteStats.renderFps = (long)statsMap.get("renderFps");
                            recvInfo.append(",receiveFps:").append(remoteStats.receiveFps)
                                    .append(",decodingFps:").append(remoteStats.decodingFps)
                                    .append(",renderFps:").append(remoteStats.renderFps)
                                    .append(",width:").append(remoteStats.width)
                                    .append(",height:").append(remoteStats.height);
                            break;
                        }
                        case "audio": {
                            if (statsMap.containsKey("audioLevel")) {
                                // Scales the 0..1 level to a 16-bit range: 0.5 × 32767 = 16383.5,
                                // which truncates to 16383.
                                remoteStats.audioLevel = (long)((double)statsMap.get("audioLevel") * 32767.0);
                            }
                            remoteStats.audioEstimateDelay = (double)statsMap.get("currentDelaySec") * 1000.0;
                            remoteStats.audioJitter = (double)statsMap.get("jitterBufferSec") * 1000.0;
                            remoteStats.audioInterruptionCount = (long) statsMap.get("interruptionCount");
                            // Seconds become truncated milliseconds, so 1.2345 becomes 1234.
                            remoteStats.audioInterruptionDuration = (long) ((double)statsMap.get("totalInterruptionDuration") * 1000.0);
                            remoteStats.audioDuration = (double) statsMap.get("totalSamplesDuration");
                            recvInfo.append(",audioLevel:").append(remoteStats.audioLevel)
                                    .append(",audioInterruptionCount:").append(remoteStats.audioInterruptionCount)
                                    .append(",audioInterruptionDuration:").append(remoteStats.audioInterruptionDuration)
                                    .append(",audioJitter:").append(remoteStats.audioJitter);
                            break;
                        }
                        default: {
                            HiCloudLog.w(TAG, "unknown kind for remote track:" + kind);
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            // recvRemb is a BigInteger member, while availableRecvBandwidth is a Long.
            case "receive-bandwidth": {
                remoteStats.videoReceiveRemb = ((BigInteger)statsMap.get("recvRemb")).longValue();
                remoteStats.videoBandwidthReceive = (long)statsMap.get("availableRecvBandwidth");
                recvInfo.append(",videoReceiveRemb:").append(remoteStats.videoReceiveRemb)
                        .append(",receiveBandwidth:").append(remoteStats.videoBandwidthReceive);
                return true;
            }
            case "video-stuck": {
                // Copied as given from the video-stuck entry; no delta is taken against earlier
                // reports.
                remoteStats.videoStuckCount = (long)statsMap.get("count");
                remoteStats.videoStuckDuration = (long)statsMap.get("duration");
                recvInfo.append(",videoStuckCount:").append(remoteStats.videoStuckCount)
                        .append(",videoStuckDuration:").append(remoteStats.videoStuckDuration);
                return true;
            }
            // Only a host-type candidate updates the address, and this case falls through to
            // return false, so it never triggers a receive report by itself.
            case "remote-candidate": {
                String candidateType = (String) statsMap.get("candidateType");
                if ("host".equals(candidateType)) {
                    // Assigns the shared field and the report field together; the port is an
                    // Integer member joined after a colon.
                    mfsIp = remoteStats.mfsIp = (String) statsMap.get("ip") + ":" + (Integer) statsMap.get("port");
                }
                break;
            }
        }
        // Reached for unhandled types and for remote-candidate.
        return false;
    }

    /**
     * Mirrors parseReceiveReport for the local side and returns true for outbound-rtp,
     * remote-inbound-rtp, media-source and track entries of known kind, local stream-status, and
     * send-bandwidth.
     */
    private boolean parseSendReport(HiCloudRTCLocalStatistics localStats, RTCStats rtcStats,
                                    Map<String, RTCStats> rtcStatsMap, StringBuilder sendInfo) {
        Map<String, Object> statsMap = rtcStats.getMembers();
        String statsType = rtcStats.getType();
        String codecId;
        String codecName;
        long ssrc;

        switch (statsType) {
            case "outbound-rtp": {
                // The ssrc and codec name are read before the kind switch so both branches share
                // them.
                ssrc = (long)statsMap.get("ssrc");
                codecId = (String)statsMap.get("codecId");
                codecName = null;
                if (!TextUtils.isEmpty(codecId)) {
                    codecName = (String) rtcStatsMap.get(codecId).getMembers().get("mimeType");
                }
                BigInteger bytesSent = (BigInteger)statsMap.get("bytesSent");
                BigInteger firstSendTime;
                String kind = (String)statsMap.get("kind");
                switch (kind) {
                    case "video": {
                        localStats.videoBytesSent = bytesSent.longValue();
                        localStats.videoPacketsSent = (long)statsMap.get("packetsSent");
                        localStats.videoSsrc = ssrc;
                        // totalEncodeTime is a double and is truncated to a whole number, so 12.7
                        // becomes 12.
                        localStats.totalEncodeTime = (long)((double)statsMap.get("totalEncodeTime"));
                        localStats.videoFir = (long)statsMap.get("firCount");
                        localStats.videoPli = (long)statsMap.get("pliCount");
                        localStats.videoNack = (long)statsMap.get("nackCount");
                        localStats.videoCodec = codecName;
                        localStats.videoCodecImpl = (String) statsMap.get("encoderImplementation");
                        firstSendTime = (BigInteger)statsMap.get("firstPktSentTime");
                        // The first-sent time is copied only until a positive value is seen; after
                        // that the flag stays set and later reports keep the object's default. A
                        // zero leaves the flag clear so the next delivery tries again.
                        if (!videoSentReport && firstSendTime != null) { // first video sample
                            localStats.videoFirstSentTime = firstSendTime.longValue();
                            if (localStats.videoFirstSentTime > 0) {
                                videoSentReport = true;
                            }
                        }
                        sendInfo.append(",videoSsrc:").append(localStats.videoSsrc)
                                .append(",videoBytesSent:").append(localStats.videoBytesSent)
                                .append(",videoPacketsSent:").append(localStats.videoPacketsSent)
                                .append(",firCount:").append(localStats.videoFir)
                                .append(",pliCount:").append(localStats.videoPli)
                                .append(",nackCount:").append(localStats.videoNack)
                                .append(",firstSentTime:").append(localStats.videoFirstSentTime)
                                .append(",videoCodecImpl:").append(localStats.videoCodecImpl);
                        // When this JSON member is absent, videoSubStreams keeps whatever the new
                        // object holds, and getSendActualLayer then falls back to the track size
                        // if that is null.
                        String streams = (String)statsMap.get("subStreams");
                        if (streams != null) {
                            localStats.videoSubStreams = parseSubStreams(streams);
                        }
                        break;
                    }
                    case "audio": {
                        localStats.audioBytesSent = bytesSent.longValue();
                        localStats.audioPacketsSent = (long)statsMap.get("packetsSent");
                        // The sample rate comes from the codec entry's clockRate and is only set
                        // when a codecId is present.
                        if (!TextUtils.isEmpty(codecId)) {
                            localStats.audioSampleRate = (int)((long) rtcStatsMap.get(codecId).getMembers().get("clockRate"));
                        }
                        localStats.audioSsrc = ssrc;
                        localStats.audioCodec = codecName;
                        firstSendTime = (BigInteger)statsMap.get("firstPktSentTime");
                        if (!audioSentReport && firstSendTime != null) {
                            localStats.audioFirstSentTime = firstSendTime.longValue();
                            if (localStats.audioFirstSentTime > 0) {
                                audioSentReport = true;
                            }
                        }
                        sendInfo.append(",ssrc:").append(ssrc)
                                .append(",audioCodec:").append(codecName)
                                .append(",sampleRate:").append(localStats.audioSampleRate)
                                .append(",bytesSent:").append(localStats.audioBytesSent)
                                .append(",packetsSent:").append(localStats.audioPacketsSent)
                                .append(",firstSentTime:").append(localStats.audioFirstSentTime);
                        break;
                    }
                    default: {
                        HiCloudLog.w(TAG, "unknown kind for outbound-rtp:" + kind);
                        return false;
                    }
                }
                return true;
            }
            // Loss and round-trip time as the far end reports them for our outbound stream; any
            // kind other than "audio" is stored as video.
            case "remote-inbound-rtp": {
                int packetLost = (int)statsMap.get("packetsLost");
                double rtt = (double)statsMap.get("roundTripTime");
                String kind = (String)statsMap.get("kind");
                if ("audio".equals(kind)) {
                    localStats.audioPacketsLost = packetLost;
                    // Seconds become truncated milliseconds, so 0.0421 becomes 42.
                    localStats.audioRtt = (long)(rtt*1000.0);
                } else {
                    localStats.videoPacketsLost = packetLost;
                    localStats.videoRtt = (long)(rtt*1000.0);
                }
                return true;
            }
            // A media-source of unknown kind logs, breaks, and ends in return false.
            case "media-source": {
                String kind = (String)statsMap.get("kind");
                switch (kind) {
                    case "video": {
                        if (statsMap.containsKey("framesPerSecond")) {
                            // framesPerSecond is cast as a Long here, while the local track case
                            // reads a member of the same name as a double.
                            localStats.captureFrameRate = (int) ((long) statsMap.get("framesPerSecond"));
                            sendInfo.append(",captureFps:").append(localStats.captureFrameRate);
                        }
                        return true;
                    }
                    case "audio": {
                        if (statsMap.containsKey("audioLevel")) {
                            // Uses the same 0..1 to 32767 scaling as the receive-side audio level.
                            localStats.audioLevel = (long)((double)statsMap.get("audioLevel") * 32767.0);
                        }
                        return true;
                    }
                    default: {
                        HiCloudLog.w(TAG, "unknown kind for media-source:" + kind);
                        break;
                    }
                }
                break;
            }
            // Every member is required; sendRemb is a BigInteger and the others are Long.
            case "send-bandwidth": {
                localStats.transmitBps = (long)statsMap.get("transmitBitrate");
                localStats.reTransmitBps = (long)statsMap.get("retransmitBitrate");
                localStats.sendRemb = ((BigInteger)statsMap.get("sendRemb")).longValue();
                localStats.sendBandwidth = (long)statsMap.get("availableSendBandwidth");
                localStats.targetEncBps = (long)statsMap.get("targetEncBitrate");
                localStats.actualEncBps = (long)statsMap.get("actualEncBitrate");
                sendInfo.append(",transmitBps:").append(localStats.transmitBps)
                        .append(",sendBandwidth:").append(localStats.sendBandwidth)
                        .append(",targetEncBps:").append(localStats.targetEncBps)
                        .append(",actualEncBps:").append(localStats.actualEncBps);
                return true;
            }
            case "track": {
                boolean remote = (boolean)statsMap.get("remoteSource");
                if (!remote) {
                    String kind = (String) statsMap.get("kind");
                    switch (kind) {
                        case "video": {
                            localStats.width = (int)((long) statsMap.get("frameWidth"));
                            localStats.height = (int)((long) statsMap.get("frameHeight"));
                            localStats.videoFramesSent = (long)statsMap.get("framesSent");
                            // A double frame rate truncated to int, so 29.97 becomes 29.
                            localStats.frameRate = (int)((double) statsMap.get("framesPerSecond"));
                            sendInfo.append(",width:").append(localStats.width).append("x")
                                    .append(localStats.height).append("@").append(localStats.frameRate);
                            break;
                        }
                        case "audio": {
                            // All eleven audio-processing members must be present, or the unboxing
                            // cast throws.
                            localStats.audioInputNoise = (double)statsMap.get("apm_input_noise");
                            localStats.audioOutputNoise = (double)statsMap.get("apm_output_noise");
                            localStats.residualEcho = (double)statsMap.get("residual_echo_likelihood");
                            localStats.residualEchoMax = (double)statsMap.get("residual_echo_likelihood_recent_max");
                            localStats.inputEcho = (double) statsMap.get("inputEcho");
                            localStats.echoJitter = (long) statsMap.get("echoJitter");
                            localStats.echoJitterMax = (long) statsMap.get("echoJitterMax");
                            localStats.echoQSize = (long) statsMap.get("echoQSize");
                            localStats.audioPlayFrames = (long) statsMap.get("audioPlayFrames");
                            localStats.audioLevelMic = (long)statsMap.get("audioLevelMic");
                            localStats.audioLevelApm = (long)statsMap.get("audioLevelApm");
                            sendInfo.append(",inputNoise:").append(localStats.audioInputNoise)
                                    .append(",outputNoise:").append(localStats.audioOutputNoise)
                                    .append(",residualEcho:").append(localStats.residualEcho)
                                    .append(",residualEchoMax:").append(localStats.residualEchoMax)
                                    .append(",inputEcho:").append(localStats.inputEcho)
                                    .append(",echoJitter:").append(localStats.echoJitter)
                                    .append(",echoJitterMax:").append(localStats.echoJitterMax)
                                    .append(",echoQSize:").append(localStats.echoQSize)
                                    .append(",audioPlayFrames:").append(localStats.audioPlayFrames)
                                    .append(",audioLevelMic:").append(localStats.audioLevelMic)
                                    .append(",audioLevelApm:").append(localStats.audioLevelApm);
                            break;
                        }
                        default: {
                            HiCloudLog.w(TAG, "unknown kind for local track:" + kind);
                            return false;
                        }
                    }
                    return true;
                }
                // Remote tracks break here and return false.
                break;
            }
            // Only local stream-status entries; the remote ones are handled by parseReceiveReport.
            case "stream-status": {
                boolean remote = (boolean)statsMap.get("remote");
                if (!remote) {
                    localStats.audioMute = (boolean)statsMap.get("audioMute");
                    localStats.videoMute = (boolean)statsMap.get("videoMute");
                    sendInfo.append(",audioMute:").append(localStats.audioMute)
                            .append(",videoMute:").append(localStats.videoMute);
                    return true;
                }
                return false;
            }
            // Same host-candidate handling as the receive side, so mfsIp is written twice when
            // both parsers see the entry.
            case "remote-candidate": {
                String candidateType = (String) statsMap.get("candidateType");
                if ("host".equals(candidateType)) {
                    mfsIp = localStats.mfsIp = (String) statsMap.get("ip") + ":" + (Integer) statsMap.get("port");
                }
                break;
            }
        }
        return false;
    }

    /**
     * Matches by pixel count, not by exact size, so 360x640 matches a 640x360 layer; it returns
     * the first match or -1. It reads layerInfo with no null check.
     */
    private int getReceiveActualLayer(int width, int height) {
        for (int i = 0; i < layerInfo.size(); i++) {
            VideoLayerInfo item = layerInfo.get(i);
            if (item.videoParameter.width * item.videoParameter.height == width * height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * return -1 for no video, else current layer settings
     * */
    private int getSendActualLayer(HiCloudRTCLocalStatistics localStatistics) {
        // find current maximum layer
        int maxLayer = -1;
        // Returns the highest index whose sub-stream has a nonzero size, not a count of them;
        // sizes 320x180, 0x0 and 1280x720 give 2.
        if (localStatistics.videoSubStreams != null) {
            for (int i = 0; i < localStatistics.videoSubStreams.size(); i ++) {
                StatisticsSendSubStream stream = localStatistics.videoSubStreams.get(i);
                if (stream.width != 0 && stream.height != 0) {
                    maxLayer = i;
                }
            }
        } else {
            // only one layer send video
            if (localStatistics.width != 0 && localStatistics.height != 0) {
                maxLayer = 0;
            }
        }
        return maxLayer;
    }

    /**
     * When elapsedMs is 0 it returns early, leaving loss, bitrates and quality at their defaults
     * and the counter baselines unchanged.
     */
    private void receiveCalculation(HiCloudRTCRemoteStatistics remoteStats, final long elapsedMs) {
        if (elapsedMs == 0) {
            return;
        }
        // calculate down loss packet count
        long currentLossPackets = remoteStats.audioPacketsLost + remoteStats.videoPacketsLost;
        long currentReceivePackets = remoteStats.audioPacketsReceive + remoteStats.videoPacketsReceive;
        // Integer percent of new loss over new packets: 5 lost out of 200 received gives 2, and a
        // zero packet delta leaves downLoss at its default.
        long lossPackets = currentLossPackets - lastPacketsReceiveLost;
        long totalPackets = currentReceivePackets - lastPacketsReceive;
        if (totalPackets != 0) {
            remoteStats.downLoss = (int)((lossPackets * 100) / totalPackets);
        }

        // calculate down bitrate
        long videoBitData = remoteStats.videoBytesReceive - lastVideoBytesReceive;
        long audioBitData = remoteStats.audioBytesReceive - lastAudioBytesReceive;

        // Bytes to bits per second: 125000 bytes over 1000 ms gives 125000 × 8 × 1000 / 1000 =
        // 1,000,000.
        remoteStats.videoBitrate = (int)(videoBitData * 8 * 1000 / elapsedMs);
        // With no receive-bandwidth entry, the measured video bitrate stands in for the bandwidth.
        if (remoteStats.videoBandwidthReceive == 0) {
            remoteStats.videoBandwidthReceive = remoteStats.videoBitrate;
        }
        remoteStats.audioBitrate = (int)(audioBitData * 8 * 1000 / elapsedMs);

        // LevelConverter scores the whole object against the fps of layer 0; a score of zero or
        // less maps to Unknown.
        double netLevelStat = LevelConverter.calcDownNetLevelStat(remoteStats, getVideoFpsSetting());
        if (netLevelStat > 0) {
            remoteStats.quality = LevelConverter.convertNetLevel((int)netLevelStat);
        } else {
            remoteStats.quality = HiCloudRTCBase.NetworkQuality.Unknown;
        }

        // Baselines advance only after the deltas are used, so the next call measures from this
        // report.
        lastPacketsReceiveLost = currentLossPackets;
        lastPacketsReceive = currentReceivePackets;
        lastVideoBytesReceive = remoteStats.videoBytesReceive;
        lastAudioBytesReceive = remoteStats.audioBytesReceive;
    }

    /**
     * Computes per-kind loss and a combined loss weighted by packet counts: audio 5 lost of 100
     * and video 5 lost of 400 give audioLoss 5, videoLoss 1, and upLoss 10 × 100 / 500 = 2.
     */
    private void sendCalculation(HiCloudRTCLocalStatistics localStatistics, final long elapsedMs,
                                 StringBuilder sendInfo) {
        if (elapsedMs == 0) {
            return;
        }
        long videoLossPackets = localStatistics.videoPacketsLost - lastVideoPacketsSentLost;
        long audioLossPackets = localStatistics.audioPacketsLost - lastAudioPacketsSentLost;
        long videoTotalPackets = localStatistics.videoPacketsSent - lastVideoPacketsSent;
        long audioTotalPackets = localStatistics.audioPacketsSent - lastAudioPacketsSent;

        long audioLoss = 0;
        if (audioTotalPackets != 0) {
            audioLoss = audioLossPackets * 100 / audioTotalPackets;
        }
        long videoLoss = 0;
        if (videoTotalPackets != 0) {
            videoLoss = videoLossPackets * 100 / videoTotalPackets;
        }
        long totalLoss = audioTotalPackets + videoTotalPackets;
        if (totalLoss != 0) {
            localStatistics.upLoss = (int)((audioLossPackets + videoLossPackets) * 100 / totalLoss);
        } else {
            localStatistics.upLoss = 0;
        }

        // Quality inputs are the min bitrate of the highest layer sending (0 when sendLayerMax is
        // -1) and the summed max bitrates up to the required layer.
        double netLevel = LevelConverter.calcUpNetLevelStat(localStatistics, audioLoss, videoLoss,
                getMinBitrate(localStatistics.sendLayerMax), getSumOfMaxBitrate(localStatistics.requireLayerIndex));
        if (netLevel > 0) {
            localStatistics.quality = LevelConverter.convertNetLevel((int)netLevel);
        } else {
            localStatistics.quality = HiCloudRTCBase.NetworkQuality.Unknown;
        }

        // Same bytes to bits per second conversion as on the receive side.
        long videoBitData = localStatistics.videoBytesSent - lastVideoBytesSent;
        long audioBitData = localStatistics.audioBytesSent - lastAudioBytesSent;
        localStatistics.videoBitrate = (int)(videoBitData * 8 * 1000 / elapsedMs);
        localStatistics.audioBitrate = (int)(audioBitData * 8 * 1000 / elapsedMs);
        sendInfo.append(",audioLoss:").append(audioLoss)
                .append(",videoLoss:").append(videoLoss)
                .append(", upLoss:").append(localStatistics.upLoss)
                .append(",videoBitrate:").append(localStatistics.videoBitrate)
                .append(",audioBitrate:").append(localStatistics.audioBitrate)
                .append(",quality:").append(localStatistics.quality);

        // Stores the cumulative values so the next send report uses deltas.
        lastVideoPacketsSentLost = localStatistics.videoPacketsLost;
        lastVideoPacketsSent = localStatistics.videoPacketsSent;
        lastVideoBytesSent = localStatistics.videoBytesSent;
        lastAudioPacketsSentLost = localStatistics.audioPacketsLost;
        lastAudioPacketsSent = localStatistics.audioPacketsSent;
        lastAudioBytesSent = localStatistics.audioBytesSent;
    }

    /**
     * New statistics objects and log builders are made per delivery, so nothing parsed carries
     * over except the baselines and flags held in fields.
     */
    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        HiCloudRTCRemoteStatistics remoteStats = new HiCloudRTCRemoteStatistics();
        HiCloudRTCLocalStatistics localStats = new HiCloudRTCLocalStatistics();
        StringBuilder receiveInfo = new StringBuilder();
        StringBuilder sendInfo = new StringBuilder();
        Map<String, RTCStats> rtcStatsMap = rtcStatsReport.getStatsMap();

        boolean remoteStatsReport = false;
        boolean localStatsReport = false;

        // Every entry goes to both parsers; the OR means one matching entry is enough for a
        // report, and when several entries fill the same field, the one visited last wins.
        for (RTCStats rtcStats : rtcStatsMap.values()) {
            remoteStatsReport |= parseReceiveReport(remoteStats, rtcStats, rtcStatsMap, receiveInfo);
            localStatsReport |= parseSendReport(localStats, rtcStats, rtcStatsMap, sendInfo);
        }

        // Identity, context and server mute are applied after parsing so they override or merge
        // with the parsed values.
        if (remoteStatsReport) {
            remoteStats.userId = userId;
            remoteStats.streamType = ConversionUtils.getStreamType(isMain);
            remoteStats.streamId = publishId;

            remoteStats.audioMute |= serverMuteAudio;
            remoteStats.videoMute |= serverMuteVideo;
            remoteStats.subscribedLayer = layerIndexRequired;
            // Needs a non-null layerInfo from setContextInfo; a result of -1 fails the range check
            // below and leaves the target bandwidth unset.
            remoteStats.receivedLayer = getReceiveActualLayer(remoteStats.width, remoteStats.height);
            if (remoteStats.receivedLayer < layerInfo.size() && remoteStats.receivedLayer >= 0) {
                remoteStats.videoTargetBandwidth = layerInfo.get(remoteStats.receivedLayer).targetBitrate;
            }

            // Uptime in milliseconds; the elapsed time runs from the previous receive report, or
            // from the setContextInfo seed on the first one.
            currentReceiveTimestampMs = SystemClock.uptimeMillis();
            long elapsedMs = (long)(currentReceiveTimestampMs - lastReceiveTimestampMs);
            receiveCalculation(remoteStats, elapsedMs);
            receiveInfo.append(",downLoss:").append(remoteStats.downLoss)
                    .append(",quality:").append(remoteStats.quality);
            // The timestamp advances even when receiveCalculation returned early.
            lastReceiveTimestampMs = currentReceiveTimestampMs;

            HiCloudLog.d(TAG, "ReceiveReport [" + "subscribedLayer:" + remoteStats.subscribedLayer +
                    ",receivedLayer:" + remoteStats.receivedLayer + receiveInfo + "]");
            statisticsReporter.onReceiveReport(remoteStats);
        }

        // Send side follows the same pattern with its own timestamp pair and baselines.
        if (localStatsReport) {
            localStats.userId = userId;
            localStats.streamId = publishId;
            localStats.streamType = ConversionUtils.getStreamType(isMain);
            localStats.audioMute |= serverMuteAudio;
            localStats.videoMute |= serverMuteVideo;

            // Must be set before sendCalculation, which reads requireLayerIndex and sendLayerMax
            // for its bitrate limits.
            localStats.requireLayerIndex = layerIndexRequired;
            // calculate current max layer
            localStats.sendLayerMax = getSendActualLayer(localStats);
            currentSentTimestampMs = SystemClock.uptimeMillis();
            long elapsedMs = (long)(currentSentTimestampMs - lastSentTimestampMs);
            sendCalculation(localStats, elapsedMs, sendInfo);
            lastSentTimestampMs = currentSentTimestampMs;

            HiCloudLog.d(TAG, "SenderReport [" + "requireLayerIndex:" + localStats.requireLayerIndex +
                    ",sendLayerMaxIndex:" + localStats.sendLayerMax + sendInfo + "]");
            statisticsReporter.onSendReport(localStats);
        }
    }

    /**
     * Forwards the raw 0..1 audioLevel with no 32767 scaling, once for each media-source or track
     * entry that has one, so a single delivery can trigger several volume reports. They are tagged
     * with the identity streamId, not publishId.
     */
    @Override
    public void onSimpleAudioStatsDelivered(RTCStatsReport rtcStatsReport) {
        Map<String, RTCStats> rtcStatsMap = rtcStatsReport.getStatsMap();
        for (RTCStats rtcStats : rtcStatsMap.values()) {
            if ("media-source".equals(rtcStats.getType())
                    && rtcStats.getMembers().containsKey("audioLevel")) {
                statisticsReporter.onAudioVolumeReport(streamId, (double)rtcStats.getMembers().get("audioLevel"));
            }
            if ("track".equals(rtcStats.getType())
                    && rtcStats.getMembers().containsKey("audioLevel")) {
                statisticsReporter.onAudioVolumeReport(streamId, (double)rtcStats.getMembers().get("audioLevel"));
            }
        }
    }
}
