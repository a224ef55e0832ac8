package com.zalmevik.hirtc.android.kit;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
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
import java.util.List;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * In the code shown, streamInfos, an unsynchronized ArrayList, is read and changed only on
 * serviceThread. Callbacks from signaling and peer connections post their work there or
 * re-dispatch themselves.
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2,
        HiCloudRoomCallback, SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack,
        HiCloudStatistics.StatisticsHook, ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback,
        AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler,
        PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {
    private HiCloudRTCEventHandler eventHandler;

    private HiCloudRTCEventHandlerV2 eventHandlerV2;

    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();

    private final HiCloudSignalingClient signalingClient;

    private final HiCloudThreadHelper serviceThread;

    private final HiCloudStatistics hiCloudStatistics;

    private final PeerConnectionManager peerConnectionManager;

    @Override
    public void onUnSubscribe(String subscribeId, long requestTime, long responseTime) {
        HiCloudLog.d("HiCloudService", "onUnSubscribe:" + subscribeId);
        // The whole scan runs on serviceThread. Local streams are skipped, and break leaves only
        // the current user's list, so streams of later users are still compared.
        serviceThread.postRunnable(() -> {
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                for (HiCloudStreamParameters streamParams : streamInfo.getParameters()) {
                    if (streamParams.isLocal()) {
                        continue;
                    }
                    if (TextUtils.equals(subscribeId, streamParams.getSubscribeId())) {
                        streamParams.setEventTiming(new HiEventTime(HiCloudEvent.UN_SUBSCRIBE,
                                requestTime, responseTime));
                        // For example, requestTime 1200 and responseTime 1500 give an elapsed
                        // value of 300.
                        long elapsed = responseTime - requestTime;
                        HiCloudLog.d("HC_TIME", "onUnSubscribe:" + subscribeId + ",elapsed:" + elapsed);
                        String publishId = streamParams.getPublishId();
                        String userId = streamInfo.getUserId();
                        logReportEvent(publishId, userId, "6", elapsed,
                                streamParams.isCameraStream(), streamParams.getVideoLayers().size(),
                                streamParams.getSubscribedLayer(), null, null);
                        // Once the subscribe id is cleared, a repeated onUnSubscribe for the same
                        // id matches nothing.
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

    @Override
    public void onUnPublish(String publishId, long requestTime, long responseTime) {
        // This runs inline when already on serviceThread, and otherwise re-posts itself with the
        // same arguments. Unlike the callbacks that always post, a call made on the service thread
        // completes synchronously.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onUnPublish(publishId, requestTime, responseTime));
            return;
        }
        HiCloudLog.d("HiCloudService", "onUnPublish publishId = " + publishId);
        HiCloudStreamParameters streamParams = findStreamParametersByStreamId(publishId);
        if (streamParams != null) {
            streamParams.setEventTiming(new HiEventTime(HiCloudEvent.UN_PUBLISH, requestTime, responseTime));
            // The UN_PUBLISH timing must be stored before resetUnPublishStream runs, because the
            // reset reads it back to compute the elapsed time it reports. If the two calls were
            // swapped, the unpublish event would never be logged.
            resetUnPublishStream(streamParams, true);
            if (eventHandlerV2 != null) {
                eventHandlerV2.onUnPublish(streamParams.getTag());
            }
        }
    }

    /**
     * A null stream is a no-op. The event is reported only when needReport is set and an
     * UN_PUBLISH timing exists.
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
            // This only fires for a non-camera stream that still has a publish id, so resetting an
            // already reset stream (publish id null) reports nothing twice. Only media that the
            // local user had not muted is reported as switched off.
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
            // Only a stream in DISCONNECTING drops to IDLE and loses its video layers. In any
            // other state the signaling state and layer list survive the reset.
            if (streamParams.getSigState() == HiCloudStreamState.Sig.DISCONNECTING) {
                streamParams.setSigState(HiCloudStreamState.Sig.IDLE);
                streamParams.setVideoLayers(new ArrayList<>());
            }
            peerConnectionManager.closePeerConnection(streamParams.getLabel());
            streamParams.clearLocalQuality();
            // The publish layer index goes back to -1, and the remote request layers and request
            // delay start over.
            streamParams.setPublishLayerIndex(-1);
            streamParams.setRemoteRequestLayers(0);
            streamParams.resetRequestDelayTime();
        }
    }

    private void removeStream(String streamId) {
        if (!TextUtils.isEmpty(streamId)) {
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, true);
            if (streamParams != null) {
                // A local stream is not removed. It is reconnected, so its parameters stay
                // registered.
                if (streamParams.isLocal()) {
                    reConnecting(streamParams);
                } else {
                    // The user is looked up while the parameters are still in that user's list.
                    // Removal, closing and the availability events follow in that order.
                    String userId = findUserByStreamId(streamId);
                    HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
                    if (streamInfo != null) {
                        streamInfo.removeParameters(streamParams);
                    }
                    closeStream(streamParams, userId);
                    // Data without audio or video yields a single pure-data event instead of the
                    // video/audio/data trio.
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

    @Override
    public void onRemoveStream(String streamId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "onRemoveStream streamId=" + streamId);
            removeStream(streamId);
        });
    }

    @Override
    public void onUpdateStreamAttributes(String streamId, boolean muteAudio, boolean muteVideo,
                                         boolean mediaUpdate, long requestTime, long responseTime) {
        serviceThread.postRunnable(() -> {
            // mediaUpdate doubles as the lookup flag for finding the stream.
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, mediaUpdate);
            if (streamParams != null) {
                String userId = findUserByStreamId(streamId);
                boolean isMainStream = streamParams.isCameraStream();
                hiCloudStatistics.prepareStatistics(userId, streamId, isMainStream)
                        .updateMuteStatus(muteVideo, muteAudio);
                // On a media update the mute flags are applied only to enabled media. A request to
                // change disabled media is logged and ignored, yet the V2 events below still
                // report !mute.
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
                    // Returning here also skips clearInspired, so a main stream's inspired state
                    // is cleared only while the V1 handler is set.
                    if (eventHandler == null) {
                        return;
                    }
                    if (isMainStream) {
                        eventHandler.onUserVideoAvailable(userId, !muteVideo, streamParams.getVideoLayers().size());
                        eventHandler.onUserAudioAvailable(userId, !muteAudio);
                        clearInspired(streamId);
                    } else {
                        // Sub-stream availability requires the media to be enabled as well as
                        // unmuted. The main stream reports only the inverse of the mute flag.
                        boolean videosVisible = streamParams.isVideoEnable() && !muteVideo;
                        eventHandler.onUserSubStreamVideoAvailable(userId, videosVisible);
                        boolean audioVisible = streamParams.isAudioEnable() && !muteAudio;
                        eventHandler.onUserSubStreamAudioAvailable(userId, audioVisible);
                    }
                } else {
                    // Without a media update, a local stream accepts the server's mute flag only
                    // when it matches the locally requested status. Timing is recorded only when
                    // the flag actually changes, and a mismatch is just logged.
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

    @Override
    public void onUpdateStreamInfo(String streamId, String videoInfo, ScreenEvent screenEvent) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "onUpdateStreamInfo, appInfo:" + videoInfo + ",screenEvent:" + screenEvent);
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId, true);
            if (streamParams != null) {
                streamParams.setScreenEvent(screenEvent);
                // The previous info is read before it is overwritten so that a change can be
                // detected. Listeners hear only about a non-empty value that differs from the old
                // one; an empty value is stored silently, and screenEvent is always stored.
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

    @Override
    public void onUserMessage(String userId, boolean unicast, boolean multicast, String text) {
        HiCloudLog.d("HiCloudService", "receive message:" + text + " from " + userId + ",unicast:" + unicast
                + ",multicast:" + multicast);
        serviceThread.postRunnable(() -> {
            if (eventHandler != null) {
                // Both branches pass the unicast flag itself. The multicast flag only reaches the
                // log.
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

    @Override
    public void onStreamNetStatus(String streamId, boolean weak) {
        HiCloudLog.d("HiCloudService", "onStreamNetStatus:" + streamId + " is weak:" + weak);
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByStreamId(streamId);
            if (streamParams != null) {
                String userId = findUserByStreamId(streamId);
                // Weak upload is reported only for remote users. A weak report about the local
                // user is ignored.
                if (weak && !TextUtils.equals(userId, getLocalUserId())) {
                    logReportError(streamId, userId, "3", "7", "remote side reports upload weak",
                            streamParams.isCameraStream());
                }
            }
        });
    }

    /**
     * This is shared by ICE errors and ICE timeouts. The stream may already be gone by the time
     * the posted call runs, which is why a missing lookup just returns.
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
        // The tag-based quality overload is used when the stream has a tag; otherwise the stream
        // is identified by the camera/sub flag.
        if (streamParams.getTag() != null) {
            onStreamNetQuality(userId, streamParams.getTag(), streamParams.isLocal(),
                    HiCloudRTCBase.NetworkQuality.Disconnect);
        } else {
            onStreamNetQuality(userId, streamParams.isCameraStream(), streamParams.isLocal(),
                    HiCloudRTCBase.NetworkQuality.Disconnect);
        }
        // A restart is attempted only while signaling is connected. Otherwise the connection stays
        // closed and only a log line is written.
        if (!signalingClient.isConnected()) {
            HiCloudLog.d("HiCloudService", "onPeerConnectionError:" + pcStreamId + ", signaling disconnected");
        } else {
            HiCloudLog.d("HiCloudService", "onPeerConnectionError:" + pcStreamId + ", try to restart");
            reConnecting(streamParams);
        }
    }

    private void reportRemoteFirstPacket(String pcStreamId, boolean isVideo, long elapsed) {
        HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
        if (streamParams != null) {
            String userId = findUserByPcStreamId(pcStreamId);
            // Audio first-frame callbacks fire only while the V1 handler is set.
            if (!isVideo && eventHandler != null) {
                eventHandler.onFirstRemoteAudioFrame(userId, streamParams.isCameraStream(), (int) elapsed);
                if (eventHandlerV2 != null) {
                    eventHandlerV2.onFirstRemoteAudioFrame(userId, streamParams.getTag(), (int) elapsed);
                }
            }
            HiCloudLog.d("HC_TIME", "receive " + streamParams.getPublishId() +
                    (isVideo ? " video" : " audio") + ",elapsed:" + elapsed);
            // A video report carries the layer count and subscribed layer. Audio is reported with
            // -1 for both, and only when the stream is not muted.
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

    @Override
    public void onConnected(String pcStreamId) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                streamParams.setMediaState(HiCloudStreamState.Media.STREAMING);
            }
        });
    }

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
                // Statistics for the closed connection are dropped once the media state returns to
                // IDLE.
                hiCloudStatistics.removeLastStatistics(userId, pcStreamId, isMainStream, isLocal);
            }
        });
    }

    @Override
    public void onPeerConnectionError(String pcStreamId) {
        reConnectForIceFailed(pcStreamId);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, String pcStreamId) {
        serviceThread.postRunnable(() -> {
            // Candidates produced before the room is entered are dropped, not queued.
            if (!isRoomEntered()) {
                return;
            }
            // The "end" marker is sent unchanged, while any other candidate gets an "a=" prefix.
            // For example, "candidate:1 1 udp ..." becomes "a=candidate:1 1 udp ...", and an
            // sdpMLineIndex of 0 is sent as "0".
            String sdp = "end".equals(iceCandidate.sdp) ? iceCandidate.sdp : "a=" + iceCandidate.sdp;
            sendLocalIceCandidate(pcStreamId, iceCandidate.sdpMid,
                    String.valueOf(iceCandidate.sdpMLineIndex), sdp);
        });
    }

    @Override
    public void onIceDisconnected(String pcStreamId) {
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                String userId = findUserByPcStreamId(pcStreamId);
                boolean isLocal = streamParams.isLocal();
                boolean isMainStream = streamParams.isCameraStream();
                // Local streams are reported with user "-1" and code "5", and remote streams with
                // their user id and code "6".
                logReportError(streamParams.getPublishId(), isLocal ? "-1" : userId,
                        "3",
                        isLocal ? "5" : "6",
                        "ice disconnect", isMainStream);
            }
        });
    }

    @Override
    public void onIceTimeout(String pcStreamId) {
        reConnectForIceFailed(pcStreamId);
    }

    @Override
    public void onLocalDescription(String streamId, SessionDescription sessionDescription, boolean isMainStream) {
        serviceThread.postRunnable(() -> sendOfferSdp(streamId, sessionDescription.description, isMainStream));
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

    @Override
    public void onFrameResolutionChanged(String pcStreamId, boolean isMainStream, HiCloudRTCBase.StreamType streamType,
                                         boolean first, int width, int height, int rotation, long elapsed) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", " onFrameResolutionChanged streamId:" + pcStreamId + ",width:" + width +
                    ",height:" + height + ",rotation:" + rotation + ",first:" + first + ",elapsed:" + elapsed);
            HiCloudStreamParameters streamParams = findStreamParametersByPcStreamId(pcStreamId);
            if (streamParams != null) {
                String userId = findUserByPcStreamId(pcStreamId);
                // Each resolution change is reported to both handler versions, with elapsed
                // narrowed to int.
                reportResolutionChangedInternal(userId, width, height, rotation, (int) elapsed, isMainStream, streamType);
                reportResolutionChangedInternalV2(userId, streamParams.getTag(), width, height, rotation, (int) elapsed, isMainStream);
            }
        });
    }

}
