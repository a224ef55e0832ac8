package com.zalmevik.hirtc.android.kit.engine;

import android.content.Intent;
import android.media.projection.MediaProjection;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Multi-stream counterpart of IHiCloudRTCEngine, obtained from getMultiStreamControlInterface.
 * Most calls take a roomId, userId or stream type to pick which room or stream they act on.
 */
public interface IHiCloudRTCEngineV2 {
    void enterRoom(String appId, String token, String roomId, String userId, int role, String customInfo);

    void exitRoom();

    void publishLocalVideo(String userId, String token, HiCloudRTCBase.StreamType streamType, int[] tilesId);

    void unPublishLocalVideo(String roomId);

    void publishLocalDataChannel(String streamType, String roomId);

    void unPublishLocalDataChannel(String roomId);

    void sendDataChannel(ByteBuffer buffer, byte msgType, long randomID, String roomId);

    void updateStreamInfoV2(String streamID, String info, HiCloudRTCBase.StreamType streamType);

    void startLocalAudio(String roomId, String streamType, HiCloudRTCBase.StreamType streamTagType);

    void stopLocalAudio(String roomId);

    void muteLocalAudio(boolean muted, boolean mutePublish, String roomId);

    void muteLocalView(boolean muted, String roomId);

    /**
     * 开始本地预览
     */
    void startLocalPreview(HiCloudVideoView videoView, String userId, HiCloudRTCBase.StreamType streamType);

    /**
     * 停止本地预览
     */
    public abstract void stopLocalPreview(String roomId);

    void startRemoteView(String userId, HiCloudVideoView videoView, int enableAudio, String roomId);

    void stopRemoteView(String userId, String roomId);

    void updateRemoteViewLayer(String userId, int layer, String roomId);

    void muteLocalVideoStream(boolean muted, String roomId);

    void startRemoteAudio(String userId, String roomId);

    void stopRemoteAudio(String userId, String roomId);

    /**
     * The middle argument here is msId, while muteRemoteVideo takes a roomId in the same position.
     * Both calls are ordered userId, id, muted.
     */
    void muteRemoteAudio(String userId, String msId, boolean muted);

    void muteRemoteVideo(String userId, String roomId, boolean muted);

    void muteAllRemoteAudioV2(boolean muted);

    void startRemoteData(String userId, String roomId);

    void startRemotePureData(String userId, String roomId);

    void stopRemoteData(String userId, String roomId);

    void stopRemotePureData(String userId, String roomId);

    void setLogCompressEnabled(boolean echo);

    void setLogLevel(HiCloudRTCBase.LogLevel logLevel);

    void setLogDirPath(String logPath);

    void setLogCallback(HiCloudRTCEventHandler.IHiCloudRTCLogCallback logCallback);

    void setConsoleEnabled(boolean enabled);

    void setParameters(String jsonParam);

    void setVideoOption(int key);

    /**
     * Overload choice depends on the static type of value. A double literal fits none of these
     * overloads, and a bare null is ambiguous between the String and int[] forms.
     */
    void setParameter(String paramString, int value);

    void setParameter(String paramString, boolean value);

    void setParameter(String paramString, float value);

    void setParameter(String paramString, String value);

    void setParameter(String paramString, int[] value);

    /**
     * The local fill mode takes the stream type as a StreamType enum, while setRemoteViewFillMode
     * takes it as a String.
     */
    void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode videoFillMode, String userId, HiCloudRTCBase.StreamType streamType);

    void setLocalViewMirror(boolean enable, String userId, HiCloudRTCBase.StreamType streamType);

    void setRemoteViewFillMode(String userId, HiCloudRTCBase.VideoFillMode videoFillMode, String streamType);

    void setRemoteViewMirror(boolean enable, String userId, String roomId);

    List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevices();

    HiCloudRTCBase.IDeviceCollection getSpeakerDevicesList();

    void setCurrentSpeakerDevice(String deviceId);

    String getCurrentSpeakerDevice();

    HiCloudRTCBase.IDeviceCollection getCameraDevicesList();

    String getCurrentCameraDeviceId(String roomId);

    void setCurrentCameraDeviceId(String deviceId, String roomId);

    void startRecorder(String userId, String deviceId, String path, int size);

    void stopRecorder(String userId, String deviceId);

    void addCallbackV2(HiCloudRTCEventHandlerV2 hiCloudRTCEventCallbackV2);

    void removeCallbackV2(HiCloudRTCEventHandlerV2 hiCloudRTCEventCallbackV2);

    String getSDKVersion();

    void enableMediaProjectionCapture(Intent intent, int videoProfile, String roomId, MediaProjection.Callback callback);

    void sendMessage(List<String> userList, String message);
}
