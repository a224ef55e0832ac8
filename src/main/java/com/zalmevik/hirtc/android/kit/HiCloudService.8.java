package com.zalmevik.hirtc.android.kit;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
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
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.PeerConnection;

public class HiCloudService extends IHiCloudRTCEngine
        implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents, BaseStreamEvents,
        HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook,
        ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback,
        HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler,
        PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {
    /**
     * streamInfos, tokenParams and the flags below are only touched in runnables on this thread.
     * streamInfos is a plain ArrayList, so this confinement keeps it consistent.
     */
    private final HiCloudThreadHelper serviceThread;

    private final LogReportInterface logReport = SingletonLogReport.Get();

    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();

    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudSignalingClient signalingClient;

    /**
     * Cleared on the next successful connection after recovery is reported. It also picks the
     * reason passed to onExitRoom.
     */
    private boolean connectionLostNotify = false;
    private final HiCloudStatistics hiCloudStatistics;

    private ConcurrentHashMap<String, HiCloudRTCBase.VideoFillMode> remoteScalingType = new ConcurrentHashMap<>();

    private int getCheckEfbControlInterval = 100;

    private boolean isMultiStreamMode;

    /**
     * EventHandle V2
     */
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    /**
     * EventHandler
     */
    private HiCloudRTCEventHandler eventHandler;

    /**
     * Runs on the service thread. The recovery notice is sent before the idle check, so a pending
     * connection-lost state is cleared and reported even when the room is idle. The V2 handler
     * hears of recovery only in multi-stream mode.
     */
    @Override
    public void onConnectedToRoom(String meetingId, String userId, int maxVideoBW, int privateId, List<PeerConnection.IceServer> iceServers, boolean reconnect) {
        serviceThread.postRunnable(() -> {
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
                            // On a resumed session only requests still CONNECTING are reset,
                            // because their responses will not arrive.
                            if (parameters.getSigState() == HiCloudStreamState.Sig.CONNECTING) {
                                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                                HiCloudLog.d("HiCloudService", "reEnter and clear request state with on response:" + parameters.getLabel());
                            }
                        }
                    }
                }
            } else {
                // Stays 0 when no enter request time was recorded. Example: requestTime 1000 with
                // uptime now 1450 gives 450 ms. uptimeMillis does not move back with wall-clock
                // changes.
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
                // Statistics start only on first entry, after onEnterRoom has been delivered.
                processStatistics();
                // In the calls shown, "1" marks an entry and "2" marks a leave.
                logReportEvent("-1", "-1", "1",
                    elapsed, true, -1, -1, null, null);
                if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                    startCheckEfbControl(getCheckEfbControlInterval);
                }
            }
            // Reached on first entry and on every reconnect, but not when the room is idle, so
            // bandwidth, private id and ICE servers follow the latest connection.
            tokenParams.maxVideoBW = maxVideoBW;
            tokenParams.privateID = privateId;
            peerConnectionManager.setIceServers(iceServers);
        });
    }

    private void processStatistics() {
        // A positive m_si starts statistics with that value. Zero or a negative value stops both
        // statistics and log reporting.
        int showTime = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_si");
        if (showTime > 0) {
            hiCloudStatistics.startStatistics(showTime);
            logReport.start();
        } else {
            hiCloudStatistics.stopStatistics();
            logReport.stop();
        }
    }

    /**
     * Returns the first entry with that user id, or null when the list is null or has no match. A
     * null userId matches an entry whose id is also null.
     */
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
     * Reconciles the full room snapshot from the server against streamInfos. Calls from other
     * threads are re-posted to the service thread, and nothing happens unless the room is already
     * entered.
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
        localStreamInfo.setUserId(getLocalUserId());

        HiCloudStreamInfo localRoomInfoStream = findStreamInfoById(roomInfoStreams, getLocalUserId());
        if (localRoomInfoStream != null) {
            // Every publishId the server lists for the local user that no local stream holds is
            // unpublished. A server entry with an empty publishId never matches, so it is always
            // unpublished.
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
        // A local stream whose publishId the server no longer lists gets its id cleared and its
        // signalling state set to IDLE, then is republished. An empty local publishId never
        // matches, so that stream also takes the republish path.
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
            if (foundMy != null) {
                int layers = foundMy.getRemoteRequestLayers();
                if (layers != parameters.getRemoteRequestLayers()) {
                    // update subscribed layers
                    parameters.setRemoteRequestLayers(layers);
                    applyVideoPublishLayers(parameters);
                }
                checkAndTryReconnect(parameters, getLocalUserId());
            } else {
                HiCloudLog.d("HiCloudService", "remove lost publishId:" + parameters.getPublishId() + " to republish");
                // reset publishId to republish
                parameters.setPublishId(null);
                parameters.setSigState(HiCloudStreamState.Sig.IDLE);
                reConnecting(parameters);
            }
        }

        // first remove lost streamInfos
        List<HiCloudStreamInfo> leaveUsers = new ArrayList<>();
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
            info.setLocal(TextUtils.equals(getLocalUserId(), userId));
            if (info.isLocal()) {
                // local stream already processed
                continue;
            }
            HiCloudStreamInfo local = findStreamInfoById(streamInfos, userId);
            List<HiCloudStreamParameters> infoParameters = info.getParameters();
            // A user whose snapshot has no parameter list is skipped and, if new, is not added to
            // streamInfos.
            if (infoParameters == null) {
                continue;
            }
            if (local == null) {
                // new user joined with streams, streams added
                HiCloudLog.d("HiCloudService", "add new user " + userId);
                // The received object itself is stored, so later updates change this same
                // instance.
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
                for (HiCloudStreamParameters local_parameters : local.getParameters()) {
                    boolean exists = false;
                    for (HiCloudStreamParameters received_parameters : infoParameters) {
                        if (TextUtils.equals(local_parameters.getPublishId(), received_parameters.getPublishId())) {
                            exists = true;
                            // update stream
                            local_parameters.setVideoMute(received_parameters.isVideoMute());
                            local_parameters.setAudioMute(received_parameters.isAudioMute());

                            if (localRoomInfoStream != null) {
                                // Pairs are publishId then subscriptionId. A server-side
                                // subscription to this stream with an id other than the current
                                // subscribeId is unsubscribed, and the matching one is kept.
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
                for (HiCloudStreamParameters remove : removedParameters) {
                    removeStream(remove.getPublishId());
                }

                // add new stream
                List<HiCloudStreamParameters> addedParameters = new ArrayList<>();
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

                // A mismatch is only logged. For example, two received streams sharing a publishId
                // collapse into one local match.
                if (local.getParameters().size() != infoParameters.size()) {
                    HiCloudLog.d("HiCloudService", "fatal error for " + userId + ", may lost stream");
                }
            }
        }
        List<HiCloudRTCBase.UserStreamStatus> userStreamStatusList = new ArrayList<>();
        List<HiCloudRTCBase.UserMultiStreamStatus> userMultiStreamStatusList = new ArrayList<>();
        // One UserStreamStatus per user is reused across that user's streams, and camera and
        // screen streams write the same videoStatus and audioStatus fields. The legacy status
        // therefore holds the values of the last non-data stream in the list. The multi-stream
        // list keeps one entry per stream.
        for (HiCloudStreamInfo info : streamInfos) {
            logReport.addPeerDeviceType(info.getUserId(), info.getDeviceType());
            HiCloudRTCBase.UserStreamStatus userStreamStatus = new HiCloudRTCBase.UserStreamStatus();
            HiCloudRTCBase.UserMultiStreamStatus userMultiStreamStatus = new HiCloudRTCBase.UserMultiStreamStatus();
            for (HiCloudStreamParameters stream : info.getParameters()) {
                HiCloudRTCBase.MultiStreamStatus multiStreamStatus = new HiCloudRTCBase.MultiStreamStatus();
                boolean isCameraStream = stream.isCameraStream();
                boolean isDataOnly = stream.isDataEnable() && !stream.isAudioEnable() && !stream.isVideoEnable();
                // The key is userId followed by the camera flag, e.g. "u1" + true gives "u1true".
                // Fit is stored only when the key is absent, so an earlier mode is kept.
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
                        // Local streams report preview and local audio mute; remote streams report
                        // enabled and not muted.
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
                // Local streams report the layer being published, remote streams the layer
                // subscribed to.
                multiStreamStatus.layersIndex = stream.isLocal() ? stream.getPublishLayerIndex() : stream.getSubscribedLayer();
                multiStreamStatus.videoLayers = stream.getVideoLayers();
                multiStreamStatus.videoEnable = stream.isVideoEnable();
                multiStreamStatus.audioEnable = stream.isAudioEnable();
                multiStreamStatus.muteVideo = stream.isVideoMute();
                multiStreamStatus.muteAudio = stream.isAudioMute();
                // True only when data is both enabled and started.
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

    /**
     * Logs on the caller's thread, then works on the service thread. If the local user is reported
     * gone, both local camera and screen streams are reset without removing the local entry.
     */
    @Override
    public void onRemoteUserLeave(String userId) {
        HiCloudLog.i("HiCloudService", "onRemoteUserLeave:" + userId);
        // means user offline total
        serviceThread.postRunnable(() -> {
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

    private void closeUserStreamsInternal(HiCloudStreamInfo info) {
        HiCloudLog.d("HiCloudService", "closeUserStreamsInternal:" + info.getUserId());
        // local close
        for (HiCloudStreamParameters parameters : info.getParameters()) {
            closeStream(parameters, info.getUserId());
        }
    }

    /**
     * The offline callbacks and leave report fire before the entry is removed. An empty userId
     * still fires them but removes and closes nothing.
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
            // Streams are closed only after the entry has left streamInfos.
            closeUserStreamsInternal(removed);
        }
    }

    /**
     * The exit reason is 0 while a connection loss is still pending, otherwise 1. The log session
     * id is reset to "-1" after the leave event is reported.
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
}
