package com.zalmevik.hirtc.android.kit.engine;

import java.util.List;

/**
 * HiCloudRTCEngine 回调接口
 */
public interface HiCloudRTCEventHandlerV2 {

    /**
     * 与服务器断开
     */
    void onConnectionLost();

    /**
     * 与服务器建立连接成功
     */
    void onConnectionRecovery();



    /**
     * 进入房间回调
     * @param elapsed 耗时，单位：ms
     */
    void onEnterRoom(long elapsed);

    /**
     * 退出房间回调
     * @param code 状态码
     */
    void onExitRoom(int code);

    /**
     * 发布媒体流（自己推流）回调
     * @param streamId 媒体流id
     */
    void onPublish(String streamId);

    /**
     * 取消媒体流发布（结束推流）回调
     * @param streamId 媒体流id
     */
    void onUnPublish(String streamId);

    /**
     * 订阅远端媒体流回调
     * @param userId 流来源用户id
     * @param streamId 媒体流id
     */
    void onSubscribe(String userId, String streamId);

    /**
     * 取消订阅远端媒体流回调
     * @param userId 流来源用户id
     * @param streamId 媒体流id
     */
    void onUnSubscribe(String userId, String streamId);

    /**
     * 房间错误，SDK不可恢复的错误，一定要监听错误码提示用户
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    void onError(HiCloudRTCCode.HiCloudRTCErrorCode errCode, String errMsg);

    /**
     * 警告回调，SDK的警告信息
     * @param warningCode 警告码
     * @param warningMsg 警告信息
     */
    void onWarning(HiCloudRTCCode.HiCloudRTCWarningCode warningCode, String warningMsg);

    /**
     * 第一个本地视频帧回调
     */
    void onFirstLocalVideoFrame(String streamId,int width, int height, int elapsed);

    /**
     * 第一个远端视频帧回调
     */
    void onFirstRemoteVideoFrame(String userId,String streamId,int width, int height, int elapsed);

    /**
     * 第一个远端音频帧回调
     */
    void onFirstRemoteAudioFrame(String userId,String streamId,int elapsed);

    /**
     * 本地视频流状态回调
     */
    void onLocalVideoAvailable(boolean available,String streamId);
    /**
     * 本地音频流状态回调
     */
    void onLocalAudioAvailable(boolean available,String streamId);

    /**
     * 用户的音频通道有数据
     * @param userId 远端用户Id
     * @param available true音频数据是否就绪
     * @param streamId 流Id
     */
    void onUserAudioAvailable(String userId,String streamId,boolean available);
    /**
     * 用户自定义数据流有数据，
     * @param userId 远端用户Id
     * @param available true用户就绪，开始接收远端自定义数据，false用户停止发送自定义数据
     * @param streamId 流Id
     */
    void onUserDataAvailable(String userId,String streamId,boolean available);
    /**
     * 用户的自定义数据流及消息流有数据，
     * @param userId 远端用户Id
     * @param streamId 流Id
     * @param available true用户就绪，false用户停止发送
     */
    void onUserPureDataAvailable(String userId,String streamId,boolean available);
    /**
     * 用户的视频通道有数据
     * @param userId 远端用户Id
     * @param available true用户就绪，开始接收远端视频数据
     * @param streamId 流Id
     * @param layerCount 视频层数
     */
    void onUserVideoAvailable(String userId, String streamId, boolean available, int layerCount);

    /**
     * 用户自定义信息流回调
     * @param userId 远端用户Id
     * @param message 自定义消息
     * @param unicast true表示单播消息
     */
    void onUserMessage(String userId,String message,boolean unicast);

    /**
     * 远端用户的数据流状态发生改变
     * @param userId 远端用户Id
     * @param streamId 媒体流id
     * @param isUpstream 是否上行（本地流）
     * @param quality 网络质量
     */
    void onUserStreamStatus(String userId, String streamId, boolean isUpstream, HiCloudRTCBase.NetworkQuality quality);

    /**
     * 远端多个用户的媒体流状态发生变化
     * @param status 流状态列表
     */
    void onUserStreamsStatus(List<HiCloudRTCBase.UserMultiStreamStatus> status);

    /**
     * 远端的多路媒体流有增加
     * @param userId 远端用户Id
     * @param status 流状态
     */
    void onRemoteStreamsAdd(String userId, HiCloudRTCBase.MultiStreamStatus status);
    /**
     * 远端的多路媒体流有移除
     * @param userId 远端用户Id
     * @param streamId 媒体流id
     */
    void onRemoteStreamsRemove(String userId, String streamId);
    /**
     * 远端用户自定义流信息
     * @param userId 远端用户Id
     * @param streamId 媒体流id
     * @param streamInfo 流信息
     */
    void onUserDefinedStreamInfo(String userId,String streamId,String streamInfo);

    /**
     * 网络类型改变
     * @param type 网络类型
     */
    void onNetworkTypeChanged(HiCloudRTCBase.NetworkType type);

    /**
     * 远端用户进入房间回调
     * @param userId 远端用户Id
     */
    void onUserJoin(String userId);

    /**
     * 远端用户退出房间回调，用户因退出房间或掉线等原因退出房间
     * @param userId 远端用户Id
     * @param code 退出原因
     */
    void onUserOffline(String userId, int code);

    /**
     * 音量回调
     * @param volumes 用户音量列表
     * @param totalVolume 总音量
     * @param inspireUserId 当前说话用户Id
     * @param streamId 媒体流id
     */
    void onUserAudioVolume(List<HiCloudRTCBase.AudioVolumeInfo> volumes, int totalVolume, String inspireUserId, String streamId);


    /**
     * 参数可用通知，用户可自行根据情况进行修改
     */
    void onParameterAvailable(String parameters);

    /**
     * * 设备变更通知
     * @param deviceId 设备Id
     * @param deviceType 设备类型
     * @param deviceState 设备状态
     */
    void onDeviceChange(String deviceId,HiCloudRTCBase.DeviceType deviceType,HiCloudRTCBase.DeviceState deviceState);

    /**
     * 音频播放设备
     * @param deviceEx 音频设备
     */
    void onAudioDeviceChanged(HiCloudRTCBase.AudioDeviceEx deviceEx);

    /**
     * 耳机断开通知
     * @param preDevice 之前播放设备
     * @param curDevice 断开之后播放设备
     */
    void onAudioDeviceDisconnected(HiCloudRTCBase.AudioDevice preDevice,HiCloudRTCBase.AudioDevice curDevice);

}
