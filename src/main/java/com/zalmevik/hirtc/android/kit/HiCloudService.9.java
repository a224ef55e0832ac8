package com.zalmevik.hirtc.android.kit;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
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
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central service object that receives signaling, stream, device and statistics callbacks. Most
 * callbacks here hop onto serviceThread before touching state, so the lists and maps below are
 * read and written on that one thread.
 */
public class HiCloudService extends IHiCloudRTCEngine implements
        IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents,
        BaseStreamEvents,
        HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook,
        ChangeCallback, AudioRecordErrorCallback,
        AudioTrackErrorCallback, AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback,
        CameraEventsHandler,
        PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {
    private static final String TAG = "HiCloudService";
    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;

    // 服务线程
    private final HiCloudThreadHelper serviceThread;
    private final HiCloudSignalingClient signalingClient;
    private final HiCloudStatistics hiCloudStatistics;
    private final PeerConnectionManager peerConnectionManager;

    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();

    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();

    /**
     * One pending delayed retry per pcStreamId. An entry exists only while its retry is scheduled;
     * the retry removes its own entry when it runs.
     */
    private final Map<String, Runnable> retryRunnable = new HashMap<>();
    private int rttSignaling;
    /**
     * Set to true once a channel disconnect has been reported to the handlers while the room was
     * not idle.
     */
    private boolean connectionLostNotify = false;

    // is mute remote audio by default
    private boolean muteAllRemote = false;

    // 本端编码质量的质量模式
    private int localVideoMode = 2;
    // 当前房间内视频质量的模式
    private int roomVideoMode = 2;

    /**
     * Gates whether onConnectionLost is also sent to eventHandlerV2.
     */
    private boolean isMultiStreamMode;

    @Override
    public void onAddStream(String userId, HiCloudStreamParameters parameters) {
        // Events are dropped if the room is not entered when the posted task runs, not when the
        // callback arrives.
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

            // A stream counts as local only when its user id matches the local user id exactly.
            parameters.setLocal(TextUtils.equals(userId, getLocalUserId()));
            String tag = parameters.getTag();

            // A user keeps one stream per tag, or one per camera/sub kind when the stream has no
            // tag. A newer stream replaces the older one. The old entry leaves the list before
            // removeStream runs on its publish id.
            HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
            if (streamInfo != null) {
                HiCloudStreamParameters old;
                if (tag != null) {
                    old = findUserStreamParameters(userId, tag);
                } else {
                    old = findUserStreamParameters(userId, parameters.isCameraStream());
                }
                if (old != null) {
                    streamInfo.removeParameters(old);
                    // 移除原先旧的流
                    HiCloudLog.w(TAG, "onAddStream remove old "
                            + parameters.isCameraStream() + " stream, tag:" + parameters.getLabel());
                    removeStream(old.getPublishId());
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
                // Data counts as available to V2 handlers only when it is both enabled and
                // started.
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

    @Override
    public void onRemoteDescription(String type, String streamId, String description) {
        serviceThread.postRunnable(() -> {
            if (!isRoomEntered()) {
                return;
            }
            // The description is dropped when the stream id maps to no peer connection id.
            String peerConnectId = findPcStreamIdByStreamId(streamId);
            HiCloudLog.d(TAG, "onRemoteDescription pcStreamId:" + peerConnectId
                    + " for streamId " + streamId);
            if (peerConnectId != null) {
                peerConnectionManager.setRemoteDescription(peerConnectId, description);
            }
        });
    }

    @Override
    public void onStreamReady(String userId, String streamId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onStreamReady: streamId " + streamId + " for user " + userId);
            setPublishStreamingInternal(streamId);
            setSubscribeStreamingInternal(streamId);
        });
    }

    @Override
    public void onStreamFail(String userId, String streamId) {
        // Runs directly when already on the service thread; otherwise it re-posts itself so the
        // lookup and reconnect run there.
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

    @Override
    public void onChannelError(String errorMessage) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onChannelError:" + errorMessage);
            reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_ROOM_REQUEST_RESPONSE_ERROR,
                    errorMessage);
        });
    }

    @Override
    public void onServerError(String pcStreamId, int errorCode, String errorMessage) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onServerError:" + pcStreamId + ",errorCode:" + errorCode);
            // The lookups below go from most to least specific: pc stream id first, then the
            // stream id with the extra flag, then the plain stream id.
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

                // Repeated server errors for the same stream do not stack retries. The error is
                // still reported each time, but only the first error schedules a request.
                if (retryRunnable.containsKey(pcStreamId)) {
                    HiCloudLog.w(TAG, "onServerError:" + pcStreamId
                            + " already waiting for a new request");
                    return;
                }
                // 延时处理
                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                HiCloudStreamParameters p = parameters;

                // Local streams are published again. Remote streams are subscribed again at the
                // layer they last asked for.
                Runnable runnable = () -> {
                    retryRunnable.remove(pcStreamId);
                    if (p.isLocal()) {
                        startPublish(p);
                    } else {
                        startSubscribe(p, p.getSubscribedLayer());
                    }
                };
                serviceThread.postRunnableDelayed(runnable, parameters.getRequestDelayTime());
                // Recorded after posting. This is still ahead of the runnable, because both run on
                // the service thread and the runnable is delayed.
                retryRunnable.put(pcStreamId, runnable);
            }
        });
    }

    @Override
    public void onMaxEncodedLayer(String pcStreamId, int layer) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByStreamId(pcStreamId);
            if (parameters != null) {
                if (parameters.isLocal()) {
                    // Accepts 0 up to the layer count, inclusive. 0 leads to a publish layer index
                    // of -1 in applyVideoPublishLayers.
                    if (layer < 0 || layer > parameters.getVideoLayers().size()) {
                        return;
                    }
                    parameters.setRemoteRequestLayers(layer);
                    applyVideoPublishLayers(parameters);
                }
            }
        });
    }

    @Override
    public void onVideoClarityModeSet(int clarityMode) {
        setVideoClarityMode(clarityMode, false);
    }

    @Override
    public void onRoleSwitched(int role) {
        serviceThread.postRunnable(() -> {
            if (isRoomEntered()) {
                if (eventHandler != null) {
                    // The handler gets the previous role before tokenParams.role is overwritten,
                    // so the order of these two lines matters.
                    eventHandler.onRoleChanged(tokenParams.role, role);
                }
                tokenParams.role = role;
            }
        });
    }

    @Override
    public void onKicked(int identityType, int userType, String strReason,
                         String fromUserId, String roomIP) {
        serviceThread.postRunnable(() -> reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_KICKED_OUT, "kick out by "+ fromUserId + "@" + roomIP + " for " + strReason));
    }

    @Override
    public void onNameUpdated(String userId, String nickName) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamInfo info = findStreamInfoById(streamInfos, userId);
            if (info != null) {
                info.setNickName(nickName);
            }
        });
    }

    @Override
    public void onRttUpdate(int lastRtt) {
        serviceThread.postRunnable(() -> {
            rttSignaling = lastRtt;
        });
    }

    // ------------------- 统计相关 ----------------------- //
    private void reportVideoCaptureFrozen(boolean isRemoteTrackFrozen, boolean state) {
        if (eventHandler != null) {
            eventHandler.onLocalVideoFrozen(isRemoteTrackFrozen, state);
        }
    }

    private void onStreamNetQuality(String pcStreamId, boolean isMain,
                                    boolean isOut, HiCloudRTCBase.NetworkQuality stats) {
        if (eventHandler != null) {
            eventHandler.onUserStreamStatus(pcStreamId, isMain, isOut, stats);
        }
    }

    private void onStreamNetQuality(String pcStreamId, String streamId,
                                    boolean isOut, HiCloudRTCBase.NetworkQuality stats) {
        if (eventHandlerV2 != null) {
            eventHandlerV2.onUserStreamStatus(pcStreamId, streamId, isOut, stats);
        }
    }

    private void setVideoClarityMode(int clarityMode, boolean isLocal) {
        // invoke in service thread
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() ->
                    setVideoClarityMode(clarityMode, isLocal));
            return;
        }

        HiCloudLog.d(TAG, "setVideoClarityMode: "
                + clarityMode + ",set:" + isLocal);

        // A local mode is always stored. It is sent over signaling only while in a room. A room
        // mode (from onVideoClarityModeSet) only updates roomVideoMode.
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

    private void applyVideoPublishLayers(HiCloudStreamParameters stream) {
        // 应用最新配置
        int maxLayer = stream.getRemoteRequestLayers();
        // In room mode 1 the remote request is raised to at least the first layer of 640x360 or
        // more. A lower value is never lowered.
        if (roomVideoMode == 1) {
            int layer = getClarityLayer(stream);
            if (layer > maxLayer) {
                maxLayer = layer;
            }
        }
        HiCloudLog.d(TAG, "applyVideoPublishLayers maxLayer:" + maxLayer
                + ((stream.isCameraStream()) ? " for main" : " for sub")
                + ",roomVideoMode:" + roomVideoMode);

        // maxLayer counts layers while the publish index is zero-based. maxLayer 3 gives index 2.
        stream.setPublishLayerIndex(maxLayer - 1);
        peerConnectionManager.setMaxEncodedLayer(stream.getLabel(), maxLayer);
    }

    /**
     * Returns a 1-based count up to and including the first layer whose area is at least 230400
     * (640x360). Layers 320x180, 640x360, 1280x720 return 2. If no layer is large enough it
     * returns 0.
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


    @Override
    public void onChannelDisconnect(String info) {
        serviceThread.postRunnable(() -> {
            // The disconnect is logged even when the room is idle. Handlers and token retry run
            // only when it is not idle.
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
                connectionLostNotify = true;
                retryGetToken();
            } else {
                HiCloudLog.d(TAG, "onChannelDisconnect, exit room");
            }
        });
    }

    @Override
    public void onPublish(String pcStreamId, String publishId, long eventTime, long rspTime) {
        // Empty ids are dropped before posting. The elapsed time is taken from the two timestamps
        // the server supplies.
        if (TextUtils.isEmpty(pcStreamId) || TextUtils.isEmpty(publishId)) {
            return;
        }
        final long elapsed = rspTime - eventTime;
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(pcStreamId);
            if (parameters != null) {
                HiCloudLog.d(TAG, "onPublish publishing:" + parameters.getSigState()
                        + ",publishID:" + parameters.getPublishId()
                        + ", label:" + pcStreamId
                        + ", tag:" + parameters.getTag());
                boolean isMain = parameters.isCameraStream();

                // 记录信令事件时间
                parameters.setEventTiming(new HiEventTime(HiCloudEvent.PUBLISH, eventTime, rspTime));
                HiCloudLog.d("HC_TIME", "onPublish elapsed:" + elapsed
                        + (isMain ? " for main stream" : " for sub stream"));

                // clarity and layer stay -1 when video is locally muted. isAudio stays null when
                // both video and audio are locally muted.
                int clarity = -1;
                int layer = -1;
                Boolean isAudio = null;
                if (!parameters.getLocalVideoMuteStatus()) {
                    parameters.setVideoMute(false);
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_VIDEO, eventTime, rspTime));
                    clarity = parameters.getVideoLayers().size();
                    layer = parameters.getPublishLayerIndex();
                    isAudio = true;
                }
                if (!parameters.getLocalAudioMuteStatus()) {
                    parameters.setAudioMute(false);
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_AUDIO, eventTime, rspTime));
                    isAudio = false;
                }
                HiCloudLog.d(TAG, "localVideoMuteStatus:"
                        + parameters.getLocalVideoMuteStatus()
                        + ",localAudioMuteStatus:"
                        + parameters.getLocalAudioMuteStatus());

                logReportEvent(publishId, "-1", "3",
                        elapsed, isMain, clarity, layer, isAudio, false);

                // A different earlier publish id is unpublished before being replaced, so only the
                // newest publication stays on the server.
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

                // An unpublish asked for while the publish was pending is carried out now, and no
                // peer connection is created for it.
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

    @Override
    public void onSubscribe(String pcStreamId, String subscribeId, String identity,
                            int clarity, long eventTime, long rspTime) {
        HiCloudLog.d(TAG, "onSubscribe publishId:" + pcStreamId
                + ",subscribeId:" + subscribeId
                + ",tag:" + identity
                + ",layerIndex:" + clarity);

        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = findStreamParametersByStreamId(pcStreamId, true);
            if (parameters != null) {
                // 记录信令事件时间
                parameters.setEventTiming(new HiEventTime(
                        HiCloudEvent.SUBSCRIBE, eventTime, rspTime));

                Boolean isAudio = null;
                if (!parameters.getLocalVideoMuteStatus()) {
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_VIDEO, eventTime, rspTime));
                    isAudio = true;
                }
                if (!parameters.getLocalAudioMuteStatus()) {
                    parameters.setEventTiming(new HiEventTime(
                            HiCloudEvent.UN_MUTE_AUDIO, eventTime, rspTime));
                    isAudio = false;
                }

                String label = parameters.getLabel();
                boolean isCameraStream = parameters.isCameraStream();
                String userId = findUserByStreamId(pcStreamId);
                long elapsed = rspTime - eventTime;
                HiCloudLog.d("HC_TIME", "subscribe:" + pcStreamId
                        + "->" + subscribeId + " elapsed:" + elapsed);
                logReportEvent(pcStreamId, userId, "5", elapsed,
                        isCameraStream, parameters.getVideoLayers().size(),
                        parameters.getSubscribedLayer(), isAudio, false);

                // A different earlier subscription is released over signaling before the new
                // subscribe id is stored.
                if (!TextUtils.isEmpty(parameters.getSubscribeId())
                        && !TextUtils.equals(parameters.getSubscribeId(), subscribeId)) {
                    HiCloudLog.d(TAG, "onSubscribe discard old subscription:"
                            + parameters.getSubscribeId());
                    signalingClient.sendUnSubscribe(getLocalUserId(),
                            parameters.getSubscribeId());
                }
                parameters.setSubscribeId(subscribeId);


                // If the subscription was cancelled while still pending, it is released here
                // instead of being connected.
                if (parameters.getSigState() == HiCloudStreamState.Sig.DISCONNECTING) {
                    // 订阅流程已经断开  释放流
                    unSubscribe(parameters);
                } else {
                    // 设置标识位，订阅完成
                    parameters.setSigState(HiCloudStreamState.Sig.CONNECTED);

                    HiCloudLog.d(TAG, "onSubscribe, userId:" + userId
                            + ", PublishId:" + parameters.getPublishId()
                            + ",muteAllRemote:" + muteAllRemote);

                    // With muteAllRemote set, every newly connected subscription is muted at once
                    // and its local audio mute status is recorded as muted.
                    if (muteAllRemote) {
                        parameters.setLocalAudioMuteStatus(true);
                        if (identity != null) {
                            muteRemoteAudio(userId, true, identity);
                        } else {
                            muteRemoteAudio(userId, true, parameters.isCameraStream());
                        }
                    }

                    // If the server confirmed a different layer than the one wanted, the wanted
                    // layer is requested again.
                    if (clarity != parameters.getSubscribedLayer()) {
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
                        eventHandlerV2.onSubscribe(userId, identity);
                    }
                }
            }
        });
    }
}
