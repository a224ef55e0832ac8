package com.zalmevik.logreport;

import com.zalmevik.logreport.LogReportGroup.LogReporGroupType;
import com.zalmevik.logreport.LogReportStat.LogStatValueName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The report logic behind SingletonLogReport, which calls it on one thread only. It keeps the
 * session fields, turns each report into one dict of LogKey entries under its EventCode and hands
 * it to LogReportNative, whose store initialize opens. Counters arrive as running totals and are
 * reported as the increase since the stream's previous report.
 */
public class LogReport {
    // running totals of the QoS reports, and of the stuck reports, by their stat names
    private static final Map<String, LogStatValueName> QOS_COUNTERS = new HashMap<>();
    private static final Map<String, LogStatValueName> STUCK_COUNTERS = new HashMap<>();

    static {
        QOS_COUNTERS.put(LogKey.BytesSent, LogStatValueName.kValueNameBytesSent);
        QOS_COUNTERS.put(LogKey.PktsSent, LogStatValueName.kValueNamePktsSent);
        QOS_COUNTERS.put(LogKey.PktsLost, LogStatValueName.kValueNamePktsLost);
        QOS_COUNTERS.put(LogKey.BytesRcvd, LogStatValueName.kValueNameBytesRecv);
        QOS_COUNTERS.put(LogKey.PktsRcvd, LogStatValueName.kValueNamePktsRecv);
        QOS_COUNTERS.put(LogKey.FramesDropped, LogStatValueName.kValueNameFrameDrop);
        QOS_COUNTERS.put(LogKey.Fir, LogStatValueName.kValueNameFIR);
        QOS_COUNTERS.put(LogKey.Pli, LogStatValueName.kValueNamePLI);
        QOS_COUNTERS.put(LogKey.Nack, LogStatValueName.kValueNameNack);
        STUCK_COUNTERS.put(LogKey.InterruptCount, LogStatValueName.kValueNameStuckCount);
        STUCK_COUNTERS.put(LogKey.InterruptDuration, LogStatValueName.kValueNameStuckDuration);
    }

    private final LogReportNative reportNative = LogReportNative.Get();
    // session fields, added to every dict
    private final Map<String, String> session = new LinkedHashMap<>();
    private final Map<String, Integer> peerDeviceTypes = new HashMap<>();
    private final Map<String, LogReportGroup> groups = new HashMap<>();
    private String dnsIp = "";
    private boolean privatization = false;
    private boolean logOn = true;
    private boolean started = false;
    private long env = 0;

    public void setLogCallback(LogCallback callback) {
        reportNative.addLogCallback(callback);
    }

    public void setDnsIp(String dnsIp) {
        this.dnsIp = dnsIp;
    }

    public void setExtraIpInfo(String info) {
        session.put("extraipinfo", info);
    }

    public void privatization(boolean open) {
        privatization = open;
    }

    /**
     * Opens the native store at path (":memory:" or a directory ending in "/"), replacing any
     * store opened before.
     */
    public void initialize(String path) {
        if (env != 0) {
            reportNative.destroy(env);
        }
        env = reportNative.initialize(dnsIp, privatization ? "1" : "0", path,
                session.getOrDefault("cpu", "0"), session.getOrDefault("memory", "0"), session.getOrDefault("netmode", "0"));
    }

    public void start() {
        started = true;
    }

    /**
     * Ends reporting; the next session's counters start from zero.
     */
    public void stop() {
        started = false;
        groups.clear();
    }

    public void logOnOff(boolean enable) {
        logOn = enable;
    }

    public void updateNetMode(int netMode) {
        session.put("netmode", String.valueOf(netMode));
    }

    public void updateServiceId(String serviceId) {
        session.put("serviceid", serviceId);
    }

    public void updateRoomId(String roomId) {
        session.put("roomid", roomId);
    }

    public void updateUserId(String userId) {
        session.put("userid", userId);
    }

    public void updateUserName(String userName) {
        session.put("username", userName);
    }

    public void updateCpu(int cpuRate) {
        session.put("cpu", String.valueOf(cpuRate));
    }

    public void updateMemory(int memoryRate) {
        session.put("memory", String.valueOf(memoryRate));
    }

    public void updateDeviceInfo(String deviceId, int deviceType) {
        session.put("deviceid", deviceId);
        session.put("devicetype", String.valueOf(deviceType));
    }

    public void updateSessionId(String sessionId) {
        session.put("sessionid", sessionId);
    }

    public void updateBMCSIp(String ip) {
        session.put(LogKey.BmcsIp, ip);
    }

    public void addPeerDeviceType(String userId, int type) {
        peerDeviceTypes.put(userId, type);
    }

    public void removePeerDeviceType(String userId) {
        peerDeviceTypes.remove(userId);
    }

    public void cleanStream(String streamId) {
        groups.remove(streamId);
    }

    public void reportQosUpAudio(Map<String, String> qos) {
        if (reporting()) {
            report(LogReportConst.EventCode.QOSUP, counted(qos, LogReporGroupType.kLogGroupAudioUp, 0, QOS_COUNTERS));
        }
    }

