package com.zalmevik.hirtc.android.kit;

import android.content.Context;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2;
import com.zalmevik.hirtc.android.kit.engine.HiCloudUtils;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraCapturer;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.hirtc.android.kit.utils.PermissionUtil;
import com.zalmevik.hirtc.android.kit.utils.ResourceHelper;
import com.zalmevik.logreport.LogReportConst;
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import com.zalmevik.room.HiCloudRoomClient;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Engine that implements both the V1 and V2 APIs and receives room, signaling, stream, network,
 * audio, USB and camera events. Events are forwarded to eventHandler and eventHandlerV2, each only
 * when set. Most state changes are posted to serviceThread.
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2,
        HiCloudRoomCallback,
        SignalingEvents, BaseStreamEvents,
        HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook,
        ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback,
        AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback,
        CameraEventsHandler, PeerConnectionManager.IHiCloudRTCAudioVolumeCallback,
        Runnable {
    private static final String TAG = "HiCloudService";
    // timestamp tag
    private static final String TS_TAG = "HC_TIME";

    /**
     * 30 * 1000 = 30000 minimum and 3 * 1000 * 1000 = 3000000 default video bandwidth.
     */
    private static final int MIN_VIDEO_BANDWIDTH = 30 * 1000;
    private static final int DEFAULT_VIDEO_BANDWIDTH = 3 * 1000 * 1000;

    /**
     * Reconnect delay: 5 * 1000 = 5000.
     */
    private static final int DEFAULT_RE_CONNECT_INTERNAL = 5 * 1000;

    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    private final LogReportInterface logReport = SingletonLogReport.Get();
    private final HiCloudThreadHelper serviceThread;
    private final HiCloudAudioManager audioManager;
    private final HiCloudCameraManager cameraManager;
    private final HiCloudMediaProjectionManager projectionManager;
    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudUsbDevice mUsbDevice;
    private final HiCloudSignalingClient signalingClient;
    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    private final Map<String, Runnable> retryRunnable = new HashMap<>();
    private boolean connectionLostNotify = false;
    private final HiCloudStatistics hiCloudStatistics;
    private ConcurrentHashMap<String, HiCloudRTCBase.VideoFillMode> remoteScalingType = new ConcurrentHashMap<>();
    private boolean muteAllRemote = false;
    // Get the configuration interval for checking whether efb is effective
    private int getCheckEfbControlInterval = 100;
    private boolean isMuteLocalAudioChecked = false;
    private boolean efbCheckStarted = false;
    private boolean efbNeedCheck = false;
    private int localVideoMode = 2;
    private int roomVideoMode = 2;
    private final HashMap<String, AudioInspireInfo> audioInspireInfoMap = new HashMap<>();
    private final LocalAudioInfo localUserAudioInfo = new LocalAudioInfo();
    boolean enableNotifyLocalUserSpeaking = true;
    private boolean effectResourceReady = false;
    private final String CONFIG_FILE = "config.json";

    private final HiCloudNetworkMonitor networkMonitor;
    private final HiCloudRoomClient tokenServiceClient;
    private final ResourceHelper resourceHelper;
    private int rttSignaling = -1;
    private boolean isMultiStreamMode = false;
    private boolean cameraSwitching = false;

    private int checkEfbControlInterval;

    private static String getVersionPrint() {
        return "version:1.1.9_MultiStream buildTime:2025-09-29 05:53:39 commit:19a44136 ReportVersion:1.1.9_MultiStream";
    }

    private static String getNativeVersion() {
        return "nativeVersion:" + HiCloudUtils.nativeGetBuildCommit() +
                " buildTime:" + HiCloudUtils.nativeGetBuildTime();
    }

    public HiCloudService(Context context) {
        HiCloudLog.sharedInstance();
        HiCloudThreadHelper.enableTaskMonitor(true);
        // The thread helper is initialized before serviceThread is constructed from it.
        HiCloudThreadHelper.initialize();
        final SharedRuntime runtime = SharedRuntime.sharedInstance();
        // The app context is stored before networkMonitor reads it back from the runtime.
        runtime.setAppContext(context);
        serviceThread = new HiCloudThreadHelper("HiCloudService");
        final HiCloudConfiguration conf = HiCloudConfiguration.sharedInstance();
        try {
            // If the asset cannot be read or parsed, conf.load() falls back to default data.
            InputStream inputStream = context.getAssets().open(CONFIG_FILE);
            conf.load(inputStream);
            inputStream.close();
        } catch (IOException | JSONException e) {
            conf.load();
            HiCloudLog.d(TAG, "load config file failed, use default data instead");
        }
        // These keys are registered only after the configuration has been loaded.
        conf.addConfigurationCallback("m_tmjim", this);
        conf.addConfigurationCallback("m_si", this);
        conf.addConfigurationCallback("a_efb", this);
        // start audio
        audioManager = HiCloudAudioManager.sharedInstance(serviceThread);
        audioManager.setAudioDeviceEventCallback(new HiCloudAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(HiCloudRTCBase.AudioDeviceEx audioDevice) {
                HiCloudLog.d(TAG, "onAudioManagerDevicesChanged: " + audioDevice);
                if (eventHandler != null) {
                    eventHandler.onAudioDeviceChanged(audioDevice);
                }
                if (eventHandlerV2 != null) {
                    eventHandlerV2.onAudioDeviceChanged(audioDevice);
                }
            }

            @Override
            public void onAudioDeviceDisconnected(HiCloudRTCBase.AudioDevice oldDevice, HiCloudRTCBase.AudioDevice newDevice) {
                HiCloudLog.d(TAG, "onAudioDeviceDisconnected: " + oldDevice + " -> " + newDevice);
                if (eventHandler != null) {
                    eventHandler.onAudioDeviceDisconnected(oldDevice, newDevice);
                }
                if (eventHandlerV2 != null) {
                    eventHandlerV2.onAudioDeviceDisconnected(oldDevice, newDevice);
                }
            }
        });
        // start video
        cameraManager = new HiCloudCameraManager(this);
        projectionManager = new HiCloudMediaProjectionManager();
        peerConnectionManager = new PeerConnectionManager(this, this, this, null);
        // The status arrives off the service thread and is re-posted. Only a failed initialization
        // is reported; success is silent.
        peerConnectionManager.setEffectModuleStatus((status) -> serviceThread.postRunnable(() -> {
            if (!status) {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_VIDEO_EFFECT_FAIL,
                        "failed to initialize effect module, please check effect authorization!!!");
            }
        }));
        peerConnectionManager.setAudioVolumeCallback(this);
        peerConnectionManager.enablePlaybackAudioCapture(projectionManager);
        hiCloudStatistics = new HiCloudStatistics(this);
        resourceHelper = new ResourceHelper(this::setEffectResourceReady);
        // The result arrives asynchronously through setEffectResourceReady.
        resourceHelper.checkResource();
        // start signaling
        mUsbDevice = new HiCloudUsbDevice(this);
        signalingClient = new HiCloudSignalingClient(this);
        networkMonitor = new HiCloudNetworkMonitor(runtime.getAppContext(), this, serviceThread);
        tokenServiceClient = new HiCloudRoomClient();

        // initialize log report module
        logReport.setLogCallback((level, msg) -> {
            // Levels 2, 3 and 4 map to info, warn and error. Any other level is dropped.
            if (level == 2) {
                HiCloudLog.i(TAG, msg);
            } else if (level == 3) {
                HiCloudLog.w(TAG, msg);
            } else if (level == 4) {
                HiCloudLog.e(TAG, msg);
            }
        });
    }

    @Override
    public void run() {
        // reconnect to backend server if disconnected
        if (!TextUtils.isEmpty(tokenParams.serviceId) &&
                !TextUtils.isEmpty(tokenParams.serviceKey) &&
                !TextUtils.isEmpty(tokenParams.userId) &&
                !TextUtils.isEmpty(tokenParams.meetingId)) {
            startGetRoomToken(tokenParams.serviceId,
                    tokenParams.meetingId,
                    tokenParams.userId,
                    tokenParams.serviceKey);
            HiCloudLog.i(TAG, "signal client disconnected, delay and retry");
        }
    }

    @Override
    public void onNotifyAudioVolume(HiCloudRTCBase.AudioFrame audioFrame, boolean muteFlag) {
        // Muted frames are dropped here, before anything is posted, so no speaking level is
        // computed while muted.
        if(muteFlag) {
            return;
        }
        // The room check and the speaking notification run on serviceThread, the same thread that
        // changes room state.
        serviceThread.postRunnable(() -> {
            if (isRoomEntered()) {
                // The count passed is the per-channel sample count: bytes / (bitDepth * channel),
                // e.g. 960 / (2 * 1) = 480. bitDepth and channel must be nonzero, or the integer
                // division throws on the service thread.
                notifyLocalUserSpeaking(audioFrame.data, (audioFrame.data.length / (audioFrame.bitDepth * audioFrame.channel)), audioFrame.bitDepth);
            }
        });
    }

    @Override
    public void onUsbChanged(int deviceId, boolean plugIn, HiCloudRTCBase.DeviceType deviceType) {
        HiCloudLog.d(TAG, "Test onUsbChanged plugIn=" + plugIn + ",deviceType=" + deviceType +
                ",deviceId:" + deviceId);
        serviceThread.postRunnable(() -> {
            switch (deviceType) {
                case CameraMic:
                    // Unplug events do not say which device was removed, so only a warning is
                    // raised and streaming is not stopped here.
                    if (!plugIn) {
                        reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_LOCAL_MEDIA_STREAM_STOPPED,
                                "stop media streaming if it is started because system dose not recognize which device is unpluged:HiCloudRTCDeviceTypeCameraMic");
                    } else {
                        setDeviceIdForCameraPlugin();
                    }
                    break;
                case Camera:
                    if (!plugIn) {
                        reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_LOCAL_MEDIA_STREAM_STOPPED,
                                "stop media streaming if it is started because system dose not recognize which device is unpluged:HiCloudRTCDeviceTypeCamera");
                    } else {
                        setDeviceIdForCameraPlugin();
                    }
                    break;
                case Mic:
                    if (!plugIn) {
                        reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_LOCAL_MEDIA_STREAM_STOPPED,
                                "stop media streaming if it is started because system dose not recognize which device is unpluged");
                    }
                    break;
                default:
                    break;
            }
            if (eventHandler != null) {
                eventHandler.onDeviceChange(String.valueOf(deviceId),
                        deviceType,
                        plugIn ? HiCloudRTCBase.DeviceState.Add
                                : HiCloudRTCBase.DeviceState.Remove);
            }
            // The first handler gets every device change. The V2 handler gets it only in
            // multi-stream mode.
            if (isMultiStreamMode()) {
                if (eventHandlerV2 != null) {
                    eventHandlerV2.onDeviceChange(String.valueOf(deviceId),
                            deviceType,
                            plugIn ? HiCloudRTCBase.DeviceState.Add
                                    : HiCloudRTCBase.DeviceState.Remove);
                }
            }
        });
    }

    private void setDeviceIdForCameraPlugin() {
        HiCloudStreamParameters mainParams = findLocalStreamParameters(true);
        // Operator precedence groups this as null || (!previewed && !started). A plugged-in camera
        // never changes the selection while the main stream is previewing or publishing.
        if (mainParams == null || !mainParams.isVideoPreviewed() && !mainParams.isVideoStarted()) {
            int currentId = cameraManager.getCurrentCameraId();
            // Reset only when the stored index falls outside [0, getCount()). For example, with 2
            // cameras, index 2 or -1 triggers a reset and index 1 does not.
            if (currentId < 0 || currentId >= cameraManager.getCount()) {
                // no device is selected or device already not exist
                resetCameraId();
            }
        }
    }

    private void resetCameraId() {
        int targetId = cameraManager.getDefaultCameraIndex();
        // A negative default index means no camera is available, so the current selection is left
        // as it is.
        if (targetId >= 0) {
            cameraManager.switchCamera(targetId);
        }
    }

    // multi-stream variant of resetCameraId
    private void resetMultiCameraId(String tag) {
        int targetId = cameraManager.getDefaultCameraIndex();
        if (targetId >= 0) {
            cameraManager.switchMultiCamera(targetId, tag);
        }
    }

    private void setEffectResourceReady(boolean isReady) {
        // ResourceHelper may call back on another thread. The call re-posts itself so that the
        // field write and the handler call always happen on serviceThread.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> setEffectResourceReady(isReady));
            return;
        }
        HiCloudLog.d(TAG, "setEffectResourceReady:" + isReady);
        effectResourceReady = isReady;
        // Only the first event handler receives this notification.
        if (eventHandler != null) {
            eventHandler.onEffectResourceReady(isReady);
        }
    }

    private boolean startLocalPreviewInternal(HiCloudVideoView videoView, boolean isMainStream,
                                              boolean isNotify) {
        HiCloudLog.w(TAG, "startLocalPreviewInternal isMain:" + isMainStream);
        HiCloudCapture targetCapture = cameraManager.getCapture(isMainStream);
        // Only the main stream gets a default capture created on demand. A missing auxiliary
        // capture makes the call return false.
        if (targetCapture == null && isMainStream) {
            cameraManager.enableDefaultMainStream();
            targetCapture = cameraManager.getCapture(isMainStream);
        }
        if (targetCapture == null) {
            HiCloudLog.w(TAG, "startLocalPreviewInternal no available capture found:" + isMainStream);
            return false;
        }
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(isMainStream);
        // If the preview is already running, the call returns true without re-checking permissions
        // and without attaching videoView.
        if (!targetParams.isVideoPreviewed()) {
            // The camera presence and permission checks apply only to camera captures. Other
            // capture types skip them.
            if (targetCapture instanceof CameraCapturer) {
                // The default camera is chosen before the check below, which still fails if no
                // default exists.
                if (cameraManager.getCurrentCameraId() < 0) {
                    resetCameraId();
                }
                if (cameraManager.getCount() <= 0 || cameraManager.getCurrentCameraId() < 0) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_EXIST,
                            "no camera found, please check");
                    logReportLocalStreamError(true, "2",
                            LogReportConst.ErrorCode.CAPTURER.key(),
                            "not exist");
                    return false;
                }
                if (!PermissionUtil.hasPermission("android.permission.CAMERA")) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_AUTHORIZED,
                            "please apply camera recording right first!");
                    logReportLocalStreamError(true, "2",
                            LogReportConst.ErrorCode.CAPTURER.key(),
                            "unauthorized");
                    return false;
                }
            }
            peerConnectionManager.startLocalPreview(targetCapture, videoView, this, targetParams.getLabel(), isMainStream);
            peerConnectionManager.setLocalViewMode(isMainStream, targetParams.getDisplayMode());
            peerConnectionManager.setLocalViewMirror(isMainStream, targetParams.isRenderMirror());
            // With isNotify false, the capture and renderer start but the previewed flag stays
            // unset and nothing is reported. The preview is then not seen as running.
            if (isNotify) {
                targetParams.setVideoPreviewed(true);
                reportLocalVideoStatus(isMainStream, true);
            }
        }
        return true;
    }

    private boolean startLocalPreviewInternal(HiCloudVideoView videoView, boolean isMainStream, String tag, HiCloudRTCBase.StreamType streamType) {
        HiCloudLog.d(TAG, "startLocalPreviewInternal tag:" + tag);
        // A null tag cannot identify a stream, so no preview is started.
        if (tag == null) {
            return false;
        }
        HiCloudCapture targetCapture = cameraManager.getCapture(tag, streamType);
        // A default capture is created on demand only for the Camera stream type. Other stream
        // types need an existing capture.
        if (targetCapture == null && HiCloudRTCBase.StreamType.Camera == streamType) {
            cameraManager.enableDefaultMultiStream(tag);
            targetCapture = cameraManager.getCapture(tag, streamType);
        }
        if (targetCapture == null) {
            HiCloudLog.w(TAG, "startLocalPreviewInternal no available capture found:" + tag);
            return false;
        }
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(tag, streamType);
        String label = targetParams.getLabel();
        if (!targetParams.isVideoPreviewed()) {
            if (targetCapture instanceof CameraCapturer) {
                if (cameraManager.getCurrentMultiCameraId(tag) < 0) {
                    resetMultiCameraId(tag);
                }
                if (cameraManager.getCount() <= 0 || cameraManager.getCurrentMultiCameraId(tag) < 0) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_EXIST,
                            "no camera found, please check");
                    logReportLocalStreamError(label, "2",
                            LogReportConst.ErrorCode.CAPTURER.key(),
                            "not exist");
                    return false;
                }
                if (!PermissionUtil.hasPermission("android.permission.CAMERA")) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_AUTHORIZED,
                            "please apply camera recording right first!");
                    logReportLocalStreamError(label, "2",
                            LogReportConst.ErrorCode.CAPTURER.key(),
                            "unauthorized");
                    return false;
                }
            }
            peerConnectionManager.startLocalPreview(targetCapture, videoView, this, targetParams.getLabel(), tag, streamType);
            peerConnectionManager.setLocalViewMode(label, targetParams.getDisplayMode());
            peerConnectionManager.setLocalViewMirror(label, targetParams.isRenderMirror());

            // The previewed flag and status report depend on isMainStream. The publish path passes
            // false so the capture runs without being marked as previewed.
            if (isMainStream) {
                targetParams.setVideoPreviewed(true);
                reportLocalVideoStatus(true, tag);
            }
        }
        return true;
    }

    /**
     * If no parameters exist for the stream, nothing is stopped.
     */
    private void stopLocalPreviewInternal(boolean isMainStream) {
        HiCloudLog.d(TAG, "stopLocalPreviewInternal, isMain:" + isMainStream);
        HiCloudStreamParameters targetParams = findLocalStreamParameters(isMainStream);
        if (targetParams != null) {
            if (targetParams.isVideoPreviewed()) {
                // Preview and published video share one track, so only the preview is stopped
                // here.
                peerConnectionManager.stopLocalPreview(isMainStream);
                targetParams.setVideoPreviewed(false);
                reportLocalVideoStatus(isMainStream, false);
            }
            // This runs whether or not a preview was stopped above, so a capture that was started
            // only for publishing is also released once video is no longer started.
            if (!targetParams.isVideoStarted()) {
                // preview and one video track is shared, don't stop video capture
                // if video is still capturing
                peerConnectionManager.stopLocalVideoCapture(isMainStream);
            }
        }
    }

    private void stopLocalPreviewInternal(String tag) {
        HiCloudLog.d(TAG, "stopLocalPreviewInternal, tag:" + tag);
        // Stream parameters are looked up by the local user id and tag.
        HiCloudStreamParameters targetParams = findUserStreamParameters(getLocalUserId(), tag);
        if (targetParams != null) {
            String label = targetParams.getLabel();
            if (targetParams.isVideoPreviewed()) {
                peerConnectionManager.stopLocalPreview(label);
                targetParams.setVideoPreviewed(false);
                reportLocalVideoStatus(false, tag);
            }
            if (!targetParams.isVideoStarted()) {
                // preview and one video track is shared, don't stop video capture
                // if video is still capturing
                peerConnectionManager.stopLocalVideoCapture(label);
            }
        }
    }

    private void publishLocalVideoInternal(boolean isMainStream, String role) {
        HiCloudLog.d(TAG, "publishLocalVideoInternal:" + role + ", isMain:" + isMainStream);
        if (!isRoomEntered()) {
            HiCloudLog.d(TAG, "publishLocalVideoInternal: please enter room first");
            return;
        }
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(isMainStream);
        // Publishing is idempotent. A second call while started returns without touching signaling
        // or media.
        if (targetParams.isVideoStarted()) {
            HiCloudLog.w(TAG, "publishLocalVideoInternal already published:" + role);
            return;
        }
        if (!targetParams.isVideoPreviewed()) {
            if (!startLocalPreviewInternal(null, true, false)) {
                return;
            }
        }
        // Both flags are set before targetParams is passed to updateVideoInfo and localMediaStart.
        targetParams.setVideoStarted(true);
        targetParams.setLocalVideoMuteStatus(false);
        Map<String, String> roomUpdate = new HashMap<>();
        updateVideoInfo(roomUpdate, targetParams, role);
        // If updateVideoInfo added nothing, no stream info update is sent.
        if (roomUpdate.size() > 0) {
            updateUserDefinedStreamInfo(roomUpdate);
        }
        localMediaStart(targetParams);
    }

    private void publishLocalVideoInternal(String role, String tag, HiCloudRTCBase.StreamType streamType, int[] simulcastLayers) {
        HiCloudLog.d(TAG, "publishLocalVideoInternal info:" + role + ", tag:" + tag + ", type:" + streamType + ", encodingParameters:" + Arrays.toString(simulcastLayers));
        // A null tag is rejected before the room check, so it is logged as an error even outside a
        // room.
        if (tag == null) {
            HiCloudLog.e(TAG, "publishLocalVideoInternal Error, tag is null!");
            return;
        }
        if (!isRoomEntered()) {
            HiCloudLog.d(TAG, "publishLocalVideoInternal: please enter room first");
            return;
        }
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(tag, streamType);
        if (targetParams.isVideoStarted()) {
            HiCloudLog.w(TAG, "publishLocalVideoInternal already published:" + role);
            return;
        }
        // A capture must be running before publishing. If it cannot start (no camera, no
        // permission, no capture), nothing is marked started.
        if (!targetParams.isVideoPreviewed()) {
            if (!startLocalPreviewInternal(null, false, tag, streamType)) {
                return;
            }
        }
        targetParams.setVideoStarted(true);
        targetParams.setLocalVideoMuteStatus(false);
        Map<String, String> roomUpdate = new HashMap<>();
        updateVideoInfo(roomUpdate, targetParams, role);
        if (!roomUpdate.isEmpty()) {
            updateUserDefinedStreamInfo(roomUpdate);
        }
        // simulcastLayers is passed to the media start unchanged and may be null.
        localMediaStart(targetParams, simulcastLayers);
    }

}
