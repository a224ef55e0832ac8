/*
 * Runs a real-time audio/video room engine. Most public calls are posted to one worker thread,
 * serviceThread. On that thread they read and change the token state in tokenParams and the
 * per-user stream entries in streamInfos. There are two API families. Dual-stream calls pick a
 * user's camera (main) or sub stream with a boolean. Multi-stream calls pick a stream by tag, and
 * addCallback or addCallbackV2 chooses which family is accepted. Entering a room first fetches a
 * token, then connects signaling. Publish and subscribe requests go out through signaling, their
 * replies create peer connections in PeerConnectionManager, and connection events come back here
 * to be passed to the registered handlers.
 */
package com.zalmevik.hirtc.android.kit;

import android.content.Context;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRole;
import com.zalmevik.hirtc.android.kit.engine.HiCloudUtils;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraCapturer;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.dataMessage.DataMessageChunkPacket;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.hirtc.android.kit.utils.PermissionUtil;
import com.zalmevik.hirtc.android.kit.utils.ResourceHelper;
import com.zalmevik.logreport.DeviceType;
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
import java.nio.ByteBuffer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import java.io.File;
import android.os.SystemClock;
import java.util.UUID;
import java.util.Iterator;
import android.util.Pair;
import org.webrtc.PeerConnection;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import android.Manifest;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStartErrorCode;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackStartErrorCode;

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
     * Equals 30000, the same value that sendPublish uses as the floor for the summed minimum
     * bitrate of a publication.
     */
    private static final int MIN_VIDEO_BANDWIDTH = 30 * 1000;
    /**
     * Equals 3000000, the same value doSubscribe uses as the incoming bitrate limit when the room
     * reports a maxVideoBW of 0.
     */
    private static final int DEFAULT_VIDEO_BANDWIDTH = 3 * 1000 * 1000;

    /**
     * Equals 5000, the same delay that retryGetToken uses before the next token request.
     */
    private static final int DEFAULT_RE_CONNECT_INTERNAL = 5 * 1000;

    /**
     * Set and cleared on serviceThread by addCallback, removeCallback and dispose. Notification
     * code checks it for null before each call, because a room can run with only the V2 handler
     * registered, or with none.
     */
    private HiCloudRTCEventHandler eventHandler; // 通话回调
    /**
     * EventHandle V2
     */
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    /**
     * Shared log-report singleton. The constructor points its log callback at HiCloudLog.
     * enterRoom, updateQosReportInfo and enableQosReport update its room, user and device fields,
     * and exitRoomInternal stops it.
     */
    private final LogReportInterface logReport = SingletonLogReport.Get();
    // 服务线程
    private final HiCloudThreadHelper serviceThread;
    /**
     * Shared audio manager bound to serviceThread. Its device-change callbacks are forwarded to
     * both handlers. dispose destroys it through HiCloudAudioManager.destroyInstance.
     */
    private final HiCloudAudioManager audioManager;
    /**
     * Source of local captures for main, sub and tagged streams, and holder of the current camera
     * index. getCameraDevicesList also returns it as the camera device collection.
     */
    private final HiCloudCameraManager cameraManager; // 视频采集工具类
    /**
     * Screen-capture source used by the sub stream or by a tagged screen stream. stopLocalSubview,
     * exitRoomInternal and a null projection intent release it.
     */
    private final HiCloudMediaProjectionManager projectionManager;
    /**
     * Owns the capture tracks, local and remote views and peer connections, and addresses them by
     * the stream label. This class receives its connection, audio volume and effect callbacks.
     */
    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudUsbDevice mUsbDevice; // USB 设备管理类
    /**
     * Signaling channel for the room. Requests such as publish, subscribe and attribute updates go
     * out through it, and its events come back through the SignalingEvents methods on this class.
     */
    private final HiCloudSignalingClient signalingClient;
    /**
     * Session identity and state. isRoomIdle tests userId, meetingId and privateID together.
     * isRoomEntered tests only privateID, which onConnectedToRoom sets. exitRoomInternal resets
     * the whole object.
     */
    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();
    /**
     * One entry per user, the local user included; each entry holds that user's stream parameters.
     * A plain ArrayList with no locking. The code shown reads it only inside work running on
     * serviceThread.
     */
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    /**
     * Delayed retry tasks keyed by the id passed to onServerError. onServerError schedules no
     * second retry while a key is present. stopRetry and clearRetry cancel the queued task and
     * remove its key.
     */
    private final Map<String, Runnable> retryRunnable = new HashMap<>();
    /**
     * Set to true once a channel disconnect has been reported to the handlers while the room was
     * not idle. Cleared on the next successful connection after recovery is reported. It also picks
     * the reason passed to onExitRoom.
     */
    private boolean connectionLostNotify = false;
    /**
     * Periodic statistics collector, constructed with this service as its StatisticsHook. Streams
     * feed it context, mute state and errors, and their entries are dropped when a connection
     * closes.
     */
    private final HiCloudStatistics hiCloudStatistics;
    /**
     * Keyed by user id or label concatenated with the isMain flag, e.g. "u1" and true give
     * "u1true", so main and sub streams of one user keep separate fill modes. This map is
     * concurrent, unlike streamInfos.
     */
    private ConcurrentHashMap<String, HiCloudRTCBase.VideoFillMode> remoteScalingType = new ConcurrentHashMap<>();
    // is mute remote audio by default
    private boolean muteAllRemote = false;
    // Get the configuration interval for checking whether efb is effective
    private int getCheckEfbControlInterval = 100;
    /**
     * Set once onAudioHowling has been sent during the current check, so the handler hears it only
     * once. It is cleared when local main audio is muted or unmuted and when checking starts or
     * stops.
     */
    private boolean isMuteLocalAudioChecked = false;
    /**
     * True while checkEfbControl keeps rescheduling itself. stopCheckEfbControl clears it, and the
     * next scheduled run then ends the loop.
     */
    private boolean efbCheckStarted = false;
    /**
     * Gates the howling test inside checkEfbControl. Muting local main audio clears it, and
     * unmuting sets it again after a 100 delay.
     */
    private boolean efbNeedCheck = false;
    // 本端编码质量的质量模式
    private int localVideoMode = 2;
    // 当前房间内视频质量的模式
    private int roomVideoMode = 2;
    /**
     * Per-label speaking state for camera streams. onSimpleAudioStatsReport uses it to mark at
     * most one stream as inspired. An entry is removed when its camera stream is unpublished or
     * unsubscribed, and the map is emptied on exit.
     */
    private final HashMap<String, AudioInspireInfo> audioInspireInfoMap = new HashMap<>();
    /**
     * Timestamps used by notifyLocalUserSpeaking to detect speech while the local main mic is
     * muted. enterRoom zeroes them.
     */
    private final LocalAudioInfo localUserAudioInfo = new LocalAudioInfo();
    /**
     * Allows one onLocalUserSpeaking notice per muted period. It is cleared after the notice fires
     * and set again when the mic is unmuted or a room is entered.
     */
    boolean enableNotifyLocalUserSpeaking = true;
    /**
     * Last readiness reported by ResourceHelper. addCallback replays true to a handler registered
     * after the resources became ready.
     */
    private boolean effectResourceReady = false;
    /**
     * Asset read by the constructor. If the asset is missing or is not valid JSON, the
     * configuration loads its defaults instead.
     */
    private final String CONFIG_FILE = "config.json";

    /**
     * Reports network type and connectivity changes to onNetworkChanged. It is given
     * serviceThread, and dispose releases it.
     */
    private final HiCloudNetworkMonitor networkMonitor;
    /**
     * Requests room tokens. Answers arrive in onGetRoomToken and are matched against
     * tokenParams.reqId.
     */
    private final HiCloudRoomClient tokenServiceClient;
    private final ResourceHelper resourceHelper;
    /**
     * Latest signaling round-trip time from onRttUpdate, or -1 until one arrives. onStatistics
     * copies it into each statistics object.
     */
    private int rttSignaling = -1;
    /**
     * Selects which API family is accepted: addCallback sets it false and addCallbackV2 sets it
     * true. It is written on serviceThread, but the public methods read it on the calling thread
     * before they post work.
     */
    private boolean isMultiStreamMode = false;
    /**
     * True from a camera switch until onFirstFrameAvailable. While it is true, setLocalViewMirror
     * on a camera capture only stores the mirror flag, and the first new frame applies it.
     */
    private boolean cameraSwitching = false;

    /**
     * Delay between checkEfbControl runs, copied from the argument of startCheckEfbControl.
     * onConnectedToRoom passes getCheckEfbControlInterval, which starts at 100.
     */
    private int checkEfbControlInterval;

    /**
     * Build identification text. enterRoom and exitRoom log it next to getNativeVersion.
     */
    private static String getVersionPrint() {
        return "version:1.1.9_MultiStream buildTime:2025-09-29 05:53:39 commit:19a44136 ReportVersion:1.1.9_MultiStream";
    }

    /**
     * Combines the commit and build time reported by the native library through HiCloudUtils, for
     * the same enter and exit logs.
     */
    private static String getNativeVersion() {
        return "nativeVersion:" + HiCloudUtils.nativeGetBuildCommit() +
                " buildTime:" + HiCloudUtils.nativeGetBuildTime();
    }

    /**
     * Order matters here. Logging and the thread helper are set up first. The app context is
     * stored in SharedRuntime, and the network monitor later reads it from there. The
     * configuration is loaded before change callbacks are registered on it. Constructing the
     * service does not enter a room; enterRoom does that.
     */
    public HiCloudService(Context context) {
        HiCloudLog.sharedInstance();
        HiCloudThreadHelper.enableTaskMonitor(true);
        HiCloudThreadHelper.initialize();
        final SharedRuntime runtime = SharedRuntime.sharedInstance();
        runtime.setAppContext(context);
        serviceThread = new HiCloudThreadHelper("HiCloudService");
        final HiCloudConfiguration conf = HiCloudConfiguration.sharedInstance();
        // The asset configuration is tried first. On IOException or JSONException the no-argument
        // conf.load() is used instead, and only a debug log records the fallback.
        try {
            try (InputStream inputStream = context.getAssets().open(CONFIG_FILE)) {
                conf.load(inputStream);
            }
        } catch (IOException | JSONException e) {
            conf.load();
            HiCloudLog.d(TAG, "load config file failed, use default data instead");
        }
        // This service is registered as the ChangeCallback for these three keys. onChanged only
        // logs, so the new values take effect wherever the keys are next read.
        conf.addConfigurationCallback("m_tmjim", this);
        conf.addConfigurationCallback("m_si", this);
        conf.addConfigurationCallback("a_efb", this);
        // start audio
        audioManager = HiCloudAudioManager.sharedInstance(serviceThread);
        // Device events are forwarded to both handlers right inside the callback, without being
        // posted to serviceThread first.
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
        // The effect-module status is moved onto serviceThread. A false status raises
        // ERR_VIDEO_EFFECT_FAIL, and a true status does nothing here.
        peerConnectionManager.setEffectModuleStatus((status) -> serviceThread.postRunnable(() -> {
            if (!status) {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_VIDEO_EFFECT_FAIL,
                        "failed to initialize effect module, please check effect authorization!!!");
            }
        }));
        peerConnectionManager.setAudioVolumeCallback(this);
        // Hands the projection manager to the peer connection manager so that playback audio
        // capture can use it.
        peerConnectionManager.enablePlaybackAudioCapture(projectionManager);
        hiCloudStatistics = new HiCloudStatistics(this);
        // ResourceHelper reports readiness through setEffectResourceReady, which hops onto
        // serviceThread. checkResource starts that check during construction.
        resourceHelper = new ResourceHelper(this::setEffectResourceReady);
        resourceHelper.checkResource();
        // start signaling
        mUsbDevice = new HiCloudUsbDevice(this);
        signalingClient = new HiCloudSignalingClient(this);
        networkMonitor = new HiCloudNetworkMonitor(runtime.getAppContext(), this, serviceThread);
        tokenServiceClient = new HiCloudRoomClient();

        // initialize log report module
        logReport.setLogCallback((level, msg) -> {
            // Log-report levels 2, 3 and 4 map to info, warning and error. Any other level is not
            // forwarded to HiCloudLog.
            if (level == 2) {
                HiCloudLog.i(TAG, msg);
            } else if (level == 3) {
                HiCloudLog.w(TAG, msg);
            } else if (level == 4) {
                HiCloudLog.e(TAG, msg);
            }
        });
    }

    /**
     * Runnable used for token retries: retryGetToken posts this service itself with a delay, and
     * exitRoomInternal removes it. A new token request is made only while serviceId, serviceKey,
     * userId and meetingId are all non-empty. That holds from enterRoomInternal until
     * tokenParams.reset.
     */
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
        // Frames flagged as muted are dropped on the calling thread, before any work is posted.
        if(muteFlag) {
            return;
        }
        serviceThread.postRunnable(() -> {
            if (isRoomEntered()) {
                // Sample count is data.length / (bitDepth * channel). A 1920-byte frame with
                // bitDepth 2 and 2 channels gives 480, and bitDepth is passed on as the bytes per
                // sample.
                notifyLocalUserSpeaking(audioFrame.data, (audioFrame.data.length / (audioFrame.bitDepth * audioFrame.channel)), audioFrame.bitDepth);
            }
        });
    }

    /**
     * Runs on serviceThread. An unplugged camera, camera-mic or mic raises
     * WARNING_LOCAL_MEDIA_STREAM_STOPPED. A plugged-in camera or camera-mic may reselect the
     * camera. Both handlers then receive onDeviceChange, the V2 handler only in multi-stream mode.
     */
    @Override
    public void onUsbChanged(int deviceId, boolean plugIn, HiCloudRTCBase.DeviceType deviceType) {
        HiCloudLog.d(TAG, "Test onUsbChanged plugIn=" + plugIn + ",deviceType=" + deviceType +
                ",deviceId:" + deviceId);
        serviceThread.postRunnable(() -> {
            switch (deviceType) {
                case CameraMic:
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
            // The V2 handler gets device changes only in multi-stream mode, while the classic
            // handler gets them whenever it is set.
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

    /**
     * Changes the camera only when the main stream is neither previewing nor publishing, or has no
     * entry yet, so a running capture keeps its camera.
     */
    private void setDeviceIdForCameraPlugin() {
        HiCloudStreamParameters mainParams = findLocalStreamParameters(true);
        if (mainParams == null || !mainParams.isVideoPreviewed() && !mainParams.isVideoStarted()) {
            int currentId = cameraManager.getCurrentCameraId();
            // An index below 0 or at or above getCount() no longer names a camera. For example,
            // with 2 cameras an index of 2 is replaced by the default.
            if (currentId < 0 || currentId >= cameraManager.getCount()) {
                // no device is selected or device already not exist
                resetCameraId();
            }
        }
    }

    /**
     * Switches to the default camera index. A negative default, meaning no camera was found,
     * leaves the current selection unchanged.
     */
    private void resetCameraId() {
        int targetId = cameraManager.getDefaultCameraIndex();
        if (targetId >= 0) {
            cameraManager.switchCamera(targetId);
        }
    }

    // multi-stream variant of resetCameraId
    private void resetMultiCameraId(String tag) {
        // Same as resetCameraId but only for the capture bound to the given tag. A negative
        // default leaves that tag's camera unchanged.
        int targetId = cameraManager.getDefaultCameraIndex();
        if (targetId >= 0) {
            cameraManager.switchMultiCamera(targetId, tag);
        }
    }

    /**
     * Re-posts itself when called off serviceThread, so effectResourceReady and eventHandler are
     * touched on one thread. Only the classic handler is told. addCallback replays true when the
     * resources are already ready.
     */
    private void setEffectResourceReady(boolean isReady) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> setEffectResourceReady(isReady));
            return;
        }
        HiCloudLog.d(TAG, "setEffectResourceReady:" + isReady);
        effectResourceReady = isReady;
        if (eventHandler != null) {
            eventHandler.onEffectResourceReady(isReady);
        }
    }

    /**
     * Returns false when no capture exists or a camera check fails. It returns true otherwise,
     * including when a preview was already running. Only CameraCapturer sources are checked for
     * camera count, selected id and CAMERA permission. With isNotify false, as
     * publishLocalVideoInternal calls it, the track starts without marking the stream previewed or
     * reporting status, so a later explicit preview still attaches a view.
     */
    private boolean startLocalPreviewInternal(HiCloudVideoView videoView, boolean isMainStream,
                                              boolean isNotify) {
        HiCloudLog.w(TAG, "startLocalPreviewInternal isMain:" + isMainStream);
        HiCloudCapture targetCapture = cameraManager.getCapture(isMainStream);
        // Only the main stream gets a default capture created on demand. A sub stream needs a
        // capture that was set up earlier, for example by projection or a custom source.
        if (targetCapture == null && isMainStream) {
            cameraManager.enableDefaultMainStream();
            targetCapture = cameraManager.getCapture(isMainStream);
        }
        if (targetCapture == null) {
            HiCloudLog.w(TAG, "startLocalPreviewInternal no available capture found:" + isMainStream);
            return false;
        }
        // Creates the local entry on first use. Fill mode and mirror stored on it earlier by the
        // setters are applied right after the preview starts.
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(isMainStream);
        if (!targetParams.isVideoPreviewed()) {
            if (targetCapture instanceof CameraCapturer) {
                // A negative id means no camera is selected yet, so the default is tried before
                // the existence check below.
                if (cameraManager.getCurrentCameraId() < 0) {
                    resetCameraId();
                }
                // Both conditions are checked again after the reset: no cameras at all, or a
                // default that could not be selected, ends with ERR_CAMERA_NOT_EXIST.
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
            // The display mode and mirror are applied after starting because they may have been
            // stored in targetParams before any view existed.
            peerConnectionManager.startLocalPreview(targetCapture, videoView, this, targetParams.getLabel(), isMainStream);
            peerConnectionManager.setLocalViewMode(isMainStream, targetParams.getDisplayMode());
            peerConnectionManager.setLocalViewMirror(isMainStream, targetParams.isRenderMirror());
            // Only a notified start marks the stream previewed. An unmarked start leaves
            // isVideoPreviewed false, so stopLocalPreviewInternal will not stop that view.
            if (isNotify) {
                targetParams.setVideoPreviewed(true);
                reportLocalVideoStatus(isMainStream, true);
            }
        }
        return true;
    }

    /**
     * Tag-based form. A null tag returns false, a Camera-type tag gets a default capture created
     * on demand, and the camera check uses the id bound to the tag. Here isMainStream decides
     * whether the stream is marked previewed and reported. The public startLocalPreview passes
     * true, and the publish path passes false.
     */
    private boolean startLocalPreviewInternal(HiCloudVideoView videoView, boolean isMainStream, String tag, HiCloudRTCBase.StreamType streamType) {
        HiCloudLog.d(TAG, "startLocalPreviewInternal tag:" + tag);
        if (tag == null) {
            return false;
        }
        HiCloudCapture targetCapture = cameraManager.getCapture(tag, streamType);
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

            // Status goes to the V2 handler, keyed by tag.
            if (isMainStream) {
                targetParams.setVideoPreviewed(true);
                reportLocalVideoStatus(true, tag);
            }
        }
        return true;
    }

    /**
     * Availability is reported only when a preview was running. The capture stops only for an
     * unpublished stream, so stopping the preview while publishing keeps the video going.
     */
    private void stopLocalPreviewInternal(boolean isMainStream) {
        HiCloudLog.d(TAG, "stopLocalPreviewInternal, isMain:" + isMainStream);
        HiCloudStreamParameters targetParams = findLocalStreamParameters(isMainStream);
        if (targetParams != null) {
            if (targetParams.isVideoPreviewed()) {
                peerConnectionManager.stopLocalPreview(isMainStream);
                targetParams.setVideoPreviewed(false);
                reportLocalVideoStatus(isMainStream, false);
            }
            if (!targetParams.isVideoStarted()) {
                // preview and one video track is shared, don't stop video capture
                // if video is still capturing
                peerConnectionManager.stopLocalVideoCapture(isMainStream);
            }
        }
    }

    /**
     * Tag form of the preview stop. The entry is looked up by local user and tag, and the label
     * addresses the view and capture.
     */
    private void stopLocalPreviewInternal(String tag) {
        HiCloudLog.d(TAG, "stopLocalPreviewInternal, tag:" + tag);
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

    /**
     * Needs an entered room and an unpublished stream. If no preview runs, the main camera capture
     * is started without notifying first, and a failure returns before any state changes. The
     * string named role is stored as the stream's user-defined info. localMediaStart then
     * publishes the stream or, if it is already published, sends its mute state.
     */
    private void publishLocalVideoInternal(boolean isMainStream, String role) {
        HiCloudLog.d(TAG, "publishLocalVideoInternal:" + role + ", isMain:" + isMainStream);
        if (!isRoomEntered()) {
            HiCloudLog.d(TAG, "publishLocalVideoInternal: please enter room first");
            return;
        }
        HiCloudStreamParameters targetParams = findOrCreateLocalStreamParameter(isMainStream);
        if (targetParams.isVideoStarted()) {
            HiCloudLog.w(TAG, "publishLocalVideoInternal already published:" + role);
            return;
        }
        // Publishing needs the capture track, so a hidden preview is started when the app has not
        // previewed. This call passes main regardless of isMainStream.
        if (!targetParams.isVideoPreviewed()) {
            if (!startLocalPreviewInternal(null, true, false)) {
                return;
            }
        }
        targetParams.setVideoStarted(true);
        targetParams.setLocalVideoMuteStatus(false);
        // The info change is sent through signaling only when it differs and the stream already
        // has a publish id. See updateVideoInfo.
        Map<String, String> roomUpdate = new HashMap<>();
        updateVideoInfo(roomUpdate, targetParams, role);
        if (roomUpdate.size() > 0) {
            updateUserDefinedStreamInfo(roomUpdate);
        }
        localMediaStart(targetParams);
    }

    /**
     * Tag form of publishing. A non-empty simulcastLayers array is passed to localMediaStart,
     * which uses it to choose the encoding layers for the publish.
     */
    private void publishLocalVideoInternal(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType streamType, int[] simulcastLayers) {
        HiCloudLog.d(TAG, "publishLocalVideoInternal info:" + userDefinedInfo + ", tag:" + tag + ", type:" + streamType + ", encodingParameters:" + Arrays.toString(simulcastLayers));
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
            HiCloudLog.w(TAG, "publishLocalVideoInternal already published:" + userDefinedInfo);
            return;
        }
        if (!targetParams.isVideoPreviewed()) {
            if (!startLocalPreviewInternal(null, false, tag, streamType)) {
                return;
            }
        }
        targetParams.setVideoStarted(true);
        targetParams.setLocalVideoMuteStatus(false);
        Map<String, String> roomUpdate = new HashMap<>();
        updateVideoInfo(roomUpdate, targetParams, userDefinedInfo);
        if (!roomUpdate.isEmpty()) {
            updateUserDefinedStreamInfo(roomUpdate);
        }
        // Layers are only used when a new publish is sent. An already published stream only gets
        // its mute state updated.
        localMediaStart(targetParams, simulcastLayers);
    }


    /**
     * Marks video stopped and muted. localMediaStop then sends the new mute state if audio or data
     * still run, or unpublishes otherwise. The capture stops only when no preview is using it.
     */
    private void unPublishLocalVideoInternal(boolean isMain) {
        HiCloudLog.d("HiCloudService", "unPublishLocalVideoInternal:" + isMain);

        final HiCloudStreamParameters parameters = findLocalStreamParameters(isMain);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "no local main stream to unPublish!!!");
            return;
        }

        if (!parameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "local main stream not published!!!");
            return;
        }

        parameters.setVideoStarted(false);
        parameters.setLocalVideoMuteStatus(true);
        localMediaStop(parameters);
        // A still-running preview keeps the capture alive, because preview and publishing share
        // one track.
        if (!parameters.isVideoPreviewed()) {
            peerConnectionManager.stopLocalVideoCapture(isMain);
        }
    }

    /**
     * Tag form. The entry is looked up by local user and tag, and the capture is stopped by label.
     */
    private void unPublishLocalVideoInternal(String tag) {
        HiCloudLog.d("HiCloudService", "unPublishLocalVideoInternal tag:" + tag);

        final HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "no local main stream to unPublish!!!");
            return;
        }

        if (!parameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "local main stream not published!!!");
            return;
        }

        parameters.setVideoStarted(false);
        parameters.setLocalVideoMuteStatus(true);
        localMediaStop(parameters);
        if (!parameters.isVideoPreviewed()) {
            peerConnectionManager.stopLocalVideoCapture(parameters.getLabel());
        }
    }

    /**
     * Finds or creates the data-only entry for the tag, or the first data-only entry when the tag
     * is null. It marks data started and publishes. A second call after publishing only logs.
     */
    private void publishLocalDataChannelInternal(String jsonString, String tag) {
        HiCloudLog.d("HiCloudService", "publishDataChannelInternal tag:" + tag + ", info:" + jsonString);

        if (!isRoomEntered()) {
            HiCloudLog.d("HiCloudService", "publishDataChannelInternal: please enter room first");
            return;
        }
        final HiCloudStreamParameters parameters = findOrCreateLocalDataParameter(true, tag);

        if (parameters.isDataStarted()) {
            HiCloudLog.w("HiCloudService", "publishDataChannelInternal already published:");
            return;
        }
        // Video and audio are disabled so that this entry stays data-only, which is how the data
        // lookups recognise it.
        parameters.setDataStarted(true);
        parameters.setVideoEnable(false);
        parameters.setAudioEnable(false);

        Map<String, String> attributes = new HashMap<>();
        updateVideoInfo(attributes, parameters, jsonString);
        if (!attributes.isEmpty()) {
            updateUserDefinedStreamInfo(attributes);
        }
        localMediaStart(parameters);
    }

    /**
     * A null tag makes the lookup accept any data-only local stream.
     */
    private void unPublishLocalDataChannelInternal() {
        unPublishLocalDataChannelInternal(null);
    }

    /**
     * Looks the entry up without creating it, although the local stream info itself is created if
     * missing. A missing or unstarted data stream only logs. Only dataStarted is cleared, and
     * localMediaStop then chooses between an attribute update and an unpublish.
     */
    private void unPublishLocalDataChannelInternal(String tag) {
        HiCloudLog.d("HiCloudService", "unPublishLocalDataChannelInternal tag:" + tag);
        final HiCloudStreamParameters parameters = findOrCreateLocalDataParameter(false, tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "unPublishLocalDataChannelInternal, no local data stream to unPublish!!!");
            return;
        }

        if (!parameters.isDataStarted()) {
            HiCloudLog.w("HiCloudService", "unPublishLocalDataChannelInternal, local data stream not published!!!");
            return;
        }

        parameters.setDataStarted(false);

        localMediaStop(parameters);
    }

    /**
     * Registering the classic handler switches to dual-stream mode. The switch happens when the
     * posted task runs, so a call made right after addCallback may still see the previous mode. A
     * ready effect state is replayed to the new handler.
     */
    @Override
    public void addCallback(final HiCloudRTCEventHandler eventHandler) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "add callback");
            HiCloudService.this.eventHandler = eventHandler;
            isMultiStreamMode = false;
            if (effectResourceReady) {
                setEffectResourceReady(true);
            }
        });
    }

    /**
     * Clears the handler whichever instance is passed. The stream mode is left unchanged.
     */
    @Override
    public void removeCallback(final HiCloudRTCEventHandler eventHandler) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "remove callback");
            HiCloudService.this.eventHandler = null;
        });
    }

    /**
     * Switches to multi-stream mode on serviceThread. A classic handler registered earlier stays
     * set and keeps receiving the notifications that go to it.
     */
    @Override
    public void addCallbackV2(final HiCloudRTCEventHandlerV2 eventHandlerV2) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "add callbackV2 for multiStream");
            HiCloudService.this.eventHandlerV2 = eventHandlerV2;
            isMultiStreamMode = true;
        });
    }

    /**
     * Clears the V2 handler whichever instance is passed. The mode stays multi-stream until
     * addCallback is called.
     */
    @Override
    public void removeCallbackV2(final HiCloudRTCEventHandlerV2 eventHandlerV2) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "remove callbackV2 for multiStream");
            HiCloudService.this.eventHandlerV2 = null;
        });
    }

    /**
     * All four ids must be non-empty, or ERR_UNSUPPORTED_PARAM is raised. Entering only starts
     * here: the token request goes out, and the room counts as entered only when onConnectedToRoom
     * arrives.
     */
    @Override
    public void enterRoom(String appId, String appSecret, String roomId, String userId, int role, String userAlias) {
        serviceThread.postRunnable(() -> {
            if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
                HiCloudLog.w("HiCloudService", "enterRoom bad parameters:" + roomId + ",userId:" + userId + ",appId:" + appId);
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "bad parameters for enterRoom");
                return;
            }
            HiCloudLog.startLogging();
            // A session that is not idle makes enterRoomInternal return false. The call then stops
            // before any per-session flag is reset.
            if (!enterRoomInternal(appId, roomId, userId, appSecret, role, userAlias)) {
                HiCloudLog.w("HiCloudService", "duplicated enterRoom:" + roomId + ",userId:" + userId);
                return;
            }

            HiCloudLog.w("HiCloudService", "enterRoom: " + getVersionPrint() + "," + getNativeVersion());
            startTaskMonitor(true);

            // Per-session state restarts: global remote mute off, the speaking notice re-armed,
            // the speaking timers zeroed and no reported connection loss.
            muteAllRemote = false;

            enableNotifyLocalUserSpeaking = true;
            localUserAudioInfo.audioUpdateTime = 0;
            localUserAudioInfo.audioMuteStartTime = 0;
            localUserAudioInfo.audioSpeakingTime = 0;
            localUserAudioInfo.audioSpeakStartTime = 0;
            connectionLostNotify = false;

            logReport.updateServiceId(appId);
            logReport.updateRoomId(roomId);
            logReport.updateUserId(userId);
            logReport.updateUserName(userAlias);
            audioManager.startMonitor();
            mUsbDevice.getUsbMediaDevice();
        });
    }

    /**
     * The audio device monitor is stopped even when exitRoomInternal finds the room idle and
     * returns early.
     */
    @Override
    public void exitRoom() {
        serviceThread.postRunnable(() -> {
            HiCloudLog.w("HiCloudService", "exitRoom: " + getVersionPrint() + "," + getNativeVersion());
            exitRoomInternal();
            audioManager.stopMonitor();
        });
    }

    /**
     * Only Presenter and Viewer are accepted. Asking for the current role while entered only
     * warns, and outside a room nothing happens. tokenParams.role changes only when onRoleSwitched
     * confirms the switch.
     */
    @Override
    public void switchRole(int role) {
        serviceThread.postRunnable(() -> {
            if ((role != HiCloudRole.Presenter) && (role != HiCloudRole.Viewer)) {
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_BAD_PARAMETERS, "unsupported role:" + role);
                return;
            }

            if (isRoomEntered()) {
                if (role == tokenParams.role) {
                    reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_DUPLICATED_SETTING, "set the same role:" + role);
                    return;
                }
                signalingClient.switchRole(role);
            }
        });
    }

    /**
     * Classic handler only: main and sub report through separate callbacks.
     */
    private void reportLocalAudioStatus(boolean isMain, boolean available) {
        if (eventHandler != null) {
            if (isMain) {
                eventHandler.onLocalAudioAvailable(available);
            } else {
                eventHandler.onLocalSubAudioAvailable(available);
            }
        }
    }

    /**
     * V2 handler only, keyed by tag.
     */
    private void reportLocalAudioStatus(boolean available, String tag) {
        if (eventHandlerV2 != null) {
            eventHandlerV2.onLocalAudioAvailable(available, tag);
        }
    }

    /**
     * A null tag selects the classic handler and any other tag the V2 handler, so exactly one
     * route is taken.
     */
    private void reportLocalAudioStatus(boolean isMain, boolean available, String tag) {
        if (tag == null)
            reportLocalAudioStatus(isMain, available);
        else
            reportLocalAudioStatus(available, tag);
    }

    private void reportLocalVideoStatus(boolean isMain, boolean available) {
        if (eventHandler != null) {
            if (isMain) {
                eventHandler.onLocalVideoAvailable(available);
            } else {
                eventHandler.onLocalSubVideoAvailable(available);
            }
        }
    }

    private void reportLocalVideoStatus(boolean available, String tag) {
        if (eventHandlerV2 != null) {
            eventHandlerV2.onLocalVideoAvailable(available, tag);
        }
    }

    /**
     * Same routing as reportLocalAudioStatus: a null tag goes to the classic handler, a tag goes
     * to the V2 handler.
     */
    private void reportLocalVideoStatus(boolean isMain, boolean available, String tag) {
        if (tag == null)
            reportLocalVideoStatus(isMain, available);
        else
            reportLocalVideoStatus(available, tag);
    }

    /**
     * Logs the error, then sends the same code and message to each registered handler.
     */
    private void reportError(HiCloudRTCCode.HiCloudRTCErrorCode code, String message) {
        HiCloudLog.e("HiCloudService", "code:" + code + ",hint:" + message);
        if (eventHandler != null) {
            eventHandler.onError(code, message);
        }
        if (eventHandlerV2 != null) {
            eventHandlerV2.onError(code, message);
        }
    }

    private void reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode code, String message) {
        HiCloudLog.w("HiCloudService", "code:" + code + ",hint:" + message);
        if (eventHandler != null) {
            eventHandler.onWarning(code, message);
        }
        if (eventHandlerV2 != null) {
            eventHandlerV2.onWarning(code, message);
        }
    }

    /**
     * Returns the first entry flagged local. With createIfNonExist, a missing entry is created
     * with the current local user id and appended. That id may still be unset before entering, and
     * onRemoteUsers writes the real id onto the entry later.
     */
    private HiCloudStreamInfo findLocalStreamInfo(boolean createIfNonExist) {
        HiCloudStreamInfo streamInfo = null;
        for (HiCloudStreamInfo item : streamInfos) {
            if (item.isLocal()) {
                streamInfo = item;
                break;
            }
        }
        if (createIfNonExist && (streamInfo == null)) {
            streamInfo = new HiCloudStreamInfo();
            streamInfo.setLocal(true);
            streamInfo.setUserId(getLocalUserId());
            HiCloudLog.d("HiCloudService", "createLocalStreamInfo:" + streamInfo.getUserId());
            streamInfos.add(streamInfo);
        }
        return streamInfo;
    }

    /**
     * Always creates the local stream info when it is missing; createIfNonExist only controls
     * creating the data entry. Example: with tag "d1" and only an untagged data-only entry, the
     * tag does not match, so a new entry tagged "d1" is added.
     */
    private HiCloudStreamParameters findOrCreateLocalDataParameter(boolean createIfNonExist, String tag) {
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            // A data-only stream matches; with a tag given, the tag has to match as well.
            boolean matched = (item.isDataEnable() && !item.isVideoEnable() && !item.isAudioEnable());
            if (tag != null) {
                matched = (matched && TextUtils.equals(item.getTag(), tag));
            }
            if (matched) {
                parameters = item;
                break;
            }
        }

        // A new entry is local and data-only. Its tag is set only when one was given, so an
        // untagged entry stays findable with a null tag.
        if (createIfNonExist && (parameters == null)) {
            if (tag == null) {
                parameters = new HiCloudStreamParameters();
            } else {
                parameters = new HiCloudStreamParameters(tag);
            }
            parameters.setLocal(true);
            parameters.setDataEnable(true);
            parameters.setVideoEnable(false);
            parameters.setAudioEnable(false);
            streamInfo.addParameters(parameters);
        }
        return parameters;
    }

    /**
     * Matches on isCameraStream, so main finds the camera entry and false finds the first
     * non-camera entry. This variant always returns an entry: a new one is typed Camera for main
     * and Screen otherwise.
     */
    private HiCloudStreamParameters findOrCreateLocalStreamParameter(boolean isMain) {
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            if (item.isCameraStream() == isMain) {
                parameters = item;
                break;
            }
        }
        if (parameters == null) {
            parameters = new HiCloudStreamParameters();
            parameters.setLocal(true);
            HiCloudRTCBase.StreamType type = isMain ? HiCloudRTCBase.StreamType.Camera : HiCloudRTCBase.StreamType.Screen;
            parameters.setStreamType(type);
            streamInfo.addParameters(parameters);
        }
        return parameters;
    }

    /**
     * Matches the tag with TextUtils.equals, so a null tag matches an untagged entry. The type is
     * set only when the entry is created, and an existing entry keeps its type even if a different
     * one is passed.
     */
    private HiCloudStreamParameters findOrCreateLocalStreamParameter(String tag, HiCloudRTCBase.StreamType type) {
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            if (TextUtils.equals(tag, item.getTag())) {
                parameters = item;
                break;
            }
        }
        if (parameters == null) {
            parameters = new HiCloudStreamParameters(tag);
            parameters.setLocal(true);
            parameters.setStreamType(type);
            streamInfo.addParameters(parameters);
        }
        return parameters;
    }

    /**
     * The two modes are exact opposites. The mode checks in the public methods read this field on
     * the calling thread.
     */
    public boolean isMultiStreamMode() {
        return isMultiStreamMode;
    }

    public boolean isDualStreamMode() {
        return !isMultiStreamMode;
    }

    @Override
    public void publishLocalVideo(String userDefinedInfo) {
        // The mode check runs on the caller's thread before anything is posted. The dual-stream
        // and multi-stream entry points below follow the same pattern.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalVideo, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalVideoInternal(true, userDefinedInfo);
        });
    }

    /**
     * Multi-stream publish. The simulcasts array travels through to localMediaStart unchanged.
     */
    @Override
    public void publishLocalVideo(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType type, int[] simulcasts) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalVideo, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalVideoInternal(userDefinedInfo, tag, type, simulcasts);
        });
    }

    @Override
    public void unPublishLocalVideo() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "unPublishLocalVideo, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnableIfNeeded(() -> {
            unPublishLocalVideoInternal(true);
        });

    }

    @Override
    public void unPublishLocalVideo(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "unPublishLocalVideo, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnableIfNeeded(() -> {
            unPublishLocalVideoInternal(tag);
        });
    }

    @Override
    public void publishLocalDataChannel() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalDataChannel, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalDataChannelInternal(null, null);
        });
    }

    @Override
    public void publishLocalDataChannel(String jsonString, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalDataChannel, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalDataChannelInternal(jsonString, tag);
        });
    }

    @Override
    public void unPublishLocalDataChannel() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "unPublishLocalDataChannel, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnableIfNeeded(() -> {
            unPublishLocalDataChannelInternal();
        });
    }

    @Override
    public void unPublishLocalDataChannel(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "unPublishLocalDataChannel, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnableIfNeeded(() -> {
            unPublishLocalDataChannelInternal(tag);
        });
    }

    @Override
    public void sendDataChannel(ByteBuffer buffer, final byte pt, final long delay) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendDataChannel, The current dualStream is disabled!");
            return;
        }
        sendDataChannelInternal(buffer, pt, delay, null, null);
    }

    @Override
    public void sendDataChannel(ByteBuffer buffer, final byte pt, final long delay, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendDataChannel, The current multiStream is disabled!");
            return;
        }
        sendDataChannelInternal(buffer, pt, delay, null, tag);
    }

    @Override
    public void sendDataChannel(ByteBuffer buffer, final byte pt, final long delay, boolean isMain) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendDataChannel, The current dualStream is disabled!");
            return;
        }
        sendDataChannelInternal(buffer, pt, delay, isMain, null);
    }

    /**
     * Checked on the calling thread: an empty buffer (limit 0) or a pt above kBasedApplicationPT
     * is rejected with a warning. The target stream is resolved later on serviceThread.
     */
    public void sendDataChannelInternal(ByteBuffer buffer, final byte pt, final long delay, Boolean isMain, String tag) {
        HiCloudLog.w("HiCloudService", "sendDataChannelInternal  ,pt:" + pt + " ,isMain:" + isMain + " ,tag:" + tag);
        if (!(buffer.limit() != 0 && pt <= DataMessageChunkPacket.kBasedApplicationPT)) {
            HiCloudLog.w("HiCloudService", "sendDataChannel failed, size:" + buffer.limit() + " ,pt:" + pt);
            return;
        }

        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters;
            // A null isMain selects the data-only stream, optionally by tag. Otherwise the main or
            // sub entry is used, or the tagged entry when a tag is given.
            if (isMain == null) {
                parameters = findOrCreateLocalDataParameter(false, tag);
            } else {
                if (tag == null) {
                    parameters = findLocalStreamParameters(isMain);
                } else {
                    parameters = findUserStreamParameters(getLocalUserId(), tag);
                }
            }

            // A stream that exists but has not started its data channel is skipped, so a buffer
            // sent before publishing data is dropped with a warning.
            if (parameters == null || !parameters.isDataStarted()) {
                HiCloudLog.w("HiCloudService", "sendDataChannel parameters is null or DataChannel not started,"
                        + " isMain:" + isMain);
                return;
            }

            // The payload type is sent negated: pt 5 goes out as -5, and pt -3 as 3.
            peerConnectionManager.sendDataChannel(parameters.getLabel(), buffer, (byte) -pt, delay);
        });
    }

    /**
     * A null argument leaves that stream's info untouched. Both changes go out in one signaling
     * update. The info is stored even before publishing, but it is sent only for streams that
     * already have a publish id.
     */
    @Override
    public void updateStreamInfo(String userDefinedInfoMain, String userDefinedInfoSub) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateStreamInfo, The current dualStream is disabled!");
            return;
        }

        HiCloudLog.w("HiCloudService", "updateStreamInfo userDefinedInfoMain:" + userDefinedInfoMain
                + ", userDefinedInfoSub:" + userDefinedInfoSub);
        serviceThread.postRunnable(() -> {
            Map<String, String> attributes = new HashMap<>();
            // findOrCreateLocalStreamParameter creates the entry when missing, so info can be set
            // before any preview or publish.
            if (userDefinedInfoMain != null) {
                updateVideoInfo(attributes, findOrCreateLocalStreamParameter(true), userDefinedInfoMain);
            }

            if (userDefinedInfoSub != null) {
                updateVideoInfo(attributes, findOrCreateLocalStreamParameter(false), userDefinedInfoSub);
            }

            if (attributes.size() > 0) {
                updateUserDefinedStreamInfo(attributes);
            }
        });
    }


    /**
     * Tag form. The entry for the tag is created with the given type when missing, and a null info
     * changes nothing.
     */
    @Override
    public void updateStreamInfoV2(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType type) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateStreamInfoV2, The current multiStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "updateStreamInfo userDefinedInfo:" + userDefinedInfo + ", tag:" + tag);
        serviceThread.postRunnable(() -> {
            Map<String, String> attributes = new HashMap<>();
            if (null != userDefinedInfo) {
                HiCloudStreamParameters streamParameters = findOrCreateLocalStreamParameter(tag, type);
                updateVideoInfo(attributes, streamParameters, userDefinedInfo);
            }
            if (!attributes.isEmpty()) {
                updateUserDefinedStreamInfo(attributes);
            }
        });
    }

    /**
     * Finds the entry by label among the first stream info's parameters. The publish id falls back
     * to "-1" when there is no entry or id, and the error is always filed as main.
     */
    private void logReportLocalStreamError(String tag, String errInfo, String errCode, String errDes) {
        HiCloudStreamParameters localParameters = findLocalStreamParameters(tag);
        String publishId = "-1";
        if (null != localParameters) {
            String id = localParameters.getPublishId();
            if (!TextUtils.isEmpty(id)) {
                publishId = id;
            }
        }
        logReportError(publishId, "-1", errInfo, errCode, errDes, true);
    }

    /**
     * Same fallback to "-1" for the publish id. The main flag is passed through to the report.
     */
    private void logReportLocalStreamError(boolean isMainStream, String errInfo, String errCode, String errDes) {
        HiCloudStreamParameters localParameters = findLocalStreamParameters(isMainStream);
        String publishId = "-1";
        if (null != localParameters) {
            String id = localParameters.getPublishId();
            if (!TextUtils.isEmpty(id)) {
                publishId = id;
            }
        }
        logReportError(publishId, "-1", errInfo, errCode, errDes, isMainStream);
    }

    /**
     * Thin pass-through to hiCloudStatistics, which files the error with its stream, user and main
     * flag.
     */
    private void logReportError(String streamId, String userId, String errorType, String errCode, String errDesc, boolean mainStream) {
        hiCloudStatistics.reportError(streamId, userId, errorType, errCode, errDesc, mainStream);
    }

    private void logReportEvent(String streamId, String userId, String userEvent, long elapsed, boolean mainStream, int layerCount, int layerIndex, Boolean video, Boolean mute) {
        hiCloudStatistics.reportEvent(streamId, userId, userEvent, elapsed, mainStream, layerCount, layerIndex, video, mute);
    }

    /**
     * The message is sent only once the room is entered. A null user list is replaced by an empty
     * list before sending.
     */
    @Override
    public void sendMessage(List<String> users, String msg) {
        serviceThread.postRunnable(() -> sendMessageTo(users, msg));
    }

    /**
     * Logging restarts before the preview. isNotify is true, so the stream is marked previewed and
     * its status reported.
     */
    @Override
    public void startLocalPreview(HiCloudVideoView view) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalPreview, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.startLogging();
            startLocalPreviewInternal(view, true, true);
        });
    }

    /**
     * The multi-stream form always passes isMainStream true. In the tag overload that flag means
     * "mark previewed and report", not the camera kind.
     */
    @Override
    public void startLocalPreview(HiCloudVideoView view, String tag, HiCloudRTCBase.StreamType type) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalPreview, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.startLogging();
            startLocalPreviewInternal(view, true, tag, type);
        });
    }

    /**
     * Starting the sub view also publishes the sub stream, with userDefinedInfo as its info. A
     * failed preview publishes nothing.
     */
    @Override
    public void startLocalSubview(HiCloudVideoView view, String userDefinedInfo) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalSubview, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "startLocalSubview info:" + userDefinedInfo);
        serviceThread.postRunnable(() -> {
            if (startLocalPreviewInternal(view, false, true)) {
                publishLocalVideoInternal(false, userDefinedInfo);
            }
        });
    }

    @Override
    public void stopLocalPreview() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalPreview, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopLocalPreviewInternal(true));
    }

    @Override
    public void stopLocalPreview(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalPreview, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopLocalPreviewInternal(tag));
    }

    /**
     * Stops the sub preview, then unpublishes it, then releases the projection, so the screen
     * source is released last.
     */
    @Override
    public void stopLocalSubview() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalSubview, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            stopLocalPreviewInternal(false);
            unPublishLocalVideoInternal(false);
            projectionManager.release();
        });
    }

    /**
     * layer selects the simulcast layer to receive. An out-of-range index is rejected in
     * updateLayerInternal without undoing the view start.
     */
    @Override
    public void startRemoteView(String userId, HiCloudVideoView view, int layer) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startRemoteViewInternal(userId, true, view, layer));
    }

    @Override
    public void startRemoteView(String userId, HiCloudVideoView view, int layer, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteView, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startRemoteViewInternal(userId, view, layer, tag));
    }

    /**
     * Changes the received layer of a started stream. The request goes to the server only if it is
     * already subscribed and the layer differs.
     */
    @Override
    public void updateRemoteViewLayer(String userId, int layer) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateRemoteViewLayer, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> updateRemoteLayerInternal(userId, true, layer));
    }

    @Override
    public void updateRemoteViewLayer(String userId, int layer, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateRemoteViewLayer, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> updateRemoteLayerInternal(userId, tag, layer));
    }

    @Override
    public void stopRemoteView(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, true));
    }

    @Override
    public void stopRemoteView(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteView, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, tag));
    }

    /**
     * Calls stopRemoteViewInternal for every entry in streamInfos, including local ones, which its
     * isLocal check then ignores.
     */
    @Override
    public void stopAllRemoteView() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopAllRemoteView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                for (HiCloudStreamParameters params : streamInfo.getParameters()) {
                    stopRemoteViewInternal(streamInfo.getUserId(), params.isCameraStream());
                }
            }
        });
    }

    /**
     * Runs at once when called on serviceThread and otherwise re-posts itself. The user's entry
     * stays in streamInfos; only its streams are closed and unsubscribed.
     */
    @Override
    public void closeAndUnSubscribeAllStreams(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "closeAndUnSubscribeAllStreams, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> closeAndUnSubscribeAllStreams(userId));
            return;
        }
        HiCloudLog.d("HiCloudService", "closeAndUnSubscribeAllStreams " + userId);
        HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
        if (streamInfo == null) {
            return;
        }
        closeUserStreamsInternal(streamInfo);
    }

    @Override
    public void muteRemoteVideo(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteVideo, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, true));
    }

    @Override
    public void muteRemoteSubVideo(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteSubVideo, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, false));
    }

    @Override
    public void muteRemoteVideo(String userId, String tag, boolean mute) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteVideo, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, tag));
    }

    /**
     * Only a remote stream whose video view has started can be muted. The applied value ORs in the
     * remote side's own mute, so mute=false on a source-muted stream still gives true. Receiving
     * and rendering are muted, the subscription attributes are updated, and the value is stored as
     * the preview mute.
     */
    private void muteRemoteVideoInternal(final String userId, final boolean mute, boolean isCamera) {
        HiCloudLog.d("HiCloudService", "muteRemoteVideoInternal: " + userId + ",mute:" + mute + ",isMain:" + isCamera);
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, isCamera);
        if (null == parameters || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong parameters: " + userId + ",mute:" + mute + ",isMain:" + isCamera);
            return;
        }
        if (!parameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong state, isVideoStarted:" + parameters.isVideoStarted() + ",mute:" + mute);
            return;
        }
        // a stream muted by the remote side stays muted locally
        boolean muted = mute | parameters.isVideoMute();
        // The same label addresses the receiving track and the renderer inside the peer connection
        // manager.
        String label = parameters.getLabel();
        this.peerConnectionManager.muteRemoteVideo(label, muted);
        this.peerConnectionManager.muteVideoPreview(label, muted);
        updateRemoteStreamVideoAttributes(parameters, muted);
        parameters.setVideoPreviewMute(muted);
    }


    private void muteRemoteVideoInternal(final String userId, final boolean mute, String tag) {
        HiCloudLog.d("HiCloudService", "muteRemoteVideoInternal: " + userId + ",mute:" + mute + ",tag:" + tag);
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
        if (null == parameters || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong parameters: " + userId + ",mute:" + mute);
            return;
        }
        if (!parameters.isVideoStarted()) {
            HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong state, isVideoStarted:" + parameters.isVideoStarted() + ",mute:" + mute);
            return;
        }
        boolean muted = mute | parameters.isVideoMute();
        String label = parameters.getLabel();
        this.peerConnectionManager.muteRemoteVideo(label, muted);
        this.peerConnectionManager.muteVideoPreview(label, muted);
        updateRemoteStreamVideoAttributes(parameters, muted);
        parameters.setVideoPreviewMute(muted);
    }

    /**
     * Affects only the preview; any published video keeps flowing. The XOR skips the call when the
     * requested state equals the current one, for example mute=true on an already muted preview.
     */
    @Override
    public void muteLocalView(boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalView, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "muteLocalView, mute:" + mute);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findLocalStreamParameters(true);
            if (null == parameters || !parameters.isVideoPreviewed()) {
                return;
            }
            // Status is reported as available when unmuted, using the stream's camera flag to pick
            // main or sub.
            if (parameters.isVideoPreviewMute() ^ mute) {
                final String label = parameters.getLabel();
                this.peerConnectionManager.muteVideoPreview(label, mute);
                reportLocalVideoStatus(parameters.isCameraStream(), !mute);
                parameters.setVideoPreviewMute(mute);
            }
        });
    }

    /**
     * Tag form: the entry is found by local user and tag, and status goes to the V2 handler.
     */
    @Override
    public void muteLocalView(final boolean mute, final String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalView, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "muteLocalView, mute:" + mute + ", tag:" + tag);
            HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
            if (null == parameters || !parameters.isVideoPreviewed()) {
                return;
            }
            if (parameters.isVideoPreviewMute() ^ mute) {
                final String label = parameters.getLabel();
                this.peerConnectionManager.muteVideoPreview(label, mute);
                reportLocalVideoStatus(parameters.isCameraStream(), !mute, tag);
                parameters.setVideoPreviewMute(mute);
            }
        });
    }

    /**
     * Needs a published main stream, otherwise only warns. The sending track is muted, and the
     * server is told, or a publish is started when none exists yet. See
     * updateVideoAttributeInternal.
     */
    @Override
    public void muteLocalVideoStream(final boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalVideoStream, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findLocalStreamParameters(true);
            if (null == parameters || !parameters.isVideoStarted()) {
                HiCloudLog.d("HiCloudService", "invalid muteLocalVideoStream");
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_INVALID_OPERATION_NO_LOCAL_STREAM, "please call publishLocalVideo first");
                return;
            }
            parameters.setLocalVideoMuteStatus(mute);
            String streamId = parameters.getLabel();
            HiCloudLog.d("HiCloudService", "muteLocalVideoStream, streamId:" + streamId + ",mute:" + mute);
            this.peerConnectionManager.muteLocalVideo(streamId, mute);
            updateVideoAttributeInternal(parameters, streamId, mute);
        });
    }

    /**
     * Tag form. The tag takes the place of the label as the second argument of
     * updateVideoAttributeInternal, which only logs it.
     */
    @Override
    public void muteLocalVideoStream(boolean mute, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalVideoStream, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
            if (null == parameters || !parameters.isVideoStarted()) {
                HiCloudLog.d("HiCloudService", "invalid muteLocalVideoStream");
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_INVALID_OPERATION_NO_LOCAL_STREAM, "please call publishLocalVideo first");
                return;
            }
            HiCloudLog.d("HiCloudService", "muteLocalVideoStream, tag:" + tag + ",mute:" + mute);
            parameters.setLocalVideoMuteStatus(mute);
            this.peerConnectionManager.muteLocalVideo(parameters.getLabel(), mute);
            updateVideoAttributeInternal(parameters, tag, mute);
        });
    }

    /**
     * Stores the mode on the entry, creating it if needed, so a preview started later uses it. A
     * running view gets it at once.
     */
    @Override
    public void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode fillMode) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalViewFillMode, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            findOrCreateLocalStreamParameter(true).setDisplayMode(fillMode);
            this.peerConnectionManager.setLocalViewMode(true, fillMode);
        });
    }

    @Override
    public void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode fillMode, String tag, HiCloudRTCBase.StreamType streamType) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalViewFillMode, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, streamType);
            parameters.setDisplayMode(fillMode);
            this.peerConnectionManager.setLocalViewMode(parameters.getLabel(), fillMode);
        });
    }

    /**
     * Sub-stream counterpart: stored on the non-camera entry and applied to the sub view.
     */
    @Override
    public void setLocalSubViewFillMode(HiCloudRTCBase.VideoFillMode fillMode) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalSubViewFillMode, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            findOrCreateLocalStreamParameter(false).setDisplayMode(fillMode);
            this.peerConnectionManager.setLocalViewMode(false, fillMode);
        });
    }

    /**
     * Runs on serviceThread so the saved mode and the stream lookup agree with stream events.
     */
    @Override
    public void setRemoteViewFillMode(final String userId, final HiCloudRTCBase.VideoFillMode scalingType) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteViewFillMode, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, true, scalingType));
    }

    @Override
    public void setRemoteViewFillMode(String userId, HiCloudRTCBase.VideoFillMode scalingType, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteViewFillMode, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, scalingType, tag));
    }

    /**
     * The mode is saved before the lookup, so it survives until the stream appears;
     * startRemoteViewInternal reads it back when the view starts.
     */
    private void setRemoteViewFillModeInternal(final String userId, final boolean mainStream, HiCloudRTCBase.VideoFillMode scalingType) {
        // remembered per user and stream kind, keyed by userId + mainStream
        remoteScalingType.put(userId + mainStream, scalingType);
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, mainStream);
        if (null != parameters) {
            this.peerConnectionManager.setViewMode(parameters.getLabel(), scalingType);
        }
    }

    /**
     * Needs an existing stream to learn whether it is a camera stream; with none, nothing is
     * stored. The key is the user id plus that flag, so a user's tagged camera streams share one
     * saved mode.
     */
    private void setRemoteViewFillModeInternal(final String userId, HiCloudRTCBase.VideoFillMode scalingType, String tag) {
        HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
        if (null != parameters) {
            final boolean mainStream = parameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
            remoteScalingType.put(userId + mainStream, scalingType);
            this.peerConnectionManager.setViewMode(parameters.getLabel(), scalingType);
        }
    }

    /**
     * Sets the local clarity mode, which is sent through signaling once the room is entered.
     */
    @Override
    public void setVideoOption(int option) {
        setVideoClarityMode(option, true);
    }

    /**
     * Before the camera check, the mirror flag is stored whether or not it is applied now, so
     * onFirstFrameAvailable can apply it after a switch.
     */
    @Override
    public void setLocalViewMirror(final boolean mirror) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalViewMirror, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(true);
            parameters.setRenderMirror(mirror);
            // while a camera is switching, the view mirror is not applied here
            if (!(cameraManager.getCapture(true) instanceof CameraCapturer) || !cameraSwitching) {
                this.peerConnectionManager.setLocalViewMirror(true, mirror);
            }
        });
    }

    /**
     * Tag form. The flag is stored on the tagged entry; during a camera switch only non-camera
     * captures get it applied at once.
     */
    @Override
    public void setLocalViewMirror(boolean mirror, String tag, HiCloudRTCBase.StreamType streamType) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalViewMirror, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, streamType);
            parameters.setRenderMirror(mirror);
            if (!(cameraManager.getCapture(tag, streamType) instanceof CameraCapturer) || !cameraSwitching) {
                this.peerConnectionManager.setLocalViewMirror(parameters.getLabel(), mirror);
            }
        });
    }

    /**
     * Needs an existing remote stream for the tag, otherwise only logs an error. The flag is
     * stored and applied to the remote view.
     */
    @Override
    public void setRemoteViewMirror(boolean mirror, String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteViewMirror, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
            if (null != parameters) {
                parameters.setRenderMirror(mirror);
                this.peerConnectionManager.setViewMirror(parameters.getLabel(), mirror);
            } else {
                HiCloudLog.e("HiCloudService", "setRemoteViewMirror, The parameters is null!");
            }
        });
    }

    @Override
    public void setVideoEncoderMirror(boolean mirror) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setVideoEncoderMirror, The current dualStream is disabled!");
        }
    }


    @Override
    public void muteLocalAudio(boolean mute, boolean notify) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalAudio, The current dualStream is disabled!");
            return;
        }
        // Re-posts the public method, so the mode check runs again on serviceThread. notify
        // decides whether handlers and server are told.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalAudio(mute, notify));
            return;
        }
        muteLocalAudioInternal(mute, true, notify);
    }

    /**
     * The sub-stream mute always notifies.
     */
    @Override
    public void muteLocalSubAudio(boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalSubAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalSubAudio(mute));
            return;
        }

        muteLocalAudioInternal(mute, false, true);
    }

    /**
     * Tag form. The stream type of the entry decides whether main-stream side effects such as the
     * howling check apply.
     */
    @Override
    public void muteLocalAudio(boolean mute, boolean notify, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalAudio(mute, notify, tag));
            return;
        }
        muteLocalAudioInternal(mute, notify, tag);
    }

    /**
     * Runs inline on serviceThread and is posted otherwise.
     */
    @Override
    public void startRemoteAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteAudioInternal(userId, true));
            return;
        }
        startRemoteAudioInternal(userId, true);
    }

    @Override
    public void startRemoteAudio(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteAudio(userId, tag));
            return;
        }
        startRemoteAudioInternal(userId, tag);
    }


    @Override
    public void stopRemoteAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteAudioInternal(userId, true));
            return;
        }
        stopRemoteAudioInternal(userId, true);
    }

    @Override
    public void stopRemoteAudio(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteAudio(userId, tag));
            return;
        }
        stopRemoteAudioInternal(userId, tag);
    }

    @Override
    public void startRemoteSubAudio(String userId) {
        if (!isDualStreamMode()) {//如果没有使能双流，直接返回并打印错误日志
            HiCloudLog.e("HiCloudService", "The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteSubAudio(userId));
            return;
        }
        startRemoteAudioInternal(userId, false);
    }

    @Override
    public void stopRemoteSubAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteSubAudio(userId));
            return;
        }
        stopRemoteAudioInternal(userId, false);
    }

    /**
     * Not posted here: startRemoteDataInternal posts its own work to serviceThread.
     */
    @Override
    public void startRemoteData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteData, The current dualStream is disabled!");
            return;
        }
        startRemoteDataInternal(userId, true, null);
    }

    @Override
    public void startRemoteData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteData(userId, tag));
            return;
        }
        startRemoteDataInternal(userId, true, tag);
    }

    /**
     * The dual form is always posted, while the tag form runs inline when already on
     * serviceThread.
     */
    @Override
    public void stopRemoteData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteData, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, true, null));
    }

    @Override
    public void stopRemoteData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, true, tag));
            return;
        }
        stopRemoteDataInternal(userId, true, tag);
    }

    @Override
    public void startRemoteSubData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteSubData, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteSubData(userId));
            return;
        }
        startRemoteDataInternal(userId, false, null);
    }

    @Override
    public void stopRemoteSubData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubData, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteSubData(userId));
            return;
        }
        stopRemoteDataInternal(userId, false, null);
    }

    /**
     * A null isMain selects the data-only stream of the user.
     */
    @Override
    public void startRemotePureData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemotePureData, The current dualStream is disabled!");
            return;
        }
        startRemoteDataInternal(userId, null, null);
    }

    @Override
    public void startRemotePureData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemotePureData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteDataInternal(userId, null, tag));
            return;
        }
        startRemoteDataInternal(userId, null, tag);
    }

    @Override
    public void stopRemotePureData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemotePureData, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, null, null));
    }

    @Override
    public void stopRemotePureData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemotePureData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, null, tag));
            return;
        }
        stopRemoteDataInternal(userId, null, tag);
    }

    /**
     * Needs started local audio and an actual change; a call with the same state returns early.
     * The mic mute is applied with the sub flag set to !isMain, then the track is muted. With
     * sync, handlers and server are told; without it, only the local tracks change.
     */
    private void muteLocalAudioInternal(boolean mute, boolean isMain, boolean sync) {
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal:" + mute + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findLocalStreamParameters(isMain);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local stream not found");
            return;
        }
        if (!parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local audio not started");
            return;
        }
        // Returning on an unchanged state avoids a duplicate server update and a repeated reset of
        // the howling check.
        if (parameters.getLocalAudioMuteStatus() == mute) {
            HiCloudLog.d("HiCloudService", "muteLocalAudioInternal: already muted:" + mute);
            return;
        }
        parameters.setLocalAudioMuteStatus(mute);
        String streamId = parameters.getLabel();
        peerConnectionManager.setMicMute(mute, isMain == false);
        peerConnectionManager.muteLocalAudio(streamId, mute);
        if (sync) {
            reportLocalAudioStatus(isMain, mute == false);
            updateAudioAttributeInternal(parameters, streamId, mute);
        }
        // Main stream only: muting clears a speaker highlight for this label. With a_efb enabled
        // the howling check pauses on mute, and on unmute it resumes after a 100 delay, following
        // a reset of the control state.
        if (isMain) {
            if (mute) {
                clearInspired(streamId);
            }
            if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                if (mute) {
                    HiCloudLog.d("HiCloudService", "reset efb control state");
                    efbNeedCheck = false;
                    peerConnectionManager.resetEfbControlState();
                    isMuteLocalAudioChecked = false;
                } else {
                    HiCloudLog.d("HiCloudService", "resume efb check");
                    //reset efb timer
                    peerConnectionManager.resetEfbControlState();
                    serviceThread.postRunnableDelayed(() -> {
                        isMuteLocalAudioChecked = false;
                        efbNeedCheck = true;
                    }, 100);
                }
            }
        }
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal streamId:" + streamId + " done");
    }

    /**
     * Tag form. The entry's stream type decides main behaviour: only Camera-type streams touch the
     * speaker highlight and the howling check.
     */
    private void muteLocalAudioInternal(boolean mute, boolean sync, String tag) {
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal:" + mute + ",notify:" + sync + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(getLocalUserId(), tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local stream not found");
            return;
        }
        boolean isMain = parameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
        if (!parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local audio not started");
            return;
        }
        if (parameters.getLocalAudioMuteStatus() == mute) {
            HiCloudLog.d("HiCloudService", "muteLocalAudioInternal: already muted:" + mute);
            return;
        }
        parameters.setLocalAudioMuteStatus(mute);
        peerConnectionManager.setMicMute(mute, isMain == false);
        peerConnectionManager.muteLocalAudio(parameters.getLabel(), mute);
        if (sync) {
            reportLocalAudioStatus(isMain, mute == false, tag);
            updateAudioAttributeInternal(parameters, tag, mute);
        }
        if (isMain) {
            if (mute) {
                clearInspired(parameters.getLabel());
            }
            if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                if (mute) {
                    HiCloudLog.d("HiCloudService", "reset efb control state");
                    efbNeedCheck = false;
                    peerConnectionManager.resetEfbControlState();
                    isMuteLocalAudioChecked = false;
                } else {
                    HiCloudLog.d("HiCloudService", "resume efb check");
                    //reset efb timer
                    peerConnectionManager.resetEfbControlState();
                    serviceThread.postRunnableDelayed(() -> {
                        isMuteLocalAudioChecked = false;
                        efbNeedCheck = true;
                    }, 100);
                }
            }
        }
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal tag:" + tag + " done");
    }

    /**
     * Reads the integer a_pst setting on every call, so a value changed with setParameter applies
     * from the next audio start.
     */
    private void changeAudioMode() {
        int mode = HiCloudConfiguration.sharedInstance().getIntegerParameter("a_pst");
        audioManager.changeMode(mode);
    }

    /**
     * Skips a stream muted by its publisher, one already playing, and every stream while
     * muteAllRemote is set. Otherwise the audio mode and playback device are set, audio is marked
     * started and unmuted, a subscription or attribute update follows, and playback starts.
     */
    private void startRemoteAudioInternal(String userId, boolean isMain) {
        HiCloudLog.d("HiCloudService", "startRemoteAudioInternal:" + userId + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream not found");
            return;
        }
        if (parameters.isAudioMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote is mute");
            return;
        }
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream already started");
            return;
        }
        // The global remote mute blocks new playback here; muteAllRemoteAudio(false) later starts
        // these streams itself.
        if (muteAllRemote) {
            HiCloudLog.d("HiCloudService", "startRemoteAudioInternal: all remote streams muted");
            return;
        }
        changeAudioMode();
        audioManager.applyPlaybackDevice();

        // Set before updateRemoteStreamAudioAttributes, which either subscribes or sends the
        // unmuted audio state.
        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        updateRemoteStreamAudioAttributes(parameters, false);
        peerConnectionManager.startRemoteAudio(userId, isMain, parameters.getLabel());
    }

    private void startRemoteAudioInternal(String userId, String tag) {
        HiCloudLog.d("HiCloudService", "startRemoteAudioInternal:" + userId + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream not found");
            return;
        }
        if (parameters.isAudioMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote is mute");
            return;
        }
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream already started");
            return;
        }
        if (muteAllRemote) {
            HiCloudLog.d("HiCloudService", "startRemoteAudioInternal: all remote streams muted");
            return;
        }
        changeAudioMode();
        audioManager.applyPlaybackDevice();

        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        updateRemoteStreamAudioAttributes(parameters, false);
        peerConnectionManager.startRemoteAudio(userId, parameters.getLabel(), tag, parameters.getStreamType());
    }


    /**
     * With video still viewed, only audio is muted in the subscription; otherwise the whole
     * subscription is dropped.
     */
    private void stopRemoteAudioInternal(String userId, boolean isMain) {
        HiCloudLog.d("HiCloudService", "stopRemoteAudioInternal:" + userId + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal invalid stream for " + userId + ",isMain:" + isMain);
            return;
        }
        if (parameters.isAudioStarted()) {
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            peerConnectionManager.stopRemoteAudio(parameters.getLabel());
            if (parameters.isVideoStarted()) {
                updateRemoteStreamAudioAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal already stopped");
        }
    }

    private void stopRemoteAudioInternal(String userId, String tag) {
        HiCloudLog.d("HiCloudService", "stopRemoteAudioInternal:" + userId + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal invalid stream for " + userId + ",tag:" + tag);
            return;
        }
        if (parameters.isAudioStarted()) {
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            peerConnectionManager.stopRemoteAudio(parameters.getLabel());
            if (parameters.isVideoStarted()) {
                updateRemoteStreamAudioAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal already stopped");
        }
    }

    /**
     * Resolution: a null isMain selects the data-only stream, optionally by tag; otherwise the
     * entry is found by tag when given, else by the main flag. Data is marked started and a
     * subscribe at layer 0 is sent only if needConnecting. An existing subscription is left as it
     * is.
     */
    private void startRemoteDataInternal(String userId, Boolean isMain, String tag) {
        HiCloudLog.d("HiCloudService", "startRemoteDataInternal:" + userId + ",isMain:" + isMain + ",tag:" + tag);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = null;
            if (isMain == null) {
                parameters = findUserDataChannelParameters(userId, tag);
            } else {
                if (tag == null) {
                    parameters = this.findUserStreamParameters(userId, isMain.booleanValue());
                } else {
                    parameters = this.findUserStreamParameters(userId, tag);
                }
            }

            if (parameters == null) {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: remote stream not found");
                return;
            }
            if (parameters.isDataStarted()) {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: remote data stream already started");
                return;
            }
            parameters.setDataStarted(true);
            if (needConnecting(parameters)) {
                startSubscribe(parameters, 0);
            } else {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: needConnecting is false");
            }
        });
    }

    /**
     * The subscription is dropped only when neither audio nor video is still started. Otherwise
     * only the data flag is cleared and no attribute update is sent.
     */
    private void stopRemoteDataInternal(String userId, Boolean isMain, String tag) {
        HiCloudLog.d("HiCloudService", "stopRemoteDataInternal:" + userId + ",isMain:" + isMain + ",tag:" + tag);
        HiCloudStreamParameters parameters = null;
        if (isMain == null) {
            parameters = findUserDataChannelParameters(userId, tag);
        } else {
            if (tag == null) {
                parameters = this.findUserStreamParameters(userId, isMain.booleanValue());
            } else {
                parameters = this.findUserStreamParameters(userId, tag);
            }
        }
        if (parameters == null || parameters.isLocal()) {
            return;
        }

        HiCloudLog.d("HiCloudService", "stopRemoteDataInternal:" + ",video:" + parameters.isVideoStarted() + ",audio:" + parameters.isAudioStarted());
        if (parameters.isDataStarted()) {
            parameters.setDataStarted(false);
            if (!parameters.isAudioStarted() && !parameters.isVideoStarted()) {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteDataInternal already stopped");
        }
    }

    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteAudio, The current dualStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, true);
    }

    @Override
    public void muteRemoteAudio(String userId, String tag, boolean mute) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteAudio, The current multiStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, tag);
    }

    @Override
    public void muteRemoteSubAudio(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteSubAudio, The current dualStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, false);
    }

    /**
     * Ignored unless the stream is playing audio. The applied state is mute OR muteAllRemote OR
     * the publisher's mute, so unmuting one user has no effect while muteAllRemote is set.
     */
    private void muteRemoteAudio(String userId, boolean mute, boolean isMain) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteRemoteAudio(userId, mute, isMain));
            return;
        }
        HiCloudLog.d("HiCloudService", "muteRemoteAudio userId:" + userId + ",mute:" + mute + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        if (parameters == null || !parameters.isAudioStarted()) {
            return;
        }
        boolean changed = (mute || muteAllRemote || parameters.isAudioMute());
        peerConnectionManager.muteRemoteAudio(parameters.getLabel(), changed);
        updateRemoteStreamAudioAttributes(parameters, changed);
    }

    private void muteRemoteAudio(String userId, boolean mute, String tag) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteRemoteAudio(userId, mute, tag));
            return;
        }
        HiCloudLog.d("HiCloudService", "muteRemoteAudio userId:" + userId + ",mute:" + mute + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null || !parameters.isAudioStarted()) {
            return;
        }
        boolean changed = (mute || muteAllRemote || parameters.isAudioMute());
        peerConnectionManager.muteRemoteAudio(parameters.getLabel(), changed);
        updateRemoteStreamAudioAttributes(parameters, changed);
    }


    /**
     * Ignored outside a room. Stores the flag first, then handles each remote stream not muted by
     * its publisher. A playing stream is muted or unmuted, and a stopped stream is started only
     * when unmuting. Local entries are skipped by user id.
     */
    @Override
    public void muteAllRemoteAudio(boolean mute) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "muteAllRemoteAudio:" + mute);
            if (!isRoomEntered()) {
                return;
            }
            // Updated before the loop so that startRemoteAudioInternal, which refuses while
            // muteAllRemote is true, sees the new value when unmuting.
            muteAllRemote = mute;
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                if (TextUtils.equals(streamInfo.getUserId(), getLocalUserId())) continue;
                for (HiCloudStreamParameters parameters : streamInfo.getParameters()) {
                    if (parameters.isAudioMute()) continue;
                    if (parameters.isAudioStarted()) {
                        if (isMultiStreamMode()) {
                            muteRemoteAudio(streamInfo.getUserId(), mute, parameters.getTag());
                        } else {
                            muteRemoteAudio(streamInfo.getUserId(), mute, parameters.isCameraStream());
                        }
                    } else if (!mute) {
                        if (isMultiStreamMode()) {
                            startRemoteAudioInternal(streamInfo.getUserId(), parameters.getTag());
                        } else {
                            startRemoteAudioInternal(streamInfo.getUserId(), parameters.isCameraStream());
                        }
                    }
                }
            }
        });
    }

    /**
     * The V2 entry point shares the dual-stream implementation; the loop picks tag or main/sub
     * calls from the current mode.
     */
    @Override
    public void muteAllRemoteAudioV2(boolean mute) {
        muteAllRemoteAudio(mute);
    }

    /**
     * Opens or closes the microphone through peerConnectionManager while entered. Before entering
     * it only warns.
     */
    @Override
    public void enableLocalAudioDetect(boolean enable) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableLocalAudioDetect:" + enable);
            if (isRoomEntered()) {
                if (enable) {
                    peerConnectionManager.openMicrophone(false);
                } else {
                    peerConnectionManager.closeMicrophone(false);
                }
            } else {
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_ROOM_DISCONNECT,
                        "please enter room before start local audio detect!");
            }
        });
    }


    /**
     * The sub-stream view always asks for layer 0.
     */
    @Override
    public void startRemoteSubStreamView(String userId, HiCloudVideoView view) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteSubStreamView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startRemoteViewInternal(userId, false, view, 0));
    }

    @Override
    public void stopRemoteSubStreamView(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubStreamView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, false));
    }

    @Override
    public void setRemoteSubStreamViewFillMode(String userId, HiCloudRTCBase.VideoFillMode fillMode) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteSubStreamViewFillMode, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, false, fillMode));
    }

    /**
     * Returns the camera manager itself as the device collection, so device ids are its camera
     * indexes.
     */
    @Override
    public HiCloudRTCBase.IDeviceCollection getCameraDevicesList() {
        return cameraManager;
    }

    @Override
    public void setCurrentCameraDeviceId(String deviceId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentCameraDeviceId, The current dualStream is disabled!");
            return;
        }
        setCurrentCameraDeviceId(deviceId, null);
    }

    /**
     * deviceId must be a decimal index in [0, getCount()). With two cameras, "1" switches, "2" or
     * "-1" raise ERR_UNSUPPORTED_PARAM, and "front" fails parsing with the same code and a hint. A
     * null tag switches the dual-stream camera, any other tag the camera bound to it.
     */
    @Override
    public void setCurrentCameraDeviceId(String deviceId, String tag) {
        // A null tag passes in either mode; only a tagged call needs multi-stream mode.
        if (tag != null && !isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentCameraDeviceId, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (!TextUtils.isEmpty(deviceId)) {
                try {
                    int index = Integer.parseInt(deviceId);
                    if (index >= 0 && index < cameraManager.getCount()) {
                        HiCloudLog.d("HiCloudService", "switch camera:" + cameraManager.getCurrentMultiCameraId(tag) + " -> " + index + " for tag:" + tag);
                        if (tag == null) {
                            switchCameraInternal(index);
                        } else {
                            switchMultiCameraInternal(index, tag);
                        }
                    } else {
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "bad camera deviceId");
                    }
                } catch (NumberFormatException e) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM,
                            "please get camera deviceId from IHiCloudRTCDeviceCollection");
                }
            } else {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "no camera id to switch");
            }
        });
    }

    /**
     * Read on the calling thread. A negative index, meaning no camera is selected, is returned as
     * its decimal string, for example "-1".
     */
    @Override
    public String getCurrentCameraDeviceId() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentCameraDeviceId, The current dualStream is disabled!");
            return null;
        }
        return String.valueOf(cameraManager.getCurrentCameraId());
    }

    @Override
    public String getCurrentCameraDeviceId(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentCameraDeviceId, The current multiStream is disabled!");
            return null;
        }
        return String.valueOf(cameraManager.getCurrentMultiCameraId(tag));
    }

    @Override
    public HiCloudRTCBase.IDeviceCollection getMicDevicesList() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getMicDevicesList, The current dualStream is disabled!");
            return null;
        }
        return null;
    }

    @Override
    @Deprecated
    public void setCurrentMicDeviceID(String deviceId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentMicDeviceID, The current dualStream is disabled!");
            return;
        }
    }

    @Override
    @Deprecated
    public String getCurrentMicDeviceID() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentMicDeviceID, The current dualStream is disabled!");
            return null;
        }
        return null;
    }

    @Override
    @Deprecated
    public int getCurrentMicDeviceVolume() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentMicDeviceVolume, The current dualStream is disabled!");
            return -1;
        }
        return 0;
    }

    @Override
    @Deprecated
    public void setCurrentMicDeviceVolume(int volume) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentMicDeviceVolume, The current dualStream is disabled!");
            return;
        }
    }

    /**
     * Returns the audio manager as the speaker device collection.
     */
    @Override
    public HiCloudRTCBase.IDeviceCollection getSpeakerDevicesList() {
        return audioManager;
    }

    /**
     * Device selection runs on serviceThread, where the audio manager was bound.
     */
    @Override
    public void setCurrentSpeakerDevice(String deviceId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "setCurrentSpeakerDevice:" + deviceId);
            audioManager.selectAudioDevice(deviceId);
        });
    }

    /**
     * Only SPEAKER_PHONE and EARPIECE are forwarded; any other device is ignored without a
     * message.
     */
    @Override
    public void setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice audioDevice) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setSpeakerDeviceOffSite, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (audioDevice == HiCloudRTCBase.AudioDevice.SPEAKER_PHONE ||
                    audioDevice == HiCloudRTCBase.AudioDevice.EARPIECE) {
                audioManager.setSpeakerDeviceOffSite(audioDevice);
            }
        });
    }

    /**
     * Read on the calling thread. Returns the selected device's toString, or null when none is
     * selected.
     */
    @Override
    public String getCurrentSpeakerDevice() {
        HiCloudRTCBase.AudioDeviceEx audioDeviceEx = audioManager.getSelectedAudioDevice();
        if (audioDeviceEx != null) {
            return audioDeviceEx.toString();
        }
        return null;
    }

    @Override
    public List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevices() {
        return audioManager.getAvailableAudioDevice();
    }

    @Override
    @Deprecated
    public int getCurrentSpeakerVolume() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentSpeakerVolume, The current dualStream is disabled!");
            return -1;
        }
        return 0;
    }

    @Override
    @Deprecated
    public void setCurrentSpeakerVolume(int volume) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentSpeakerVolume, The current dualStream is disabled!");
            return;
        }
    }

    /**
     * Passed straight to peerConnectionManager on the calling thread, without posting.
     */
    @Override
    public void setBeautyEffect(HiCloudRTCBase.VideoEffectType effectType, HiCloudRTCBase.VideoEffectStatus effectStatus, float progress) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setBeautyEffect, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setBeautyEffect(effectType, effectStatus, progress);
    }

    /**
     * Accepts only ARGB_8888 bitmaps and positions with dx and dy each between 0 and 1 inclusive.
     * (0.5, 1.0) is accepted, while (1.2, 0) is dropped with a warning. The main stream is passed
     * as index 0 and any other as 1.
     */
    @Override
    public void setWaterMark(HiCloudRTCBase.VideoStreamType streamType, Bitmap bitmap, double dx, double dy) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setWaterMark, The current dualStream is disabled!");
            return;
        }
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            HiCloudLog.w("HiCloudService", "setWaterMark invalid watermark:" + bitmap);
            return;
        }
        if (dx < 0 || dx > 1. || dy < 0 || dy > 1.0) {
            HiCloudLog.w("HiCloudService", "setWaterMark invalid watermark position:" + dx + "," + dy);
            return;
        }
        peerConnectionManager.setWaterMark(streamType == HiCloudRTCBase.VideoStreamType.Main ? 0 : 1, bitmap, dx, dy);
    }

    /**
     * An empty or null path is ignored without a message.
     */
    @Override
    public void setEffectLicensePath(String licensePath) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setEffectLicensePath, The current dualStream is disabled!");
            return;
        }
        if (!TextUtils.isEmpty(licensePath)) {
            peerConnectionManager.setEffectLicensePath(licensePath);
        }
    }

    /**
     * Applied by label to every camera stream in streamInfos, remote ones included.
     */
    @Override
    public void setPortraitMattingEnable(boolean isEnabled) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitMattingEnable, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
                for (HiCloudStreamParameters stream : streamParameters) {
                    if (stream.isCameraStream()) {
                        peerConnectionManager.setPortraitMattingEnable(isEnabled, stream.getLabel());
                    }
                }
            }
        });
    }

    @Override
    public void setFaceDetectEnable(boolean isEnabled) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setFaceDetectEnable, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setFaceDetectEnable(isEnabled);
    }

    @Override
    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitFaceCallback, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setPortraitFaceCallback(callback, 1);
    }

    /**
     * A non-positive interval drops the request, leaving whatever callback was set before.
     */
    @Override
    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback,
                                        int interval) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitFaceCallback, The current dualStream is disabled!");
            return;
        }
        if (interval <= 0) {
            HiCloudLog.w("HiCloudService", "interval is invalid, face info will not be called back");
            return;
        }
        peerConnectionManager.setPortraitFaceCallback(callback, interval);
    }

    @Override
    public void setVirtualBackground(Bitmap bitmap) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setVirtualBackground, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setVirtualBackground(bitmap);
    }

    /**
     * Enabling makes the main capture an app-fed source. Disabling releases the main capture, so
     * the next main preview creates the default one.
     */
    @Override
    public void enableCustomVideoCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomVideoCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableCustomVideoCapture:" + enable);
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableCustomizedMainStream();
            } else {
                cameraManager.releaseCapture(true);
            }
        });
    }

    /**
     * A null or non-existent path releases the main capture rather than reporting an error.
     */
    @Override
    public void enableFileVideoCapture(String filePath, boolean isLoop) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableFileVideoCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    cameraManager.enableFileMainStream(filePath, isLoop);
                } else {
                    cameraManager.releaseCapture(true);
                }
            } else {
                cameraManager.releaseCapture(true);
            }
        });
    }

    /**
     * Installs the external capture for main or sub. A custom encoder is installed only for 1 to 3
     * encoder handlers; none or more than 3 leave the encoder untouched. The second encoder
     * argument tells whether the capture handler is null. Disabling releases the capture and the
     * custom encoder.
     */
    @Override
    public void enableExternalCapture(HiCloudRTCBase.ExternalCameraHandler handler
            , HiCloudRTCBase.ExternalEncoderHandler[] encoderHandler, HiCloudRTCBase.VideoStreamType streamType, boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableExternalCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableExternalCapture:" + handler + ",encoderHandler:" + Arrays.toString(encoderHandler) + ",type:" + streamType);
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableExternalCapture(streamType == HiCloudRTCBase.VideoStreamType.Main, handler);
                if (encoderHandler == null || encoderHandler.length <= 0 || encoderHandler.length > 3) {
                    return;
                }
                peerConnectionManager.enableCustomVideoEncoder(streamType == HiCloudRTCBase.VideoStreamType.Main, handler == null,
                        encoderHandler);
            } else {
                cameraManager.releaseCapture(streamType == HiCloudRTCBase.VideoStreamType.Main);
                peerConnectionManager.disableCustomVideoEncoder(streamType == HiCloudRTCBase.VideoStreamType.Main);
            }
        });
    }

    /**
     * Frames go through serviceThread in arrival order to the main capture.
     */
    @Override
    public void sendCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomVideoData, The current dualStream is disabled!");
            return;
        }
        dispatchCustomVideoData(videoFrame, true);
    }

    @Override
    public void enableSubCustomVideoCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableSubCustomVideoCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableCustomizedSubStream();
            } else {
                cameraManager.releaseCapture(false);
            }
        });
    }

    @Override
    public void sendSubCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendSubCustomVideoData, The current dualStream is disabled!");
            return;
        }
        dispatchCustomVideoData(videoFrame, false);
    }

    /**
     * Posts the frame so it reaches the camera manager on serviceThread, after any pending capture
     * changes.
     */
    private void dispatchCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame, boolean isMain) {
        serviceThread.postRunnable(() -> {
            cameraManager.sendCustomVideoData(videoFrame, isMain);
        });
    }

    /**
     * Posted to serviceThread. The second argument false selects the main source, since the sub
     * form passes true.
     */
    @Override
    public void enableCustomAudioCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomAudioCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableCustomAudioCapture:" + enable);
            peerConnectionManager.enableCustomAudioCapture(enable, false);
        });
    }

    @Override
    public void sendCustomAudioData(HiCloudRTCBase.AudioFrame audioFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomAudioData, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> peerConnectionManager.sendCustomAudioData(audioFrame, false));
    }

    /**
     * Unlike the main form, runs on the calling thread.
     */
    @Override
    public void enableCustomSubAudioCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomSubAudioCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableCustomSubAudioCapture:" + enable);
        peerConnectionManager.enableCustomAudioCapture(enable, true);
    }

    /**
     * A non-null intent initialises the projection and adds it as the sub screen capture; a
     * warning is logged if a sub stream is already sending video. A null intent only releases the
     * projection.
     */
    @Override
    public void enableMediaProjectionCapture(Intent intent, int displayFlag,
                                             MediaProjection.Callback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableMediaProjectionCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableMediaProjectionCapture:" + intent);
            if (intent != null) {
                if (projectionManager.enabled()) {
                    HiCloudStreamParameters subStreamParameters = findLocalStreamParameters(false);
                    if (null != subStreamParameters && !subStreamParameters.getLocalVideoMuteStatus()) {
                        HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture after sub-stream starting");
                    }
                }
                projectionManager.initProjection(intent, displayFlag);
                cameraManager.addSubScreenCapture(projectionManager, callback);
            } else {
                projectionManager.release();
                HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture: todo reset intent:" + intent);
            }
        });
    }

    /**
     * Tag form: the projection is bound to the capture for the given tag instead of the sub
     * stream.
     */
    @Override
    public void enableMediaProjectionCapture(Intent intent, int displayFlag,
                                             String tag, MediaProjection.Callback callback) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableMediaProjectionCapture, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableMediaProjectionCapture:" + intent + ", tag:" + tag);
            if (intent != null) {
                if (projectionManager.enabled()) {
                    HiCloudStreamParameters subStreamParameters = findUserStreamParameters(getLocalUserId(), tag);
                    if (null != subStreamParameters && !subStreamParameters.getLocalVideoMuteStatus()) {
                        HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture after screen stream starting");
                    }
                }
                projectionManager.initProjection(intent, displayFlag);
                cameraManager.addSubScreenMultiStreamCapture(projectionManager, tag, callback);
            } else {
                projectionManager.release();
                HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture: todo reset intent:" + intent);
            }
        });
    }


    //  自定义音频发送
    @Override
    public void sendCustomSubAudioData(HiCloudRTCBase.AudioFrame frame) {
        // Sent on the calling thread, unlike sendCustomAudioData, which posts each frame.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomSubAudioData, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.sendCustomAudioData(frame, true);
    }

    /**
     * Posts the request. The native-handler callback maps the child handler type to "AudioInput"
     * or "AudioOutput", with anything else becoming "Unknown" and logged, and forwards to the
     * classic handler only.
     */
    @Override
    public void enableCustomAudioNative(boolean enableInput, boolean enableOutput) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomAudioNative, The current dualStream is disabled!");
            return;
        }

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
                            default:
                                type = "Unknown";
                                HiCloudLog.e("HiCloudService", "feedback wrong native handler!" + childHandlerType);
                        }
                        eventHandler.onNativeHandler(type, handler, start);
                    }
                }, false)
        );
    }

    /**
     * Returns 0 once the work is posted, so the value does not report success; it returns -1 in
     * multi-stream mode. A null callback passes a null sink. getLocalUserId is read when each
     * frame arrives, not when the callback is set.
     */
    @Override
    public int setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat format,
                                           HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback callback) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setLocalVideoRenderCallback, The current dualStream is disabled!");
            return -1;
        }
        serviceThread.postRunnable(() -> peerConnectionManager.setVideoRenderCallback(
                findOrCreateLocalStreamParameter(true).getLabel(), true, callback == null ? null : new FrameCallbackSink(format,
                        frame -> callback.onRenderVideoFrame(getLocalUserId(), HiCloudRTCBase.VideoStreamType.Main, frame))));
        return 0;
    }

    /**
     * Targets the user's main camera stream. If none exists when the task runs, only a warning is
     * logged, though 0 was already returned.
     */
    @Override
    public int setRemoteVideoRenderCallback(String userId, HiCloudRTCBase.VideoPixelFormat format,
                                            HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteVideoRenderCallback, The current dualStream is disabled!");
            return -1;
        }
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, true);
            if (parameters == null) {
                HiCloudLog.w("HiCloudService", "setRemoteVideoRenderCallback: remote stream not found");
                return;
            }
            peerConnectionManager.setVideoRenderCallback(parameters.getLabel(), false, callback == null ? null
                    : new FrameCallbackSink(format, frame -> callback.onRenderVideoFrame(userId, HiCloudRTCBase.VideoStreamType.Main, frame)));
        });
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

    /**
     * Bound to the local main stream's label, creating that entry if it does not exist yet.
     */
    @Override
    public void setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat format, HiCloudRTCEventHandler.IHiCloudRTCVideoPostProcessCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setVideoPostProcessCallback, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> peerConnectionManager.setVideoPostProcessCallback(
                findOrCreateLocalStreamParameter(true).getLabel(),
                callback == null ? null : new FrameCallbackSink(format, callback::onVideoPostProcess)));
    }

    @Override
    public String getSDKVersion() {
        return "1.1.9_MultiStream";
    }

    /**
     * The log settings go straight to the HiCloudLog singleton and are accepted in either stream
     * mode.
     */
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

    /**
     * Only the four Android device types are accepted; others raise ERR_UNSUPPORTED_PARAM. The
     * type is stored on the local stream info, which onGetRoomToken sends to signaling, using
     * AndroidTV when unset.
     */
    @Override
    public void enableQosReport(String deviceId, int deviceType, boolean privatization, boolean enable, boolean db) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableQosReport, The current dualStream is disabled!");
            return;
        }

        HiCloudLog.d("HiCloudService", "enableQosReport, deviceId:" + deviceId + ", deviceType:" + deviceType + ", privatization:" + privatization + ", enable:" + enable + ", db:" + db);

        serviceThread.postRunnable(() -> {
            if (deviceType == DeviceType.AndroidTV ||
                    deviceType == DeviceType.AndroidPhone ||
                    deviceType == DeviceType.AndroidPAD ||
                    deviceType == DeviceType.AndroidIntegrated) {
                findLocalStreamInfo(true).setDeviceType(deviceType);
                logReport.logOnOff(enable);
                logReport.updateDeviceInfo(deviceId, deviceType);
                logReport.privatization(privatization);

                // With db false the report store gets the name ":memory:" instead of a directory.
                // Otherwise it uses the external files directory, or the internal files directory
                // when there is no external one.
                if (!db) {
                    logReport.initialize(":memory:");
                } else {
                    Context context = SharedRuntime.sharedInstance().getAppContext();
                    File ext = context.getExternalFilesDir(null);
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

        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> updateQosReportInfo(roomId, userId, name));
            return;
        }

        HiCloudLog.d("HiCloudService", "updateQosReportInfo, roomId:" + roomId + ",userId:" + userId + ",nickName:" + name);

        // Inside a room, differing room or user ids are only logged. The report is updated with
        // the given values anyway, and the nickname goes to signaling.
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

    /**
     * Posted at the front of the queue so it runs before pending tasks, which removeAllCallbacks
     * then drops. Components are disposed in order and the worker thread is quit before the shared
     * helpers and the log are released.
     */
    public void dispose() {
        HiCloudLog.d("HiCloudService", "dispose");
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
            serviceThread.quitRunnableThread();
            HiCloudThreadHelper.dispose();
            HiCloudLog.destroyInstance();
            HiCloudLog.d("HiCloudService", "dispose done");
        });
    }

    /**
     * True when the stream has no server id for its side (the publish id for local, the subscribe
     * id for remote) and its signaling state is IDLE, or whenever the state is DISCONNECTING. A
     * remote stream with an empty subscribe id in IDLE gives true. The same stream in CONNECTING
     * gives false, so no second request is sent while one is pending.
     */
    private boolean needConnecting(HiCloudStreamParameters parameters) {
        HiCloudLog.w("HiCloudService", "needConnecting isLocal:" + parameters.isLocal() + ", PublishId:" + parameters.getPublishId() + ", SubscribeId:" + parameters.getSubscribeId() + ", label:" + parameters.getLabel() + ", State:" + parameters.getSigState());
        return (TextUtils.isEmpty((parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId()))
                && parameters.getSigState() == HiCloudStreamState.Sig.IDLE) || parameters.getSigState() == HiCloudStreamState.Sig.DISCONNECTING;
    }


    ////////////视频预览/////////////
    private void startRemoteViewInternal(String userId, boolean isMain, HiCloudVideoView renderer, int layerIndex) {
        // Refuses a stream muted by its publisher or already being viewed. Marks video started,
        // previewed and unmuted, binds the renderer and reapplies a saved fill mode. It then
        // records the requested layer and subscribes or updates attributes.
        HiCloudStreamParameters streamParameters = findUserStreamParameters(userId, isMain);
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
        peerConnectionManager.startRemotePreview(isMain, streamParameters.getLabel(), renderer);
        // The key is userId + isMain, matching what setRemoteViewFillModeInternal and
        // onRemoteUsers store.
        HiCloudRTCBase.VideoFillMode scalingType = remoteScalingType.get(userId + isMain);
        HiCloudLog.d("HiCloudService", "startRemoteViewInternal userId =" + userId + ",label:"+streamParameters.getLabel()+",type=" + scalingType);
        if (scalingType != null) {
            peerConnectionManager.setViewMode(streamParameters.getLabel(), scalingType);
        }
        // The layer is cached before subscribing, so doSubscribe uses it when the subscribe
        // request is built just after.
        updateLayerInternal(streamParameters, layerIndex, false);
        updateRemoteStreamVideoAttributes(streamParameters, false);
    }

    //启动远端指定tag流
    private void startRemoteViewInternal(String label, HiCloudVideoView renderer, int layerIndex, String tag) {
        // Tag form. The parameter named label carries the user id, so the fill-mode key is that id
        // plus whether the stream type is Camera.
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
        boolean isMain = streamParameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
        HiCloudRTCBase.VideoFillMode scalingType = remoteScalingType.get(label + isMain);
        HiCloudLog.d("HiCloudService", "startRemoteViewInternal userId: " + label + ",type:" + scalingType + ",tag:" + tag + ",layer:" + layerIndex);
        if (scalingType != null) {
            peerConnectionManager.setViewMode(streamParameters.getLabel(), scalingType);
        }
        updateLayerInternal(streamParameters, layerIndex, false);
        updateRemoteStreamVideoAttributes(streamParameters, false);
    }

    /**
     * Ignores an unknown stream without a message.
     */
    private void updateRemoteLayerInternal(String userId, boolean isMain, int layerIndex) {
        HiCloudStreamParameters streamParameters = findUserStreamParameters(userId, isMain);
        if (streamParameters != null) {
            updateLayerInternal(streamParameters, layerIndex, false);
        }
    }

    //根据label 和layerIndex 设置哪个流对应的大流或者小流
    private void updateRemoteLayerInternal(String label, String tag, int layerIndex) {
        // The parameter named label carries the user id for the lookup by tag.
        HiCloudStreamParameters streamParameters = findUserStreamParameters(label, tag);
        HiCloudLog.w("HiCloudService", "updateRemoteLayerInternal tag:" + tag + ", parameter==null? :" + (streamParameters == null));
        if (streamParameters != null) {
            updateLayerInternal(streamParameters, layerIndex, false);
        }
    }

    /**
     * Valid indexes run from 0 to the layer count minus 1; with 3 layers, 3 or -1 is rejected. A
     * change goes to signaling only once a subscribe id exists and the index differs, or when
     * force is set. Any valid index is cached.
     */
    private void updateLayerInternal(HiCloudStreamParameters parameters, int layerIndex, boolean force) {
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "updateLayer return ");
            return;
        }
        HiCloudLog.d("HiCloudService", "updateLayerInternal, layerIndex:" + layerIndex + " for stream:" + parameters.getLabel() + ", subscribedLayer:" + parameters.getSubscribedLayer() + ", force:" + force);
        if (parameters.getVideoLayers().size() <= layerIndex || layerIndex < 0) {
            HiCloudLog.w("HiCloudService", "updateLayerInternal: wrong layerIndex:" + layerIndex + ", total layer:" + parameters.getVideoLayers().size());
            return;
        }
        // force re-sends the same index. onSubscribe uses it when the server answered with another
        // layer than the one cached.
        if (!TextUtils.isEmpty(parameters.getSubscribeId()) && (parameters.getSubscribedLayer() != layerIndex || force)) {
            signalingClient.sendUpdateSubscribedLayer(getLocalUserId(), parameters.getSubscribeId(), layerIndex);
        }
        parameters.setSubscribedLayer(layerIndex);//缓存stream对应的当前layer
    }

    /**
     * With audio still playing, only video is muted in the subscription; with nothing left, the
     * subscription is dropped.
     */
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

    /**
     * The switch flag is set after the request. onFirstFrameAvailable clears it and applies the
     * stored mirror.
     */
    private void switchCameraInternal(int cameraId) {
        cameraManager.switchCamera(cameraId);
        setCameraSwitching(true);
    }

    /**
     * Same as switchCameraInternal for the camera bound to a tag. The parameter named physicsId is
     * that tag.
     */
    private void switchMultiCameraInternal(int logicId, String physicsId){
        cameraManager.switchMultiCamera(logicId, physicsId);
        setCameraSwitching(true);
    }

    /**
     * Each request gets a fresh id, stored in tokenParams.reqId so that onGetRoomToken ignores
     * answers to older requests. enterTime keeps the first request. On later requests requestTime
     * moves forward, and responseTime counts down from 0 (0 → -1 → -2) while not positive, or is
     * reset to 0 after a success had made it positive.
     */
    private void startGetRoomToken(String appId, String roomId, String userId, String appKey) {
        // A random UUID without its dashes, 32 hex characters long.
        String requestId = UUID.randomUUID().toString().replaceAll("-", "");
        if (tokenParams.enterTime == null) {
            tokenParams.enterTime = new HiEventTime(HiCloudEvent.GET_TOKEN, SystemClock.uptimeMillis(), 0L);
        } else {
            tokenParams.enterTime.requestTime = SystemClock.uptimeMillis();
            // onTokenError reports only while responseTime is 0. Counting down therefore limits
            // reporting to the first failure after entering or after a successful connection.
            if (tokenParams.enterTime.responseTime <= 0) {
                tokenParams.enterTime.responseTime -= 1;
            } else {
                tokenParams.enterTime.responseTime = 0;
            }
        }
        tokenParams.reqId = requestId;
        tokenServiceClient.getRoomToken(requestId, appId, appKey, userId, "presenter", roomId, this);
    }

    /**
     * Idle means userId and meetingId are empty and privateID is 0, the state from
     * tokenParams.reset until enterRoomInternal. Off serviceThread it still answers, but logs a
     * warning.
     */
    private boolean isRoomIdle() {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "isRoomIdle WARNING:inconsistent, room data visited by another thread");
        }
        return TextUtils.isEmpty(tokenParams.userId)
                && TextUtils.isEmpty(tokenParams.meetingId)
                && tokenParams.privateID == 0;
    }

    /**
     * True only once onConnectedToRoom has stored a nonzero privateID. Between enterRoom and that
     * point the room is neither idle nor entered.
     */
    private boolean isRoomEntered() {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "isRoomEntered WARNING:inconsistent, room data visited by another thread");
        }
        return tokenParams.privateID != 0;
    }

    private String getLocalUserId() {
        return tokenParams.userId;
    }

    private String getRoomId() {
        return tokenParams.meetingId;
    }

    /**
     * Publishing and starting local audio need the Presenter role. onRoleSwitched updates the
     * role.
     */
    private boolean hasPublishRight() {
        return tokenParams.role == HiCloudRole.Presenter;
    }

    /**
     * Stores the session identity and asks for a token only when idle. Otherwise it returns false,
     * so a second enterRoom does not restart a running session.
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

    /**
     * Does nothing when idle. Media, effects and projection are shut down and leaveRoom is sent
     * while tokenParams still holds the room and user ids. Only after that are the retries, stream
     * state, fill modes and speaker info cleared, the room clarity set back to 2 and any pending
     * token retry removed.
     */
    private void exitRoomInternal() {
        boolean idle = isRoomIdle();
        HiCloudLog.d("HiCloudService", "exitRoomInternal, room idle:" + idle);
        if (idle) {
            return;
        }
        hiCloudStatistics.stopSimpleAudioStatsReport();
        hiCloudStatistics.stopStatistics();
        // Local audio detection is closed before the peer connections are closed.
        peerConnectionManager.closeMicrophone(false);
        peerConnectionManager.close();
        peerConnectionManager.setPortraitMattingEnable(false);
        peerConnectionManager.setFaceDetectEnable(false);
        peerConnectionManager.setPortraitFaceCallback(null, 1);
        peerConnectionManager.disableCustomVideoEncoder();
        projectionManager.release();
        // Sent before tokenParams.reset, which would clear the room and user ids it needs.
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
        // Removes a pending token retry, which retryGetToken posts as this service itself.
        serviceThread.removeCallback(this);
        //控制线程监控开关
        startTaskMonitor(false);

        HiCloudLog.flush();
        logReport.stop();
    }

    /**
     * Controlled by the m_tmjim flag: when it is off, neither start nor stop reaches
     * HiCloudThreadHelper.
     */
    private void startTaskMonitor(boolean enable) {
        boolean taskMonitorEnabled = HiCloudConfiguration.sharedInstance().getBooleanParameter("m_tmjim");
        if (taskMonitorEnabled) {
            if (enable) {
                HiCloudThreadHelper.startMonitor();
            } else {
                HiCloudThreadHelper.stopMonitor();
            }
        }
    }

    /**
     * Dropped before the room is entered. A null list is replaced by an empty one.
     */
    private void sendMessageTo(List<String> userIds, String message) {
        if (userIds == null) {
            userIds = new ArrayList<>();
        }
        if (isRoomEntered()) {
            signalingClient.sendMessageTo(getLocalUserId(), userIds, message);
        }
    }


    /**
     * The max bitrate is the larger of the room limit and the sum of layer maxima. The min is the
     * sum of layer minima, but at least 30000, and the two are swapped if they cross. Layers
     * 500000 + 1500000 max and 100000 + 300000 min with limit 1000000 give max 2000000, min
     * 400000. With limit 0 and one layer of max 20000, min 10000, max 20000 < min 30000, so max
     * 30000, min 20000.
     */
    private void sendPublish(HiCloudStreamParameters streamParameters, List<VideoEncodingParameter> videoEncParams) {
        int totalMaxBitrate = 0;
        int totalMinBitrate = 0;
        for (VideoEncodingParameter videoEncParam : videoEncParams) {
            totalMaxBitrate += videoEncParam.maxBitrate;
            totalMinBitrate += videoEncParam.minBitrate;
        }
        int maxBitrate = Math.max(tokenParams.maxVideoBW, totalMaxBitrate);
        int minBitrate = Math.max(totalMinBitrate, 30000);
        if (maxBitrate < minBitrate) {
            int t = maxBitrate;
            maxBitrate = minBitrate;
            minBitrate = t;
        }
        // The stream's layer list is rebuilt from the same encoding parameters before the publish
        // request, so the counts sent and cached agree.
        List<VideoLayerInfo> videoLayerInfoList = getLayerInfoAccordingEncodeParam(videoEncParams);
        streamParameters.setVideoLayers(videoLayerInfoList);
        signalingClient.sendPublish(getLocalUserId(), streamParameters, maxBitrate, minBitrate);
    }

    private void sendUnPublish(String userId, String publishId) {
        signalingClient.sendUnPublish(userId, publishId);
    }

    /**
     * Maps a server stream id to a local label. Entries of the local user match by publish id and
     * others by subscribe id. Returns null before entering or when nothing matches.
     */
    private String findPcStreamIdByStreamId(String streamId) {
        if (!isRoomEntered()) {
            return null;
        }
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                boolean isLocal = TextUtils.equals(streamInfo.getUserId(), getLocalUserId());
                if (streamId.equals(isLocal ? streamParameter.getPublishId() : streamParameter.getSubscribeId())) {
                    parameters = streamParameter;
                    break;
                }
            }
            if (parameters != null) {
                break;
            }
        }
        return parameters != null ? parameters.getLabel() : null;
    }

    private HiCloudStreamParameters findStreamParametersByStreamId(String streamId) {
        return findStreamParametersByStreamId(streamId, false);
    }

    /**
     * Local entries match by publish id. Remote entries match by subscribe id unless forcePublish
     * is set, in which case every entry matches by publish id. Server events naming a publication,
     * such as onSubscribe, onUpdateStreamInfo and removeStream, use forcePublish. The first match
     * wins.
     */
    private HiCloudStreamParameters findStreamParametersByStreamId(String streamId, boolean forcePublish) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findStreamParametersByStreamId:" + streamId + ",forceUsePublishId:" + forcePublish);
        }
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
            String cId = streamParameter.isLocal() || forcePublish ? streamParameter.getPublishId() : streamParameter.getSubscribeId();
            if (TextUtils.equals(streamId, cId)) {
                parameters = streamParameter;
                break;
            }
            }
            if (parameters != null) {
                break;
            }
        }
        return parameters;
    }

    /**
     * Owner of the entry with this label, or null if none.
     */
    private String findUserByPcStreamId(String pcStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserByPcStreamId:" + pcStreamId);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                if (TextUtils.equals(pcStreamId, streamParameter.getLabel())) {
                    return streamInfo.getUserId();
                }
            }
        }
        return null;
    }

    /**
     * Matches either a publish or a subscribe id, so it serves both kinds of server id. A null id
     * returns null.
     */
    private String findUserByStreamId(String streamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserByStreamId:" + streamId);
        }
        if (streamId == null) {
            return null;
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                if (TextUtils.equals(streamParameter.getPublishId(), streamId)
                        || TextUtils.equals(streamParameter.getSubscribeId(), streamId)) {
                    return streamInfo.getUserId();
                }
            }
        }
        return null;
    }

    /**
     * Finds the entry by label, the id used for peer connections and views. Returns null when the
     * stream has already been removed.
     */
    private HiCloudStreamParameters findStreamParametersByPcStreamId(String pcStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findStreamParametersByPcStreamId:" + pcStreamId);
        }
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                if (TextUtils.equals(pcStreamId, streamParameter.getLabel())) {
                    parameters = streamParameter;
                    break;
                }
            }
            if (parameters != null) {
                break;
            }
        }
        return parameters;
    }

    /**
     * Returns the user's data-only entry, with a matching tag when one is given. A null tag
     * accepts any data-only entry.
     */
    private HiCloudStreamParameters findUserDataChannelParameters(String userId, String clientStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserDataChannelParameters:" + userId + ", label:" + clientStreamId);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (TextUtils.equals(userId, streamInfo.getUserId())) {
                for (HiCloudStreamParameters streamParameters : streamInfo.getParameters()) {
                    boolean match = streamParameters.isDataEnable() && !streamParameters.isAudioEnable() && !streamParameters.isVideoEnable();
                    if (clientStreamId != null) {
                        match = match && TextUtils.equals(streamParameters.getTag(), clientStreamId);
                    }
                    if (match) {
                        return streamParameters;
                    }
                }
                // only the first info of the user is searched
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first entry of the user whose camera flag matches; for false that is the first
     * non-camera entry.
     */
    private HiCloudStreamParameters findUserStreamParameters(String userId, boolean camera) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserStreamParameters:" + userId + ",isMain:" + camera);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (TextUtils.equals(userId, streamInfo.getUserId())) {
                for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                    if (camera == streamParameter.isCameraStream()) {
                        return streamParameter;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Tag match with TextUtils.equals, so a null tag matches an untagged entry.
     */
    private HiCloudStreamParameters findUserStreamParameters(String userId, String tag) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserStreamParameters:" + userId + ",tag:" + tag);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (TextUtils.equals(userId, streamInfo.getUserId())) {
                for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                    if (TextUtils.equals(streamParameter.getTag(), tag)) {
                        return streamParameter;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The break only leaves the inner loop, so if more than one entry were flagged local, a match
     * in a later one would replace an earlier one.
     */
    private HiCloudStreamParameters findLocalStreamParameters(boolean camera) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findLocalStreamParameters: isMain:" + camera);
        }
        HiCloudStreamParameters streamParameters = null;
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (streamInfo.isLocal()) {
                for (HiCloudStreamParameters parameters : streamInfo.getParameters()) {
                    if (camera == parameters.isCameraStream()) {
                        streamParameters = parameters;
                        break;
                    }
                }
            }
        }
        return streamParameters;
    }

    /**
     * Matches by label, not by tag.
     */
    private HiCloudStreamParameters findLocalStreamParameters(String clientStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findLocalStreamParameters: label:" + clientStreamId);
        }
        // only the first stream info is searched
        Iterator<HiCloudStreamInfo> iterator = streamInfos.iterator();
        if (iterator.hasNext()) {
            HiCloudStreamInfo streamInfo = iterator.next();
            if (streamInfo.isLocal()) {
                for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                    if (TextUtils.equals(clientStreamId, streamParameter.getLabel())) {
                        return streamParameter;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only while entered. A local stream is unpublished and republished with force, bypassing
     * needConnecting. A remote stream is unsubscribed and then subscribed again at its cached
     * layer, unless both its audio and video are locally muted.
     */
    private void reConnecting(HiCloudStreamParameters streamParameter) {
        HiCloudLog.d("HiCloudService", "reConnecting: " + streamParameter.getLabel() + ",isRoomEntered:" + isRoomEntered());
        if (!isRoomEntered()) {
            return;
        }
        if (streamParameter.isLocal()) {
            unPublish(streamParameter.getLabel());
            startPublish(streamParameter, true);
        } else {
            unSubscribe(streamParameter);
            // A remote stream that is neither heard nor watched stays unsubscribed after the
            // reset.
            if (!(streamParameter.getLocalAudioMuteStatus() && streamParameter.getLocalVideoMuteStatus())) {
                doSubscribe(streamParameter, streamParameter.getSubscribedLayer());
            }
        }
    }

    /**
     * Used when the room list arrives. With media STREAMING the connection is kept. Otherwise the
     * connection is rebuilt through reConnecting.
     */
    private void checkAndTryReconnect(HiCloudStreamParameters streamParameters, String userId) {
        if (streamParameters == null) {
            return;
        }
        if (streamParameters.getMediaState() == HiCloudStreamState.Media.STREAMING) {
            HiCloudLog.d("HiCloudService", "checkAndTryReconnect, pc normal:" + streamParameters.getLabel());
            // A remote stream muted by its publisher or by muteAllRemote is marked locally muted
            // before its attributes are re-sent.
            if (!streamParameters.isLocal() && (streamParameters.isAudioMute() || muteAllRemote)) {
                streamParameters.setLocalAudioMuteStatus(true);
            }
            boolean audioMute = streamParameters.getLocalAudioMuteStatus();
            boolean videoMute = streamParameters.getLocalVideoMuteStatus();
            if (!TextUtils.equals(userId, getLocalUserId())) {
                if (!TextUtils.isEmpty(streamParameters.getSubscribeId())) {
                    updateStreamAttributes(streamParameters, audioMute, videoMute, false);
                } else {
                    startSubscribe(streamParameters, streamParameters.getSubscribedLayer());
                }
            } else {
                // A local stream with a publish id re-sends its mute state. Without one it is
                // republished only if audio or video is unmuted.
                if (!TextUtils.isEmpty(streamParameters.getPublishId())) {
                    updateStreamAttributes(streamParameters, audioMute, videoMute, false);
                } else if (!audioMute || !videoMute) {
                    startPublish(streamParameters);
                }
            }
        } else {
            reConnecting(streamParameters);
        }
    }

    private void startPublish(HiCloudStreamParameters streamParameters) {
        startPublish(streamParameters, false);
    }

    /**
     * Encoding layers come from the main or sub capture, chosen by the stream's camera flag.
     */
    private void startPublish(HiCloudStreamParameters streamParameters, boolean force) {
       startPublish(streamParameters, force,
                peerConnectionManager.getVideoEncodingLayerParameter(streamParameters.isCameraStream()));
    }

    /**
     * Encoding layers are derived from the given resolutions for the stream's label, tag and type.
     */
    private void startPublish(HiCloudStreamParameters streamParameters, int[] resolutions) {
        startPublish(streamParameters, false,
                peerConnectionManager.getVideoEncodingLayerParameter(streamParameters.getLabel(),streamParameters.getTag(),
                        streamParameters.getStreamType(),resolutions));
    }

    /**
     * A layer's index is its position in the list, so null entries are skipped but still count:
     * [A, null, B] yields layers 0 and 2. The target bitrate is the integer midpoint, (300000 +
     * 900000) / 2 = 600000.
     */
    private List<VideoLayerInfo> getLayerInfoAccordingEncodeParam(List<VideoEncodingParameter> videoEncParamList) {
        List<VideoLayerInfo> result = new ArrayList<>();
        if (videoEncParamList == null) {
            return result;
        }
        for (int i = 0; i < videoEncParamList.size(); i++) {
            VideoEncodingParameter encodingParameter = videoEncParamList.get(i);
            if (encodingParameter == null) {
                continue;
            }
            VideoLayerInfo layerInfo = VideoLayerInfo.builder();
            layerInfo.layerIndex = i;
            layerInfo.videoParameter.width = encodingParameter.videoParameter.width;
            layerInfo.videoParameter.height = encodingParameter.videoParameter.height;
            layerInfo.videoParameter.fps = encodingParameter.videoParameter.fps;
            layerInfo.minBitrate = encodingParameter.minBitrate;
            layerInfo.maxBitrate = encodingParameter.maxBitrate;
            layerInfo.targetBitrate = (layerInfo.minBitrate + layerInfo.maxBitrate) / 2;
            result.add(layerInfo);
        }
        return result;
    }

    /**
     * A publish is sent only when the room is entered, the role allows publishing, a connection is
     * needed or forced, and at least one of audio, video or data is active. The state then becomes
     * CONNECTING until onPublish arrives.
     */
    private void startPublish(HiCloudStreamParameters streamParameters,
                              boolean force,
                              List<VideoEncodingParameter> videoEncParams) {
        // Off serviceThread it re-posts as startPublish(streamParameters), which recomputes the
        // layers and uses force false.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startPublish(streamParameters));
            return;
        }

        if (streamParameters == null) {
            HiCloudLog.w("HiCloudService", "startPublish: bad parameters");
            return;
        }
        if (!hasPublishRight()) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROLE_UNAUTHORIZED, "no right to publish stream, please change role first");
            return;
        }
        boolean audioValid = streamParameters.isAudioEnable() && !streamParameters.getLocalAudioMuteStatus();
        boolean videoValid = streamParameters.isVideoEnable() && !streamParameters.getLocalVideoMuteStatus();
        boolean dataValid = streamParameters.isDataEnable() && streamParameters.isDataStarted();
        HiCloudLog.d("HiCloudService",
                "startPublish isRoomEntered:" + isRoomEntered() + ",force:" + force +
                        ",audio:" + audioValid + ",video:" + videoValid + ",data:" + dataValid +
                        ",label:" + streamParameters.getLabel());
        // needConnecting is evaluated only when force is false.
        boolean needConnect = isRoomEntered() && (force || needConnecting(streamParameters));
        if (needConnect && (audioValid || videoValid || dataValid)) {
            sendPublish(streamParameters, videoEncParams);
            streamParameters.setSigState(HiCloudStreamState.Sig.CONNECTING);
        }
    }

    /**
     * With a publish id the server is asked to unpublish; without one, a pending retry for that
     * label is cancelled instead. In both cases the state becomes DISCONNECTING, so a late
     * onPublish reply unpublishes again instead of connecting.
     */
    private void unPublish(String clientStreamId) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> unPublish(clientStreamId));
            return;
        }
        HiCloudLog.d("HiCloudService", "unPublish:" + clientStreamId);
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(clientStreamId);
        if (!isRoomEntered() || parameters == null || !parameters.isLocal()) {
            return;
        }
        if (!TextUtils.isEmpty(parameters.getPublishId())) {
            HiCloudLog.d("HiCloudService", "will unpublish stream: publishId:" + parameters.getPublishId());
            sendUnPublish(getLocalUserId(), parameters.getPublishId());
        } else {
            stopRetry(clientStreamId);
        }
        parameters.setSigState(HiCloudStreamState.Sig.DISCONNECTING);
        // camera streams drop their inspire info when unpublished
        if (parameters.getStreamType() == HiCloudRTCBase.StreamType.Camera) {
            removeInspireInfo(clientStreamId);
        }
    }

    /**
     * Cancels the queued retry task and forgets it. Unknown ids are ignored.
     */
    private void stopRetry(String clientStreamId) {
        if (retryRunnable.containsKey(clientStreamId)) {
            HiCloudLog.d("HiCloudService", "stopRetry:" + clientStreamId);
            serviceThread.removeCallback(retryRunnable.get(clientStreamId));
            retryRunnable.remove(clientStreamId);
        }
    }

    /**
     * Cancels every queued retry, used when leaving the room.
     */
    private void clearRetry() {
        HiCloudLog.d("HiCloudService", "clearRetry:" + retryRunnable.size());
        for (Runnable r : retryRunnable.values()) {
            serviceThread.removeCallback(r);
        }
        retryRunnable.clear();
    }

    /**
     * Guards against a second subscribe while one is pending or active.
     */
    private void startSubscribe(HiCloudStreamParameters streamParameters, int layerIndex) {
        if (needConnecting(streamParameters)) {
            doSubscribe(streamParameters, layerIndex);
        } else {
            HiCloudLog.d("HiCloudService", "duplicated startSubscribe for " + streamParameters.getPublishId());
        }
    }

    /**
     * Clamps the layer into range: with 3 layers, 5 becomes 2 and -1 becomes 0. With no layers,
     * any index of 0 or more becomes -1. The clamped index is cached before the request.
     */
    private void doSubscribe(HiCloudStreamParameters streamParameters, int layerIndex) {
        int layerCount = streamParameters.getVideoLayers().size();
        HiCloudLog.d("HiCloudService", "startSubscribe for " + streamParameters.getPublishId()
                + ",layerIndex:" + layerIndex + ",totalLayers:" + layerCount);
        if (layerIndex >= layerCount) {
            layerIndex = layerCount - 1;
        } else if (layerIndex < 0) {
            layerIndex = 0;
        }
        streamParameters.setSubscribedLayer(layerIndex);
        // The incoming limit is the room's maxVideoBW, or 3000000 when it is 0.
        int maxInBitrate = tokenParams.maxVideoBW != 0 ? tokenParams.maxVideoBW : 3000000;
        signalingClient.sendSubscribe(getLocalUserId(), maxInBitrate, streamParameters, layerIndex);
        streamParameters.setSigState(HiCloudStreamState.Sig.CONNECTING);
    }

    /**
     * With a subscribe id the server is told; without one, only a pending retry keyed by the
     * publish id is cancelled. The state goes to DISCONNECTING, so a late onSubscribe unsubscribes
     * at once.
     */
    private void unSubscribe(HiCloudStreamParameters streamParameters) {
        String id = streamParameters.getSubscribeId();
        HiCloudLog.d("HiCloudService", "unSubscribe id:" + id);
        if (TextUtils.isEmpty(id)) {
            stopRetry(streamParameters.getPublishId());
        } else {
            signalingClient.sendUnSubscribe(getLocalUserId(), id);
        }
        streamParameters.setSigState(HiCloudStreamState.Sig.DISCONNECTING);
        // camera streams drop their inspire info when unsubscribed
        if(streamParameters.getStreamType() == HiCloudRTCBase.StreamType.Camera) {
            removeInspireInfo(streamParameters.getLabel());
        }
    }

    /**
     * Runs on serviceThread. On success the response time is stamped and signaling connects with
     * the stored privateID (0 on the first entry), the local clarity mode, device type, role and
     * nickname. A failure goes to onTokenError.
     */
    @Override
    public void onGetRoomToken(
            String reqId,
            int code,
            String message,
            String host,
            int port,
            boolean secure,
            String path,
            boolean useDomain,
            String domainUrlPrefix,
            String id,
            String signature,
            String[] serverList) {
        serviceThread.postRunnable(
            () -> {
                // A newer request replaces reqId, so only the answer to the latest request is
                // used.
                if (!TextUtils.equals(reqId, tokenParams.reqId)) {
                    HiCloudLog.w("HiCloudService", "get token error: invalid reqId");
                    return;
                }
                if (code == 0) {
                    HiCloudStreamInfo streamInfo = findLocalStreamInfo(false);
                    int deviceType;
                    if (streamInfo == null) {
                        HiCloudLog.w("HiCloudService", "not set deviceType, use AndroidTV as default");
                        deviceType = DeviceType.AndroidTV;
                    } else {
                        deviceType = streamInfo.getDeviceType();
                    }
                    // Stamping a positive responseTime makes the next failure after this success
                    // count as a first failure again.
                    tokenParams.enterTime.responseTime = SystemClock.uptimeMillis();
                    signalingClient.connectToRoom(reqId,
                            host,
                            port,
                            secure,
                            path,
                            useDomain,
                            domainUrlPrefix,
                            id,
                            signature,
                            serverList, tokenParams.privateID,
                            localVideoMode,
                            deviceType,
                            tokenParams.role,
                            tokenParams.nickName);
                } else {
                    onTokenError(message);
                }
            }
        );
    }

    /**
     * Reports only the first failure; startGetRoomToken marks later ones with a negative
     * responseTime. While a session exists, a retry follows every 5000; once idle, retrying stops.
     */
    private void onTokenError(String message) {
        if (tokenParams.enterTime != null && tokenParams.enterTime.responseTime == 0) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROOM_REQUEST_TOKEN_ERROR, message);
            logReportError("-1", "-1",  "3", "1", message, 
                    true);
        }
        if (!isRoomIdle()) {
            retryGetToken();
        } else {
            HiCloudLog.w("HiCloudService", "get token error, do not retry");
        }
    }

    /**
     * Removing first keeps at most one pending retry, which run() carries out.
     */
    private void retryGetToken() {
        serviceThread.removeCallback(this);
        serviceThread.postRunnableDelayed(this, 5000);
    }

    /**
     * Records the signaling server address in the log report.
     */
    @Override
    public void onSignalingServer(String ipPort) {
        //上报连接的服务器
        logReport.updateBMCSIp(ipPort);
    }

    /**
     * 会议ID
     * @param sessionId 会议ID
     */
    @Override
    public void onMeetingSessionOpened(String sessionId) {
        // Stores the meeting session id in the log report. onUserLeave resets it to "-1".
        logReport.updateSessionId(sessionId);
    }


    /**
     * Runs on the first connection and on every reconnection. On the first one, privateID is still
     * 0, so the room is not yet entered. The new privateID, bandwidth limit and ICE servers are
     * stored last, after the branch has read the old state.
     */
    @Override
    public void onConnectedToRoom(String meetingId, String userId, int maxVideoBW, int privateId, List<PeerConnection.IceServer> iceServers, boolean reconnect) {
        serviceThread.postRunnable(() -> {
            // A reported loss is answered with recovery before the idle check, so handlers hear it
            // even if the room was left meanwhile.
            if (connectionLostNotify) {
                // reconnect total lose notify
                if (eventHandler != null) {
                    eventHandler.onConnectionRecovery();
                }
                if(isMultiStreamMode() && eventHandlerV2 != null) {
                    eventHandlerV2.onConnectionRecovery();
                }
                connectionLostNotify = false;
            }
            if (isRoomIdle()) {
                return;
            }
            if (!TextUtils.equals(meetingId, tokenParams.meetingId)) {
                HiCloudLog.w("HiCloudService", "onConnectedToRoom wrong meetingId:" + tokenParams.meetingId + "->" + meetingId);
            }
            if (!TextUtils.equals(userId, tokenParams.userId)) {
                HiCloudLog.w("HiCloudService", "onConnectedToRoom wrong userId:" + tokenParams.userId + "->" + userId);
            }
            // Reconnection: with reconnect false, every server id and state is dropped so that
            // onRemoteUsers republishes and resubscribes from scratch. With reconnect true, only
            // requests still CONNECTING go back to IDLE, so they can be sent again.
            if (isRoomEntered()) {
                // reconnect
                if (!reconnect) {
                    // offline too long, need clear data to reconnect automatically
                    HiCloudLog.w("HiCloudService", "reEnter room: offline too long");
                    for (HiCloudStreamInfo info : streamInfos) {
                        for (HiCloudStreamParameters parameters : info.getParameters()) {
                            if (parameters.isLocal()) {
                                parameters.setPublishId("");
                            } else {
                                parameters.setSubscribeId("");
                            }
                            parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                            parameters.setMediaState(HiCloudStreamState.Media.IDLE);
                        }
                    }
                } else {
                    // clear temp requesting states
                    for (HiCloudStreamInfo info : streamInfos) {
                        for (HiCloudStreamParameters parameters : info.getParameters()) {
                            if (parameters.getSigState() == HiCloudStreamState.Sig.CONNECTING) {
                                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                                HiCloudLog.d("HiCloudService", "reEnter and clear request state with on response:" + parameters.getLabel());
                            }
                        }
                    }
                }
            } else {
                long elapsed = 0;
                if (tokenParams.enterTime != null) {
                    elapsed = SystemClock.uptimeMillis() - tokenParams.enterTime.requestTime;
                }
                HiCloudLog.d("HC_TIME", "onEnterRoom elapsed:" + elapsed);
                if (eventHandler != null) {
                    eventHandler.onEnterRoom(elapsed);
                }
                if (eventHandlerV2 != null) {
                    eventHandlerV2.onEnterRoom(elapsed);
                }
                processStatistics();
                logReportEvent("-1", "-1", "1",
                    elapsed, true, -1, -1, null, null);
                if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                    startCheckEfbControl(getCheckEfbControlInterval);
                }
            }
            // Stored after the branch above, so isRoomEntered stayed false while deciding whether
            // this was the first entry.
            tokenParams.maxVideoBW = maxVideoBW;
            tokenParams.privateID = privateId;
            peerConnectionManager.setIceServers(iceServers);
        });
    }

    /**
     * m_si gives the statistics interval. A value above 0 starts statistics and the log report,
     * and otherwise both are stopped.
     */
    private void processStatistics() {
        int showTime = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_si");
        if (showTime > 0) {
            hiCloudStatistics.startStatistics(showTime);
            logReport.start();
        } else {
            hiCloudStatistics.stopStatistics();
            logReport.stop();
        }
    }

    private HiCloudStreamInfo findStreamInfoById(List<HiCloudStreamInfo> roomInfoStreams, String userId) {
        if (roomInfoStreams == null) {
            return null;
        }
        for (HiCloudStreamInfo info : roomInfoStreams) {
            if (TextUtils.equals(info.getUserId(), userId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Reconciles local state with the full room list from signaling, in order. Server publications
     * of the local user unknown locally are unpublished. Local streams are checked or republished.
     * Users missing from the list leave. New users and streams are added and vanished streams
     * removed. Finally a status snapshot goes to both handlers.
     */
    @Override
    public void onRemoteUsers(List<HiCloudStreamInfo> roomInfoStreams) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onRemoteUsers(roomInfoStreams));
            return;
        }
        if (!isRoomEntered()) {
            HiCloudLog.w("HiCloudService", "onRemoteUsers on wrong room status");
            return;
        }
        HiCloudStreamInfo localStreamInfo = findLocalStreamInfo(true);
        // The entry may have been created before the user id was known, so the id is written again
        // here.
        localStreamInfo.setUserId(getLocalUserId());

        HiCloudStreamInfo localRoomInfoStream = findStreamInfoById(roomInfoStreams, getLocalUserId());
        // A publication listed on the server for the local user that no local entry holds, for
        // example one left over from an earlier connection, is unpublished.
        if (localRoomInfoStream != null) {
            for (HiCloudStreamParameters parameters : localRoomInfoStream.getParameters()) {
                boolean stillPublished = false;
                for (HiCloudStreamParameters local : localStreamInfo.getParameters()) {
                    if (!TextUtils.isEmpty(parameters.getPublishId()) && TextUtils.equals(parameters.getPublishId(), local.getPublishId())) {
                        stillPublished = true;
                        break;
                    }
                }
                if (!stillPublished) {
                    // client is missing
                    HiCloudLog.d("HiCloudService", "unpublish stream " + parameters.getPublishId());
                    sendUnPublish(getLocalUserId(), parameters.getPublishId());
                }
            }
        }
        // Each local stream is marked muted, then either matched with the server's copy by publish
        // id or treated as lost.
        for (HiCloudStreamParameters parameters : localStreamInfo.getParameters()) {
            // stream unpublished, need clear local stream
            HiCloudStreamParameters foundMy = null;
            if (localRoomInfoStream != null) {
                for (HiCloudStreamParameters my : localRoomInfoStream.getParameters()) {
                    if (!TextUtils.isEmpty(parameters.getPublishId()) && TextUtils.equals(parameters.getPublishId(), my.getPublishId())) {
                        foundMy = my;
                        break;
                    }
                }
            }
            // init main stream mute status
            parameters.setVideoMute(true);
            parameters.setAudioMute(true);
            // Found on the server: take the requested layer count if it changed, then keep or
            // rebuild the connection.
            if (foundMy != null) {
                int layers = foundMy.getRemoteRequestLayers();
                if (layers != parameters.getRemoteRequestLayers()) {
                    // update subscribed layers
                    parameters.setRemoteRequestLayers(layers);
                    applyVideoPublishLayers(parameters);
                }
                checkAndTryReconnect(parameters, getLocalUserId());
            } else {
                // Not on the server: the publish id is dropped and the state set to IDLE, so
                // reConnecting publishes the stream anew.
                HiCloudLog.d("HiCloudService", "remove lost publishId:" + parameters.getPublishId() + " to republish");
                // reset publishId to republish
                parameters.setPublishId(null);
                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                reConnecting(parameters);
            }
        }

        // first remove lost streamInfos
        List<HiCloudStreamInfo> leaveUsers = new ArrayList<>();
        // Departed users are collected first and removed afterwards, because
        // remoteUserLeaveOnThread removes from streamInfos, which this loop iterates.
        for (HiCloudStreamInfo local : streamInfos) {
            if (!local.isLocal()) {
                HiCloudStreamInfo found = findStreamInfoById(roomInfoStreams, local.getUserId());
                if (found == null) {
                    // user leaved
                    leaveUsers.add(local);
                }
            }
        }
        for (HiCloudStreamInfo local : leaveUsers) {
            remoteUserLeaveOnThread(local.getUserId());
        }
        for (HiCloudStreamInfo info : roomInfoStreams) {
            String userId = info.getUserId();
            // The local user's entry in the server list is only flagged and skipped; its streams
            // were handled above.
            info.setLocal(TextUtils.equals(getLocalUserId(), userId));
            if (info.isLocal()) {
                // local stream already processed
                continue;
            }
            HiCloudStreamInfo local = findStreamInfoById(streamInfos, userId);
            List<HiCloudStreamParameters> infoParameters = info.getParameters();
            if (infoParameters == null) {
                continue;
            }
            // A new remote user's info object from the server list is stored as it is. All of its
            // streams start locally muted, not yet heard or watched.
            if (local == null) {
                // new user joined with streams, streams added
                HiCloudLog.d("HiCloudService", "add new user " + userId);
                streamInfos.add(info);
                for (HiCloudStreamParameters parameters : infoParameters) {
                    // keep default state
                    parameters.setLocalAudioMuteStatus(true);
                    parameters.setLocalVideoMuteStatus(true);
                    parameters.setLocal(false);
                }
            } else {
                // exists user, check for current streams states
                // update for existing streams
                List<HiCloudStreamParameters> removedParameters = new ArrayList<>();
                // Streams are matched by publish id. Matched ones take the server's mute state and
                // are kept or reconnected. A subscription the server lists for that publication
                // under another subscribe id is cancelled.
                for (HiCloudStreamParameters local_parameters : local.getParameters()) {
                    boolean exists = false;
                    for (HiCloudStreamParameters received_parameters : infoParameters) {
                        if (TextUtils.equals(local_parameters.getPublishId(), received_parameters.getPublishId())) {
                            exists = true;
                            // update stream
                            local_parameters.setVideoMute(received_parameters.isVideoMute());
                            local_parameters.setAudioMute(received_parameters.isAudioMute());

                            if (localRoomInfoStream != null) {
                                for (Pair<String, String> pair : localRoomInfoStream.getSubscriptions()) {
                                    if (TextUtils.equals(local_parameters.getPublishId(), pair.first)) {
                                        // subscription published
                                        if (!TextUtils.equals(local_parameters.getSubscribeId(), pair.second)) {
                                            // subscribe id not current, need unsubscribe
                                            signalingClient.sendUnSubscribe(getLocalUserId(), pair.second);
                                            HiCloudLog.d("HiCloudService", "unsubscribe stream " + pair.first + " with subscriptionId " + pair.second);
                                        } else {
                                            HiCloudLog.d("HiCloudService", "keep the subscription " + pair.second + " for " + pair.first);
                                        }
                                    }
                                }
                            }
                            // update state from web response
                            checkAndTryReconnect(local_parameters, info.getUserId());
                        }
                    }
                    if (!exists) {
                        // old stream is unpublished, clear
                        HiCloudLog.d("HiCloudService", "clear old streams for " + userId + " " + local_parameters.getLabel());
                        removedParameters.add(local_parameters);
                    }
                }
                // Removed after the scan because removeStream changes the user's parameter list.
                for (HiCloudStreamParameters remove : removedParameters) {
                    removeStream(remove.getPublishId());
                }

                // add new stream
                List<HiCloudStreamParameters> addedParameters = new ArrayList<>();
                // found ends true when no local entry has this publish id, meaning the stream is
                // new to this client.
                for (HiCloudStreamParameters received_parameters : infoParameters) {
                    // add new streams if there is
                    boolean found = true;
                    for (HiCloudStreamParameters local_parameters : local.getParameters()) {
                        if (TextUtils.equals(received_parameters.getPublishId(), local_parameters.getPublishId())) {
                            found = false;
                        }
                    }
                    if (found) {
                        HiCloudLog.d("HiCloudService", "add new streams for " + userId + " " + received_parameters.getPublishId());
                        received_parameters.setLocalAudioMuteStatus(true);
                        received_parameters.setLocalVideoMuteStatus(true);
                        received_parameters.setLocal(false);
                        addedParameters.add(received_parameters);
                    }
                }
                for (HiCloudStreamParameters added : addedParameters) {
                    local.getParameters().add(added);
                }

                // A size mismatch after the merge is only logged.
                if (local.getParameters().size() != infoParameters.size()) {
                    HiCloudLog.d("HiCloudService", "fatal error for " + userId + ", may lost stream");
                }
            }
        }
        // For the classic list, each of a user's streams writes the same UserStreamStatus fields,
        // so with several streams the last one processed decides videoStatus, audioStatus and
        // dataStatus. layers and subLayers are set per kind. The V2 list keeps one entry per
        // stream.
        List<HiCloudRTCBase.UserStreamStatus> userStreamStatusList = new ArrayList<>();
        List<HiCloudRTCBase.UserMultiStreamStatus> userMultiStreamStatusList = new ArrayList<>();
        for (HiCloudStreamInfo info : streamInfos) {
            logReport.addPeerDeviceType(info.getUserId(), info.getDeviceType());
            HiCloudRTCBase.UserStreamStatus userStreamStatus = new HiCloudRTCBase.UserStreamStatus();
            HiCloudRTCBase.UserMultiStreamStatus userMultiStreamStatus = new HiCloudRTCBase.UserMultiStreamStatus();
            for (HiCloudStreamParameters stream : info.getParameters()) {
                HiCloudRTCBase.MultiStreamStatus multiStreamStatus = new HiCloudRTCBase.MultiStreamStatus();
                boolean isCameraStream = stream.isCameraStream();
                boolean isDataOnly = stream.isDataEnable() && !stream.isAudioEnable() && !stream.isVideoEnable();
                // Fit is recorded as the default for each user and stream kind with no saved mode,
                // so later views start with Fit unless set otherwise.
                if(!remoteScalingType.containsKey(info.getUserId()+isCameraStream))
                    remoteScalingType.put(info.getUserId()+isCameraStream, HiCloudRTCBase.VideoFillMode.Fit);
                if (isDataOnly) {
                    //data channel only
                    userStreamStatus.dataStatus = true;
                    HiCloudLog.d("HiCloudService", "callback " + info.getUserId() + ", pureDataStatus:, videoStatus:" + userStreamStatus.videoStatus
                            + ", audioStatus:" + userStreamStatus.audioStatus + ", dataStatus:" + userStreamStatus.dataStatus);
                } else if (isCameraStream) {
                    //camera stream
                    if (stream.isLocal()) {
                        userStreamStatus.videoStatus = !stream.isVideoPreviewMute();
                        userStreamStatus.audioStatus = !stream.getLocalAudioMuteStatus();
                    } else {
                        userStreamStatus.videoStatus = stream.isVideoEnable() && !stream.isVideoMute();
                        userStreamStatus.audioStatus = stream.isAudioEnable() && !stream.isAudioMute();
                    }
                    userStreamStatus.dataStatus = stream.isDataEnable();
                    userStreamStatus.layers = stream.getVideoLayers().size();
                    HiCloudLog.d("HiCloudService", "callback " + info.getUserId() + ", videoStatus:" + userStreamStatus.videoStatus
                            + ", audioStatus:" + userStreamStatus.audioStatus + ", dataStatus:" + userStreamStatus.dataStatus + ", layers:" + userStreamStatus.layers);
                } else {
                    //screen share stream
                    if (stream.isLocal()) {
                        userStreamStatus.videoStatus = !stream.isVideoPreviewMute();
                        userStreamStatus.audioStatus = !stream.getLocalAudioMuteStatus();
                    } else {
                        userStreamStatus.videoStatus = stream.isVideoEnable() && !stream.isVideoMute();
                        userStreamStatus.audioStatus = stream.isAudioEnable() && !stream.isAudioMute();
                    }
                    userStreamStatus.dataStatus = stream.isDataEnable();
                    userStreamStatus.subLayers = stream.getVideoLayers().size();
                    HiCloudLog.d("HiCloudService", "callback " + info.getUserId() + ", subVideoStatus:" + userStreamStatus.videoStatus
                            + ", subAudioStatus:" + userStreamStatus.audioStatus + ", subDataStatus:" + userStreamStatus.dataStatus + ", subLayers:" + userStreamStatus.subLayers);
                }
                multiStreamStatus.tag = stream.getTag();
                multiStreamStatus.info = stream.getVideoInfo();
                multiStreamStatus.type = stream.getStreamType();
                // Local streams report their published layer and remote streams their subscribed
                // layer.
                multiStreamStatus.layersIndex = stream.isLocal() ? stream.getPublishLayerIndex() : stream.getSubscribedLayer();
                multiStreamStatus.videoLayers = stream.getVideoLayers();
                multiStreamStatus.videoEnable = stream.isVideoEnable();
                multiStreamStatus.audioEnable = stream.isAudioEnable();
                multiStreamStatus.muteVideo = stream.isVideoMute();
                multiStreamStatus.muteAudio = stream.isAudioMute();
                multiStreamStatus.dataStatus = stream.isDataEnable() ? stream.isDataStarted() : false;
                userMultiStreamStatus.multiStreamStatusList.add(multiStreamStatus);
            }
            userStreamStatus.userId = info.getUserId();
            userStreamStatusList.add(userStreamStatus);
            userMultiStreamStatus.userId = info.getUserId();
            userMultiStreamStatusList.add(userMultiStreamStatus);
        }
        if (eventHandler != null) {
            eventHandler.onUserStreamsStatus(userStreamStatusList);
        }
        if (eventHandlerV2 != null)
            eventHandlerV2.onUserStreamsStatus(userMultiStreamStatusList);
    }

    /**
     * A joining user's info is appended as it is. The local user's own id is ignored. Both
     * handlers get onUserJoin.
     */
    @Override
    public void onRemoteUser(HiCloudStreamInfo info) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onRemoteUser(info));
            return;
        }
        if (TextUtils.equals(info.getUserId(), getLocalUserId())) {
            HiCloudLog.w("HiCloudService", "onRemoteUser already joined:" + info.getUserId());
            return;
        }
        String userId = info.getUserId();
        int deviceType = info.getDeviceType();
        HiCloudLog.i("HiCloudService", "onRemoteUser:" + userId + ",deviceType:" + deviceType);
        logReport.addPeerDeviceType(userId, deviceType);
        streamInfos.add(info);
        if (eventHandler != null) {
            eventHandler.onUserJoin(userId);
        }
        if (eventHandlerV2 != null) {
            eventHandlerV2.onUserJoin(userId);
        }
        logReportEvent("-1", userId, "1",
            0, true, -1,
            -1, null, null);
    }

    @Override
    public void onRemoteUserLeave(String userId) {
        HiCloudLog.i("HiCloudService", "onRemoteUserLeave:" + userId);
        // means user offline total
        serviceThread.postRunnable(() -> {
            // For the local id, the local main and sub streams are reset as unpublished without
            // reporting. For another user, the user is removed and its streams closed.
            if (TextUtils.equals(userId, getLocalUserId())) {
                // leave all streams
                HiCloudStreamParameters local = findLocalStreamParameters(true);
                resetUnPublishStream(local, false);
                HiCloudStreamParameters localScreen = findLocalStreamParameters(false);
                resetUnPublishStream(localScreen, false);
            } else {
                remoteUserLeaveOnThread(userId);
            }
        });
    }

    /**
     * Closes each of the user's streams, which unpublishes local ones and unsubscribes remote
     * ones.
     */
    private void closeUserStreamsInternal(HiCloudStreamInfo info) {
        HiCloudLog.d("HiCloudService", "closeUserStreamsInternal:" + info.getUserId());
        // local close
        for (HiCloudStreamParameters parameters : info.getParameters()) {
            closeStream(parameters, info.getUserId());
        }
    }

    /**
     * Handlers are told before the entry is removed. The entry is removed inside the loop and the
     * loop breaks right away, so the iterator never moves on after the change. The streams are
     * closed afterwards.
     */
    private void remoteUserLeaveOnThread(String userId) {
        HiCloudLog.d("HiCloudService", "callback onUserLeave:" + userId);
        if (eventHandler != null) {
            eventHandler.onUserOffline(userId, 0);
        }
        if (eventHandlerV2 != null) {
            eventHandlerV2.onUserOffline(userId, 0);
        }
        logReportEvent("-1", userId, "2",
            0, true, -1,
            -1, null, null);
        logReport.removePeerDeviceType(userId);
        HiCloudStreamInfo removed = null;
        for (HiCloudStreamInfo roomState : streamInfos) {
            if (!TextUtils.isEmpty(userId)) {
                if (userId.equals(roomState.getUserId())) {
                    // user left
                    streamInfos.remove(roomState);
                    removed = roomState;
                    break;
                }
            }
        }
        if (removed != null) {
            closeUserStreamsInternal(removed);
        }
    }

    /**
     * The exit reason is 0 when a connection loss was reported and not yet recovered, and 1
     * otherwise.
     */
    @Override
    public void onUserLeave(long startTime, long endTime) {
        serviceThread.postRunnable(() -> {
            long elapsed = endTime - startTime;
            HiCloudLog.d("HC_TIME", "onUserLeave elapsed:" + elapsed + ",connectionLostNotify:" + connectionLostNotify);
            logReportEvent("-1", "-1", "2",
                elapsed, true, -1,
                -1, null, null);
            if (eventHandler != null) {
                eventHandler.onExitRoom(connectionLostNotify ? 0 : 1);
            }
            if (eventHandlerV2 != null) {
                eventHandlerV2.onExitRoom(connectionLostNotify ? 0 : 1);
            }
            logReport.updateSessionId("-1");
        });
    }


    /**
     * Handles one new stream announced by signaling. Ownership is decided by comparing the user id
     * with the local one. Handlers are told availability from the stream's enable and mute flags,
     * and data-only streams get onUserPureDataAvailable instead.
     */
    @Override
    public void onAddStream(String userId, HiCloudStreamParameters parameters) {
        serviceThread.postRunnable(() -> {
            if (!isRoomEntered() || parameters == null) {
                return;
            }

            HiCloudLog.d(TAG, "onAddStream userId:" + userId
                    + ", label:" + parameters.getLabel()
                    + ",publishId:" + parameters.getPublishId()
                    + ", main:" + parameters.isCameraStream()
                    + ", data:" + parameters.isDataEnable()
                    + ", video:" + parameters.isVideoEnable()
                    + ", audio:" + parameters.isAudioEnable());

            parameters.setLocal(TextUtils.equals(userId, getLocalUserId()));
            String tag = parameters.getTag();

            // A user keeps one stream per tag, or one per camera/sub kind when the stream has no
            // tag. A newer stream replaces the older one. A remote old entry goes through
            // removeStream while still listed, then leaves the list.
            HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
            // The user has one entry per tag, or one per camera/sub kind when the new stream has
            // no tag. A stream already there for that key is replaced.
            if (streamInfo != null) {
                HiCloudStreamParameters old;
                if (!TextUtils.isEmpty(tag)) {
                    old = findUserStreamParameters(userId, tag);
                } else {
                    old = findUserStreamParameters(userId, parameters.isCameraStream());
                }
                if (old != null) {
                    // 移除原先旧的流
                    HiCloudLog.w(TAG, "onAddStream remove old "
                            + parameters.isCameraStream() + " stream, tag:" + parameters.getLabel());
                    // A local old entry skips removeStream, which for a local stream would
                    // reconnect it.
                    if (!old.isLocal()) {
                        removeStream(old.getPublishId());
                    }
                    streamInfo.removeParameters(old);
                }
                // 执行添加的逻辑
                streamInfo.addParameters(parameters);
            } else {
                HiCloudStreamInfo newInfo = new HiCloudStreamInfo();
                newInfo.setUserId(userId);
                newInfo.addParameters(parameters);
                streamInfos.add(newInfo);

                HiCloudLog.d(TAG, "onAddStream:label:" + parameters.getLabel() + ",tag:" + tag
                        + ",publishId:" + parameters.getPublishId());
            }

            // 纯数据通道用户
            boolean pureData = parameters.isDataEnable()
                    && !parameters.isAudioEnable()
                    && !parameters.isVideoEnable();
            // Classic handler: camera streams report through the main callbacks and others through
            // the sub-stream callbacks.
            if (eventHandler != null) {
                if (pureData) {
                    eventHandler.onUserPureDataAvailable(userId, true);
                } else {
                    if (parameters.isCameraStream()) {
                        eventHandler.onUserVideoAvailable(userId,
                                parameters.isVideoEnable() && !parameters.isVideoMute(),
                                parameters.getVideoLayers().size());
                        eventHandler.onUserAudioAvailable(userId,
                                parameters.isAudioEnable() && !parameters.isAudioMute());
                        eventHandler.onUserDataAvailable(userId, parameters.isDataEnable());
                    } else {
                        eventHandler.onUserSubStreamVideoAvailable(userId,
                                parameters.isVideoEnable() && !parameters.isVideoMute());
                        eventHandler.onUserSubStreamAudioAvailable(userId,
                                parameters.isAudioEnable() && !parameters.isAudioMute());
                        eventHandler.onUserSubDataAvailable(userId, parameters.isDataEnable());
                    }
                }
                // 用户自定义流信息
                if (parameters.getVideoInfo() != null) {
                    eventHandler.onUserDefinedStreamInfo(userId,
                            parameters.isCameraStream(),
                            parameters.getVideoInfo());
                }
            }
            // V2 handler: one status object per stream, keyed by tag.
            if (eventHandlerV2 != null) {
                HiCloudRTCBase.MultiStreamStatus status = new HiCloudRTCBase.MultiStreamStatus();
                status.tag = parameters.getTag();
                status.info = parameters.getVideoInfo();
                status.type = parameters.getStreamType();
                status.layersIndex = parameters.getSubscribedLayer();
                status.videoLayers = parameters.getVideoLayers();
                status.videoEnable = parameters.isVideoEnable();
                status.audioEnable = parameters.isAudioEnable();
                status.muteVideo = parameters.isVideoMute();
                status.muteAudio = parameters.isAudioMute();
                status.dataStatus = (parameters.isDataEnable()
                        && parameters.isDataStarted());
                eventHandlerV2.onRemoteStreamsAdd(userId, status);

                // 用户自定义流信息
                if (parameters.getVideoInfo() != null) {
                    eventHandlerV2.onUserDefinedStreamInfo(userId,
                            parameters.getTag(),
                            parameters.getVideoInfo());
                }
            }
        });
    }

    /**
     * The answer SDP is matched to a label by server stream id. Unknown ids and calls outside a
     * room are dropped.
     */
    @Override
    public void onRemoteDescription(String userId, String streamId, String description) {
        serviceThread.postRunnable(() -> {
            if (!isRoomEntered()) {
                return;
            }
            String peerConnectId = findPcStreamIdByStreamId(streamId);
            HiCloudLog.d(TAG, "onRemoteDescription pcStreamId:" + peerConnectId
                    + " for streamId " + streamId);
            if (peerConnectId != null) {
                peerConnectionManager.setRemoteDescription(peerConnectId, description);
            }
        });
    }

    /**
     * streamId may be a publish or a subscribe id. Each helper ignores the kind that does not
     * apply to it.
     */
    @Override
    public void onStreamReady(String userId, String streamId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onStreamReady: streamId " + streamId + " for user " + userId);
            setPublishStreamingInternal(streamId);
            setSubscribeStreamingInternal(streamId);
        });
    }

    /**
     * Rebuilds the connection through reConnectForIceFailed and files an error, with different
     * codes for local and remote streams.
     */
    @Override
    public void onStreamFail(String userId, String streamId) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onStreamFail(userId, streamId));
            return;
        }
        HiCloudLog.d(TAG, "onStreamFail: userId:" + userId + " streamId:" + streamId);

        HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId);
        if (parameters != null) {
            reConnectForIceFailed(parameters.getLabel());
            boolean local = parameters.isLocal();
            boolean isMain = parameters.isCameraStream();
            hiCloudStatistics.reportError(parameters.getPublishId(), userId,
                    "3",
                    local ? "3" : "4",
                    "stream fail", isMain);
        }
    }

    /**
     * Forwards the signaling error text as ERR_ROOM_REQUEST_RESPONSE_ERROR.
     */
    @Override
    public void onChannelError(String errorMessage) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onChannelError:" + errorMessage);
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROOM_REQUEST_RESPONSE_ERROR,
                    errorMessage);
        });
    }

    /**
     * A signaling request for a stream failed. The id is tried as a label first, then as a publish
     * id for any entry, then by the usual publish/subscribe rule. With a retry already pending,
     * the error is only reported.
     */
    @Override
    public void onServerError(String pcStreamId, int errorCode, String errorMessage) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onServerError:" + pcStreamId + ",errorCode:" + errorCode);
            findUserByPcStreamId(pcStreamId);
            // find id by pcStreamId
            HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(pcStreamId);
            if (parameters == null) {
                parameters = findStreamParametersByStreamId(pcStreamId, true);
            }
            // find id by streamId
            if (parameters == null) {
                parameters = findStreamParametersByStreamId(pcStreamId);
            }

            if (parameters != null) {
                // 信令响应失败
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROOM_REQUEST_RESPONSE_ERROR,
                        errorMessage);

                // One pending retry per id. Repeated errors while waiting do not queue more
                // requests.
                if (retryRunnable.containsKey(pcStreamId)) {
                    HiCloudLog.w(TAG, "onServerError:" + pcStreamId
                            + " already waiting for a new request");
                    return;
                }
                // 延时处理
                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                HiCloudStreamParameters p = parameters;

                // After the stream's request delay, the publish or subscribe is tried again from
                // IDLE.
                Runnable runnable = () -> {
                    // The key is removed before retrying, so a failure of the retry can schedule
                    // another.
                    retryRunnable.remove(pcStreamId);
                    if (p.isLocal()) {
                        startPublish(p);
                    } else {
                        startSubscribe(p, p.getSubscribedLayer());
                    }
                };
                serviceThread.postRunnableDelayed(runnable, parameters.getRequestDelayTime());
                retryRunnable.put(pcStreamId, runnable);
            }
        });
    }

    /**
     * Applies only to local streams. Accepts 0 up to the layer count, because it is a count: with
     * 3 layers, 3 is accepted and 4 ignored.
     */
    @Override
    public void onMaxEncodedLayer(String pcStreamId, int layer) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByStreamId(pcStreamId);
            if (parameters != null) {
                if (parameters.isLocal()) {
                    if (layer < 0 || layer > parameters.getVideoLayers().size()) {
                        return;
                    }
                    parameters.setRemoteRequestLayers(layer);
                    applyVideoPublishLayers(parameters);
                }
            }
        });
    }

    /**
     * Room-wide clarity mode from the server. It is stored without sending anything back.
     */
    @Override
    public void onVideoClarityModeSet(int clarityMode) {
        setVideoClarityMode(clarityMode, false);
    }

    /**
     * The classic handler gets the old and new role before tokenParams is updated. Outside a room
     * the confirmation is ignored.
     */
    @Override
    public void onRoleSwitched(int role) {
        serviceThread.postRunnable(() -> {
            if (isRoomEntered()) {
                if (eventHandler != null) {
                    eventHandler.onRoleChanged(tokenParams.role, role);
                }
                tokenParams.role = role;
            }
        });
    }

    /**
     * Only raises ERR_KICKED_OUT with the sender, address and reason; no room state is changed
     * here.
     */
    @Override
    public void onKicked(int identityType, int userType, String strReason,
                         String fromUserId, String roomIP) {
        serviceThread.postRunnable(() -> reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_KICKED_OUT, "kick out by "+ fromUserId + "@" + roomIP + " for " + strReason));
    }

    /**
     * Updates the stored nickname of a known user. Unknown users are ignored.
     */
    @Override
    public void onNameUpdated(String userId, String nickName) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamInfo info = findStreamInfoById(streamInfos, userId);
            if (info != null) {
                info.setNickName(nickName);
            }
        });
    }

    /**
     * Stored on serviceThread and copied into the next statistics object.
     */
    @Override
    public void onRttUpdate(int lastRtt) {
        serviceThread.postRunnable(() -> {
            rttSignaling = lastRtt;
        });
    }

    // ------------------- 统计相关 ----------------------- //
    private void reportVideoCaptureFrozen(boolean isMainStream, boolean frozen) {
        // Classic handler only, with the main or sub flag.
        if (eventHandler != null) {
            eventHandler.onLocalVideoFrozen(isMainStream, frozen);
        }
    }

    /**
     * Classic form, keyed by main or sub.
     */
    private void onStreamNetQuality(String userId, boolean isMain,
                                    boolean isOut, HiCloudRTCBase.NetworkQuality stats) {
        if (eventHandler != null) {
            eventHandler.onUserStreamStatus(userId, isMain, isOut, stats);
        }
    }

    /**
     * V2 form, keyed by tag, passed in the parameter named streamId.
     */
    private void onStreamNetQuality(String userId, String streamId,
                                    boolean isOut, HiCloudRTCBase.NetworkQuality stats) {
        if (eventHandlerV2 != null) {
            eventHandlerV2.onUserStreamStatus(userId, streamId, isOut, stats);
        }
    }

    /**
     * A local mode is stored and, once entered, sent through signaling; before entering it goes
     * out in connectToRoom. A room mode only updates roomVideoMode, which applyVideoPublishLayers
     * reads on its next call.
     */
    private void setVideoClarityMode(int clarityMode, boolean isLocal) {
        // invoke in service thread
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() ->
                    setVideoClarityMode(clarityMode, isLocal));
            return;
        }

        HiCloudLog.d(TAG, "setVideoClarityMode: "
                + clarityMode + ",set:" + isLocal);

        if (isLocal) {
            localVideoMode = clarityMode;
            if (isRoomEntered()) {
                signalingClient.setVideoOption(clarityMode);
            }
            return;
        } else {
            roomVideoMode = clarityMode;
        }
    }

    /**
     * Publishes the number of layers requested by the server. In room mode 1 it is raised to at
     * least the clarity layer. The published index is count - 1: requested 1 with clarity 2 in
     * mode 1 gives 2 layers and index 1, and requested 0 in another mode gives -1.
     */
    private void applyVideoPublishLayers(HiCloudStreamParameters stream) {
        // 应用最新配置
        int maxLayer = stream.getRemoteRequestLayers();
        if (roomVideoMode == 1) {
            int layer = getClarityLayer(stream);
            if (layer > maxLayer) {
                maxLayer = layer;
            }
        }
        HiCloudLog.d(TAG, "applyVideoPublishLayers maxLayer:" + maxLayer
                + ((stream.isCameraStream()) ? " for main" : " for sub")
                + ",roomVideoMode:" + roomVideoMode);

        stream.setPublishLayerIndex(maxLayer - 1);
        peerConnectionManager.setMaxEncodedLayer(stream.getLabel(), maxLayer);
    }

    /**
     * Returns 1 plus the index of the first layer with at least 230400 pixels. Layers 320x180,
     * 640x360 and 1280x720 give 2. With no layer that large, the result is -1 + 1 = 0.
     */
    private int getClarityLayer(HiCloudStreamParameters streamParameters) {
        List<VideoLayerInfo> layers = streamParameters.getVideoLayers();
        int layer = -1;
        for (int i = 0; i < layers.size(); i++) {
            VideoLayerInfo info = layers.get(i);
            // 编码分辨率不低于 640x360
            if (info.videoParameter.width * info.videoParameter.height >= 230400) {
                layer = i;
                break;
            }
        }
        layer += 1;
        HiCloudLog.d(TAG, "getClarityLayer:" + layer);
        return layer;
    }


    /**
     * The error is logged in every case. Outside an idle room both handlers get onConnectionLost
     * (V2 only in multi-stream mode), connectionLostNotify is set and a token retry is scheduled,
     * which later leads back to onConnectedToRoom.
     */
    @Override
    public void onChannelDisconnect(String info) {
        serviceThread.postRunnable(() -> {
            logReportError("-1", "-1", "3", "2", info, true);
            // 房间空闲状态下过滤该回调
            if (!isRoomIdle()) {
                HiCloudLog.d(TAG, "onChannelDisconnect:" + info);
                if (eventHandler != null) {
                    eventHandler.onConnectionLost();
                }
                if (isMultiStreamMode() && eventHandlerV2 != null) {
                    eventHandlerV2.onConnectionLost();
                }
                // Kept until onConnectedToRoom reports recovery, and read by onUserLeave to pick
                // the exit reason.
                connectionLostNotify = true;
                retryGetToken();
            } else {
                HiCloudLog.d(TAG, "onChannelDisconnect, exit room");
            }
        });
    }

    /**
     * Empty ids are ignored before posting. On serviceThread the label finds the local entry and
     * the timing is stored. The entry's mute flags are cleared for whatever is locally unmuted.
     */
    @Override
    public void onPublish(String pcStreamId, String publishId, long requestTime, long responseTime) {
        if (TextUtils.isEmpty(pcStreamId) || TextUtils.isEmpty(publishId)) {
            return;
        }
        final long elapsed = responseTime - requestTime;
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(pcStreamId);
            if (parameters != null) {
                HiCloudLog.d(TAG, "onPublish publishing:" + parameters.getSigState()
                        + ",publishID:" + parameters.getPublishId()
                        + ", label:" + pcStreamId
                        + ", tag:" + parameters.getTag());
                boolean isMain = parameters.isCameraStream();

                // 记录信令事件时间
                parameters.setEventTiming(new HiEventTime(HiCloudEvent.PUBLISH, requestTime, responseTime));
                HiCloudLog.d("HC_TIME", "onPublish elapsed:" + elapsed
                        + (isMain ? " for main stream" : " for sub stream"));

                int clarity = -1;
                int layer = -1;
                Boolean isAudio = null;
                if (!parameters.getLocalVideoMuteStatus()) {
                    parameters.setVideoMute(false);
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_VIDEO, requestTime, responseTime));
                    clarity = parameters.getVideoLayers().size();
                    layer = parameters.getPublishLayerIndex();
                    isAudio = true;
                }
                if (!parameters.getLocalAudioMuteStatus()) {
                    parameters.setAudioMute(false);
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_AUDIO, requestTime, responseTime));
                    isAudio = false;
                }
                HiCloudLog.d(TAG, "localVideoMuteStatus:"
                        + parameters.getLocalVideoMuteStatus()
                        + ",localAudioMuteStatus:"
                        + parameters.getLocalAudioMuteStatus());

                logReportEvent(publishId, "-1", "3",
                        elapsed, isMain, clarity, layer, isAudio, false);

                // A different earlier publish id is unpublished, so only the newest publication
                // remains on the server.
                if (!TextUtils.isEmpty(parameters.getPublishId())
                        && !TextUtils.equals(publishId, parameters.getPublishId())) {
                    HiCloudLog.d(TAG, "onPublish discard old publication:"
                            + parameters.getPublishId());
                    sendUnPublish(getLocalUserId(), parameters.getPublishId());
                }
                // reset delay time
                parameters.resetRequestDelayTime();
                // 更新推流成功的id
                parameters.setPublishId(publishId);

                // If the stream was torn down while the request was pending, it is unpublished at
                // once. Otherwise it becomes CONNECTED and its sending peer connection is created,
                // typed by stream type for tagged streams and by main/sub otherwise.
                if (parameters.getSigState() == HiCloudStreamState.Sig.DISCONNECTING) {
                    // 推流流程已经断开  释放流
                    unPublish(pcStreamId);
                } else {
                    // 设置标识位，推流完成
                    parameters.setSigState(HiCloudStreamState.Sig.CONNECTED);
                    // 创建pc连接
                    if (parameters.getTag() != null) {
                        peerConnectionManager.createPeerConnection(pcStreamId,
                                parameters.getStreamType(), true, this);
                    } else {
                        peerConnectionManager.createPeerConnection(pcStreamId,
                                isMain, true,  this);
                    }
                    if (eventHandlerV2 != null) {
                        eventHandlerV2.onPublish(parameters.getTag());
                    }
                }
            }
        });
    }

    /**
     * Matched by publish id. An older subscribe id for the same publication is cancelled, and the
     * new one stored. A DISCONNECTING stream is unsubscribed at once; otherwise it becomes
     * CONNECTED and its receiving peer connection is created.
     */
    @Override
    public void onSubscribe(String streamId, String subscribeId, String tag,
                            int layerIndex, long requestTime, long responseTime) {
        HiCloudLog.d(TAG, "onSubscribe publishId:" + streamId
                + ",subscribeId:" + subscribeId
                + ",tag:" + tag
                + ",layerIndex:" + layerIndex);

        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId, true);
            if (parameters != null) {
                // 记录信令事件时间
                parameters.setEventTiming(new HiEventTime(
                        HiCloudEvent.SUBSCRIBE, requestTime, responseTime));

                Boolean isAudio = null;
                if (!parameters.getLocalVideoMuteStatus()) {
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_VIDEO, requestTime, responseTime));
                    isAudio = true;
                }
                if (!parameters.getLocalAudioMuteStatus()) {
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_AUDIO, requestTime, responseTime));
                    isAudio = false;
                }

                String label = parameters.getLabel();
                boolean isCameraStream = parameters.isCameraStream();
                String userId = findUserByStreamId(streamId);
                long elapsed = responseTime - requestTime;
                HiCloudLog.d("HC_TIME", "subscribe:" + streamId
                        + "->" + subscribeId + " elapsed:" + elapsed);
                logReportEvent(streamId, userId, "5", elapsed,
                        isCameraStream, parameters.getVideoLayers().size(),
                        parameters.getSubscribedLayer(), isAudio, false);

                if (!TextUtils.isEmpty(parameters.getSubscribeId())
                        && !TextUtils.equals(parameters.getSubscribeId(), subscribeId)) {
                    HiCloudLog.d(TAG, "onSubscribe discard old subscription:"
                            + parameters.getSubscribeId());
                    signalingClient.sendUnSubscribe(getLocalUserId(),
                            parameters.getSubscribeId());
                }
                parameters.setSubscribeId(subscribeId);


                if (parameters.getSigState() == HiCloudStreamState.Sig.DISCONNECTING) {
                    // 订阅流程已经断开  释放流
                    unSubscribe(parameters);
                } else {
                    // 设置标识位，订阅完成
                    parameters.setSigState(HiCloudStreamState.Sig.CONNECTED);

                    HiCloudLog.d(TAG, "onSubscribe, userId:" + userId
                            + ", PublishId:" + parameters.getPublishId()
                            + ",muteAllRemote:" + muteAllRemote);

                    // With all remote audio muted, a new subscription is muted right away.
                    if (muteAllRemote) {
                        parameters.setLocalAudioMuteStatus(true);
                        if (tag != null) {
                            muteRemoteAudio(userId, true, tag);
                        } else {
                            muteRemoteAudio(userId, true, parameters.isCameraStream());
                        }
                    }

                    // If the server answered with another layer than the one cached locally, the
                    // cached layer is re-sent with force.
                    if (layerIndex != parameters.getSubscribedLayer()) {
                        updateLayerInternal(parameters, parameters.getSubscribedLayer(), true);
                    }
                    // 创建pc连接
                    if (parameters.getTag() != null) {
                        peerConnectionManager.createPeerConnection(label,
                                parameters.getStreamType(), false, this);
                    } else {
                        peerConnectionManager.createPeerConnection(label,
                                isCameraStream, false, this);
                    }
                    if (eventHandlerV2 != null) {
                        eventHandlerV2.onSubscribe(userId, tag);
                    }
                }
            }
        });
    }


    /**
     * Clears the subscribe id and returns the stream to IDLE, so a later view or audio start
     * subscribes again. The stream stays listed. Within each user only the first matching entry is
     * handled.
     */
    @Override
    public void onUnSubscribe(String subscribeId, long requestTime, long responseTime) {
        HiCloudLog.d("HiCloudService", "onUnSubscribe:" + subscribeId);
        serviceThread.postRunnable(() -> {
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                for (HiCloudStreamParameters streamParams : streamInfo.getParameters()) {
                    if (streamParams.isLocal()) {
                        continue;
                    }
                    if (TextUtils.equals(subscribeId, streamParams.getSubscribeId())) {
                        streamParams.setEventTiming(new HiEventTime(HiCloudEvent.UN_SUBSCRIBE,
                                requestTime, responseTime));
                        long elapsed = responseTime - requestTime;
                        HiCloudLog.d("HC_TIME", "onUnSubscribe:" + subscribeId + ",elapsed:" + elapsed);
                        String publishId = streamParams.getPublishId();
                        String userId = streamInfo.getUserId();
                        logReportEvent(publishId, userId, "6", elapsed,
                                streamParams.isCameraStream(), streamParams.getVideoLayers().size(),
                                streamParams.getSubscribedLayer(), null, null);
                        // Without a subscribe id, findStreamParametersByStreamId can no longer
                        // match this remote stream by that id.
                        streamParams.setSubscribeId(null);
                        streamParams.setSigState(HiCloudStreamState.Sig.IDLE);
                        streamParams.clearLocalQuality();
                        if (eventHandlerV2 != null) {
                            eventHandlerV2.onUnSubscribe(userId, streamParams.getTag());
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * A publication ended on the server. The local entry is reset and V2 is told with its tag.
     */
    @Override
    public void onUnPublish(String publishId, long requestTime, long responseTime) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onUnPublish(publishId, requestTime, responseTime));
            return;
        }
        HiCloudLog.d("HiCloudService", "onUnPublish publishId = " + publishId);
        HiCloudStreamParameters streamParams = findStreamParametersByStreamId(publishId);
        if (streamParams != null) {
            streamParams.setEventTiming(new HiEventTime(HiCloudEvent.UN_PUBLISH, requestTime, responseTime));
            resetUnPublishStream(streamParams, true);
            if (eventHandlerV2 != null) {
                eventHandlerV2.onUnPublish(streamParams.getTag());
            }
        }
    }

    /**
     * Returns a local entry to its unpublished state. The peer connection is closed and the layer,
     * quality and retry-delay state reset.
     */
    private void resetUnPublishStream(HiCloudStreamParameters streamParams, boolean needReport) {
        if (streamParams != null) {
            boolean isMainStream = streamParams.isCameraStream();
            String publishId = streamParams.getPublishId();
            HiEventTime event = streamParams.getEventTiming(HiCloudEvent.UN_PUBLISH);
            if (needReport && event != null) {
                logReportEvent(publishId, getLocalUserId(), "4",
                        event.responseTime - event.requestTime, isMainStream,
                        streamParams.getVideoLayers().size(), streamParams.getPublishLayerIndex(), null, null);
            }
            HiCloudLog.d("HiCloudService", "resetUnPublishStream isMainStream:" + isMainStream);
            // Only sub streams with a publish id report lost local video or audio to the classic
            // handler, and only for media that was unmuted.
            if (!isMainStream && !TextUtils.isEmpty(publishId)) {
                if (!streamParams.getLocalVideoMuteStatus()) {
                    reportLocalVideoStatus(isMainStream, false);
                }
                if (!streamParams.getLocalAudioMuteStatus()) {
                    reportLocalAudioStatus(isMainStream, false);
                }
            }
            streamParams.setPublishId(null);
            streamParams.setAudioMute(true);
            streamParams.setVideoMute(true);
            // Layers are cleared only when DISCONNECTING, which also becomes IDLE. In any other
            // state both are kept, so a reconnect publishes with the old layers.
            if (streamParams.getSigState() == HiCloudStreamState.Sig.DISCONNECTING) {
                streamParams.setSigState(HiCloudStreamState.Sig.IDLE);
                streamParams.setVideoLayers(new ArrayList<>());
            }
            peerConnectionManager.closePeerConnection(streamParams.getLabel());
            streamParams.clearLocalQuality();
            streamParams.setPublishLayerIndex(-1);
            streamParams.setRemoteRequestLayers(0);
            streamParams.resetRequestDelayTime();
        }
    }

    /**
     * For a local stream, removal by the server leads to a republish through reConnecting. For a
     * remote stream, the entry is taken out of its user, closed and unsubscribed, and handlers are
     * told its video, audio and data are gone.
     */
    private void removeStream(String streamId) {
        if (!TextUtils.isEmpty(streamId)) {
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, true);
            if (streamParams != null) {
                if (streamParams.isLocal()) {
                    reConnecting(streamParams);
                } else {
                    String userId = findUserByStreamId(streamId);
                    HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
                    if (streamInfo != null) {
                        streamInfo.removeParameters(streamParams);
                    }
                    closeStream(streamParams, userId);
                    boolean pureData = streamParams.isDataEnable() &&
                            !streamParams.isAudioEnable() && !streamParams.isVideoEnable();
                    if (eventHandler != null) {
                        if (pureData) {
                            eventHandler.onUserPureDataAvailable(userId, false);
                        } else {
                            if (streamParams.isCameraStream()) {
                                eventHandler.onUserVideoAvailable(userId, false,
                                        streamParams.getVideoLayers().size());
                                eventHandler.onUserAudioAvailable(userId, false);
                                eventHandler.onUserDataAvailable(userId, false);
                            } else {
                                eventHandler.onUserSubStreamVideoAvailable(userId, false);
                                eventHandler.onUserSubStreamAudioAvailable(userId, false);
                                eventHandler.onUserSubDataAvailable(userId, false);
                            }
                        }
                    }
                    if (eventHandlerV2 != null) {
                        eventHandlerV2.onRemoteStreamsRemove(userId, streamParams.getTag());
                    }
                }
            }
        }
    }

    /**
     * Posted so the removal runs on serviceThread with the other stream changes.
     */
    @Override
    public void onRemoveStream(String streamId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "onRemoveStream streamId=" + streamId);
            removeStream(streamId);
        });
    }

    /**
     * Applies a mute-state change to a stream and always updates the statistics mute status first.
     */
    @Override
    public void onUpdateStreamAttributes(String streamId, boolean muteAudio, boolean muteVideo,
                                         boolean mediaUpdate, long requestTime, long responseTime) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, mediaUpdate);
            if (streamParams != null) {
                String userId = findUserByStreamId(streamId);
                boolean isMainStream = streamParams.isCameraStream();
                hiCloudStatistics.prepareStatistics(userId, streamId, isMainStream)
                        .updateMuteStatus(muteVideo, muteAudio);
                // mediaUpdate true means a publisher changed its mute state, matched by publish
                // id. Flags are updated only for enabled media and both handlers are told. For
                // camera streams a speaker highlight is also cleared.
                if (mediaUpdate) {
                    HiCloudLog.d("HiCloudService", "muteAudio:" + muteAudio + ",isAudioEnable:"
                            + streamParams.isAudioEnable() + ",isAudioMute:" + streamParams.isAudioMute());
                    if (streamParams.isAudioEnable()) {
                        streamParams.setAudioMute(muteAudio);
                    } else if (muteAudio != streamParams.isAudioMute()) {
                        HiCloudLog.w("HiCloudService", "audio is not enabled, can not be muted/unmuted!!!");
                    }
                    HiCloudLog.d("HiCloudService", "muteVideo:" + muteVideo + ",isVideoEnable:"
                            + streamParams.isVideoEnable() + ",isVideoMute:" + streamParams.isVideoMute());
                    if (streamParams.isVideoEnable()) {
                        streamParams.setVideoMute(muteVideo);
                    } else if (muteVideo != streamParams.isVideoMute()) {
                        HiCloudLog.w("HiCloudService", "video is not enabled, can not be muted/unmuted!!!");
                    }
                    if (eventHandlerV2 != null) {
                        eventHandlerV2.onUserVideoAvailable(userId, streamParams.getTag(),
                                !muteVideo, streamParams.getVideoLayers().size());
                        eventHandlerV2.onUserAudioAvailable(userId, streamParams.getTag(), !muteAudio);
                    }
                    if (eventHandler == null) {
                        return;
                    }
                    if (isMainStream) {
                        eventHandler.onUserVideoAvailable(userId, !muteVideo, streamParams.getVideoLayers().size());
                        eventHandler.onUserAudioAvailable(userId, !muteAudio);
                        clearInspired(streamParams.getLabel());
                    } else {
                        boolean videosVisible = streamParams.isVideoEnable() && !muteVideo;
                        eventHandler.onUserSubStreamVideoAvailable(userId, videosVisible);
                        boolean audioVisible = streamParams.isAudioEnable() && !muteAudio;
                        eventHandler.onUserSubStreamAudioAvailable(userId, audioVisible);
                    }
                } else {
                    // mediaUpdate false is the reply to our own update. For local entries, the
                    // mute flag and timing change only when the reply matches the local state; for
                    // remote entries only the timing is recorded.
                    if (streamParams.isLocal()) {
                        if (streamParams.getLocalAudioMuteStatus() != muteAudio) {
                            HiCloudLog.w("HiCloudService", "inconsistent audio mute status:" + muteAudio +
                                    " for stream " + streamId);
                        } else {
                            if (streamParams.isAudioMute() != muteAudio) {
                                streamParams.setAudioMute(muteAudio);
                                HiCloudEvent event = muteAudio ?
                                        HiCloudEvent.MUTE_AUDIO : HiCloudEvent.UN_MUTE_AUDIO;
                                streamParams.setEventTiming(new HiEventTime(event, requestTime, responseTime));
                            }
                        }
                        if (streamParams.getLocalVideoMuteStatus() != muteVideo) {
                            HiCloudLog.w("HiCloudService", "inconsistent video mute status:" + muteVideo +
                                    " for stream " + streamId);
                        } else {
                            if (streamParams.isVideoMute() != muteVideo) {
                                streamParams.setVideoMute(muteVideo);
                                HiCloudEvent event = muteVideo ?
                                        HiCloudEvent.MUTE_VIDEO :
                                        HiCloudEvent.UN_MUTE_VIDEO;
                                streamParams.setEventTiming(new HiEventTime(event, requestTime, responseTime));
                            }
                        }
                    } else {
                        if (streamParams.getLocalAudioMuteStatus() != muteAudio) {
                            HiCloudLog.w("HiCloudService", "inconsistent audio mute status:" + muteAudio +
                                    " for stream " + streamId);
                        }
                        HiCloudEvent audioEvent = muteAudio ? HiCloudEvent.MUTE_AUDIO : HiCloudEvent.UN_MUTE_AUDIO;
                        streamParams.setEventTiming(new HiEventTime(audioEvent, requestTime, responseTime));
                        if (streamParams.getLocalVideoMuteStatus() != muteVideo) {
                            HiCloudLog.w("HiCloudService", "inconsistent video mute status:" + muteVideo +
                                    " for stream " + streamId);
                        }
                        HiCloudEvent videoEvent = muteVideo ? HiCloudEvent.MUTE_VIDEO : HiCloudEvent.UN_MUTE_VIDEO;
                        streamParams.setEventTiming(new HiEventTime(videoEvent, requestTime, responseTime));
                    }
                }
            }
        });
    }

    /**
     * The screen event is stored in every case. Handlers are told only about info that is
     * non-empty and changed.
     */
    @Override
    public void onUpdateStreamInfo(String streamId, String videoInfo, ScreenEvent screenEvent) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "onUpdateStreamInfo, appInfo:" + videoInfo + ",screenEvent:" + screenEvent);
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, true);
            if (streamParams != null) {
                streamParams.setScreenEvent(screenEvent);
                String oldInfo = streamParams.getVideoInfo();
                streamParams.setVideoInfo(videoInfo);
                if (!TextUtils.isEmpty(videoInfo) && !TextUtils.equals(oldInfo, videoInfo)) {
                    String userId = findUserByStreamId(streamId);
                    if (eventHandler != null) {
                        eventHandler.onUserDefinedStreamInfo(userId, streamParams.isCameraStream(), videoInfo);
                    }
                    if (eventHandlerV2 != null) {
                        eventHandlerV2.onUserDefinedStreamInfo(userId, streamParams.getTag(), videoInfo);
                    }
                }
            }
        });
    }

    /**
     * unicast decides the boolean sent to the classic handler; multicast only appears in the log.
     */
    @Override
    public void onUserMessage(String userId, boolean unicast, boolean multicast, String text) {
        HiCloudLog.d("HiCloudService", "receive message:" + text + " from " + userId + ",unicast:" + unicast
                + ",multicast:" + multicast);
        serviceThread.postRunnable(() -> {
            if (eventHandler != null) {
                if (unicast) {
                    eventHandler.onUserMessage(userId, text, true);
                } else {
                    eventHandler.onUserMessage(userId, text, false);
                }
            }
            if (eventHandlerV2 != null) {
                eventHandlerV2.onUserMessage(userId, text, unicast);
            }
        });
    }

    /**
     * Only a weak report about another user's stream is filed as an error. The local user's own
     * reports and non-weak ones are ignored.
     */
    @Override
    public void onStreamNetStatus(String streamId, boolean weak) {
        HiCloudLog.d("HiCloudService", "onStreamNetStatus:" + streamId + " is weak:" + weak);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId);
            if (streamParams != null) {
                String userId = findUserByStreamId(streamId);
                if (weak && !TextUtils.equals(userId, getLocalUserId())) {
                    logReportError(streamId, userId, "3", "7", "remote side reports upload weak",
                            streamParams.isCameraStream());
                }
            }
        });
    }

    /**
     * Closes the peer connection, drops its last statistics and reports Disconnect quality, by tag
     * for tagged streams. A new connection is attempted only while signaling is connected;
     * otherwise nothing more is done here.
     */
    private void reConnectForIceFailed(String pcStreamId) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> reConnectForIceFailed(pcStreamId));
            return;
        }
        HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
        if (streamParams == null) {
            HiCloudLog.d("HiCloudService", "reConnectForIceFailed:" + pcStreamId + " has been removed");
            return;
        }
        HiCloudLog.d("HiCloudService", "reConnectForIceFailed streamId:" + pcStreamId);
        peerConnectionManager.closePeerConnection(pcStreamId);
        String userId = findUserByPcStreamId(pcStreamId);
        hiCloudStatistics.removeLastStatistics(userId, pcStreamId, streamParams.isCameraStream(), streamParams.isLocal());
        if (streamParams.getTag() != null) {
            onStreamNetQuality(userId, streamParams.getTag(), streamParams.isLocal(),
                    HiCloudRTCBase.NetworkQuality.Disconnect);
        } else {
            onStreamNetQuality(userId, streamParams.isCameraStream(), streamParams.isLocal(),
                    HiCloudRTCBase.NetworkQuality.Disconnect);
        }
        if (!signalingClient.isConnected()) {
            HiCloudLog.d("HiCloudService", "onPeerConnectionError:" + pcStreamId + ", signaling disconnected");
        } else {
            HiCloudLog.d("HiCloudService", "onPeerConnectionError:" + pcStreamId + ", try to restart");
            reConnecting(streamParams);
        }
    }

    /**
     * Only the first audio reaches the handlers; the first video is only logged. Audio timing is
     * logged only when the publisher has not muted the stream.
     */
    private void reportRemoteFirstPacket(String pcStreamId, boolean isVideo, long elapsed) {
        HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
        if (streamParams != null) {
            String userId = findUserByPcStreamId(pcStreamId);
            if (!isVideo && eventHandler != null) {
                eventHandler.onFirstRemoteAudioFrame(userId, streamParams.isCameraStream(), (int) elapsed);
            }
            if (!isVideo && eventHandlerV2 != null) {
                eventHandlerV2.onFirstRemoteAudioFrame(userId, streamParams.getTag(), (int) elapsed);
            }
            HiCloudLog.d("HC_TIME", "receive " + streamParams.getPublishId() +
                    (isVideo ? " video" : " audio") + ",elapsed:" + elapsed);
            if (isVideo) {
                logReportEvent(streamParams.getPublishId(), userId, "8",
                        elapsed, streamParams.isCameraStream(), streamParams.getVideoLayers().size(),
                        streamParams.getSubscribedLayer(), true, false);
            } else {
                if (!streamParams.isAudioMute()) {
                    logReportEvent(streamParams.getPublishId(), userId, "8",
                            elapsed, streamParams.isCameraStream(), -1, -1,
                            false, false);
                }
            }
        }
    }

    /**
     * Media state feeds checkAndTryReconnect, where STREAMING keeps a connection instead of
     * rebuilding it.
     */
    @Override
    public void onConnected(String pcStreamId) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                streamParams.setMediaState(HiCloudStreamState.Media.STREAMING);
            }
        });
    }

    /**
     * DISCONNECTED makes checkAndTryReconnect rebuild the connection when the next room list
     * arrives.
     */
    @Override
    public void onDisconnected(String pcStreamId) {
        HiCloudLog.d("HiCloudService", "onDisconnected:" + pcStreamId);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                streamParams.setMediaState(HiCloudStreamState.Media.DISCONNECTED);
            }
        });
    }

    /**
     * IDLE after close. The statistics entry for this label is dropped.
     */
    @Override
    public void onPeerConnectionClosed(String pcStreamId) {
        HiCloudLog.d("HiCloudService", "onPeerConnectionClosed:" + pcStreamId);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                streamParams.setMediaState(HiCloudStreamState.Media.IDLE);
                String userId = findUserByPcStreamId(pcStreamId);
                boolean isMainStream = streamParams.isCameraStream();
                boolean isLocal = streamParams.isLocal();
                hiCloudStatistics.removeLastStatistics(userId, pcStreamId, isMainStream, isLocal);
            }
        });
    }

    /**
     * Handled like an ICE failure: the connection is closed and rebuilt if signaling is up.
     */
    @Override
    public void onPeerConnectionError(String pcStreamId) {
        reConnectForIceFailed(pcStreamId);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, String pcStreamId) {
        serviceThread.postRunnable(() -> {
            if (!isRoomEntered()) {
                return;
            }
            // The "end" marker is sent unchanged, and real candidates get the "a=" SDP attribute
            // prefix: "candidate:1 1 udp ..." becomes "a=candidate:1 1 udp ...".
            String sdp = "end".equals(iceCandidate.sdp) ? iceCandidate.sdp : "a=" + iceCandidate.sdp;
            sendLocalIceCandidate(pcStreamId, iceCandidate.sdpMid,
                    String.valueOf(iceCandidate.sdpMLineIndex), sdp);
        });
    }

    /**
     * Only files an error; the connection is not rebuilt on this event.
     */
    @Override
    public void onIceDisconnected(String pcStreamId) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                String userId = findUserByPcStreamId(pcStreamId);
                boolean isLocal = streamParams.isLocal();
                boolean isMainStream = streamParams.isCameraStream();
                logReportError(streamParams.getPublishId(), isLocal ? "-1" : userId,
                        "3",
                        isLocal ? "5" : "6",
                        "ice disconnect", isMainStream);
            }
        });
    }

    /**
     * Handled like an ICE failure.
     */
    @Override
    public void onIceTimeout(String pcStreamId) {
        reConnectForIceFailed(pcStreamId);
    }

    /**
     * The offer goes out under the stream's server id, with the restart flag passed through.
     */
    @Override
    public void onLocalDescription(String streamId, SessionDescription sessionDescription, boolean restart) {
        serviceThread.postRunnable(() -> sendOfferSdp(streamId, sessionDescription.description, restart));
    }

    @Override
    public void onReceiveFirstAudioPacket(String pcStreamId, long elapsed) {
        HiCloudLog.d("HiCloudService", "onReceiveFirstAudioPacket streamId:" + pcStreamId);
        serviceThread.postRunnable(() -> reportRemoteFirstPacket(pcStreamId, false, elapsed));
    }

    @Override
    public void onReceiveFirstVideoPacket(String pcStreamId, long elapsed) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "onReceiveFirstVideoPacket streamId:" + pcStreamId);
            reportRemoteFirstPacket(pcStreamId, true, elapsed);
        });
    }

    /**
     * Both handlers get the size. The classic path picks camera or sub from streamType, and the V2
     * path uses the tag. The user id travels in the parameter named streamId.
     */
    @Override
    public void onFrameResolutionChanged(String pcStreamId, boolean isLocal, HiCloudRTCBase.StreamType streamType,
                                         boolean isFirstFrame, int width, int height, int rotation, long elapsed) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", " onFrameResolutionChanged streamId:" + pcStreamId + ",width:" + width +
                    ",height:" + height + ",rotation:" + rotation + ",first:" + isFirstFrame + ",elapsed:" + elapsed);
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                String userId = findUserByPcStreamId(pcStreamId);
                reportResolutionChangedInternal(userId, width, height, rotation, (int) elapsed, isLocal, streamType);
                reportResolutionChangedInternalV2(userId, streamParams.getTag(), width, height, rotation, (int) elapsed, isLocal);
            }
        });
    }


    /**
     * A failed start goes to reportError and a successful one to the classic handler. Both need
     * eventHandler to be set.
     */
    @Override
    public void onRecorderStarted(String streamId, boolean success) {
        serviceThread.postRunnable(() -> {
            final HiCloudStreamParameters params = findStreamParametersByPcStreamId(streamId);
            if (params != null) {
                String uid = findUserByPcStreamId(streamId);
                HiCloudLog.d("HiCloudService", " onRecorderStarted streamId:" + streamId + ",userId:" + uid + ",success:" + success);
                if (eventHandler != null) {
                    if (success)
                        eventHandler.onRecorderStarted(uid, params.isCameraStream());
                    else
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_START_FAILED, "internal error to record user " + uid);
                }
            } else {
                HiCloudLog.w("HiCloudService", " onRecorderStarted stream already removed");
            }
        });
    }

    /**
     * Same pattern for stopping. Streams already removed are only logged.
     */
    @Override
    public void onRecorderStopped(String streamId, boolean success) {
        serviceThread.postRunnable(() -> {
            final HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
            if (parameters != null) {
                String uid = findUserByPcStreamId(streamId);
                HiCloudLog.d("HiCloudService", " onRecorderStopped streamId:" + streamId + ",userId:" + uid + ",success:" + success);
                if (eventHandler != null) {
                    if (success)
                        eventHandler.onRecorderStopped(uid, parameters.isCameraStream());
                    else
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_STOP_FAILED, "internal error to record user " + uid);
                }
            } else {
                HiCloudLog.w("HiCloudService", " onRecorderStopped stream already removed");
            }
        });
    }

    /**
     * The level is divided by 32768.0 here, and onSimpleAudioStatsReport multiplies it by 32767.0,
     * so 16384 comes back as about 16383.5.
     */
    @Override
    public void onSimpleAudioStats(String streamId, int volume) {
        serviceThread.postRunnable(() -> onSimpleAudioStatsReport(streamId, volume / 32768.0));
    }

    /**
     * Bulk settings are refused entirely while in a room with ERR_NOT_ALLOWED_DYNAMIC_PARAM; no
     * per-key allow list applies to this form.
     */
    @Override
    public void setParameters(final String parameters) {
        serviceThread.postRunnable(() -> {
            if (isRoomEntered()) {
                warningSetParameterInMeeting(parameters);
                HiCloudLog.w("HiCloudService", "setParameters not allowed in meeting:" + parameters);
            } else {
                HiCloudConfiguration.sharedInstance().setParameters(parameters, this::reportSetParameterResult);
            }
        });
    }

    @Override
    public void setParameter(String parameter, boolean value) {
        setParameterInternal(parameter, value);
    }

    @Override
    public void setParameter(String parameter, int value) {
        setParameterInternal(parameter, value);
    }

    @Override
    public void setParameter(String key, String value) {
        setParameterInternal(key, value);
    }

    @Override
    public void setParameter(String key, int[] value) {
        setParameterInternal(key, value);
    }

    @Override
    public void setParameter(String key, float value) {
        setParameterInternal(key, value);
    }

    /**
     * A single key may change inside a room only if isAllowedParameterInMeeting lists it. The
     * outcome arrives through reportSetParameterResult.
     */
    private void setParameterInternal(String key, Object value) {
        serviceThread.postRunnable(() -> {
            if (isRoomEntered() && !isAllowedParameterInMeeting(key)) {
                warningSetParameterInMeeting(key);
                HiCloudLog.w("HiCloudService", "setParameters not allowed in meeting:" + key + "->" +value);
            } else {
                HiCloudConfiguration.sharedInstance().setParameter(key, value, this::reportSetParameterResult);
            }
        });
    }

    // some parameters can be set in meeting
    private boolean isAllowedParameterInMeeting(String key) {
        // Listed keys fall through to break and keep true; any other key is false.
        boolean isAllowed = true;
        switch (key) {
            case "a_aec_l":
            case "a_recv_agc":
            case "a_ai_ns":
            case "v_ccep":
            case "v_zoom":
            case "a_mm":
            case "a_rs":
            case "v_cfl":
                break;
            default:
                isAllowed = false;
                break;
        }
        return isAllowed;
    }

    /**
     * A failed "v_ccp" or "multi_ccp" is reported as a camera permission error when CAMERA is not
     * granted. Other failures are reported as ERR_UNSUPPORTED_PARAM.
     */
    private boolean unauthorizedParameter(String key) {
        switch (key) {
            case "v_ccp":
            case "multi_ccp":
                if (!PermissionUtil.hasPermission(Manifest.permission.CAMERA))
                    return true;
                break;
        }
        return false;
    }

    /**
     * Success gives onParameterAvailable to each handler; failure gives onError with the key as
     * the message.
     */
    private void reportSetParameterResult(String key, boolean value) {
        serviceThread.postRunnableIfNeeded(() -> {
            if (eventHandler != null) {
                if (value)
                    eventHandler.onParameterAvailable(key);
                else {
                    HiCloudLog.w("HiCloudService", "reportSetParameterResult failed:" + key);
                    if (unauthorizedParameter(key)) {
                        eventHandler.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_AUTHORIZED, key);
                    } else {
                        eventHandler.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, key);
                    }
                }
            }
            if (eventHandlerV2 != null) {
                if (value)
                    eventHandlerV2.onParameterAvailable(key);
                else {
                    HiCloudLog.w("HiCloudService", "multiStream reportSetParameterResult failed:" + key);
                    if (unauthorizedParameter(key)) {
                        eventHandlerV2.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_CAMERA_NOT_AUTHORIZED, key);
                    } else {
                        eventHandlerV2.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, key);
                    }
                }
            }
        });
    }

    /**
     * Each registered handler gets ERR_NOT_ALLOWED_DYNAMIC_PARAM with the refused key or string.
     */
    private void warningSetParameterInMeeting(final String parameters) {
        if (eventHandler != null)
            eventHandler.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_NOT_ALLOWED_DYNAMIC_PARAM, parameters);
        if (eventHandlerV2 != null)
            eventHandlerV2.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_NOT_ALLOWED_DYNAMIC_PARAM, parameters);
    }

    /**
     * Width and height are swapped unless the rotation is a multiple of 180. 1280x720 rotated 90
     * is reported as 720x1280, and rotated 180 as 1280x720.
     */
    private void reportResolutionChangedInternal(String streamId, int width, int height, int rotate, int elapsed, boolean isLocal, HiCloudRTCBase.StreamType streamType) {
        if (eventHandler == null) return;
        HiCloudLog.d("HiCloudService", "reportResolutionChangedInternal:" + streamId + ",resolution:" + width + "x" + height + ",elapsed:" + elapsed+ ",isLocal:" + isLocal + ",streamType:" + streamType);
        int actualWidth = rotate % 180 == 0 ? width : height;
        int actualHeight = rotate % 180 == 0 ? height : width;
        if (isLocal) {
            if (streamType == HiCloudRTCBase.StreamType.Camera) {
                eventHandler.onFirstLocalVideoFrame(actualWidth, actualHeight, elapsed);
            } else {
                eventHandler.onFirstLocalSubVideoFrame(actualWidth, actualHeight, elapsed);
            }
        } else {
            if (streamType == HiCloudRTCBase.StreamType.Camera) {
                eventHandler.onFirstRemoteVideoFrame(streamId, actualWidth, actualHeight, elapsed);
            } else {
                eventHandler.onFirstSubStreamVideoFrame(streamId, actualWidth, actualHeight, elapsed);
            }
        }
    }

    /**
     * Same swap for the V2 handler, keyed by tag instead of stream type.
     */
    private void reportResolutionChangedInternalV2(String streamId, String tag, int width, int height, int rotate, int elapsed, boolean isLocal) {
        if (eventHandlerV2 == null) return;
        HiCloudLog.d("HiCloudService", "reportResolutionChangedInternalV2:" + streamId + ",tag:" + tag + ",resolution:" + width + "x" + height + ",elapsed:" + elapsed+ ",isLocal:" + isLocal);
        int actualWidth = rotate % 180 == 0 ? width : height;
        int actualHeight = rotate % 180 == 0 ? height : width;
        if (isLocal) {
            eventHandlerV2.onFirstLocalVideoFrame(tag, actualWidth, actualHeight, elapsed);
        } else {
            eventHandlerV2.onFirstRemoteVideoFrame(streamId, tag, actualWidth, actualHeight, elapsed);
        }
    }

    /**
     * Marks all media stopped and muted, closes the tracks by label and drops statistics and
     * report data. It then unpublishes a local stream or unsubscribes a remote one. A null
     * argument is logged and ignored.
     */
    private void closeStream(HiCloudStreamParameters parameters, String userId) {
        HiCloudLog.d("HiCloudService", "closeStream:" + parameters + " for user " + userId);
        if (parameters == null)
            return;
        parameters.setVideoStarted(false);
        parameters.setLocalVideoMuteStatus(true);
        parameters.setVideoPreviewed(false);
        parameters.setAudioStarted(false);
        parameters.setLocalAudioMuteStatus(true);
        String label = parameters.getLabel();
        peerConnectionManager.closeStream(label);
        hiCloudStatistics.removeLastStatistics(userId, label, parameters.isCameraStream(), parameters.isLocal());
        logReport.cleanStream(parameters.getPublishId());
        if (parameters.isLocal()) {
            unPublish(label);
        } else {
            unSubscribe(parameters);
        }
    }

    /**
     * After the server marks a publication ready, the local mute state is re-sent and applied to
     * the sending tracks, so mutes made while connecting take effect.
     */
    private void setPublishStreamingInternal(String streamId) {
        HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId);
        if (parameters == null || TextUtils.isEmpty(parameters.getPublishId()) || !parameters.isLocal())
            return;
        HiCloudLog.d("HiCloudService", "setPublishStreamingInternal for streamId:" + parameters.getPublishId());
        boolean muteVideo = parameters.getLocalVideoMuteStatus();
        boolean muteAudio = parameters.getLocalAudioMuteStatus();
        updateStreamAttributes(parameters, muteAudio, muteVideo,false);
        peerConnectionManager.muteLocalAudio(parameters.getLabel(), muteAudio);
        peerConnectionManager.muteLocalVideo(parameters.getLabel(), muteVideo);
    }

    /**
     * For a ready subscription, audio is re-muted if it is locally, source or globally muted, and
     * video is re-applied, using tag or main/sub calls by mode.
     */
    private void setSubscribeStreamingInternal(String streamId) {
        HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId);
        if (parameters == null || TextUtils.isEmpty(parameters.getSubscribeId()) || parameters.isLocal())
            return;
        HiCloudLog.d("HiCloudService", "setSubscribeStreamingInternal done: for stream pcId:" + parameters.getSubscribeId());
        String userId = findUserByStreamId(streamId);
        if (parameters.isAudioStarted()) {
            boolean muteAudio = parameters.getLocalAudioMuteStatus() || parameters.isAudioMute() || muteAllRemote;
            if (isMultiStreamMode()) {
                muteRemoteAudio(userId, muteAudio, parameters.getTag());
            } else {
                muteRemoteAudio(userId, muteAudio, parameters.isCameraStream());
            }
        }
        if (parameters.isVideoStarted()) {
            // Multi-stream mode addresses the stream by its tag. Otherwise it is addressed by
            // camera or sub-stream type.
            if (isMultiStreamMode()) {
                // 多流模式下
                muteRemoteVideoInternal(userId, parameters.getLocalVideoMuteStatus(), parameters.getTag());
            } else {
                // 兼容旧版流模式
                muteRemoteVideoInternal(userId, parameters.getLocalVideoMuteStatus(), parameters.isCameraStream());
            }
        }
    }

    /**
     * With a publish id only the audio flag is sent and video keeps its stored state. Without one,
     * a publish starts when needConnecting; otherwise the change waits for the pending publish,
     * which re-sends the state when ready.
     */
    private void updateAudioAttributeInternal(HiCloudStreamParameters parameters, String streamId, boolean muteAudio) {
        HiCloudLog.d("HiCloudService", "updateAudioAttributeInternal for streamId:" + streamId + ", PublishId:" + parameters.getPublishId());
        if (!TextUtils.isEmpty(parameters.getPublishId())) {
            updateStreamAttributes(parameters, muteAudio, null, true);
        } else {
            if (needConnecting(parameters)) {
                startPublish(parameters);
            } else {
                HiCloudLog.w("HiCloudService", "delayed updateAudioAttributeInternal for streamId:" + streamId);
            }
        }
    }

    /**
     * Video counterpart: only the video flag is sent once published. Otherwise it publishes or
     * waits.
     */
    private void updateVideoAttributeInternal(HiCloudStreamParameters parameters, String streamId, boolean muteVideo) {
        HiCloudLog.d("HiCloudService", "updateVideoAttributeInternal for streamId:" + streamId + ",muteVideo:" + muteVideo +",publishId:" + parameters.getPublishId());
        if (!TextUtils.isEmpty(parameters.getPublishId())) {
            updateStreamAttributes(parameters, null, muteVideo, true);
        } else {
            // not yet published: connect now if needed, otherwise wait
            if (needConnecting(parameters)) {
                startPublish(parameters);
            } else {
                HiCloudLog.w("HiCloudService", "delayed updateVideoAttributeInternal for streamId:" + streamId);
            }
        }
    }

    /**
     * Stores the info in every case, even when empty or unchanged. An entry keyed by publish id is
     * added only when the info is non-empty, differs from before and the stream is published.
     */
    private void updateVideoInfo(Map<String, String> userStreamInfo, HiCloudStreamParameters parameters, String updateVideoInfo) {
        HiCloudLog.d("HiCloudService", "updateVideoInfo:" + updateVideoInfo);
        String oldVideoInfo = parameters.getVideoInfo();
        parameters.setVideoInfo(updateVideoInfo);
        if (!TextUtils.isEmpty(updateVideoInfo) && !TextUtils.equals(updateVideoInfo, oldVideoInfo)) {
            if (!TextUtils.isEmpty(parameters.getPublishId())) {
                String videoInfoJson = signalingClient.makeStreamInfo(parameters.getScreenEvent(), updateVideoInfo, StreamUpdateAction.APP);
                userStreamInfo.put(parameters.getPublishId(), videoInfoJson);
            }
        }
    }

    /**
     * Same logic for the screen event, compared by reference and marked with the RTC action
     * instead of APP.
     */
    private void updateScreenEvent(Map<String, String> userStreamInfo, HiCloudStreamParameters parameters, ScreenEvent updateScreenEvent) {
        HiCloudLog.d("HiCloudService", "updateScreenEvent:" + updateScreenEvent);
        ScreenEvent oldScreenEvent = parameters.getScreenEvent();
        parameters.setScreenEvent(updateScreenEvent);
        if (updateScreenEvent != null && updateScreenEvent != oldScreenEvent) {
            if (!TextUtils.isEmpty(parameters.getPublishId())) {
                String videoInfoJson = signalingClient.makeStreamInfo(updateScreenEvent, parameters.getVideoInfo(), StreamUpdateAction.RTC);
                userStreamInfo.put(parameters.getPublishId(), videoInfoJson);
            }
        }
    }

    /**
     * Dropped when the room is not entered.
     */
    private void updateUserDefinedStreamInfo(Map<String, String> userStreamInfo) {
        if (isRoomEntered()) {
            signalingClient.updateUserDefinedStreamInfo(userStreamInfo);
        }
    }

    /**
     * Subscribes when needed, using the entry's publish layer index; otherwise re-sends the
     * current mute state if a subscription exists.
     */
    private void updateRemoteStreamDataAttributes(HiCloudStreamParameters parameters) {
        if (parameters != null) {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamDataAttributes, subscribeId:" + parameters.getSubscribeId());
            if (needConnecting(parameters)) {
                doSubscribe(parameters, parameters.getPublishLayerIndex());
            } else {
                if (!TextUtils.isEmpty(parameters.getSubscribeId())) {
                    updateStreamAttributes(parameters, null, null, true);
                }
            }
        } else {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamDataAttributes, stream not found");
        }
    }

    /**
     * Subscribes when needed, or else sends only the audio flag if a subscription exists. The
     * requested state is stored after the request.
     */
    private void updateRemoteStreamAudioAttributes(HiCloudStreamParameters parameters, boolean muteAudio) {
        if (parameters != null) {
            boolean muteVideo = parameters.getLocalVideoMuteStatus();
            HiCloudLog.d("HiCloudService", "updateRemoteStreamAudioAttributes, subscribeId:" + parameters.getSubscribeId() + ",muteAudio:"+ muteAudio + ",muteVideo:" + muteVideo);
            if (needConnecting(parameters)) {
                doSubscribe(parameters, parameters.getSubscribedLayer());
            } else {
                if (!TextUtils.isEmpty(parameters.getSubscribeId())) {
                    updateStreamAttributes(parameters, muteAudio, null, true);
                }
            }
            parameters.setLocalAudioMuteStatus(muteAudio);
        } else {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamAudioAttributes, stream not found");
        }
    }

    /**
     * Video counterpart: subscribes or sends only the video flag, then stores the requested state.
     */
    private void updateRemoteStreamVideoAttributes(HiCloudStreamParameters parameters, boolean muteVideo) {
        if (parameters != null) {
            boolean muteAudio = parameters.getLocalAudioMuteStatus();
            HiCloudLog.d("HiCloudService", "updateRemoteStreamVideoAttributes, subscribeId:" + parameters.getSubscribeId() + ",muteAudio:"+ muteAudio + ",muteVideo:" + muteVideo);
            if (needConnecting(parameters)) {
                doSubscribe(parameters, parameters.getSubscribedLayer());
            } else {
                if (!TextUtils.isEmpty(parameters.getSubscribeId())) {
                    updateStreamAttributes(parameters, null, muteVideo, true);
                }
            }
            parameters.setLocalVideoMuteStatus(muteVideo);
        } else {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamVideoAttributes, stream not found");
        }
    }

    /**
     * Does nothing when not entered. A null argument falls back to the stored local state, so only
     * the non-null one counts as a change.
     */
    private void updateStreamAttributes(HiCloudStreamParameters parameters, Boolean muteAudio, Boolean muteVideo, boolean report) {
        if (!isRoomEntered()) return;
        String pcStreamId = parameters.getPublishId();
        String remoteUid = findUserByStreamId(pcStreamId);
        boolean audioMute = muteAudio != null ? muteAudio : parameters.getLocalAudioMuteStatus();
        boolean videoMute = muteVideo != null ? muteVideo : parameters.getLocalVideoMuteStatus();
        String streamId;
        int layerIndex;
        // Local streams are addressed by publish id and report the published layer; remote ones by
        // subscribe id and the subscribed layer.
        if (parameters.isLocal()) {
            streamId = pcStreamId;
            layerIndex = parameters.getPublishLayerIndex();
            remoteUid = "-1";
        } else {
            streamId = parameters.getSubscribeId();
            layerIndex = parameters.getSubscribedLayer();
        }
        signalingClient.updateStreamAttributes(getLocalUserId(), streamId, audioMute, videoMute);
        // With report, each non-null argument is filed as its own event, the video one with layer
        // details.
        if (report) {
            // 上报修改摄像头
            if (muteVideo != null) {
                logReportEvent(pcStreamId, remoteUid, "9", 0L, parameters.isCameraStream(),
                        parameters.getVideoLayers().size(), layerIndex, true, videoMute);
            }
            // 上报修改麦克风
            if (muteAudio != null) {
                logReportEvent(pcStreamId, remoteUid, "9", 0L, parameters.isCameraStream(),
                        -1, -1, false, audioMute);
            }
        }
    }

    /**
     * Uses the publish id for local streams and the subscribe id for remote ones. Nothing is sent
     * while that id is null.
     */
    private void sendOfferSdp(String streamId, String offerSdp, boolean restart) {
        HiCloudLog.d("HiCloudService", "sendOfferSdp streamId:" + streamId);
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
        if (parameters != null) {
            String sendStreamId = parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId();
            if (sendStreamId != null) {
                HiCloudLog.d("HiCloudService", "sendOfferSdp real uid:" + getLocalUserId() + " streamId:" + sendStreamId);
                signalingClient.sendOfferSdp(getLocalUserId(), sendStreamId, offerSdp, restart);
            }
        } else {
            HiCloudLog.d("HiCloudService", "sendOfferSdp parameters is null! streamId:" + streamId);
        }
    }

    /**
     * Same id choice as sendOfferSdp. Candidates for a stream without a server id are dropped.
     */
    private void sendLocalIceCandidate(String streamId, String mid, String mLineIndex, String candidateSdp) {
        HiCloudLog.d("HiCloudService", "sendLocalIceCandidate: " + streamId);
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
        if (parameters != null) {
            String sendStreamId = parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId();
            if (sendStreamId != null) {
                signalingClient.sendLocalIceCandidate(getLocalUserId(),
                        sendStreamId, mid, mLineIndex, candidateSdp);
            }
        }
    }

    /**
     * Handlers hear the new type (V2 only in multi-stream mode). While connected, the report's
     * network mode is updated, and the token client is always told.
     */
    @Override
    public void onNetworkChanged(HiCloudRTCBase.NetworkType previousType, boolean previousConnected, HiCloudRTCBase.NetworkType currentType, boolean currentConnected) {
        HiCloudLog.d("HiCloudService", "onNetworkChanged:" + previousType + "@" + previousConnected + " -> " + currentType + "@" + currentConnected);
        if (eventHandler != null) {
            eventHandler.onNetworkTypeChanged(currentType);
        }
        if (isMultiStreamMode()) {
            if (eventHandlerV2 != null) {
                eventHandlerV2.onNetworkTypeChanged(currentType);
            }
        }
        if (currentConnected) {
            int netMode = updateNetMode(currentType);
            logReport.updateNetMode(netMode);
        }
        tokenServiceClient.networkChanged();
    }


    /**
     * Codes for the log report: Ethernet 1, WiFi 2, 3G/4G/5G 3–5, anything else 0.
     */
    private int updateNetMode(HiCloudRTCBase.NetworkType type) {
        int netType = 0;
        switch (type) {
            case ETHERNET:
                netType = 1;
                break;
            case WIFI:
                netType = 2;
                break;
            case Cellular_3G:
                netType = 3;
                break;
            case Cellular_4G:
                netType = 4;
                break;
            case Cellular_5G:
                netType = 5;
                break;
            default:
                netType = 0;
                break;
        }

        return netType;
    }

    //*********************************Statistic part Begin***************************************
    private long getStreamStartTime(HiCloudStreamParameters parameters) {
        // Response time of the publish (local) or subscribe (remote) event, or 0 when none was
        // recorded.
        long additionTime = 0;
        HiEventTime publishEventTime = parameters.getEventTiming(parameters.isLocal() ? HiCloudEvent.PUBLISH : HiCloudEvent.SUBSCRIBE);
        if (publishEventTime != null) {
            additionTime = publishEventTime.responseTime;
        }
        return additionTime;
    }

    @Override
    public void getStatistics() {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(this::getStatistics);
            return;
        }

        for (HiCloudStreamInfo streamInfo : streamInfos) {
            List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
            for (HiCloudStreamParameters parameters : streamParameters) {
                boolean isCameraStream = parameters.isCameraStream();
                String label = parameters.getLabel();
                // Skips entries with nothing to measure. A local entry needs a label and a publish
                // id, and a remote one needs a subscribe id.
                if ((TextUtils.isEmpty(label) || !parameters.isLocal() || TextUtils.isEmpty(parameters.getPublishId()))
                        && (parameters.isLocal() || TextUtils.isEmpty(parameters.getSubscribeId()))) {
                    continue;
                }

                // Each report gets its context and mute state before peerConnectionManager fills
                // it with connection stats.
                HiCloudRTCStatsReport statsReport = hiCloudStatistics.prepareStatistics(streamInfo.getUserId(), label, isCameraStream);
                statsReport.setContextInfo(parameters.getPublishId(), parameters.isLocal() ? parameters.getPublishLayerIndex() : parameters.getSubscribedLayer(), parameters.getVideoLayers(), getStreamStartTime(parameters));
                statsReport.updateMuteStatus(parameters.isVideoMute(), parameters.isAudioMute());
                peerConnectionManager.getStats(label, statsReport);
            }
        }
    }

    @Override
    public void getSimpleAudioStats() {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(this::getSimpleAudioStats);
            return;
        }

        for (HiCloudStreamInfo streamInfo : streamInfos) {
            List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
            for (HiCloudStreamParameters parameters : streamParameters) {
                String userId = streamInfo.getUserId();
                boolean isCameraStream = parameters.isCameraStream();
                String label = parameters.getLabel();
                boolean isLocal = parameters.isLocal();
                // Only camera streams with a label and unmuted audio are sampled: the local mute
                // is checked for own streams and the publisher's mute for others.
                if (TextUtils.isEmpty(label) || !isCameraStream || (isLocal && parameters.getLocalAudioMuteStatus())
                        || (!isLocal && parameters.isAudioMute())) {
                    continue;
                }

                HiCloudRTCStatsReport statsReport = hiCloudStatistics.prepareStatistics(userId, label, isCameraStream);
                peerConnectionManager.getSimpleAudioStats(label, statsReport);
            }
        }
    }

    @Override
    public void onStatistics(HiCloudRTCStats statistics) {
        serviceThread.postRunnable(
                () -> {
                    // Ignored outside a room. Otherwise the stats go to the classic handler first,
                    // then local and remote streams are examined.
                    if (!isRoomEntered()) {
                        return;
                    }

                    statistics.rtt = rttSignaling;
                    HiCloudRTCEventHandler handler = eventHandler;
                    if (handler != null) {
                        handler.onRTCStatistics(statistics);
                    }

                    for (HiCloudRTCStats.HiCloudRTCLocalStatistics localStatistics : statistics.localStatistics) {
                        boolean streamIsMain = localStatistics.streamType == HiCloudRTCBase.VideoStreamType.Main;
                        HiCloudStreamParameters parameters = findLocalStreamParameters(streamIsMain);

                        if (parameters == null) {
                            continue;
                        }

                        String userId = localStatistics.userId;
                        // Time to the first sent audio is measured from the last unmute request,
                        // and is logged only when that request was recorded.
                        if (localStatistics.audioFirstSentTime > 0) {
                            HiEventTime hiEventTime = parameters.getEventTiming(HiCloudEvent.UN_MUTE_AUDIO);
                            if (hiEventTime != null) {
                                long audioElapsedTime = localStatistics.audioFirstSentTime - hiEventTime.requestTime;
                                logReportEvent(parameters.getPublishId(), "-1", "7", audioElapsedTime,
                                        streamIsMain, -1, -1, false, false);
                            } else {
                                HiCloudLog.w("HiCloudService", "no audio request time recorded");
                            }
                        }
                        if (localStatistics.videoFirstSentTime > 0) {
                            HiEventTime hiEventTime = parameters.getEventTiming(HiCloudEvent.UN_MUTE_VIDEO);
                            if (hiEventTime != null) {
                                long videoElapsedTime = localStatistics.videoFirstSentTime - hiEventTime.requestTime;
                                logReportEvent(parameters.getPublishId(), "-1", "7", videoElapsedTime,
                                        streamIsMain, parameters.getVideoLayers().size(), parameters.getPublishLayerIndex(), true, false);
                            } else {
                                HiCloudLog.w("HiCloudService", "no video request time recorded");
                            }
                        }
                        // getVideoFrozen multiplied by the m_si interval is compared with 10000.
                        // Crossing upward reports frozen, and falling back below reports recovery.
                        // With interval 2000, a value going from 4 to 5 moves from 8000 to 10000
                        // and reports frozen.
                        long oldValue = parameters.getVideoFrozen();
                        parameters.setVideoFrozen(!localStatistics.videoMute && localStatistics.captureFrameRate == 0);
                        int videoMonitorInterval = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_si");
                        if ((oldValue * videoMonitorInterval < 10000L)
                                && parameters.getVideoFrozen() * videoMonitorInterval >= 10000L) {
                            reportVideoCaptureFrozen(streamIsMain, true);
                        } else if (oldValue * videoMonitorInterval >= 10000L
                                && parameters.getVideoFrozen() * videoMonitorInterval < 10000L) {
                            reportVideoCaptureFrozen(streamIsMain, false);
                        }

                        // Upload quality is tracked only for a stream publishing a layer with
                        // unmuted video. A change flagged by setNetQualityLocal is sent to
                        // signaling.
                        if (parameters.getPublishLayerIndex() >= 0 && !parameters.getLocalVideoMuteStatus()) {
                            if (parameters.setNetQualityLocal(localStatistics.quality)) {
                                HiCloudLog.d("HiCloudService", "onStatistics upload weak:" + parameters.isLocalQualityWeak() + " for " + streamIsMain);
                                signalingClient.updateNetStatus(getLocalUserId(), parameters.getPublishId(), true);
                            }
                        }
                    }

                    for (HiCloudRTCStats.HiCloudRTCRemoteStatistics remoteStatistics : statistics.remoteStatistics) {
                        boolean streamIsMain = remoteStatistics.streamType == HiCloudRTCBase.VideoStreamType.Main;
                        HiCloudStreamParameters parameters = findUserStreamParameters(remoteStatistics.userId, streamIsMain);
                        // Remote quality is skipped for streams whose video is muted at either
                        // end.
                        if (parameters == null || parameters.isVideoMute() || parameters.getLocalVideoMuteStatus()) {
                            continue;
                        }


                        String userId = remoteStatistics.userId;
                        if (parameters.setNetQualityLocal(remoteStatistics.quality)) {
                            HiCloudLog.d("HiCloudService", "onStatistics download weak:" + parameters.isLocalQualityWeak() + " for " +
                                    remoteStatistics.userId + ",isMain:" + streamIsMain + ",remote.quality:" + remoteStatistics.quality
                                    + ",res:" + remoteStatistics.width + "x" + remoteStatistics.height + "@fps " + remoteStatistics.receiveFps
                                    + ",videoBitrate:" + remoteStatistics.videoBitrate);
                            onStreamNetQuality(userId, streamIsMain, false, remoteStatistics.quality);
                        }
                    }
                }
        );
    }

    @Override
    public void onSimpleAudioStatsReport(String pcStreamId, double audioLevel) {
        // Maps the audio level to a volume value and tracks which stream is the current speaker
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onSimpleAudioStatsReport(pcStreamId, audioLevel));
            return;
        }

        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(pcStreamId);
        if (parameters == null || parameters.getStreamType() != HiCloudRTCBase.StreamType.Camera || !isRoomEntered()) {
            return;
        }

        // m_svi is the step added per sample to the speaking and silence timers below.
        int svi = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_svi");
        String userId = findUserByPcStreamId(pcStreamId);
        String tag = parameters.getTag();
        String inspireStreamId = "";
        // Finds the stream currently marked inspired. If several were marked, the last one
        // iterated wins.
        for (Map.Entry<String, AudioInspireInfo> entry : audioInspireInfoMap.entrySet()) {
            String key = entry.getKey();
            AudioInspireInfo info = entry.getValue();
            if (info.isInspired) {
                inspireStreamId = key;
            }
        }

        int[] volumeMap = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9,
                9, 9, 9, 9, 9};
        // Scaled back to an amplitude, bucketed by 1000 and clamped to 0..32. Below 1000 the
        // volume is amplitude/100, so 750 gives 7; from 1000 up, the table entry for the bucket is
        // multiplied by 10.
        double internalAudioLevel = audioLevel * 32767.0;
        int i = (int) Math.floor(internalAudioLevel / 1000);
        if (i >= 33) {
            i = 32;
        } else if (i < 0) {
            i = 0;
        }

        int currentVolume;
        if (i < 1) {
            currentVolume = (int) Math.floor(internalAudioLevel / 100);
        } else {
            currentVolume = volumeMap[i] * 10;
        }

        // Entries are created on the first sample from a camera stream and kept until unpublish,
        // unsubscribe or exit.
        AudioInspireInfo inspireInfo = audioInspireInfoMap.get(pcStreamId);
        if (inspireInfo == null) {
            inspireInfo = new AudioInspireInfo();
            audioInspireInfoMap.put(pcStreamId, inspireInfo);
        }
        inspireInfo.volume = currentVolume;

        boolean bReport = false;
        boolean bInspire = false;
        // A volume above 8 counts as sound: the run grows by m_svi and silence resets. A quiet
        // sample grows silence, and an ongoing run keeps growing, so short pauses do not break it.
        if (currentVolume > 8) {
            inspireInfo.audioContinueTime += svi;
            inspireInfo.audioMuteTime = 0;
        } else {
            inspireInfo.audioMuteTime += svi;
            if (inspireInfo.audioContinueTime > 0) {
                inspireInfo.audioContinueTime += svi;
            }
        }

        // An inspired stream is reported on every sample and loses the mark after more than 1500
        // of silence.
        if (inspireInfo.isInspired) {
            bReport = true;
            if (inspireInfo.audioMuteTime > 1500) {
                bReport = true;
                inspireInfo.isInspired = false;
                inspireInfo.audioMuteTime = 0;
                inspireInfo.audioContinueTime = 0;
                inspireStreamId = "";
                HiCloudLog.d("HiCloudService", "uninspired user:" + userId + ", streamId:" + pcStreamId);
            }
        } else {
            // A stream that is not inspired loses its run after more than 1500 of silence.
            if (inspireInfo.audioMuteTime > 1500) {
                inspireInfo.audioContinueTime = 0;
            }
        }

        // Becomes inspired after more than 2000 of run time, but only when no stream holds the
        // mark. With m_svi 500, five loud samples give 2500.
        if (TextUtils.isEmpty(inspireStreamId) && inspireInfo.audioContinueTime > 2000) {
            bReport = true;
            bInspire = true;
            inspireStreamId = pcStreamId;
            inspireInfo.isInspired = true;
            inspireInfo.audioMuteTime = 0;
            HiCloudLog.d("HiCloudService", "inspire user:" + userId + ", streamId:" + pcStreamId);
        }

        // Builds the volume list over all known streams, skipping labels that no longer resolve.
        // With no inspired stream, the one with the longest run over 2000 is promoted here.
        if (bReport) {
            int totalVolume = 0;
            List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos = new ArrayList<>();
            AudioInspireInfo curInspiredInfo = null;
            int volume = 0;

            boolean bFindInspired = TextUtils.isEmpty(inspireStreamId);
            int longestAudioTime = 0;
            for (Map.Entry<String, AudioInspireInfo> entry : audioInspireInfoMap.entrySet()) {
                String curPcStreamId = entry.getKey();
                String curUserId = findUserByPcStreamId(curPcStreamId);
                HiCloudStreamParameters curParameters = findStreamParametersByPcStreamId(curPcStreamId);
                if (curParameters == null) {
                    continue;
                }
                AudioInspireInfo info = entry.getValue();
                totalVolume += info.volume;
                HiCloudRTCBase.AudioVolumeInfo audioVolumeInfo = new HiCloudRTCBase.AudioVolumeInfo();
                audioVolumeInfo.volume = info.volume;
                audioVolumeInfo.userId = curUserId;
                audioVolumeInfo.tag = curParameters.getTag();
                volumeInfos.add(audioVolumeInfo);

                if (bFindInspired) {
                    if (info.audioContinueTime > 2000 && info.audioContinueTime > longestAudioTime) {
                        longestAudioTime = info.audioContinueTime;
                        userId = curUserId;
                        tag = curParameters.getTag();
                        volume = info.volume;
                        inspireStreamId = curPcStreamId;
                        curInspiredInfo = info;
                    }
                } else if (info.isInspired) {
                    volume = info.volume;
                }
            }

            if (curInspiredInfo != null) {
                bInspire = true;
                curInspiredInfo.isInspired = true;
                volume = curInspiredInfo.volume;
            }
            // userId and tag name the inspired stream, or the reporting stream when none was
            // promoted in this pass.
            reportUserVolume(volumeInfos, totalVolume, userId, tag);

            if (bInspire) {
                HiCloudLog.d("HiCloudService", "inspireStream:" + inspireStreamId + "userId:" + userId + ",tag:" + tag +
                        ",volume:" + volume + ",totalVolume:" + totalVolume + ",userSize:" + volumeInfos.size());
            }
        }
    }

    /**
     * Drops a stream's speaking state; an empty label is ignored.
     */
    private void removeInspireInfo(String pcStreamId) {
        if (TextUtils.isEmpty(pcStreamId)) {
            return;
        }
        AudioInspireInfo inspireInfo = audioInspireInfoMap.remove(pcStreamId);
        HiCloudLog.d("HiCloudService", "removeInspireInfo:" + pcStreamId + ",inspireInfo:" + inspireInfo);
    }

    /**
     * When the stream held the mark, it is cleared and an empty volume list with total 0 and empty
     * user and tag is sent.
     */
    private void clearInspired(String pcStreamId) {
        AudioInspireInfo inspireInfo = audioInspireInfoMap.get(pcStreamId);
        if (inspireInfo != null && inspireInfo.isInspired) {
            inspireInfo.isInspired = false;
            inspireInfo.audioMuteTime = 0;
            inspireInfo.audioContinueTime = 0;
            List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos = new ArrayList<>();
            reportUserVolume(volumeInfos, 0, "", "");
        }
    }

    /**
     * Copies each handler into a local before use and sends the same list to both, V2 with the
     * tag.
     */
    private void reportUserVolume(List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos, int totalVolume,
                                  String userId, String tag) {
        HiCloudRTCEventHandler handler = eventHandler;
        if (handler != null) {
            handler.onUserAudioVolume(volumeInfos, totalVolume, userId);
        }
        HiCloudRTCEventHandlerV2 handlerV2 = eventHandlerV2;
        if (handlerV2 != null) {
            handlerV2.onUserAudioVolume(volumeInfos, totalVolume, userId, tag);
        }
    }

    /**
     * Measures only while the main mic is muted; unmuted frames reset the timers and re-arm the
     * notice. Peaks of 2- or 4-byte samples are bucketed as in onSimpleAudioStatsReport, and other
     * sizes are ignored. A volume above 10 starts or extends a speaking run, and more than 1500 ms
     * of quiet resets it. A run longer than 2000 ms fires onLocalUserSpeaking once.
     */
    private void notifyLocalUserSpeaking(byte[] data, int size, int bytesPerSample) {
        int[] volumeMap = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9,
                9, 9, 9, 9, 9};
        int currentVolume = 0;
        int value;

        HiCloudStreamParameters parameters = findLocalStreamParameters(true);
        if (parameters == null) {
            return;
        }

        boolean bMute = parameters.getLocalAudioMuteStatus();
        if (!bMute) {
            localUserAudioInfo.audioMuteStartTime = 0;
            localUserAudioInfo.audioUpdateTime = 0;
            localUserAudioInfo.audioSpeakStartTime = 0;
            localUserAudioInfo.audioSpeakingTime = 0;
            enableNotifyLocalUserSpeaking = true;
        } else {
            if (bytesPerSample == 2) {
                value = Utils.maxAbsValueW16(data, size);
            } else if (bytesPerSample == 4) {
                value = Utils.maxAbsValueW32(data, size);
            } else {
                return;
            }

            int i = (int) Math.floor(value / 1000);
            if (i >= 33) {
                i = 32;
            } else if (i < 0) {
                i = 0;
            }

            if (i < 1) {
                currentVolume = (int) Math.floor(value / 100);
            } else {
                currentVolume = volumeMap[i] * 10;
            }
        }

        long currentTime = SystemClock.uptimeMillis();
        localUserAudioInfo.audioUpdateTime = currentTime;

        if (bMute && enableNotifyLocalUserSpeaking) {
            if (currentVolume > 10) {
                if (localUserAudioInfo.audioSpeakStartTime == 0) {
                    localUserAudioInfo.audioSpeakStartTime = currentTime;
                }
                localUserAudioInfo.audioSpeakingTime = currentTime;
                localUserAudioInfo.audioMuteStartTime = 0;
            } else {
                if (localUserAudioInfo.audioMuteStartTime == 0) {
                    localUserAudioInfo.audioMuteStartTime = currentTime;
                }
                // Quiet shorter than 1500 ms after speech still extends the run, so brief pauses
                // between words count as speaking.
                if (currentTime - localUserAudioInfo.audioMuteStartTime > 1500) {
                    localUserAudioInfo.audioMuteStartTime = 0;
                    localUserAudioInfo.audioSpeakStartTime = 0;
                    localUserAudioInfo.audioSpeakingTime = 0;
                } else if (localUserAudioInfo.audioSpeakStartTime > 0) {
                    localUserAudioInfo.audioSpeakingTime = currentTime;
                }
            }


            // The notice fires only with a classic handler set, and enableNotifyLocalUserSpeaking
            // is cleared then, so it fires once until the mic is unmuted.
            if ((localUserAudioInfo.audioSpeakingTime - localUserAudioInfo.audioSpeakStartTime) > 2000) {
                if (eventHandler != null) {
                    enableNotifyLocalUserSpeaking = false;
                    HiCloudLog.d("HiCloudService", "local user is speaking when the mic muted");
                    eventHandler.onLocalUserSpeaking();
                }
            }
        }
    }

    //*********************************Statistic part End***************************************


    private void localMediaStart(HiCloudStreamParameters parameters) {
        // Starts or updates a publication using the default encoding layers.
        localMediaStart(parameters, null);
    }

    /**
     * A published stream that is not being torn down only gets its mute state sent. Otherwise a
     * publish starts unless audio and video are both muted on a non-data stream or a request is
     * already pending. Non-empty simulcast layers choose the encoding parameters.
     */
    private void localMediaStart(HiCloudStreamParameters parameters, int[] parametersChangedList) {
        HiCloudLog.d("HiCloudService", "localMediaStart:label:" + parameters.getLabel() +
                ",publishId:" + parameters.getPublishId() + ", isMain:" + parameters.isCameraStream() + ", streamType:" + parameters.getStreamType() +
                ", encodingParameters:" + Arrays.toString(parametersChangedList));

        boolean videoMute = parameters.getLocalVideoMuteStatus(), audioMute = parameters.getLocalAudioMuteStatus();
        if (!TextUtils.isEmpty(parameters.getPublishId()) &&
                parameters.getSigState() != HiCloudStreamState.Sig.DISCONNECTING) {
            // already published: update the stream attributes
            updateStreamAttributes(parameters, audioMute, videoMute, true);
        } else {
            // start publish
            if ((videoMute && audioMute && !parameters.isDataEnable()) || !needConnecting(parameters)) {
                return;
            }
            if (parametersChangedList != null && parametersChangedList.length > 0) {
                startPublish(parameters, parametersChangedList);
            } else {
                startPublish(parameters);
            }
        }
    }

    /**
     * If any of audio, video or data still runs, only the new mute state is sent. When all have
     * stopped, the publication is removed.
     */
    private void localMediaStop(HiCloudStreamParameters parameters) {
        String label = parameters.getLabel();
        HiCloudLog.d("HiCloudService", "localMediaStop:label:" + label + ",streamId:" + parameters.getPublishId()
                + ", isMain:" + parameters.isCameraStream());
        if (parameters.isAudioStarted() || parameters.isVideoStarted() || parameters.isDataStarted()) {
            boolean videoMute = parameters.getLocalVideoMuteStatus(), audioMute = parameters.getLocalAudioMuteStatus();
            updateStreamAttributes(parameters, audioMute, videoMute, true);
        } else {
            // unpublish directly
            unPublish(label);
        }
    }

    /**
     * Also called from the camera switch paths; onFirstFrameAvailable clears the flag on
     * serviceThread.
     */
    public void setCameraSwitching(boolean cameraSwitching) {
        HiCloudLog.d("HiCloudService", "setCameraSwitching " + cameraSwitching);
        this.cameraSwitching = cameraSwitching;
    }

    /**
     * In dual mode, the classic handler sees the camera disconnect, the main preview stops and
     * main video is unpublished. In multi mode, V2 sees it and each local Camera stream is stopped
     * through the public tag methods, which post further tasks.
     */
    private void processCameraError(String errorMessage) {
        serviceThread.postRunnable(() -> {
            if (this.isDualStreamMode()) {
                HiCloudRTCEventHandler handler = eventHandler;
                if (handler != null) {
                    handler.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Disconnect);
                }
                logReportLocalStreamError(true, "2", LogReportConst.ErrorCode.CAPTURER.key(), errorMessage);
                stopLocalPreviewInternal(true);
                unPublishLocalVideoInternal(true);
            }

            if (this.isMultiStreamMode()) {
                HiCloudRTCEventHandlerV2 handlerV2 = eventHandlerV2;
                if (handlerV2 != null) {
                    handlerV2.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Disconnect);
                }
                for (HiCloudStreamInfo streamInfo : streamInfos) {
                    if (!streamInfo.isLocal()) {
                        continue;
                    }
                    for (HiCloudStreamParameters parameters : streamInfo.getParameters()) {
                        if (parameters.getStreamType() != HiCloudRTCBase.StreamType.Camera) {
                            continue;
                        }
                        logReportLocalStreamError(parameters.getLabel(), "2", LogReportConst.ErrorCode.CAPTURER.key(), errorMessage);
                        stopLocalPreview(parameters.getTag());
                        unPublishLocalVideo(parameters.getTag());
                    }
                }
            }
        });
    }

    @Override
    public void onCameraError(String errorMessage) {
        HiCloudLog.e("HiCloudService", "onCameraError:" + errorMessage);
        processCameraError(errorMessage);
    }


    @Override
    public void onCameraDisconnected() {
        HiCloudLog.e("HiCloudService", "onCameraDisconnected");
        processCameraError("disconnected");
    }

    @Override
    public void onCameraOpening(String cameraName) {
        HiCloudLog.d("HiCloudService", "onCameraOpening" + cameraName);
    }

    /**
     * Ends a camera switch and applies the stored mirror flag to the main local view.
     */
    @Override
    public void onFirstFrameAvailable() {
        HiCloudLog.i("HiCloudService", "onFirstFrameAvailable");
        serviceThread.postRunnable(() -> {
            if (cameraSwitching) {
                cameraSwitching = false;
                HiCloudStreamParameters p = findLocalStreamParameters(true);
                if (p != null) {
                    peerConnectionManager.setLocalViewMirror(true, p.isRenderMirror());
                } else {
                    HiCloudLog.e("HiCloudService", "onFirstFrameAvailable Unable to find streamParameters");
                }
            }
            HiCloudLog.d("HiCloudService", "onFirstFrameAvailable done");
        });
    }

    /**
     * Called directly, not posted. The classic handler gets no name and the V2 handler gets the
     * camera name.
     */
    @Override
    public void onCameraClosed(String cameraName) {
        HiCloudLog.i("HiCloudService", "onCameraClosed, cameraName:" + cameraName);
        if (eventHandler != null) {
            eventHandler.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Close);
        }
        if (isMultiStreamMode() && eventHandlerV2 != null) {
            eventHandlerV2.onDeviceChange(cameraName, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Close);
        }

    }

    /**
     * For main, a granted RECORD_AUDIO permission makes the failure count as the mic being in use,
     * and otherwise as unauthorised. For sub, an enabled projection counts as occupied, and
     * otherwise as unauthorised.
     */
    @Override
    public void onWebRtcAudioRecordInitError(final boolean isMainStream, final String errorMessage) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordInitError(isMainStream, errorMessage));
            return;
        }

        HiCloudLog.e("HiCloudService", "onWebRtcAudioRecordInitError: " + errorMessage);

        String logCode = "unauthorized";
        if (isMainStream && PermissionUtil.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_OCCUPY, errorMessage);
            logCode = "occupy";
        } else if (!isMainStream && projectionManager.enabled()) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_OCCUPY, errorMessage);
            logCode = "occupy";
        } else {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_NOT_AUTHORIZED, errorMessage);
            logCode = "unauthorized";
        }
        logReportLocalStreamError(isMainStream, "1", LogReportConst.ErrorCode.CAPTURER.key(), logCode);
    }

    @Override
    public void onWebRtcAudioRecordStartError(final boolean isMainStream,
                                              final AudioRecordStartErrorCode errorCode, final String errorMessage) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordStartError(isMainStream, errorCode, errorMessage));
            return;
        }

        HiCloudLog.e("HiCloudService", "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);

        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_START_FAIL, errorMessage);
        logReportLocalStreamError(isMainStream, "1", LogReportConst.ErrorCode.CAPTURER.key(), "start fail");
    }

    /**
     * A read failure also stops local audio for that stream.
     */
    @Override
    public void onWebRtcAudioRecordError(final boolean isMainStream, final String errorMessage) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordError(isMainStream, errorMessage));
            return;
        }

        HiCloudLog.e("HiCloudService", "onWebRtcAudioRecordError: " + errorMessage);

        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_READ_FAIL, errorMessage);
        stopLocalAudioInternal(isMainStream);
        logReportLocalStreamError(isMainStream, "1", LogReportConst.ErrorCode.CAPTURER.key(), "read fail");
    }

    /**
     * Speaker initialisation failure is reported as ERR_SPEAKER_START_FAIL.
     */
    @Override
    public void onWebRtcAudioTrackInitError(final String errorMessage) {
        serviceThread.postRunnable(() -> reportError(
                HiCloudRTCCode.HiCloudRTCErrorCode.ERR_SPEAKER_START_FAIL, errorMessage));
    }

    @Override
    public void onWebRtcAudioTrackStartError(final AudioTrackStartErrorCode errorCode, final String errorMessage) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.e("HiCloudService", "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_SPEAKER_START_FAIL, errorMessage);
        });
    }

    @Override
    public void onWebRtcAudioTrackError(final String errorMessage) {
        serviceThread.postRunnable(() -> reportError(
                HiCloudRTCCode.HiCloudRTCErrorCode.ERR_SPEAKER_PLAY_FAIL, errorMessage));
    }

    /**
     * A loop that reschedules itself on serviceThread while efbCheckStarted is set. A run may
     * report howling once when in a room, checking is enabled and peerConnectionManager returns a
     * positive result. After a stop, the next run clears the flag and does not reschedule.
     */
    private void checkEfbControl() {
        if (!efbCheckStarted) {
            isMuteLocalAudioChecked = false;
            return;
        }
        if (isRoomEntered() && efbNeedCheck && peerConnectionManager.getEfbControlResult() && !isMuteLocalAudioChecked) {
            HiCloudLog.e("HiCloudService", "mute localaudio for efb control");
            if (null != eventHandler) {
                eventHandler.onAudioHowling();
            }

            isMuteLocalAudioChecked = true;
        }

        serviceThread.postRunnableDelayed(this::checkEfbControl, checkEfbControlInterval);
    }

    /**
     * Refuses to start a second loop and rejects a non-positive interval.
     */
    private void startCheckEfbControl(int interval) {
        if (efbCheckStarted || interval <= 0) {
            return;
        }

        checkEfbControlInterval = interval;
        isMuteLocalAudioChecked = false;
        efbCheckStarted = true;

        efbNeedCheck = true;

        serviceThread.postRunnable(() -> checkEfbControl());
    }

    /**
     * The loop ends at its next run instead of cancelling the queued task.
     */
    private void stopCheckEfbControl() {
        efbCheckStarted = false;

        HiCloudLog.d("HiCloudService", "stopCheckEfbControl done");
    }

    /**
     * start dual stream recorder
     */
    @Override
    public void startRecorder(String userId, boolean isMainStream, String path, int mergeChannels) {
        // An empty path or a missing stream raises ERR_STREAM_RECORDING_START_FAILED. Success is
        // reported later through onRecorderStarted.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRecorder, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "startRecorder:" + userId + ",mainStream:" + isMainStream + ",recordPath:" + path
                    + ",quality:" + mergeChannels);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, isMainStream);
            if (TextUtils.isEmpty(path) || parameters == null) {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_START_FAILED, "bad parameters");
                if (parameters == null) {
                    HiCloudLog.w("HiCloudService", "no" + (isMainStream ? " main " : " sub ") + "stream for " + userId + " to record");
                } else {
                    HiCloudLog.w("HiCloudService", "no available path to record stream");
                }
                return;
            }
            peerConnectionManager.startRecorder(parameters.getLabel(), path, mergeChannels);
        });
    }

    /**
     * start multistream recorder
     */
    @Override
    public void startRecorder(String userId, String tag, String path, int mergeChannels) {
        // Tag form with the same checks; the stream is found by user and tag.
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRecorder, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "startRecorder:" + userId + ",tag:" + tag + ",recordPath:" + path
                    + ",quality:" + mergeChannels);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
            if (TextUtils.isEmpty(path) || parameters == null) {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_START_FAILED, "bad parameters");
                if (parameters == null) {
                    HiCloudLog.w("HiCloudService", "no stream for " + userId + " to record");
                } else {
                    HiCloudLog.w("HiCloudService", "no available path to record stream");
                }
                return;
            }
            peerConnectionManager.startRecorder(parameters.getLabel(), path, mergeChannels);
        });
    }

    /**
     * stop dual stream recorder
     */
    @Override
    public void stopRecorder(String userId, boolean isMainStream) {
        // A missing stream is ignored without a message.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRecorder, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "stopRecorder:" + userId + ",mainStream:" + isMainStream);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, isMainStream);
            if (parameters != null) {
                peerConnectionManager.stopRecorder(parameters.getLabel());
            }
        });
    }

    /**
     * stop multistream recorder
     */
    @Override
    public void stopRecorder(String userId, String tag) {
        // Tag form; a missing stream is ignored.
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRecorder, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "stopRecorder:" + userId + ",tag:" + tag);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
            if (parameters != null) {
                peerConnectionManager.stopRecorder(parameters.getLabel());
            }
        });
    }

    @Override
    public void startLocalAudio() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalAudio, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startLocalAudioInternal(true));
    }

    @Override
    public void startLocalAudio(String info, String tag, HiCloudRTCBase.StreamType type) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalAudio, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startLocalAudioInternal(info, tag, type));
    }

    @Override
    public void startLocalSubAudio() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startLocalSubAudio, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startLocalAudioInternal(false));
    }

    /**
     * Checks in order: a session exists (entering is enough, a connection is not needed),
     * RECORD_AUDIO for a non-custom main source, and the Presenter role. Audio is then marked
     * started and unmuted, the mode set, the mic opened for main, the track started and
     * localMediaStart called.
     */
    private void startLocalAudioInternal(final boolean main) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startLocalAudioInternal(main));
            return;
        }
        HiCloudLog.d("HiCloudService", "startLocalAudioInternal:" + (main ? "main" : "sub"));
        if (isRoomIdle()) {
            reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_ROOM_DISCONNECT,
                    "please enter room before start local audio!");
            return;
        }
        // The sub stream skips the permission check and does not open the microphone.
        if (main && !peerConnectionManager.isCustomizedAudioSource(main)
                && !PermissionUtil.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_NOT_AUTHORIZED,
                    "please apply audio recording right first!");
            return;
        }

        if (!hasPublishRight()) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROLE_UNAUTHORIZED,
                    "no right to start audio for viewer");
            reportLocalAudioStatus(main, false);
            return;
        }

        HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(main);
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "already startLocalAudioInternal:" + (main ? "main" : "sub"));
            return;
        }
        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        changeAudioMode();
        if (main) {
            audioManager.startMicrophone();
            peerConnectionManager.setMicMute(false, false);
        }
        HiCloudCapture capture = cameraManager.getCapture(main);
        peerConnectionManager.startLocalAudio(true, capture, main, parameters.getLabel());

        reportLocalAudioStatus(main, true);
        localMediaStart(parameters);

    }

    /**
     * Tag form. The permission check applies to any stream type, and info is stored as the
     * stream's user-defined info.
     */
    private void startLocalAudioInternal(String info, String tag, HiCloudRTCBase.StreamType type) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startLocalAudioInternal(info, tag, type));
            return;
        }
        HiCloudLog.d("HiCloudService", "startLocalAudioInternal tag:" + tag + ", info:" + info);
        if (tag == null) {
            return;
        }
        if (isRoomIdle()) {
            reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_ROOM_DISCONNECT,"please enter room before start local audio!");
            return;
        }
        HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, type);
        boolean main = (type == HiCloudRTCBase.StreamType.Camera);
        if (!peerConnectionManager.isCustomizedAudioSource(main)
                && !PermissionUtil.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_NOT_AUTHORIZED,"please apply audio recording right first!");
            return;
        }

        if (!hasPublishRight()) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROLE_UNAUTHORIZED,"no right to start audio for viewer");
            reportLocalAudioStatus(false, tag);
            return;
        }

        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "already startLocalAudioInternal tag:" + tag);
            return;
        }
        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        // Info is sent only if it changed and the stream already has a publish id.
        Map<String, String> param = new HashMap<>();
        updateVideoInfo(param, parameters, info);
        if (!param.isEmpty()) {
            updateUserDefinedStreamInfo(param);
        }
        changeAudioMode();
        audioManager.startMicrophone();
        peerConnectionManager.setMicMute(false, false);
        HiCloudCapture capture = cameraManager.getCapture(tag, type);
        peerConnectionManager.startLocalAudio(true, capture, parameters.getLabel(), type);
        reportLocalAudioStatus(true, tag);
        localMediaStart(parameters);

    }

    /**
     * Not posted here; stopLocalAudioInternal posts itself when needed.
     */
    @Override
    public void stopLocalAudio() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalAudio, The current dualStream is disabled!");
            return;
        }
        stopLocalAudioInternal(true);
    }

    @Override
    public void stopLocalAudio(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalAudio, The current multiStream is disabled!");
            return;
        }
        stopLocalAudioInternal(tag);
    }

    @Override
    public void stopLocalSubAudio() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalSubAudio, The current dualStream is disabled!");
            return;
        }
        stopLocalAudioInternal(false);
    }

    /**
     * Stops the track by calling startLocalAudio with false, reports unavailability and lets
     * localMediaStop choose between an update and an unpublish.
     */
    public void stopLocalAudioInternal(final boolean main) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopLocalAudioInternal(main));
            return;
        }
        HiCloudLog.d("HiCloudService", "stopLocalAudioInternal:" + (main ? "main" : "sub"));
        HiCloudStreamParameters parameters = findLocalStreamParameters(main);
        if (parameters != null && parameters.isAudioStarted()) {
            peerConnectionManager.startLocalAudio(false, null, main, parameters.getLabel());
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            reportLocalAudioStatus(main, false);
            localMediaStop(parameters);
        }

    }

    /**
     * Tag form: stops the tagged track and reports through the V2 handler.
     */
    public void stopLocalAudioInternal(String tag) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopLocalAudioInternal(tag));
            return;
        }
        HiCloudLog.d("HiCloudService", "stopLocalAudioInternal tag:" + tag);
        HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
        if (parameters != null && parameters.isAudioStarted()) {
            peerConnectionManager.startLocalAudio(false, null, parameters.getLabel(), parameters.getStreamType());
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            reportLocalAudioStatus(false, tag);
            localMediaStop(parameters);
        }
    }

    /**
     * Classic handler only.
     */
    private void reportAudioRecordState(final boolean main, final boolean started) {
        if (eventHandler != null) {
            if (started) {
                eventHandler.onAudioRecordStart(main);
            } else {
                eventHandler.onAudioRecordStop(main);
            }
        }
    }

    @Override
    public void onWebRtcAudioRecordStart(final boolean main, final int sampleRate, final int channels) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordStart(main, sampleRate, channels));
            return;
        }

        reportAudioRecordState(main, true);
        HiCloudLog.d("HiCloudService", "onWebRtcAudioRecordStart, main:" + main
                + ", sampleRate:" + sampleRate + ",channels:" + channels);
    }

    /**
     * Handlers hear the stop before any local audio release.
     */
    @Override
    public void onWebRtcAudioRecordStop(final boolean main) {
        HiCloudLog.d("HiCloudService", "onWebRtcAudioRecordStop, main:" + main);
        serviceThread.postRunnable(() -> {
            reportAudioRecordState(main, false);
            if (!hasPublishRight()) {
                // without publish right, also release the local audio whose recording stopped
                if (main) {
                    stopLocalAudio();
                } else {
                    stopLocalSubAudio();
                }
            }
        });
    }

    /**
     * Only logs. Registered for m_tmjim, m_si and a_efb, so new values apply wherever those keys
     * are next read.
     */
    @Override
    public void onChanged(String key, Object old_value, Object new_value) {
        HiCloudLog.d("HiCloudService", "onChanged:" + key + " " + old_value + "->" + new_value);
    }

    @Override
    public void checkResourceReady() {

    }

    /**
     * Returns this same object, which also implements IHiCloudRTCEngineV2.
     */
    @Override
    public IHiCloudRTCEngineV2 getMultiStreamControlInterface() {
        return this;
    }

    @Override
    public void onCameraFreezed(String cameraName) {

    }

    @Override
    public void showDebugView(int level){

    }
}
