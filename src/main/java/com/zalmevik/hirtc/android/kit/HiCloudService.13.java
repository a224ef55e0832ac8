package com.zalmevik.hirtc.android.kit;
import android.Manifest;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStartErrorCode;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackStartErrorCode;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.hirtc.android.kit.utils.PermissionUtil;
import com.zalmevik.logreport.LogReportConst;
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.HashMap;
import java.util.Map;

/**
 * Engine entry point that also receives the room, signaling, device, audio and camera callbacks.
 * Stream state is read and changed on serviceThread, so public calls and callbacks post their work
 * there.
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents,
        BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook, ChangeCallback,
        AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback,
        CameraEventsHandler, PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {

    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    private boolean isMultiStreamMode;
    private boolean cameraSwitching;
    private final HiCloudThreadHelper serviceThread;
    private final HiCloudAudioManager audioManager;
    private final HiCloudCameraManager cameraManager;
    private final HiCloudMediaProjectionManager projectionManager;
    private final PeerConnectionManager peerConnectionManager;

    @Override
    public void onCameraDisconnected() {
        HiCloudLog.e("HiCloudService", "onCameraDisconnected");
        processCameraError("disconnected");
    }

    @Override
    public void onCameraOpening(String cameraName) {
        HiCloudLog.d("HiCloudService", "onCameraOpening" + cameraName);
    }

    @Override
    public void onFirstFrameAvailable() {
        HiCloudLog.i("HiCloudService", "onFirstFrameAvailable");
        // After a camera switch, the local view mirror is set again once the new camera delivers
        // its first frame. The flag is cleared so later frames leave the mirror alone.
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

    @Override
    public void onCameraClosed(String cameraName) {
        HiCloudLog.i("HiCloudService", "onCameraClosed, cameraName:" + cameraName);
        // The V1 handler is always told, without a camera name. The V2 handler also gets the name,
        // but only in multi-stream mode.
        if (eventHandler != null) {
            eventHandler.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Close);
        }
        if (isMultiStreamMode() && eventHandlerV2 != null) {
            eventHandlerV2.onDeviceChange(cameraName, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Close);
        }

    }

    @Override
    public void onWebRtcAudioRecordInitError(final boolean isMainStream, final String errorMessage) {
        // Audio record callbacks can arrive on other threads. The method re-posts itself, so the
        // body below only runs on serviceThread.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordInitError(isMainStream, errorMessage));
            return;
        }

        HiCloudLog.e("HiCloudService", "onWebRtcAudioRecordInitError: " + errorMessage);

        String logCode = "unauthorized";
        // With RECORD_AUDIO granted, a main-stream init failure is reported as the microphone
        // being occupied. A sub-stream failure counts as occupied only while projection is
        // enabled. Every other case is reported as not authorized.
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

    @Override
    public void onWebRtcAudioRecordError(final boolean isMainStream, final String errorMessage) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onWebRtcAudioRecordError(isMainStream, errorMessage));
            return;
        }

        HiCloudLog.e("HiCloudService", "onWebRtcAudioRecordError: " + errorMessage);

        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_MIC_READ_FAIL, errorMessage);
        // A read failure also stops local audio on that stream, which marks it stopped and reports
        // the status.
        stopLocalAudioInternal(isMainStream);
        logReportLocalStreamError(isMainStream, "1", LogReportConst.ErrorCode.CAPTURER.key(), "read fail");
    }

    @Override
    public void onWebRtcAudioTrackInitError(final String errorMessage) {
        // Track callbacks always post, even from serviceThread, so the error is reported later
        // rather than inline.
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

    private int checkEfbControlInterval;
    private boolean isMuteLocalAudioChecked = false;
    private boolean efbCheckStarted = false;
    private boolean efbNeedCheck = false;

    /**
     * Polling loop that reschedules itself every checkEfbControlInterval while efbCheckStarted is
     * set. isMuteLocalAudioChecked latches, so onAudioHowling fires at most once per start. When
     * started is false, the latch is cleared and nothing is rescheduled, which ends the loop.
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

    private void startCheckEfbControl(int interval) {
        // Repeated starts and non-positive intervals are ignored, so a zero interval cannot make
        // the loop repost immediately.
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
     * Only clears the flag. A check that is already scheduled still runs once, sees the flag and
     * stops rescheduling.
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
        // The mode is checked on the caller thread before posting. Dual-stream and multi-stream
        // overloads reject calls made in the other mode.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRecorder, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "startRecorder:" + userId + ",mainStream:" + isMainStream + ",recordPath:" + path
                    + ",quality:" + mergeChannels);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, isMainStream);
            // An empty path or an unknown stream reports ERR_STREAM_RECORDING_START_FAILED. The
            // warning logged after it tells which of the two it was.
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
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRecorder, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "stopRecorder:" + userId + ",mainStream:" + isMainStream);
            HiCloudStreamParameters parameters = findUserStreamParameters(userId, isMainStream);
            // An unknown stream is ignored and no error is reported.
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
     * Order of checks: room entered, then microphone permission, then publish right. Only the main
     * stream without a customized source needs RECORD_AUDIO. Only the role failure reports the
     * audio status as stopped.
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

        // If audio is already started on this stream, the call only logs a warning. Starting twice
        // has no further effect.
        HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(main);
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "already startLocalAudioInternal:" + (main ? "main" : "sub"));
            return;
        }
        // The stream is marked started and unmuted before the engine starts, so the stop path sees
        // a consistent state.
        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        changeAudioMode();
        // Only the main stream opens the microphone and clears the mic mute.
        if (main) {
            audioManager.startMicrophone();
            peerConnectionManager.setMicMute(false, false);
        }
        HiCloudCapture capture = cameraManager.getCapture(main);
        peerConnectionManager.startLocalAudio(true, capture, main, parameters.getLabel());

        reportLocalAudioStatus(main, true);
        localMediaStart(parameters);

    }

    private void startLocalAudioInternal(String info, String tag, HiCloudRTCBase.StreamType type) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startLocalAudioInternal(info, tag, type));
            return;
        }
        HiCloudLog.d("HiCloudService", "startLocalAudioInternal tag:" + tag + ", info:" + info);
        // A null tag returns without reporting an error.
        if (tag == null) {
            return;
        }
        if (isRoomIdle()) {
            reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_ROOM_DISCONNECT,"please enter room before start local audio!");
            return;
        }
        // The parameter is looked up or created before the permission and role checks, so it
        // exists even when those checks reject the start.
        HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, type);
        // Only the Camera type is treated as main for the customized-source check. Unlike the
        // dual-stream path, the permission is checked for every stream type.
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
        Map<String, String> param = new HashMap<>();
        // Stream info is sent only when updateVideoInfo put at least one entry into param.
        updateVideoInfo(param, parameters, info);
        if (!param.isEmpty()) {
            updateUserDefinedStreamInfo(param);
        }
        changeAudioMode();
        // In multi-stream mode the microphone is opened for every stream type.
        audioManager.startMicrophone();
        peerConnectionManager.setMicMute(false, false);
        HiCloudCapture capture = cameraManager.getCapture(tag, type);
        peerConnectionManager.startLocalAudio(true, capture, parameters.getLabel(), type);
        reportLocalAudioStatus(true, tag);
        localMediaStart(parameters);

    }

    @Override
    public void stopLocalAudio() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopLocalAudio, The current dualStream is disabled!");
            return;
        }
        // No post here. stopLocalAudioInternal moves itself onto serviceThread.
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

    public void stopLocalAudioInternal(final boolean main) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopLocalAudioInternal(main));
            return;
        }
        HiCloudLog.d("HiCloudService", "stopLocalAudioInternal:" + (main ? "main" : "sub"));
        HiCloudStreamParameters parameters = findLocalStreamParameters(main);
        // Stopping is only done for a stream whose audio was started, so a repeated stop does
        // nothing. Calling startLocalAudio with false and a null capture is how the engine stops
        // it.
        if (parameters != null && parameters.isAudioStarted()) {
            peerConnectionManager.startLocalAudio(false, null, main, parameters.getLabel());
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            reportLocalAudioStatus(main, false);
            localMediaStop(parameters);
        }

    }

    public void stopLocalAudioInternal(String tag) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopLocalAudioInternal(tag));
            return;
        }
        HiCloudLog.d("HiCloudService", "stopLocalAudioInternal tag:" + tag);
        // Multi-stream local audio is found by the local user id together with the tag.
        HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
        if (parameters != null && parameters.isAudioStarted()) {
            peerConnectionManager.startLocalAudio(false, null, parameters.getLabel(), parameters.getStreamType());
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            reportLocalAudioStatus(false, tag);
            localMediaStop(parameters);
        }
    }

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

    @Override
    public void onWebRtcAudioRecordStop(final boolean main) {
        HiCloudLog.d("HiCloudService", "onWebRtcAudioRecordStop, main:" + main);
        serviceThread.postRunnable(() -> {
            reportAudioRecordState(main, false);
            // stopLocalAudio and stopLocalSubAudio are the dual-stream entry points, so they
            // return early when dual-stream mode is off.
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

    @Override
    public void onChanged(String key, Object old_value, Object new_value) {
        HiCloudLog.d("HiCloudService", "onChanged:" + key + " " + old_value + "->" + new_value);
    }

    @Override
    public void checkResourceReady() {

    }

    @Override
    public IHiCloudRTCEngineV2 getMultiStreamControlInterface() {
        // The same object serves as the multi-stream interface, so V1 and V2 calls share one
        // state.
        return this;
    }

    @Override
    public void onCameraFreezed(String cameraName) {

    }

    @Override
    public void showDebugView(int level){

    }
}
