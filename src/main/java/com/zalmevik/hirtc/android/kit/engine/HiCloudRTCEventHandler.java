package com.zalmevik.hirtc.android.kit.engine;

import android.graphics.RectF;

import java.util.List;

/**
 * HiCloudRTCEngine 回调接口
 */
public interface HiCloudRTCEventHandler {

    /**
     * 获取本地视频图像回调
     */
    interface IHiCloudRTCVideoPostProcessCallback {
        /**
         * 获取本地视频图像回调
         * @param frame 视频图像
         */
        void onVideoPostProcess(HiCloudRTCBase.VideoFrame frame);
    }

    /**
     * 渲染视频图像回调
     */
    interface IHiCloudRTCVideoRenderCallback {
        /**
         * 渲染视频图像
         * @param userId 用户Id
         * @param streamType 视频流类型
         * @param frame 视频图像
         */
        void onRenderVideoFrame(String userId, HiCloudRTCBase.VideoStreamType streamType, HiCloudRTCBase.VideoFrame frame);
    }
    /**
     * 音频帧回调
     */
    interface IHiCloudRTCAudioFrameCallback {
        /**
         * 获取本地音频数据回调
         * @param frame 音频帧
         */
        void onCapturedAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback);
        /**
         * 获取远端音频数据回调
         * @param userId 远端用户Id
         * @param frame 音频帧
         */
        void onPlayRemoteAudioFrame(HiCloudRTCBase.AudioFrame frame, boolean isCallback, String userId);
    }
    /**
     * 日志回调接口
     */
    interface IHiCloudRTCLogCallback {
        /**
         * 日志回调接口
         * @param tag 日志tag
         * @param level 日志等级
         * @param msg 日志内容
         */
        void onLog(String tag, HiCloudRTCBase.LogLevel level, String msg);
    }

    /**
     *  返回人像位置信息
     */
    interface IHiCloudRTCPortraitFaceCallback {
        /**
         * 返回人像位置信息
         * @param count 人像个数
         * @param rect 人像位置信息
         */
        void onPortraitFace(int count, RectF rect);
    }

    /**
     * 进入房间事件回调
     * @param elapsed 耗时，单位：ms
     */
    void onEnterRoom(long elapsed);

    /**
     * 退出房间事件回调
     * @param code 错误码
     */
    void onExitRoom(int code);

    /**
     * 远端用户进入房间
     * @param userId 远端用户Id
     */
    void onUserJoin(String userId);

    /**
     * 远端用户离线，用户因退出房间或掉线等原因退出房间
     * @param userId 远端用户Id
     * @param reason 退出原因
     */
    void onUserOffline(String userId, int reason);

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
     * SDK与server建立连接成功
     */
    void onConnectionRecovery();

    /**
     * SDK与server断开连接
     */
    void onConnectionLost();

    /**
     * SDK尝试重连
     */
    void onTryToReconnect();

    /**
     * 统计信息回调
     * @param stats 统计信息
     */
    void onRTCStatistics(HiCloudRTCStats stats);

    /**
     * 用户的视频通道有数据
     * available=true用户开始发送视频数据
     * available=false用户停止发送视频数据
     * @param userId 远端用户Id
     * @param available 视频数据是否就绪
     * @param layerCount 视频层数
     */
    void onUserVideoAvailable(String userId,boolean available,int layerCount);

    /**
     * 辅流的视频数据是否就绪
     * @param userId 远端用户Id
     * @param subEnabled 视频数据是否就绪
     */
    void onUserSubStreamVideoAvailable(String userId, boolean subEnabled);

    /**
     * 用户的音频通道有数据
     * available=true用户就绪，开始接收远端音频数据
     * available=false用户停止发送音频数据
     * @param userId 远端用户Id
     * @param available 音频数据是否就绪
     */
    void onUserAudioAvailable(String userId,boolean available);

    /**
     * 用户辅流的音频是否就绪
     * @param userId 远端用户Id
     * @param available 音频数据是否就绪
     */
    void onUserSubStreamAudioAvailable(String userId, boolean available);

    /**
     * 用户的自定义数据流有数据,
     * @param userId 远端用户Id
     * @param available true用户就绪，开始接收远端自定义数据，false用户停止发送自定义数据
     */
    void onUserDataAvailable(String userId, boolean available);

    /**
     * 用户的自定义数据流有数据及消息流有数据，
     * @param userId 远端用户Id
     * @param enabled true用户就绪，开始接收远端自定义数据消息，false用户停止发送自定义数据消息
     */
    void onUserPureDataAvailable(String userId,boolean enabled);

    /**
     * 用户辅路自定义数据流有数据，
     * @param userId 远端用户Id
     * @param enabled true用户就绪，开始接收远端自定义数据，false用户停止发送自定义数据
     */
    void onUserSubDataAvailable(String userId, boolean enabled);

    /**
     * 第一个本地预览视频帧回调，SDK在采集完本地第一视频帧时回调该接口
     * @param width 视频宽，单位：px
     * @param height 视频高，单位：px
     * @param elapsed 耗时，单位：ms
     */
    void onFirstLocalVideoFrame(int width, int height, int elapsed);

    /**
     * 第一个本地辅路预览视频帧回调
     * @param width 视频宽，单位：px
     * @param height 视频高，单位：px
     * @param elapsed 耗时，单位：ms
     */
    void onFirstLocalSubVideoFrame(int width, int height, int elapsed);

    /**
     * 第一个远端视频帧回调
     * @param userId 远端用户Id
     * @param width 视频宽，单位：px
     * @param height 视频高，单位：px
     * @param elapsed 耗时，单位：ms
     */
    void onFirstRemoteVideoFrame(String userId, int width, int height, int elapsed);

    /**
     * 第一个远端辅流视频帧回调
     * @param userId 远端用户Id
     * @param width 视频宽，单位：px
     * @param height 视频高，单位：px
     * @param elapsed 耗时，单位：ms
     */
    void onFirstSubStreamVideoFrame(String userId, int width, int height, int elapsed);

    /**
     * 本地用户正在说话
     */
    void onLocalUserSpeaking();

    /**
     * 检测到啸叫
     */
    void onAudioHowling();

    /**
     * 本地视频通道状态（有关用户打开Camera的事件）
     * @param enabled  是否开启
     */
    void onLocalVideoAvailable(boolean enabled);

    /**
     * 本地视频是否冻结
     */
    void onLocalVideoFrozen(boolean isMainStream, boolean frozen);

    /**
     * 本地辅流的视频是否就绪
     * @param enabled 视频数据是否就绪
     */
    void onLocalSubVideoAvailable(boolean enabled);

    /**
     * 本地音频通道状态（有关用户打开MIC的事件）
     * @param enabled true音频数据是否就绪
     */
    void onLocalAudioAvailable(boolean enabled);

    /**
     * 本地辅流的音频是否就绪
     * @param enabled 音频数据是否就绪
     */
    void onLocalSubAudioAvailable(boolean enabled);

    /**
     * 用户的音频首帧回调
     * @param userId 远端用户Id
     * @param isMainStream 是否主流
     * @param elapsed 耗时，单位：ms
     */
    void onFirstRemoteAudioFrame(String userId,boolean isMainStream,int elapsed);

    /**
     * 本地音频首帧回调
     * @param elapsed 耗时，单位：ms
     */
    void onFirstLocalAudioFrame(int elapsed);

    /**
     * 说话者音量提示回调
     * @param volumes 用户音量列表
     * @param totalVolume 总音量
     * @param inspireUserId 当前说话用户Id
     */
    void onUserAudioVolume(List<HiCloudRTCBase.AudioVolumeInfo> volumes, int totalVolume, String inspireUserId);

    /**
     * 远端用户自定义信息回调
     * @param userId 远端用户Id
     * @param message 用户自定义信息
     * @param unicast true表示单播消息
     */
    void onUserMessage(String userId, String message, boolean unicast);

    /**
     * 用户自定义信息回调
     * @param type 处理器类型
     */
    void onNativeHandler(String type, long handler, boolean start);

    /**
     * 录制开始回调
     * @param userId 用户Id
     * @param isMainStream 是否主流
     */
    void onRecorderStarted(String userId,boolean isMainStream);

    /**
     * 录制停止回调
     * @param userId 用户Id
     * @param isMainStream 是否主流
     */
    void onRecorderStopped(String userId,boolean isMainStream);

    /**
     * 远端用户的数据流状态发生改变
     * @param status 流状态列表
     */
    void onUserStreamsStatus(List<HiCloudRTCBase.UserStreamStatus> status);

    /**
     * 远端用户的数据流状态发生改变
     * @param userId 远端用户Id
     * @param isMainStream 是否主流
     * @param isUpstream 是否上行（本地流）
     * @param netQuality 网络质量
     */
    void onUserStreamStatus(String userId, boolean isMainStream, boolean isUpstream, HiCloudRTCBase.NetworkQuality netQuality);

    /**
     * 远端用户自定义流信息
     * @param userId 远端用户Id
     * @param isMainStream 是否主流
     * @param streamInfo 流信息
     */
    void onUserDefinedStreamInfo(String userId,boolean isMainStream,String streamInfo);

    /**
     * 网络类型改变
     * @param type 网络类型
     */
    void onNetworkTypeChanged(HiCloudRTCBase.NetworkType type);

    /**
     * 设备变更通知
     * @param deviceId 设备Id
     * @param deviceType 设备类型
     * @param deviceState 设备状态
     */
    void onDeviceChange(String deviceId,HiCloudRTCBase.DeviceType deviceType,HiCloudRTCBase.DeviceState deviceState);

    /**
     * 角色变更通知
     */
    void onRoleChanged(int oldRole, int newRole);

    /**
     * 麦克风可用
     */
    void onMicReady();

    /**
     * 摄像头可用
     */
    void onCameraReady();

    /**
     * Like every method in this interface, this one is abstract with no default, so every handler
     * implementation must override it even if it never uses effects.
     */
    void onEffectResourceReady(boolean result);

    /**
     * 测试、采集录音数据通知
     *
     */
    void onAudioRecordStart(boolean isMainStream);

    /**
     * 测试、停止采集录音数据通知
     * @param isMainStream 是否主流
     */
    void onAudioRecordStop(boolean isMainStream);

    /**
     * 测试时、音量大小通知
     * @param level 音量
     */
    void onTestMicVolume(int level);

    /**
     * 音量大小通知
     * @param level 音量
     */
    void onTestSpeakerVolume(int level);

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

    /**
     * 远程参数，已经处理完毕，用户可以修改
     * @param parameters 参数
     */
    void onParameterAvailable(String parameters);

}
