package com.zalmevik.logreport;

import java.util.List;
import java.util.Map;

/**
 * In SingletonLogReport every call is queued onto one worker thread and runs in call order. The
 * report calls are dropped there before start() and after stop().
 */
public interface LogReportInterface {
    void setLogCallback(LogCallback callback);

    void setDnsIp(String dnsIp);

    void setExtraIpInfo(String info);

    void privatization(boolean open);

    void initialize(String cloudKit);

    void start();

    void stop();

    void logOnOff(boolean enable);

    void updateNetMode(int netMode);

    void updateServiceId(String serviceId);

    void updateRoomId(String roomId);

    void updateUserId(String userId);

    void updateUserName(String iuserName);

    void updateCpu(int cpuRate);

    void updateMemory(int memoryRate);

    void updateDeviceInfo(String deviceInfo, int deviceType);

    void updateSessionId(String sessionId);

    void updateBMCSIp(String ip);

    void addPeerDeviceType(String stream_id, int type);

    void removePeerDeviceType(String stream_id);

    void reportQosUpAudio(Map<String, String> qos);

    void reportQosUpVideo(List<Map<String, String>> qosLayers);

    void reportQosDownAudio(Map<String, String> qos);

    void reportQosDownVideo(Map<String, String> qos);

    void reportStuckAudio(Map<String, String> stucks);

    void reportStuckVideo(Map<String, String> stucks);

    /**
     * errCode and time are strings, like the LogReportConst codes.
     */
    void reportError(String streamId, String rtcStreamId, String errorType, String errCode, String errDesc, String time, boolean fatal, boolean retry);

    /**
     * mute and joinRoom are boxed, so a caller may pass null.
     */
    void reportEvent(String eventType, String userId, String content, long value, boolean status, int duration, int size, Boolean mute, Boolean joinRoom);

    void dispose();

    void cleanStream(String streamId);

}
