package com.zalmevik.hirtc.android.kit;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook, ChangeCallback,
        AudioRecordErrorCallback,
        AudioTrackErrorCallback,
        AudioRecordStateCallback,
        HiCloudUsbDevice.UsbChangedCallback,
        CameraEventsHandler,
        PeerConnectionManager.IHiCloudRTCAudioVolumeCallback,
        Runnable {
    private final LogReportInterface logReport = SingletonLogReport.Get();

    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();

    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    private final Map<String, Runnable> retryRunnable = new HashMap<>();

    private final HiCloudSignalingClient signalingClient;
    private final PeerConnectionManager peerConnectionManager;

    private final HiCloudThreadHelper serviceThread;

    private boolean muteAllRemote = false;
    
    private int localVideoMode = 2;

    private void sendPublish(HiCloudStreamParameters streamParameters, List<VideoEncodingParameter> videoEncParams) {
        int totalMaxBitrate = 0;
        int totalMinBitrate = 0;
        for (VideoEncodingParameter videoEncParam : videoEncParams) {
            totalMaxBitrate += videoEncParam.maxBitrate;
            totalMinBitrate += videoEncParam.minBitrate;
        }
        // The publish cap is the larger of the token bandwidth and the sum of layer maxima. The
        // floor is at least 30000. For example, layer maxima of 500000 and 150000 with maxVideoBW
        // 0 give a cap of 650000, and layer minima of 100000 and 30000 give a floor of 130000.
        int maxBitrate = Math.max(tokenParams.maxVideoBW, totalMaxBitrate);
        int minBitrate = Math.max(totalMinBitrate, 30000);
        // If the floor ends up above the cap, the two are swapped rather than clamped. For
        // example, an empty layer list with maxVideoBW 0 gives a cap of 0 and a floor of 30000,
        // which become cap 30000 and floor 0.
        if (maxBitrate < minBitrate) {
            int t = maxBitrate;
            maxBitrate = minBitrate;
            minBitrate = t;
        }
        // The layer list is attached to the parameters before signaling, so the publish message
        // carries the same layers whose bitrates were summed above.
        List<VideoLayerInfo> videoLayerInfoList = getLayerInfoAccordingEncodeParam(videoEncParams);
        streamParameters.setVideoLayers(videoLayerInfoList);
        signalingClient.sendPublish(getLocalUserId(), streamParameters, maxBitrate, minBitrate);
    }

    private void sendUnPublish(String userId, String publishId) {
        signalingClient.sendUnPublish(userId, publishId);
    }

    /**
     * Local streams are matched by publish id and remote streams by subscribe id. The result is
     * the label, or null when the room is not entered or nothing matches. streamId is
     * dereferenced, so it must be non-null.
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

    private HiCloudStreamParameters findStreamParametersByStreamId(String streamId, boolean forcePublish) {
        // These lookups walk streamInfos, which is expected to be touched on the service thread. A
        // call from another thread is only logged, not blocked.
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findStreamParametersByStreamId:" + streamId + ",forceUsePublishId:" + forcePublish);
        }
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
            // With forcePublish, a remote stream is also matched by its publish id instead of its
            // subscribe id.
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

    private HiCloudStreamParameters findUserDataChannelParameters(String userId, String clientStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserDataChannelParameters:" + userId + ", label:" + clientStreamId);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (TextUtils.equals(userId, streamInfo.getUserId())) {
                for (HiCloudStreamParameters streamParameters : streamInfo.getParameters()) {
                    // Only data-only entries qualify: data enabled, with audio and video both
                    // disabled. A null clientStreamId accepts the first such entry.
                    boolean match = streamParameters.isDataEnable() && !streamParameters.isAudioEnable() && !streamParameters.isVideoEnable();
                    if (clientStreamId != null) {
                        match = match && TextUtils.equals(streamParameters.getLabel(), clientStreamId);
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

    private HiCloudStreamParameters findUserStreamParameters(String userId, boolean camera) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findUserStreamParameters:" + userId + ",isMain:" + camera);
        }
        for (HiCloudStreamInfo streamInfo : streamInfos) {
            if (TextUtils.equals(userId, streamInfo.getUserId())) {
                for (HiCloudStreamParameters streamParameter : streamInfo.getParameters()) {
                    // The first entry of the user whose camera flag matches wins. Later infos of
                    // the same user are never reached.
                    if (camera == streamParameter.isCameraStream()) {
                        return streamParameter;
                    }
                }
                return null;
            }
        }
        return null;
    }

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

    private HiCloudStreamParameters findLocalStreamParameters(boolean camera) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findLocalStreamParameters: isMain:" + camera);
        }
        HiCloudStreamParameters streamParameters = null;
        // Every local info is scanned and the inner break only leaves that info. When several
        // local infos have a matching entry, the last one found is returned.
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

    private HiCloudStreamParameters findLocalStreamParameters(String clientStreamId) {
        if (!serviceThread.isCurrent()) {
            HiCloudLog.w("HiCloudService", "findLocalStreamParameters: label:" + clientStreamId);
        }
        // only the first stream info is searched
        Iterator<HiCloudStreamInfo> iterator = streamInfos.iterator();
        if (iterator.hasNext()) {
            HiCloudStreamInfo streamInfo = iterator.next();
            // If the first info is remote, the result is null even when a later info is local.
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

    private void reConnecting(HiCloudStreamParameters streamParameter) {
        HiCloudLog.d("HiCloudService", "reConnecting: " + streamParameter.getLabel() + ",isRoomEntered:" + isRoomEntered());
        if (!isRoomEntered()) {
            return;
        }
        // A local stream is torn down and republished with force set, so the needConnecting check
        // is skipped for the new publish.
        if (streamParameter.isLocal()) {
            unPublish(streamParameter.getLabel());
            startPublish(streamParameter, true);
        } else {
            unSubscribe(streamParameter);
            // A remote stream is resubscribed at its previously chosen layer, unless both audio
            // and video are locally muted.
            if (!(streamParameter.getLocalAudioMuteStatus() && streamParameter.getLocalVideoMuteStatus())) {
                doSubscribe(streamParameter, streamParameter.getSubscribedLayer());
            }
        }
    }

    private void checkAndTryReconnect(HiCloudStreamParameters streamParameters, String userId) {
        if (streamParameters == null) {
            return;
        }
        if (streamParameters.getMediaState() == HiCloudStreamState.Media.STREAMING) {
            HiCloudLog.d("HiCloudService", "checkAndTryReconnect, pc normal:" + streamParameters.getLabel());
            // While streaming, a remote stream that is muted at the source, or any remote stream
            // while all remote audio is muted, is marked as locally audio-muted before its
            // attributes are sent.
            if (!streamParameters.isLocal() && (streamParameters.isAudioMute() || muteAllRemote)) {
                streamParameters.setLocalAudioMuteStatus(true);
            }
            boolean audioMute = streamParameters.getLocalAudioMuteStatus();
            boolean videoMute = streamParameters.getLocalVideoMuteStatus();
            if (!TextUtils.equals(userId, getLocalUserId())) {
                // A subscribe id means the subscription is established, so only attributes are
                // updated. Without one, a subscription is started.
                if (!TextUtils.isEmpty(streamParameters.getSubscribeId())) {
                    updateStreamAttributes(streamParameters, audioMute, videoMute, false);
                } else {
                    startSubscribe(streamParameters, streamParameters.getSubscribedLayer());
                }
            } else {
                if (!TextUtils.isEmpty(streamParameters.getPublishId())) {
                    updateStreamAttributes(streamParameters, audioMute, videoMute, false);
                } else if (!audioMute || !videoMute) {
                    startPublish(streamParameters);
                }
            }
        } else {
            // Any media state other than STREAMING leads to a full teardown and reconnect.
            reConnecting(streamParameters);
        }
    }

    private void startPublish(HiCloudStreamParameters streamParameters) {
        startPublish(streamParameters, false);
    }

    private void startPublish(HiCloudStreamParameters streamParameters, boolean force) {
       startPublish(streamParameters, force,
                peerConnectionManager.getVideoEncodingLayerParameter(streamParameters.isCameraStream()));
    }

    private void startPublish(HiCloudStreamParameters streamParameters, int[] resolutions) {
        startPublish(streamParameters, false,
                peerConnectionManager.getVideoEncodingLayerParameter(streamParameters.getLabel(),streamParameters.getTag(),
                        streamParameters.getStreamType(),resolutions));
    }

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
            // layerIndex is the position in the input list. Null entries are skipped but still
            // consume an index, so the indices can have gaps.
            layerInfo.layerIndex = i;
            layerInfo.videoParameter.width = encodingParameter.videoParameter.width;
            layerInfo.videoParameter.height = encodingParameter.videoParameter.height;
            layerInfo.videoParameter.fps = encodingParameter.videoParameter.fps;
            layerInfo.minBitrate = encodingParameter.minBitrate;
            layerInfo.maxBitrate = encodingParameter.maxBitrate;
            // The target is the integer mean of min and max. For example, 100000 and 500000 give
            // 300000.
            layerInfo.targetBitrate = (layerInfo.minBitrate + layerInfo.maxBitrate) / 2;
            result.add(layerInfo);
        }
        return result;
    }

    private void startPublish(HiCloudStreamParameters streamParameters,
                              boolean force,
                              List<VideoEncodingParameter> videoEncParams) {
        if (!serviceThread.isCurrent()) {
            // A call from another thread is reposted through the single-argument overload. That
            // path builds encoding parameters anew with force false.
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
        // A publish goes out only when the room is entered, force or needConnecting allows it, and
        // at least one of audio, video or started data is live.
        boolean needConnect = isRoomEntered() && (force || needConnecting(streamParameters));
        if (needConnect && (audioValid || videoValid || dataValid)) {
            sendPublish(streamParameters, videoEncParams);
            // The state is set after sending, so a repeated call sees CONNECTING through
            // needConnecting.
            streamParameters.setSigState(HiCloudStreamState.Sig.CONNECTING);
        }
    }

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
        // With no publish id the publish was never acknowledged, so only a pending retry under
        // this label is cancelled. The state becomes DISCONNECTING either way.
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

    private void stopRetry(String clientStreamId) {
        // Retries are keyed by client stream id for publishes and by publish id for subscribes, as
        // unSubscribe shows.
        if (retryRunnable.containsKey(clientStreamId)) {
            HiCloudLog.d("HiCloudService", "stopRetry:" + clientStreamId);
            serviceThread.removeCallback(retryRunnable.get(clientStreamId));
            retryRunnable.remove(clientStreamId);
        }
    }

    private void clearRetry() {
        HiCloudLog.d("HiCloudService", "clearRetry:" + retryRunnable.size());
        // Every pending retry is removed from the thread before the map is emptied, so none can
        // fire afterwards.
        for (Runnable r : retryRunnable.values()) {
            serviceThread.removeCallback(r);
        }
        retryRunnable.clear();
    }

    private void startSubscribe(HiCloudStreamParameters streamParameters, int layerIndex) {
        if (needConnecting(streamParameters)) {
            doSubscribe(streamParameters, layerIndex);
        } else {
            HiCloudLog.d("HiCloudService", "duplicated startSubscribe for " + streamParameters.getPublishId());
        }
    }

    private void doSubscribe(HiCloudStreamParameters streamParameters, int layerIndex) {
        int layerCount = streamParameters.getVideoLayers().size();
        HiCloudLog.d("HiCloudService", "startSubscribe for " + streamParameters.getPublishId()
                + ",layerIndex:" + layerIndex + ",totalLayers:" + layerCount);
        // The requested layer is clamped to the available range. With 3 layers, 5 becomes 2 and -1
        // becomes 0. With no layers, any non-negative request becomes -1.
        if (layerIndex >= layerCount) {
            layerIndex = layerCount - 1;
        } else if (layerIndex < 0) {
            layerIndex = 0;
        }
        streamParameters.setSubscribedLayer(layerIndex);
        // A token bandwidth of 0 means no limit was given, so 3000000 is used for incoming video.
        int maxInBitrate = tokenParams.maxVideoBW != 0 ? tokenParams.maxVideoBW : 3000000;
        signalingClient.sendSubscribe(getLocalUserId(), maxInBitrate, streamParameters, layerIndex);
        streamParameters.setSigState(HiCloudStreamState.Sig.CONNECTING);
    }

    private void unSubscribe(HiCloudStreamParameters streamParameters) {
        String id = streamParameters.getSubscribeId();
        HiCloudLog.d("HiCloudService", "unSubscribe id:" + id);
        // Without a subscribe id the subscription was never confirmed, so only the retry keyed by
        // the publish id is cancelled.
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

    @Override
    public void onGetRoomToken(
            String reqId,
            int code,
            String message,
            String token,
            int maxVideoBw,
            boolean muteAudioOnEntry,
            String cifCapability,
            boolean confInteractive,
            String permission,
            String attributes,
            String mediaType,
            String[] iceServer) {
        // The token reply is handled on the service thread. A reply whose reqId differs from the
        // current request is stale and is dropped.
        serviceThread.postRunnable(
            () -> {
                if (!TextUtils.equals(reqId, tokenParams.reqId)) {
                    HiCloudLog.w("HiCloudService", "get token error: invalid reqId");
                    return;
                }
                if (code == 0) {
                    HiCloudStreamInfo streamInfo = findLocalStreamInfo(false);
                    int deviceType;
                    // With no local info yet, device type 1 is sent, which the log calls
                    // AndroidTV.
                    if (streamInfo == null) {
                        HiCloudLog.w("HiCloudService", "not set deviceType, use AndroidTV as default");
                        deviceType = 1;
                    } else {
                        deviceType = streamInfo.getDeviceType();
                    }
                    // The response time is recorded only on success. onTokenError reports to the
                    // caller only while it is still 0, so failures after a successful token are
                    // retried silently.
                    tokenParams.enterTime.responseTime = SystemClock.uptimeMillis();
                    signalingClient.connectToRoom(reqId,
                            token,
                            maxVideoBw,
                            muteAudioOnEntry,
                            cifCapability,
                            confInteractive,
                            permission,
                            attributes,
                            mediaType,
                            iceServer, tokenParams.privateID,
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

    private void onTokenError(String message) {
        if (tokenParams.enterTime != null && tokenParams.enterTime.responseTime == 0) {
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROOM_REQUEST_TOKEN_ERROR, message);
            logReportError("-1", "-1",  "3", "1", message, 
                    true);
        }
        // Retrying stops once the room is idle, so a left room does not keep requesting tokens.
        if (!isRoomIdle()) {
            retryGetToken();
        } else {
            HiCloudLog.w("HiCloudService", "get token error, do not retry");
        }
    }

    private void retryGetToken() {
        // This service is itself the retry Runnable. Removing it first keeps at most one retry
        // pending, 5000 ms after the latest failure.
        serviceThread.removeCallback(this);
        serviceThread.postRunnableDelayed(this, 5000);
    }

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
        logReport.updateSessionId(sessionId);
    }
}
