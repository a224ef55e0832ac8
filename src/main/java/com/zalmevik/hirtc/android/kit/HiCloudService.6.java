package com.zalmevik.hirtc.android.kit;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import com.zalmevik.room.HiCloudRoomClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Room state in tokenParams, streamInfos and the maps below is meant to be touched on
 * serviceThread. The public entry points either post there or re-post themselves.
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook, ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler, PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable
{
    private final HiCloudThreadHelper serviceThread;
    private final HiCloudStatistics hiCloudStatistics;
    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudMediaProjectionManager projectionManager;
    private final HiCloudCameraManager cameraManager; // 视频采集工具类
    private final HiCloudUsbDevice mUsbDevice; // USB 设备管理类
    private HiCloudRTCEventHandler eventHandler; // 通话回调
    private final HiCloudSignalingClient signalingClient;
    private final HiCloudNetworkMonitor networkMonitor;
    private final HiCloudRoomClient tokenServiceClient;
    private final LogReportInterface logReport = SingletonLogReport.Get();

    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    /**
     * Keyed by user id or label concatenated with the isMain flag, e.g. "u1" and true give
     * "u1true", so main and sub streams of one user keep separate fill modes.
     */
    private ConcurrentHashMap<String, HiCloudRTCBase.VideoFillMode> remoteScalingType = new ConcurrentHashMap<>();

    private boolean efbCheckStarted = false;
    /**
     * Starts at 2 and is put back to 2 by exitRoomInternal, so every room begins in the same mode.
     */
    private int roomVideoMode = 2;
    private final HashMap<String, AudioInspireInfo> audioInspireInfoMap = new HashMap<>();

    //  自定义音频发送
    @Override
    public void sendCustomSubAudioData(HiCloudRTCBase.AudioFrame frame) {
        // Every dual-stream-only entry point below checks this first and exits without touching
        // peerConnectionManager.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomSubAudioData, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.sendCustomAudioData(frame, true);
    }

    @Override
    public void enableCustomAudioNative(boolean enableInput, boolean enableOutput) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomAudioNative, The current dualStream is disabled!");
            return;
        }

        // The native-handler callback may fire later, so eventHandler is read at callback time. It
        // can be null after dispose, and then the event is dropped.
        serviceThread.postRunnable(
                () -> peerConnectionManager.enableCustomAudioNative(enableInput, enableOutput, (childHandlerType, handler, start) -> {
                    HiCloudLog.d("HiCloudService", "eventHandler: " + eventHandler + ",type:" + childHandlerType + ",handler:" + handler + ",start:" + start);
                    if (eventHandler != null) {
                        String type;
                        switch (childHandlerType) {
                            case HANDLER_TYPE_AUDIO_INPUT:
                                type = "AudioInput";
                                break;
                            case HANDLER_TYPE_AUDIO_OUTPUT:
                                type = "AudioOutput";
                                break;
                            // Unknown handler types are still forwarded to the app as "Unknown"
                            // after logging.
                            default:
                                type = "Unknown";
                                HiCloudLog.e("HiCloudService", "feedback wrong native handler!" + childHandlerType);
                        }
                        eventHandler.onNativeHandler(type, handler, start);
                    }
                }, false)
        );
    }

    @Override
    public int setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat format,
                                           HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback callback) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalVideoRenderCallback, The current dualStream is disabled!");
            return -1;
        }

        return 0;
    }

    @Override
    public int setRemoteVideoRenderCallback(String userId, HiCloudRTCBase.VideoPixelFormat format,
                                            HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteVideoRenderCallback, The current dualStream is disabled!");
            return -1;
        }

        return 0;
    }

    @Override
    public void setAudioFrameCallback(HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback callback) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setAudioFrameCallback, The current dualStream is disabled!");
            return;
        }

        peerConnectionManager.setAudioFrameCallback(callback);
    }

    @Override
    public void setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat format, HiCloudRTCEventHandler.IHiCloudRTCVideoPostProcessCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setVideoPostProcessCallback, The current dualStream is disabled!");
        }
    }

    @Override
    public String getSDKVersion() {
        return "1.1.9_MultiStream";
    }

    @Override
    public void setLogLevel(HiCloudRTCBase.LogLevel level) {
        HiCloudLog.sharedInstance().setLogLevel(level);
    }

    @Override
    public void setConsoleEnabled(boolean enabled) {
        HiCloudLog.sharedInstance().setConsoleEnabled(enabled);
    }

    @Override
    public void setLogCompressEnabled(boolean enabled) {
        HiCloudLog.sharedInstance().setLogCompressEnabled(enabled);
    }

    @Override
    public void setLogDirPath(String path) {
        HiCloudLog.sharedInstance().setLogDirPath(path);
        HiCloudLog.i("HiCloudService", "setLogDirPath: " + path);
    }

    @Override
    public void setLogCallback(HiCloudRTCEventHandler.IHiCloudRTCLogCallback callback) {
        HiCloudLog.sharedInstance().setLogCallback(callback);
    }

    @Override
    public void enableQosReport(String deviceId, int deviceType, boolean privatization, boolean enable, boolean db) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableQosReport, The current dualStream is disabled!");
            return;
        }

        HiCloudLog.d("HiCloudService", "enableQosReport, deviceId:" + deviceId + ", deviceType:" + deviceType + ", privatization:" + privatization + ", enable:" + enable + ", db:" + db);

        serviceThread.postRunnable(() -> {
            // Only device types 1, 2, 7 and 12 are accepted. Any other value reports
            // ERR_UNSUPPORTED_PARAM and leaves the report state untouched.
            if (deviceType == 1 ||
                    deviceType == 2 ||
                    deviceType == 7 ||
                    deviceType == 12) {
                findLocalStreamInfo(true).setDeviceType(deviceType);
                logReport.logOnOff(enable);
                logReport.updateDeviceInfo(deviceId, deviceType);
                logReport.privatization(privatization);

                // With db off, the report store is given ":memory:" instead of a directory path.
                if (!db) {
                    logReport.initialize(":memory:");
                } else {
                    Context context = SharedRuntime.sharedInstance().getAppContext();
                    File ext = context.getExternalFilesDir(null);
                    // getExternalFilesDir returns null when external storage is unavailable, so
                    // the internal files dir is the fallback. A trailing separator is appended
                    // either way.
                    String path = ext == null ? context.getFilesDir().getAbsolutePath() : ext.getAbsolutePath();
                    logReport.initialize(path + File.separator);
                }
            } else {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "invalid device type");
            }
        });
    }

    @Override
    public void updateQosReportInfo(String roomId, String userId, String name) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateQosReportInfo, The current dualStream is disabled!");
            return;
        }

        // Re-posts itself so the room checks below always run on serviceThread.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> updateQosReportInfo(roomId, userId, name));
            return;
        }

        HiCloudLog.d("HiCloudService", "updateQosReportInfo, roomId:" + roomId + ",userId:" + userId + ",nickName:" + name);

        // A room or user mismatch while in a room is only logged. The new values are still
        // applied.
        if (!isRoomIdle()) {
            if (!TextUtils.equals(roomId, this.getRoomId())) {
                HiCloudLog.w("HiCloudService", "updateQosReportInfo, roomId changed:" + this.getRoomId() + "->" + roomId);
            }
            if (!TextUtils.equals(userId, this.getLocalUserId())) {
                HiCloudLog.w("HiCloudService", "updateQosReportInfo, userId changed:" + this.getLocalUserId() + "->" + userId);
            }
        }
        logReport.updateRoomId(roomId);
        logReport.updateUserId(userId);
        logReport.updateUserName(name);
        signalingClient.updateName(name);
    }

    public void dispose() {
        HiCloudLog.d("HiCloudService", "dispose");
        // Posted at the front so it runs before any queued work, which removeAllCallbacks then
        // discards. eventHandler is cleared first so no callback reaches the app during teardown.
        serviceThread.postAtFrontOfQueue(() -> {
            serviceThread.removeAllCallbacks();
            eventHandler = null;
            HiCloudAudioManager.destroyInstance();
            networkMonitor.dispose();
            peerConnectionManager.dispose();
            mUsbDevice.dispose();
            signalingClient.dispose();
            tokenServiceClient.dispose();
            hiCloudStatistics.dispose();
            logReport.dispose();
            HiCloudConfiguration.destroyInstance();
            // The worker thread is quit only after every component on it has been disposed.
            // Logging is torn down last so the earlier disposals can still log.
            serviceThread.quitRunnableThread();
            HiCloudThreadHelper.dispose();
            HiCloudLog.destroyInstance();
            HiCloudLog.d("HiCloudService", "dispose done");
        });
    }

    private boolean needConnecting(HiCloudStreamParameters parameters) {
        HiCloudLog.w("HiCloudService", "needConnecting isLocal:" + parameters.isLocal() + ", PublishId:" + parameters.getPublishId() + ", SubscribeId:" + parameters.getSubscribeId() + ", label:" + parameters.getLabel() + ", State:" + parameters.getSigState());
        // True when the stream has no id for its direction (publish id if local, subscribe id if
        // remote) and signaling is IDLE. Also true whenever signaling is DISCONNECTING, whatever
        // the ids.
        return (TextUtils.isEmpty((parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId()))
                && parameters.getSigState() == HiCloudStreamState.Sig.IDLE) || parameters.getSigState() == HiCloudStreamState.Sig.DISCONNECTING;
    }


    ////////////视频预览/////////////
    private void startRemoteViewInternal(String userId, boolean isMain, HiCloudVideoView renderer, int layerIndex) {
        HiCloudStreamParameters streamParameters = findUserStreamParameters(userId, isMain);
        if (streamParameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote stream not found");
            return;
        }
        // Muted or already-started streams return before any flag changes, so a repeated call is a
        // no-op.
        if (streamParameters.isVideoMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote is mute");
            return;
        }
        if (streamParameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote stream already started");
            return;
        }
        // Flags are set before the preview starts. The stored fill mode is applied after
        // startRemotePreview, once the renderer is attached.
        streamParameters.setVideoStarted(true);
        streamParameters.setVideoPreviewed(true);
        streamParameters.setLocalVideoMuteStatus(false);
        peerConnectionManager.startRemotePreview(isMain, streamParameters.getLabel(), renderer);
        HiCloudRTCBase.VideoFillMode scalingType = remoteScalingType.get(userId + isMain);
        HiCloudLog.d("HiCloudService", "startRemoteViewInternal userId =" + userId + ",label:"+streamParameters.getLabel()+",type=" + scalingType);
        if (scalingType != null) {
            peerConnectionManager.setViewMode(streamParameters.getLabel(), scalingType);
        }
        updateLayerInternal(streamParameters, layerIndex, false);
        updateRemoteStreamVideoAttributes(streamParameters, false);
    }

    //启动远端指定tag流
    private void startRemoteViewInternal(String label, HiCloudVideoView renderer, int layerIndex, String tag) {
        HiCloudStreamParameters streamParameters = findUserStreamParameters(label, tag);
        if (streamParameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote stream not found");
            return;
        }
        if (streamParameters.isVideoMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote is mute");
            return;
        }
        if (streamParameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteViewInternal: remote stream already started");
            return;
        }
        streamParameters.setVideoStarted(true);
        streamParameters.setVideoPreviewed(true);
        streamParameters.setLocalVideoMuteStatus(false);
        peerConnectionManager.startRemotePreview(streamParameters.getLabel(), streamParameters.getStreamType(), renderer);
        // The isMain used for the fill-mode key comes from the stream type: only Camera counts as
        // main.
        boolean isMain = streamParameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
        HiCloudRTCBase.VideoFillMode scalingType = remoteScalingType.get(label + isMain);
        HiCloudLog.d("HiCloudService", "startRemoteViewInternal userId: " + label + ",type:" + scalingType + ",tag:" + tag + ",layer:" + layerIndex);
        if (scalingType != null) {
            peerConnectionManager.setViewMode(streamParameters.getLabel(), scalingType);
        }
        updateLayerInternal(streamParameters, layerIndex, false);
        updateRemoteStreamVideoAttributes(streamParameters, false);
    }

    private void updateRemoteLayerInternal(String userId, boolean isMain, int layerIndex) {
        HiCloudStreamParameters streamParameters = findUserStreamParameters(userId, isMain);
        if (streamParameters != null) {
            updateLayerInternal(streamParameters, layerIndex, false);
        }
    }

    //根据label 和layerIndex 设置哪个流对应的大流或者小流
    private void updateRemoteLayerInternal(String label, String tag, int layerIndex) {
        HiCloudStreamParameters streamParameters = findUserStreamParameters(label, tag);
        HiCloudLog.w("HiCloudService", "updateRemoteLayerInternal tag:" + tag + ", parameter==null? :" + (streamParameters == null));
        if (streamParameters != null) {
            updateLayerInternal(streamParameters, layerIndex, false);
        }
    }

    private void updateLayerInternal(HiCloudStreamParameters parameters, int layerIndex, boolean force) {
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "updateLayer return ");
            return;
        }
        HiCloudLog.d("HiCloudService", "updateLayerInternal, layerIndex:" + layerIndex + " for stream:" + parameters.getLabel() + ", subscribedLayer:" + parameters.getSubscribedLayer() + ", force:" + force);
        // Valid indices are 0 to size-1, e.g. three layers allow 0, 1 and 2. Anything else leaves
        // the cached layer unchanged.
        if (parameters.getVideoLayers().size() <= layerIndex || layerIndex < 0) {
            HiCloudLog.w("HiCloudService", "updateLayerInternal: wrong layerIndex:" + layerIndex + ", total layer:" + parameters.getVideoLayers().size());
            return;
        }
        // Signaling is sent only for a subscribed stream and only when the layer changes or force
        // is set. The cache below is updated anyway, so a choice made before subscribing is kept.
        if (!TextUtils.isEmpty(parameters.getSubscribeId()) && (parameters.getSubscribedLayer() != layerIndex || force)) {
            signalingClient.sendUpdateSubscribedLayer(getLocalUserId(), parameters.getSubscribeId(), layerIndex);
        }
        parameters.setSubscribedLayer(layerIndex);//缓存stream对应的当前layer
    }

    private void stopRemoteViewInternal(String userId, boolean isMain) {
        HiCloudLog.d("HiCloudService", "stopRemoteViewInternal " + userId + " " + isMain);
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, isMain);
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteViewInternal invalid stream for " + userId + ",isMain:" + isMain);
            return;
        }
        if (parameters.isVideoStarted()) {
            parameters.setVideoStarted(false);
            parameters.setLocalVideoMuteStatus(true);
            parameters.setVideoPreviewed(false);
            peerConnectionManager.stopRemotePreview(parameters.getLabel());
            // While audio is still playing the subscription is kept and only video attributes
            // change. Without audio the whole stream is unsubscribed.
            if (parameters.isAudioStarted()) {//视频流停止预览也需要禁用流重协商
                updateRemoteStreamVideoAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteViewInternal already stopped");
        }
    }

    //停止指定tag流的预览
    private void stopRemoteViewInternal(String userId, String tag) {
        HiCloudLog.d("HiCloudService", "stopRemoteViewInternal " + userId + ", tag:" + tag);
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteViewInternal invalid stream for " + userId);
            return;
        }
        if (parameters.isVideoStarted()) {
            parameters.setVideoStarted(false);
            parameters.setLocalVideoMuteStatus(true);
            parameters.setVideoPreviewed(false);
            peerConnectionManager.stopRemotePreview(parameters.getLabel());
            if (parameters.isAudioStarted()) {//视频流停止预览也需要禁用流重协商
                updateRemoteStreamVideoAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteViewInternal already stopped");
        }
    }

    private void switchCameraInternal(int cameraId) {
        cameraManager.switchCamera(cameraId);
        // The switching flag is raised right after the request is issued.
        setCameraSwitching(true);
    }

    private void switchMultiCameraInternal(int logicId, String physicsId){
        cameraManager.switchMultiCamera(logicId, physicsId);
        setCameraSwitching(true);
    }

    private void startGetRoomToken(String appId, String roomId, String userId, String appKey) {
        // A random UUID with its hyphens stripped, 32 hex characters, identifies this token
        // request.
        String requestId = UUID.randomUUID().toString().replaceAll("-", "");
        // The first request creates the timing record. A repeat request restarts requestTime.
        if (tokenParams.enterTime == null) {
            tokenParams.enterTime = new HiEventTime(HiCloudEvent.GET_TOKEN, SystemClock.uptimeMillis(), 0L);
        } else {
            tokenParams.enterTime.requestTime = SystemClock.uptimeMillis();
            // A responseTime at or below zero counts requests that got no response: 0 becomes -1,
            // then -2. A positive value from an earlier response is reset to 0.
            if (tokenParams.enterTime.responseTime <= 0) {
                tokenParams.enterTime.responseTime -= 1;
            } else {
                tokenParams.enterTime.responseTime = 0;
            }
        }
        tokenParams.reqId = requestId;
        tokenServiceClient.getRoomToken(requestId, appId, appKey, userId, "presenter", roomId, this);
    }

    private boolean isRoomIdle() {
        // This only logs the off-thread access; the result is still returned.
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "isRoomIdle WARNING:inconsistent, room data visited by another thread");
        }
        // Idle needs userId and meetingId both empty and privateID zero. enterRoomInternal fills
        // the first two but not privateID, so the room is then neither idle nor entered.
        return TextUtils.isEmpty(tokenParams.userId)
                && TextUtils.isEmpty(tokenParams.meetingId)
                && tokenParams.privateID == 0;
    }

    private boolean isRoomEntered() {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "isRoomEntered WARNING:inconsistent, room data visited by another thread");
        }
        // Entered depends only on privateID being non-zero.
        return tokenParams.privateID != 0;
    }

    private String getLocalUserId() {
        return tokenParams.userId;
    }

    private String getRoomId() {
        return tokenParams.meetingId;
    }

    private boolean hasPublishRight() {
        // Role 0 is the only role with publish right.
        return tokenParams.role == 0;
    }

    /**
     * Returns false and sends no token request when a room is already in use. A second enter has
     * to wait for exitRoomInternal.
     */
    private boolean enterRoomInternal(String appId, String roomId, String userId, String appKey, int role, String nickName) {
        boolean ret;
        if (isRoomIdle()) {
            HiCloudLog.d("HiCloudService", "enterRoomInternal, userId:" + userId + ",roomId:" + roomId + ",role:" + role + ",nickName:"+nickName);
            tokenParams.serviceId = appId;
            tokenParams.serviceKey = appKey;
            tokenParams.userId = userId;
            tokenParams.meetingId = roomId;
            tokenParams.role = role;
            tokenParams.nickName = nickName;
            startGetRoomToken(appId, roomId, userId, appKey);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    private void exitRoomInternal() {
        boolean idle = isRoomIdle();
        HiCloudLog.d("HiCloudService", "exitRoomInternal, room idle:" + idle);
        if (idle) {
            return;
        }
        // Statistics stop before the peer connection closes, so reporting does not read a closed
        // connection.
        hiCloudStatistics.stopSimpleAudioStatsReport();
        hiCloudStatistics.stopStatistics();
        peerConnectionManager.closeMicrophone(false);
        peerConnectionManager.close();
        peerConnectionManager.setPortraitMattingEnable(false);
        peerConnectionManager.setFaceDetectEnable(false);
        peerConnectionManager.setPortraitFaceCallback(null, 1);
        peerConnectionManager.disableCustomVideoEncoder();
        projectionManager.release();
        // Must run before tokenParams.reset(), which clears the room and user ids used here.
        signalingClient.leaveRoom(getRoomId(), getLocalUserId());
        if (efbCheckStarted) {
            stopCheckEfbControl();
        }
        clearRetry();
        tokenParams.reset();
        streamInfos.clear();
        remoteScalingType.clear();
        audioInspireInfoMap.clear();
        cameraManager.releaseMultiCapture();
        roomVideoMode = 2;
        // Removes this service's own Runnable from the thread so it does not run after leaving.
        serviceThread.removeCallback(this);
        //控制线程监控开关
        startTaskMonitor(false);

        // Logs are flushed before the report stops, so the exit sequence is captured.
        HiCloudLog.flush();
        logReport.stop();
    }

    private void startTaskMonitor(boolean enable) {
        // The thread monitor is switched only when the "m_tmjim" configuration flag is true;
        // otherwise enable is ignored.
        boolean bTmjim = HiCloudConfiguration.sharedInstance().getBooleanParameter("m_tmjim");
        if (bTmjim) {
            if (enable) {
                HiCloudThreadHelper.startMonitor();
            } else {
                HiCloudThreadHelper.stopMonitor();
            }
        }
    }

    private void sendMessageTo(List<String> userIds, String message) {
        // A null list is sent as an empty list. Outside an entered room the message is dropped
        // without notice.
        if (userIds == null) {
            userIds = new ArrayList<>();
        }
        if (isRoomEntered()) {
            signalingClient.sendMessageTo(getLocalUserId(), userIds, message);
        }
    }

}
