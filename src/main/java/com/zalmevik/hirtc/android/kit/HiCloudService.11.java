package com.zalmevik.hirtc.android.kit;
import android.Manifest;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.hirtc.android.kit.utils.PermissionUtil;
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import com.zalmevik.room.HiCloudRoomClient;
import java.util.Map;

public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook, ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler, PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {

    private final HiCloudThreadHelper serviceThread;
    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudStatistics hiCloudStatistics;
    private final HiCloudSignalingClient signalingClient;
    private final HiCloudRoomClient tokenServiceClient;
    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    private final LogReportInterface logReport = SingletonLogReport.Get();
    private boolean muteAllRemote = false;
    private boolean isMultiStreamMode;

    @Override
    public void onRecorderStarted(String streamId, boolean state) {
        // Runs on the service thread, so the stream may already be gone. A failed start is
        // reported only when the first-version handler is set.
        serviceThread.postRunnable(() -> {
            final HiCloudStreamParameters params = findStreamParametersByPcStreamId(streamId);
            if (params != null) {
                String uid = findUserByPcStreamId(streamId);
                HiCloudLog.d("HiCloudService", " onRecorderStarted streamId:" + streamId + ",userId:" + uid + ",success:" + state);
                if (eventHandler != null) {
                    if (state)
                        eventHandler.onRecorderStarted(uid, params.isCameraStream());
                    else
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_START_FAILED, "internal error to record user " + uid);
                }
            } else {
                HiCloudLog.w("HiCloudService", " onRecorderStarted stream already removed");
            }
        });
    }

    @Override
    public void onRecorderStopped(String streamId, boolean state) {
        // Runs on the service thread, so the stream may already be gone. A failed stop is reported
        // only when the first-version handler is set.
        serviceThread.postRunnable(() -> {
            final HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
            if (parameters != null) {
                String uid = findUserByPcStreamId(streamId);
                HiCloudLog.d("HiCloudService", " onRecorderStopped streamId:" + streamId + ",userId:" + uid + ",success:" + state);
                if (eventHandler != null) {
                    if (state)
                        eventHandler.onRecorderStopped(uid, parameters.isCameraStream());
                    else
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_STREAM_RECORDING_STOP_FAILED, "internal error to record user " + uid);
                }
            } else {
                HiCloudLog.w("HiCloudService", " onRecorderStopped stream already removed");
            }
        });
    }

    @Override
    public void onSimpleAudioStats(String streamId, int volume) {
        // Divides by the double 32768.0 so the level is reported as a fraction and integer
        // division cannot truncate it to 0; for example, a volume of 16384 is reported as 0.5.
        serviceThread.postRunnable(() -> onSimpleAudioStatsReport(streamId, volume / 32768.0));
    }

    @Override
    public void setParameters(final String parameters) {
        serviceThread.postRunnable(() -> {
            // The whole parameter string is rejected in a room without looking at its keys. The
            // per-key allow list applies only to the setParameter overloads.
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
     * All overloads funnel here and run on the service thread.
     */
    private void setParameterInternal(String key, Object value) {
        serviceThread.postRunnable(() -> {
            // While in a room, only keys on the in-meeting allow list reach the configuration. Any
            // other key is reported to both handlers as a not-allowed dynamic parameter.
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
     * True only for the two camera keys when CAMERA permission is missing. It picks a
     * not-authorized error over an unsupported-parameter error.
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
     * Configuration results are routed through the service thread. When both handlers are set,
     * both receive the same result.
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
     * Sends the same error to whichever handlers are set.
     */
    private void warningSetParameterInMeeting(final String parameters) {
        if (eventHandler != null)
            eventHandler.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_NOT_ALLOWED_DYNAMIC_PARAM, parameters);
        if (eventHandlerV2 != null)
            eventHandlerV2.onError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_NOT_ALLOWED_DYNAMIC_PARAM, parameters);
    }

    private void reportResolutionChangedInternal(String streamId, int width, int height, int rotate, int elapsed, boolean isLocal, HiCloudRTCBase.StreamType streamType) {
        // Does nothing without the first-version handler; the V2 handler is served separately.
        if (eventHandler == null) return;
        HiCloudLog.d("HiCloudService", "reportResolutionChangedInternal:" + streamId + ",resolution:" + width + "x" + height + ",elapsed:" + elapsed+ ",isLocal:" + isLocal + ",streamType:" + streamType);
        // A rotation that is not a multiple of 180 swaps the axes. For example, 640x480 with
        // rotate 90 is reported as 480x640. A negative rotate such as -90 also swaps, because -90
        // % 180 is -90.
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

    private void reportResolutionChangedInternalV2(String streamId, String tag, int width, int height, int rotate, int elapsed, boolean isLocal) {
        // Does nothing without the V2 handler.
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
     * A null parameter is logged, then ignored. Otherwise media flags are cleared to stopped and
     * muted before the peer connection for the label is closed. Statistics and log-report state
     * for the stream are dropped, then the stream is unpublished if local or unsubscribed if
     * remote.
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

    private void setPublishStreamingInternal(String streamId) {
        HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId);
        // Acts only on a local stream that already has a publish id. It re-sends the stored mute
        // flags to signaling without a log report, then applies them to the peer connection.
        if (parameters == null || TextUtils.isEmpty(parameters.getPublishId()) || !parameters.isLocal())
            return;
        HiCloudLog.d("HiCloudService", "setPublishStreamingInternal for streamId:" + parameters.getPublishId());
        boolean muteVideo = parameters.getLocalVideoMuteStatus();
        boolean muteAudio = parameters.getLocalAudioMuteStatus();
        updateStreamAttributes(parameters, muteAudio, muteVideo,false);
        peerConnectionManager.muteLocalAudio(parameters.getLabel(), muteAudio);
        peerConnectionManager.muteLocalVideo(parameters.getLabel(), muteVideo);
    }

    private void setSubscribeStreamingInternal(String streamId) {
        HiCloudStreamParameters parameters = findStreamParametersByStreamId(streamId);
        // Acts only on a remote stream that already has a subscribe id. Audio and video are
        // re-applied only for media that has started.
        if (parameters == null || TextUtils.isEmpty(parameters.getSubscribeId()) || parameters.isLocal())
            return;
        HiCloudLog.d("HiCloudService", "setSubscribeStreamingInternal done: for stream pcId:" + parameters.getSubscribeId());
        String label = parameters.getLabel();
        String userId = findUserByStreamId(streamId);
        if (parameters.isAudioStarted()) {
            // Remote audio stays muted if the user muted it, the sender muted it, or all remote
            // audio is muted. Video follows only the user's own flag.
            boolean muteAudio = parameters.getLocalAudioMuteStatus() || parameters.isAudioMute() || muteAllRemote;
            muteRemoteAudio(userId, muteAudio, label);
        }
        if (parameters.isVideoStarted()) {
            // A non-null tag selects the multi-stream path. Otherwise the stream is addressed by
            // camera or sub-stream type.
            if (parameters.getTag() != null) {
                // 多流模式下
                muteRemoteVideoInternal(userId, parameters.getLocalVideoMuteStatus(), parameters.getTag());
            } else {
                // 兼容旧版流模式
                muteRemoteVideoInternal(userId, parameters.getLocalVideoMuteStatus(), parameters.isCameraStream());
            }
        }
    }

    private void updateAudioAttributeInternal(HiCloudStreamParameters parameters, String streamId, boolean muteAudio) {
        HiCloudLog.d("HiCloudService", "updateAudioAttributeInternal for streamId:" + streamId + ", PublishId:" + parameters.getPublishId());
        // Once published, the change goes straight to signaling. Before that, publishing starts
        // only if a connection is needed; otherwise nothing is sent now.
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
     * The new info is always stored, even if empty. A signaling entry keyed by publish id is added
     * only when the value is non-empty, differs from the old one and the stream is published.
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

    private void updateScreenEvent(Map<String, String> userStreamInfo, HiCloudStreamParameters parameters, ScreenEvent updateScreenEvent) {
        HiCloudLog.d("HiCloudService", "updateScreenEvent:" + updateScreenEvent);
        ScreenEvent oldScreenEvent = parameters.getScreenEvent();
        parameters.setScreenEvent(updateScreenEvent);
        // Screen events are compared by identity. A null event is stored but never sent.
        if (updateScreenEvent != null && updateScreenEvent != oldScreenEvent) {
            if (!TextUtils.isEmpty(parameters.getPublishId())) {
                String videoInfoJson = signalingClient.makeStreamInfo(updateScreenEvent, parameters.getVideoInfo(), StreamUpdateAction.RTC);
                userStreamInfo.put(parameters.getPublishId(), videoInfoJson);
            }
        }
    }

    /**
     * Outside a room the collected map is not sent.
     */
    private void updateUserDefinedStreamInfo(Map<String, String> userStreamInfo) {
        if (isRoomEntered()) {
            signalingClient.updateUserDefinedStreamInfo(userStreamInfo);
        }
    }

    private void updateRemoteStreamDataAttributes(HiCloudStreamParameters parameters) {
        if (parameters != null) {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamDataAttributes, subscribeId:" + parameters.getSubscribeId());
            // A stream that needs connecting is subscribed at its publish layer. Otherwise
            // attributes are sent only if a subscribe id exists.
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
            // The flag is stored in every case, including when nothing was sent because no
            // subscribe id exists yet.
            parameters.setLocalAudioMuteStatus(muteAudio);
        } else {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamAudioAttributes, stream not found");
        }
    }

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
            // The flag is stored in every case, including when nothing was sent because no
            // subscribe id exists yet.
            parameters.setLocalVideoMuteStatus(muteVideo);
        } else {
            HiCloudLog.d("HiCloudService", "updateRemoteStreamVideoAttributes, stream not found");
        }
    }

    /**
     * Nothing is sent or reported outside a room. A null mute argument keeps the stored flag, and
     * only the non-null arguments produce log reports. Both are reported when both are given.
     */
    private void updateStreamAttributes(HiCloudStreamParameters parameters, Boolean muteAudio, Boolean muteVideo, boolean report) {
        if (!isRoomEntered()) return;
        String pcStreamId = parameters.getPublishId();
        String remoteUid = findUserByStreamId(pcStreamId);
        boolean audioMute = muteAudio != null ? muteAudio : parameters.getLocalAudioMuteStatus();
        boolean videoMute = muteVideo != null ? muteVideo : parameters.getLocalVideoMuteStatus();
        String streamId;
        int layerIndex;
        // Local streams report the remote user as "-1" and use the publish layer. Remote streams
        // are addressed by subscribe id and use the subscribed layer.
        if (parameters.isLocal()) {
            streamId = pcStreamId;
            layerIndex = parameters.getPublishLayerIndex();
            remoteUid = "-1";
        } else {
            streamId = parameters.getSubscribeId();
            layerIndex = parameters.getSubscribedLayer();
        }
        signalingClient.updateStreamAttributes(getLocalUserId(), streamId, audioMute, videoMute);
        if (report) {
            // 上报修改摄像头
            if (muteVideo != null) {
                logReportEvent(pcStreamId, remoteUid, "9", 0L, parameters.isCameraStream(),
                        parameters.getVideoLayers().size(), layerIndex, true, videoMute);
            }
            // 上报修改麦克风
            if (muteAudio != null) {
                // Audio reports carry -1 for the layer count and layer index, because layers apply
                // only to video.
                logReportEvent(pcStreamId, remoteUid, "9", 0L, parameters.isCameraStream(),
                        -1, -1, false, audioMute);
            }
        }
    }

    private void sendOfferSdp(String streamId, String offerSdp, boolean restart) {
        HiCloudLog.d("HiCloudService", "sendOfferSdp streamId:" + streamId);
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
        if (parameters != null) {
            // Publish id for local streams, subscribe id for remote ones. If that id is null, the
            // offer is dropped without a log.
            String sendStreamId = parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId();
            if (sendStreamId != null) {
                HiCloudLog.d("HiCloudService", "sendOfferSdp real uid:" + getLocalUserId() + " streamId:" + sendStreamId);
                signalingClient.sendOfferSdp(getLocalUserId(), sendStreamId, offerSdp, restart);
            }
        } else {
            HiCloudLog.d("HiCloudService", "sendOfferSdp parameters is null! streamId:" + streamId);
        }
    }

    private void sendLocalIceCandidate(String streamId, String mid, String mLineIndex, String candidateSdp) {
        HiCloudLog.d("HiCloudService", "sendLocalIceCandidate: " + streamId);
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(streamId);
        if (parameters != null) {
            // The candidate is dropped silently when the stream is unknown or its id is still
            // null.
            String sendStreamId = parameters.isLocal() ? parameters.getPublishId() : parameters.getSubscribeId();
            if (sendStreamId != null) {
                signalingClient.sendLocalIceCandidate(getLocalUserId(),
                        sendStreamId, mid, mLineIndex, candidateSdp);
            }
        }
    }

    @Override
    public void onNetworkChanged(HiCloudRTCBase.NetworkType previousType, boolean previousConnected, HiCloudRTCBase.NetworkType currentType, boolean currentConnected) {
        HiCloudLog.d("HiCloudService", "onNetworkChanged:" + previousType + "@" + previousConnected + " -> " + currentType + "@" + currentConnected);
        // The first-version handler is always told. The V2 handler is told only in multi-stream
        // mode.
        if (eventHandler != null) {
            eventHandler.onNetworkTypeChanged(currentType);
        }
        if (isMultiStreamMode()) {
            if (eventHandlerV2 != null) {
                eventHandlerV2.onNetworkTypeChanged(currentType);
            }
        }
        // The log-report net mode changes only when the new network is connected. The room client
        // is notified on every change, including disconnects.
        if (currentConnected) {
            int netMode = updateNetMode(currentType);
            logReport.updateNetMode(netMode);
        }
        tokenServiceClient.networkChanged();
    }
}