    /**
     * One dict per layer, each counted against its own layer.
     */
    public void reportQosUpVideo(List<Map<String, String>> qosLayers) {
        if (reporting()) {
            for (Map<String, String> qos : qosLayers) {
                Map<String, String> entries = counted(qos, LogReporGroupType.kLogGroupVideoUp,
                        Integer.parseInt(qos.get(LogKey.LayerIndex)), QOS_COUNTERS);
                entries.put(LogKey.LayerCount, String.valueOf(qosLayers.size()));
                report(LogReportConst.EventCode.QOSUP, entries);
            }
        }
    }

    public void reportQosDownAudio(Map<String, String> qos) {
        if (reporting()) {
            report(LogReportConst.EventCode.QOSDOWN, withPeer(counted(qos, LogReporGroupType.kLogGroupAudioDown, 0, QOS_COUNTERS)));
        }
    }

    public void reportQosDownVideo(Map<String, String> qos) {
        if (reporting()) {
            report(LogReportConst.EventCode.QOSDOWN, withPeer(counted(qos, LogReporGroupType.kLogGroupVideoDown, 0, QOS_COUNTERS)));
        }
    }

    public void reportStuckAudio(Map<String, String> stucks) {
        if (reporting()) {
            report(LogReportConst.EventCode.AUDIOSTUCK, withPeer(counted(stucks, LogReporGroupType.kLogGroupAudioDown, 0, STUCK_COUNTERS)));
        }
    }

    public void reportStuckVideo(Map<String, String> stucks) {
        if (reporting()) {
            report(LogReportConst.EventCode.VIDEOSTUCK, withPeer(counted(stucks, LogReporGroupType.kLogGroupVideoDown, 0, STUCK_COUNTERS)));
        }
    }

    /**
     * The callers pass, in this order: stream id, user id, ErrorType, the code of that type, the
     * description, the media server's ip, whether it is the main stream, and whether the SDK
     * detected it itself.
     */
    public void reportError(String streamId, String userId, String errorType, String errCode, String errDesc, String mfsIp, boolean mainStream, boolean detected) {
        if (reporting()) {
            Map<String, String> entries = new HashMap<>();
            entries.put(LogKey.StreamId, streamId);
            entries.put(LogKey.PeerUserId, userId);
            entries.put(LogKey.ErrType, errorType);
            entries.put(LogKey.ErrCode, errCode);
            entries.put(LogKey.ErrDesc, errDesc);
            entries.put(LogKey.MfsIp, mfsIp);
            entries.put(LogKey.StreamType, mainStream ? "1" : "2");
            entries.put("detected", detected ? "1" : "0");
            report(LogReportConst.EventCode.ERROR, entries);
        }
    }

    /**
     * The callers pass, in this order: stream id, user id, the UserEvent code, the elapsed ms,
     * whether it is the main stream, the layer count and index (-1 for audio), then whether it is
     * video and whether it is muted, each null when it does not apply.
     */
    public void reportEvent(String streamId, String userId, String userEvent, long elapsed, boolean mainStream, int layerCount, int layerIndex, Boolean video, Boolean mute) {
        if (reporting()) {
            Map<String, String> entries = new HashMap<>();
            entries.put(LogKey.StreamId, streamId);
            entries.put(LogKey.PeerUserId, userId);
            entries.put(LogKey.UserEvent, userEvent);
            entries.put(LogKey.Duration, String.valueOf(elapsed));
            entries.put(LogKey.StreamType, mainStream ? "1" : "2");
            entries.put(LogKey.LayerCount, String.valueOf(layerCount));
            entries.put(LogKey.LayerIndex, String.valueOf(layerIndex));
            if (video != null) {
                entries.put(LogKey.MediaType, video ? "video" : "audio");
            }
            if (mute != null) {
                entries.put(LogKey.Mute, mute ? "1" : "0");
            }
            report(LogReportConst.EventCode.ACTION, entries);
        }
    }

    private boolean reporting() {
        return started && logOn && env != 0;
    }

    /**
     * A copy of the entries whose running totals are replaced by their increase since the last
     * report of the same stream, type and layer.
     */
    private Map<String, String> counted(Map<String, String> qos, LogReporGroupType type, int index, Map<String, LogStatValueName> counters) {
        Map<String, String> entries = new HashMap<>(qos);
        LogReportGroup group = groups.get(qos.get(LogKey.StreamId));
        if (group == null) {
            group = new LogReportGroup();
            groups.put(qos.get(LogKey.StreamId), group);
        }
        LogReportStat stat = group.GetLogStat(type, index);
        if (stat != null) {
            for (Map.Entry<String, LogStatValueName> counter : counters.entrySet()) {
                String total = qos.get(counter.getKey());
                if (total != null) {
                    entries.put(counter.getKey(), String.valueOf(stat.DiffAndSet(counter.getValue(), Long.parseLong(total))));
                }
            }
        }
        return entries;
    }

    private Map<String, String> withPeer(Map<String, String> entries) {
        Integer type = peerDeviceTypes.get(entries.get(LogKey.PeerUserId));
        if (type != null) {
            entries.put(LogKey.PeerDeviceType, String.valueOf(type));
        }
        return entries;
    }

    private void report(String type, Map<String, String> entries) {
        long dict = reportNative.createDict();
        for (Map.Entry<String, String> entry : session.entrySet()) {
            reportNative.addToDict(dict, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            reportNative.addToDict(dict, entry.getKey(), entry.getValue());
        }
        reportNative.reportDict(dict, type, System.currentTimeMillis());
        reportNative.releaseDict(dict);
    }
}
