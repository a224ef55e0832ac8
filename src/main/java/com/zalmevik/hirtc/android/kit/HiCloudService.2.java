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
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.logreport.LogReportInterface;
import com.zalmevik.logreport.SingletonLogReport;
import com.zalmevik.room.HiCloudRoomCallback;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public calls queue their work on serviceThread, so the stream lists, flags and handlers below
 * are changed on that thread. The last handler registered picks the API family: addCallback
 * selects dual-stream (main/sub), addCallbackV2 selects multi-stream (tagged).
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2, HiCloudRoomCallback,
        SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook,
        ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback,
        HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler, PeerConnectionManager.IHiCloudRTCAudioVolumeCallback,
        Runnable {
    private final LogReportInterface logReport = SingletonLogReport.Get();
    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;
    private final HiCloudTokenParams tokenParams = new HiCloudTokenParams();
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    private boolean connectionLostNotify = false;
    private boolean muteAllRemote = false;
    private final LocalAudioInfo localUserAudioInfo = new LocalAudioInfo();
    /**
     * Package-private, so other classes in this package read and change it directly. enterRoom
     * turns it back on.
     */
    boolean enableNotifyLocalUserSpeaking = true;
    private final PeerConnectionManager peerConnectionManager;
    private final HiCloudThreadHelper serviceThread;
    private final HiCloudAudioManager audioManager;
    private final HiCloudUsbDevice mUsbDevice;
    private final HiCloudSignalingClient signalingClient;
    private boolean effectResourceReady = false;
    private boolean isMultiStreamMode;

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

        // The stream is marked stopped and muted before localMediaStop runs.
        parameters.setVideoStarted(false);
        parameters.setLocalVideoMuteStatus(true);
        localMediaStop(parameters);
        // Capture keeps running while a preview still uses it.
        if (!parameters.isVideoPreviewed()) {
            peerConnectionManager.stopLocalVideoCapture(isMain);
        }
    }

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

    private void publishLocalDataChannelInternal(String jsonString, String tag) {
        HiCloudLog.d("HiCloudService", "publishDataChannelInternal tag:" + tag + ", info:" + jsonString);

        if (!isRoomEntered()) {
            HiCloudLog.d("HiCloudService", "publishDataChannelInternal: please enter room first");
            return;
        }
        // The data parameter is created before the started check, so it stays in the list even on
        // an early return.
        final HiCloudStreamParameters parameters = findOrCreateLocalDataParameter(true, tag);

        if (parameters.isDataStarted()) {
            HiCloudLog.w("HiCloudService", "publishDataChannelInternal already published:");
            return;
        }
        // A data stream carries neither video nor audio. This keeps it matchable by
        // findOrCreateLocalDataParameter.
        parameters.setDataStarted(true);
        parameters.setVideoEnable(false);
        parameters.setAudioEnable(false);

        Map<String, String> attributes = new HashMap<>();
        updateVideoInfo(attributes, parameters, jsonString);
        // Stream info is sent only when updateVideoInfo added attributes. The dual-stream path
        // passes null info here.
        if (!attributes.isEmpty()) {
            updateUserDefinedStreamInfo(attributes);
        }
        localMediaStart(parameters);
    }

    private void unPublishLocalDataChannelInternal() {
        unPublishLocalDataChannelInternal(null);
    }

    private void unPublishLocalDataChannelInternal(String tag) {
        HiCloudLog.d("HiCloudService", "unPublishLocalDataChannelInternal tag:" + tag);
        // Lookup only. A missing data stream is logged, not created.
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

    @Override
    public void addCallback(final HiCloudRTCEventHandler eventHandler) {
        // The mode is reset to dual-stream here, whatever was set before.
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "add callback");
            HiCloudService.this.eventHandler = eventHandler;
            isMultiStreamMode = false;
            // A resource-ready state reached earlier is reported again, so a handler added later
            // still learns of it.
            if (effectResourceReady) {
                setEffectResourceReady(true);
            }
        });
    }

    @Override
    public void removeCallback(final HiCloudRTCEventHandler eventHandler) {
        // The argument is not compared. Whatever V1 handler is set is cleared.
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "remove callback");
            HiCloudService.this.eventHandler = null;
        });
    }

    @Override
    public void addCallbackV2(final HiCloudRTCEventHandlerV2 eventHandlerV2) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "add callbackV2 for multiStream");
            HiCloudService.this.eventHandlerV2 = eventHandlerV2;
            isMultiStreamMode = true;
        });
    }

    @Override
    public void removeCallbackV2(final HiCloudRTCEventHandlerV2 eventHandlerV2) {
        // The argument is not compared. Whatever V2 handler is set is cleared.
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "remove callbackV2 for multiStream");
            HiCloudService.this.eventHandlerV2 = null;
        });
    }

    @Override
    public void enterRoom(String appId, String appSecret, String roomId, String userId, int role, String userAlias) {
        serviceThread.postRunnable(() -> {
            // Validation runs on the service thread, so errors reach the handlers from that
            // thread. An empty id or credential ends the call before logging starts.
            if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
                HiCloudLog.w("HiCloudService", "enterRoom bad parameters:" + roomId + ",userId:" + userId + ",appId:" + appId);
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "bad parameters for enterRoom");
                return;
            }
            HiCloudLog.startLogging();
            // A false result means the room was already entered. Per-room state below is then left
            // as it was.
            if (!enterRoomInternal(appId, roomId, userId, appSecret, role, userAlias)) {
                HiCloudLog.w("HiCloudService", "duplicated enterRoom:" + roomId + ",userId:" + userId);
                return;
            }

            HiCloudLog.w("HiCloudService", "enterRoom: " + getVersionPrint() + "," + getNativeVersion());
            startTaskMonitor(true);

            // Per-room state is reset only after a successful enter, so a duplicated call keeps
            // the current session's values.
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

    @Override
    public void exitRoom() {
        serviceThread.postRunnable(() -> {
            HiCloudLog.w("HiCloudService", "exitRoom: " + getVersionPrint() + "," + getNativeVersion());
            exitRoomInternal();
            audioManager.stopMonitor();
        });
    }

    @Override
    public void switchRole(int role) {
        serviceThread.postRunnable(() -> {
            // Only roles 0 and 1 are accepted.
            if ((role != 0) && (role != 1)) {
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_BAD_PARAMETERS, "unsupported role:" + role);
                return;
            }

            // Outside a room the request is dropped without a warning, and the role is not stored.
            if (isRoomEntered()) {
                // Asking for the current role only warns, and no signaling is sent.
                if (role == tokenParams.role) {
                    reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_DUPLICATED_SETTING, "set the same role:" + role);
                    return;
                }
                signalingClient.switchRole(role);
            }
        });
    }

    private void reportLocalAudioStatus(boolean isMain, boolean available) {
        if (eventHandler != null) {
            if (isMain) {
                eventHandler.onLocalAudioAvailable(available);
            } else {
                eventHandler.onLocalSubAudioAvailable(available);
            }
        }
    }

    private void reportLocalAudioStatus(boolean available, String tag) {
        if (eventHandlerV2 != null) {
            eventHandlerV2.onLocalAudioAvailable(available, tag);
        }
    }

    /**
     * A null tag routes to the dual-stream handler with main/sub. Any tag routes to the
     * multi-stream handler.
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

    private void reportLocalVideoStatus(boolean isMain, boolean available, String tag) {
        if (tag == null)
            reportLocalVideoStatus(isMain, available);
        else
            reportLocalVideoStatus(available, tag);
    }

    /**
     * Errors and warnings go to both handlers, whichever mode is active.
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
     * Returns the first local entry. Only one is expected, since this is the only place that adds
     * one.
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

    private HiCloudStreamParameters findOrCreateLocalDataParameter(boolean createIfNonExist, String tag) {
        // The local stream info is created even when createIfNonExist is false. Only the data
        // parameter itself is conditional.
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            // A data-only stream matches; with a tag given, the tag has to match as well.
            boolean matched = (item.isDataEnable() && !item.isVideoEnable() && !item.isAudioEnable());
            // With a null tag, the first data-only stream matches whatever its tag.
            if (tag != null) {
                matched = (matched && TextUtils.equals(item.getTag(), tag));
            }
            if (matched) {
                parameters = item;
                break;
            }
        }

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

    private HiCloudStreamParameters findOrCreateLocalStreamParameter(boolean isMain) {
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            // Main means the camera stream, and sub means the first local stream that is not a
            // camera stream. A missing one is always created, so lookups through this method add
            // entries.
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

    private HiCloudStreamParameters findOrCreateLocalStreamParameter(String tag, HiCloudRTCBase.StreamType type) {
        HiCloudStreamInfo streamInfo = findLocalStreamInfo(true);
        HiCloudStreamParameters parameters = null;
        for (HiCloudStreamParameters item : streamInfo.getParameters()) {
            // TextUtils.equals treats two nulls as equal, so a null tag matches an untagged
            // stream.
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

    public boolean isMultiStreamMode() {
        return isMultiStreamMode;
    }

    public boolean isDualStreamMode() {
        return !isMultiStreamMode;
    }

    @Override
    public void publishLocalVideo(String userDefinedInfo) {
        // The mode is read on the caller's thread, but it is written only when a posted
        // addCallback/addCallbackV2 task runs. A call made right after registering can still be
        // checked against the previous mode.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalVideo, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalVideoInternal(true, userDefinedInfo);
        });
    }

    @Override
    public void publishLocalVideo(String tag, String userDefinedInfo, HiCloudRTCBase.StreamType type, int[] simulcasts) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "publishLocalVideo, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            publishLocalVideoInternal(tag, userDefinedInfo, type, simulcasts);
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
     * Only limit() is checked here, on the caller's thread. The buffer itself is read later on the
     * service thread, so its contents are used after this method returns.
     */
    public void sendDataChannelInternal(ByteBuffer buffer, final byte pt, final long delay, Boolean isMain, String tag) {
        HiCloudLog.w("HiCloudService", "sendDataChannelInternal  ,pt:" + pt + " ,isMain:" + isMain + " ,tag:" + tag);
        // An empty buffer is rejected, and so is any pt above 100. pt is a signed byte, so every
        // negative value passes this check.
        if (!(buffer.limit() != 0 && pt <= 100)) {
            HiCloudLog.w("HiCloudService", "sendDataChannel failed, size:" + buffer.limit() + " ,pt:" + pt);
            return;
        }

        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters;
            // A null isMain means a data-only stream, found by tag, or the first one if tag is
            // null. Otherwise the main/sub stream is used, or the tagged stream when a tag is
            // given. Nothing is created here.
            if (isMain == null) {
                parameters = findOrCreateLocalDataParameter(false, tag);
            } else {
                if (tag == null) {
                    parameters = findLocalStreamParameters(isMain);
                } else {
                    parameters = findUserStreamParameters(getLocalUserId(), tag);
                }
            }

            if (parameters == null || !parameters.isDataStarted()) {
                HiCloudLog.w("HiCloudService", "sendDataChannel parameters is null or DataChannel not started,"
                        + " isMain:" + isMain);
                return;
            }

            // The payload type is sent negated: 5 becomes -5. -128 stays -128, because 128 does
            // not fit in a byte.
            peerConnectionManager.sendDataChannel(parameters.getLabel(), buffer, (byte) -pt, delay);
        });
    }

    @Override
    public void updateStreamInfo(String userDefinedInfoMain, String userDefinedInfoSub) {

        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "updateStreamInfo, The current dualStream is disabled!");
            return;
        }

        HiCloudLog.w("HiCloudService", "updateStreamInfo userDefinedInfoMain:" + userDefinedInfoMain
                + ", userDefinedInfoSub:" + userDefinedInfoSub);
        // Both infos are batched into one attributes map and sent in a single update. A null info
        // leaves that stream untouched, while a non-null one creates the main or sub parameters if
        // they are missing.
        serviceThread.postRunnable(() -> {
            Map<String, String> attributes = new HashMap<>();
            if (userDefinedInfoMain != null) {
                updateVideoInfo(attributes, findOrCreateLocalStreamParameter(true), userDefinedInfoMain);
            }

            if (userDefinedInfoSub != null) {
                updateVideoInfo(attributes, findOrCreateLocalStreamParameter(false), userDefinedInfoSub);
            }

            // No update is sent when neither info added an attribute.
            if (attributes.size() > 0) {
                updateUserDefinedStreamInfo(attributes);
            }
        });
    }
}
