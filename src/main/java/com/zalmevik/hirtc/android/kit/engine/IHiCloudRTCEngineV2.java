/*
 * Declares the stream-tag form of the engine calls, so that one user can publish and subscribe to
 * several video, audio and data streams at once. Local calls name a stream by its tag alone, and
 * remote calls pair a userId with a tag. Log, parameter and device-list calls take no tag and act
 * on the engine as a whole. Handlers are added with addCallbackV2 and removed with
 * removeCallbackV2.
 */
package com.zalmevik.hirtc.android.kit.engine;

import android.content.Intent;
import android.media.projection.MediaProjection;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Multi-stream counterpart of IHiCloudRTCEngine, obtained from getMultiStreamControlInterface.
 * Most calls take a stream tag, often with a userId, to pick which stream they act on.
 */
public interface IHiCloudRTCEngineV2 {
    void enterRoom(String appId, String appSecret, String roomId, String userId, int role, String userAlias);

    void exitRoom();

    /**
     * unPublishLocalVideo takes only the tag, so the tag chosen here is what names this stream
     * from then on.
     */
    void publishLocalVideo(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType type, int[] simulcasts);

    void unPublishLocalVideo(String tag);

    /**
     * The JSON string comes before the tag here, but sendDataChannel puts its tag last.
     */
    void publishLocalDataChannel(String jsonString, String tag);

    void unPublishLocalDataChannel(String tag);

    void sendDataChannel(ByteBuffer buffer, byte pt, long delay, String tag);

    void updateStreamInfoV2(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType type);

    /**
     * Audio is started with info, tag and type, but stopLocalAudio needs only the tag.
     */
    void startLocalAudio(String info, String tag, HiCloudRTCBase.StreamType type);

    void stopLocalAudio(String tag);

    /**
     * The muted flag comes first here, while the remote mute calls put it last.
     */
    void muteLocalAudio(boolean muted, boolean mutePublish, String tag);

    void muteLocalView(boolean muted, String tag);

    /**
     * 开始本地预览
     */
    void startLocalPreview(HiCloudVideoView videoView, String tag, HiCloudRTCBase.StreamType streamType);

    /**
     * 停止本地预览
     */
    public abstract void stopLocalPreview(String tag);

    /**
     * stopRemoteView needs the same userId and tag pair to find the view started here.
     */
    void startRemoteView(String userId, HiCloudVideoView videoView, int layer, String tag);

    void stopRemoteView(String userId, String tag);

    void updateRemoteViewLayer(String userId, int layer, String tag);

    void muteLocalVideoStream(boolean muted, String tag);

    void startRemoteAudio(String userId, String tag);

    void stopRemoteAudio(String userId, String tag);

    /**
     * The middle argument here is the stream tag, as it is for muteRemoteVideo.
     * Both calls are ordered userId, tag, muted.
     */
    void muteRemoteAudio(String userId, String tag, boolean muted);

    void muteRemoteVideo(String userId, String tag, boolean muted);

    /**
     * Takes no userId or tag, so it acts on every remote audio stream.
     */
    void muteAllRemoteAudioV2(boolean muted);

    void startRemoteData(String userId, String tag);

    void startRemotePureData(String userId, String tag);

    void stopRemoteData(String userId, String tag);

    void stopRemotePureData(String userId, String tag);

    void setLogCompressEnabled(boolean enabled);

    void setLogLevel(HiCloudRTCBase.LogLevel logLevel);

    void setLogDirPath(String logPath);

    void setLogCallback(HiCloudRTCEventHandler.IHiCloudRTCLogCallback logCallback);

    void setConsoleEnabled(boolean enabled);

    void setParameters(String jsonParam);

    void setVideoOption(int option);

    /**
     * Java picks the overload from the value's compile-time type: setParameter(name, 1) goes to
     * the int form, and setParameter(name, 1.0f) goes to the float form.
     */
    void setParameter(String paramString, int value);

    void setParameter(String paramString, boolean value);

    void setParameter(String paramString, float value);

    void setParameter(String paramString, String value);

    void setParameter(String paramString, int[] value);

    /**
     * The local fill mode takes the tag and the stream type as a StreamType enum, while
     * setRemoteViewFillMode takes the userId and the tag.
     */
    void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode videoFillMode, String tag, HiCloudRTCBase.StreamType streamType);

    void setLocalViewMirror(boolean enable, String tag, HiCloudRTCBase.StreamType streamType);

    void setRemoteViewFillMode(String userId, HiCloudRTCBase.VideoFillMode videoFillMode, String tag);

    /**
     * The enable flag comes first, unlike setRemoteViewFillMode, which starts with the userId.
     */
    void setRemoteViewMirror(boolean enable, String userId, String tag);

    List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevices();

    HiCloudRTCBase.IDeviceCollection getSpeakerDevicesList();

    void setCurrentSpeakerDevice(String deviceId);

    String getCurrentSpeakerDevice();

    HiCloudRTCBase.IDeviceCollection getCameraDevicesList();

    /**
     * The camera list is shared, but the current camera is looked up per tag.
     */
    String getCurrentCameraDeviceId(String tag);

    void setCurrentCameraDeviceId(String deviceId, String tag);

    /**
     * A tag names the stream where the single-stream recorder uses an isMainStream flag.
     */
    void startRecorder(String userId, String tag, String path, int type);

    void stopRecorder(String userId, String tag);

    void addCallbackV2(HiCloudRTCEventHandlerV2 hiCloudRTCEventCallbackV2);

    void removeCallbackV2(HiCloudRTCEventHandlerV2 hiCloudRTCEventCallbackV2);

    String getSDKVersion();

    void enableMediaProjectionCapture(Intent intent, int displayFlag, String tag, MediaProjection.Callback callback);

    void sendMessage(List<String> userList, String message);
}
