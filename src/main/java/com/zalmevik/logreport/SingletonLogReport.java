/*
 * Process-wide front for the reporting interface. It moves each call onto one background
 * HandlerThread, where the call is forwarded to a LogReport object, so callers return at once and
 * the calls run one at a time in posting order. A volatile started flag, set on the caller's
 * thread by start and stop, decides whether report calls are queued at all; configuration calls
 * are always queued. dispose queues a final task that stops reporting, quits the looper and clears
 * the static instance.
 */
package com.zalmevik.logreport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.Map;

public class SingletonLogReport implements LogReportInterface {
    /**
     * Volatile because start and stop write it on caller threads while report calls may read it on
     * others. It is checked before posting, not on the worker thread.
     */
    private volatile boolean started = false;

    private static SingletonLogReport instance = null;
    public static final String PATH_MEMORY = ":memory:";

    /**
     * Synchronized so that concurrent first calls create only one instance. After dispose has run,
     * the next call builds a new instance with its own thread.
     */
    public static synchronized LogReportInterface Get() {
        if (instance == null) {
            instance = new SingletonLogReport();
        }
        return instance;
    }

    /**
     * Called by the dispose task on the worker thread. Callers that kept the old reference still
     * hold an object whose handler no longer runs the tasks posted to it.
     */
    static synchronized void release() {
        instance = null;
    }

    private final Handler handler;
    private final LogReport logReport;

    private SingletonLogReport() {
        // Each instance starts its own thread named LogReport, which runs until dispose quits its
        // looper.
        HandlerThread handlerThread = new HandlerThread("LogReport");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Built here on the calling thread, but every later call to it runs on the handler thread,
        // so it receives calls one at a time.
        logReport = new LogReport();
    }

    @Override
    public void setLogCallback(LogCallback callback) {
        handler.post(() -> logReport.setLogCallback(callback));
    }

    @Override
    public void setDnsIp(String dnsIp) {
        handler.post(() -> logReport.setDnsIp(dnsIp));
    }

    @Override
    public void setExtraIpInfo(String info) {
        handler.post(() -> logReport.setExtraIpInfo(info));
    }

    @Override
    public void privatization(boolean open) {
        handler.post(() -> logReport.privatization(open));
    }

    @Override
    public void initialize(String path) {
        handler.post(() -> logReport.initialize(path));
    }

    @Override
    public void start() {
        // The flag changes immediately, so report calls made right after start are queued before
        // the posted start has run. They still run after it, because the queue keeps posting
        // order.
        setStarted(true);
        handler.post(logReport::start);
    }

    @Override
    public void stop() {
        // Report calls made after stop returns are dropped. Reports queued earlier still run,
        // ahead of logReport.stop.
        setStarted(false);
        handler.post(logReport::stop);
    }

    @Override
    public void logOnOff(boolean enable) {
        handler.post(() -> logReport.logOnOff(enable));
    }

    @Override
    public void updateNetMode(int netMode) {
        handler.post(() -> logReport.updateNetMode(netMode));
    }

    @Override
    public void updateServiceId(String serviceId) {
        handler.post(() -> logReport.updateServiceId(serviceId));
    }

    @Override
    public void updateRoomId(String roomId) {
        handler.post(() -> logReport.updateRoomId(roomId));
    }

    @Override
    public void updateUserId(String userId) {
        handler.post(() -> logReport.updateUserId(userId));
    }

    @Override
    public void updateUserName(String userName) {
        handler.post(() -> logReport.updateUserName(userName));
    }

    @Override
    public void updateCpu(int cpuRate) {
        handler.post(() -> logReport.updateCpu(cpuRate));
    }

    @Override
    public void updateMemory(int memoryRate) {
        handler.post(() -> logReport.updateMemory(memoryRate));
    }

    @Override
    public void updateDeviceInfo(String deviceId, int deviceType) {
        handler.post(() -> logReport.updateDeviceInfo(deviceId, deviceType));
    }

    @Override
    public void updateSessionId(String sessionId) {
        handler.post(() -> logReport.updateSessionId(sessionId));
    }

    @Override
    public void updateBMCSIp(String ip) {
        handler.post(() -> logReport.updateBMCSIp(ip));
    }

    @Override
    public void addPeerDeviceType(String userId, int type) {
        handler.post(() -> logReport.addPeerDeviceType(userId, type));
    }

    @Override
    public void removePeerDeviceType(String userId) {
        handler.post(() -> logReport.removePeerDeviceType(userId));
    }

    @Override
    public void reportQosUpAudio(Map<String, String> qos) {
        // When not started, the report is dropped without being queued. The map reference is
        // captured, not copied, at this point.
        if (isStarted()) {
            handler.post(() -> logReport.reportQosUpAudio(qos));
        }
    }

    @Override
    public void reportQosUpVideo(List<Map<String, String>> qosLayers) {
        if (isStarted()) {
            handler.post(() -> logReport.reportQosUpVideo(qosLayers));
        }
    }

    @Override
    public void reportQosDownAudio(Map<String, String> qos) {
        if (isStarted()) {
            handler.post(() -> logReport.reportQosDownAudio(qos));
        }
    }

    @Override
    public void reportQosDownVideo(Map<String, String> qos) {
        if (isStarted()) {
            handler.post(() -> logReport.reportQosDownVideo(qos));
        }
    }

    @Override
    public void reportStuckAudio(Map<String, String> stucks) {
        if (isStarted()) {
            handler.post(() -> logReport.reportStuckAudio(stucks));
        }
    }

    @Override
    public void reportStuckVideo(Map<String, String> stucks) {
        if (isStarted()) {
            handler.post(() -> logReport.reportStuckVideo(stucks));
        }
    }

    @Override
    public void reportError(String streamId, String userId, String errorType, String errCode, String errDesc, String mfsIp, boolean mainStream, boolean detected) {
        if (isStarted()) {
            handler.post(() -> logReport.reportError(streamId, userId, errorType, errCode, errDesc, mfsIp, mainStream, detected));
        }
    }

    @Override
    public void reportEvent(String streamId, String userId, String userEvent, long elapsed, boolean mainStream, int layerCount, int layerIndex, Boolean video, Boolean mute) {
        if (isStarted()) {
            handler.post(() -> logReport.reportEvent(streamId, userId, userEvent, elapsed, mainStream, layerCount, layerIndex, video, mute));
        }
    }

    @Override
    public void dispose() {
        // Stopping, quitting and release run as one task after everything already queued.
        // quitSafely lets tasks that are already due finish, but tasks posted later are dropped.
        handler.post(() -> {
            logReport.stop();
            handler.getLooper().quitSafely();
            SingletonLogReport.release();
        });
    }

    @Override
    public void cleanStream(String streamId) {
        handler.post(() -> logReport.cleanStream(streamId));
    }

    private void setStarted(boolean started) {
        this.started = started;
    }

    private boolean isStarted() {
        return started;
    }
}
