/*
 * Contract for the reporting service. It covers configuration setters; the lifecycle calls
 * initialize, start, stop and dispose; identity and peer updates; and report calls that take QoS
 * and stuck figures as string-to-string maps. SingletonLogReport implements it by queuing each
 * call onto a single worker thread.
 */
package com.zalmevik.logreport;

import java.util.List;
import java.util.Map;

public interface LogReportInterface {
    void setLogCallback(LogCallback callback);

    void setDnsIp(String dnsIp);

    void setExtraIpInfo(String info);

    void privatization(boolean open);

    void initialize(String path);

    /**
     * In SingletonLogReport, start and stop also set a flag that gates every report call below.
     * The other calls are queued whether or not the service has started.
     */
    void start();

    void stop();

    void logOnOff(boolean enable);

    void updateNetMode(int netMode);

    void updateServiceId(String serviceId);

    void updateRoomId(String roomId);

    void updateUserId(String userId);

    void updateUserName(String userName);

    void updateCpu(int cpuRate);

    void updateMemory(int memoryRate);

    void updateDeviceInfo(String deviceId, int deviceType);

    void updateSessionId(String sessionId);

    void updateBMCSIp(String ip);

    void addPeerDeviceType(String userId, int type);

    void removePeerDeviceType(String userId);

    /**
     * SingletonLogReport hands these maps to another thread as they are, so changes the caller
     * makes after the call may show up when the report runs.
     */
    void reportQosUpAudio(Map<String, String> qos);

    void reportQosUpVideo(List<Map<String, String>> qosLayers);

    void reportQosDownAudio(Map<String, String> qos);

    void reportQosDownVideo(Map<String, String> qos);

    void reportStuckAudio(Map<String, String> stucks);

    void reportStuckVideo(Map<String, String> stucks);

    /**
     * errCode and mfsIp are strings, like the LogReportConst codes.
     */
    void reportError(String streamId, String userId, String errorType, String errCode, String errDesc, String mfsIp, boolean mainStream, boolean detected);

    /**
     * video and mute are boxed, so a caller may pass null.
     */
    void reportEvent(String streamId, String userId, String userEvent, long elapsed, boolean mainStream, int layerCount, int layerIndex, Boolean video, Boolean mute);

    /**
     * In SingletonLogReport, dispose stops reporting, ends the worker thread and clears the
     * instance, so the next Get builds a new one.
     */
    void dispose();

    void cleanStream(String streamId);

}
