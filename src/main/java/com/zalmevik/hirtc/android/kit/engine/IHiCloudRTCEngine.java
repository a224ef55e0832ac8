package com.zalmevik.hirtc.android.kit.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;

import com.zalmevik.hirtc.android.kit.HiCloudService;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 引擎接口。
 */
public abstract class IHiCloudRTCEngine {
    /**
     * Process-wide singleton. Only sharedInstance and destroyInstance read or write it, and both
     * hold the IHiCloudRTCEngine.class lock while doing so.
     */
    private static IHiCloudRTCEngine hiCloudRTCEngineInstance = null;

    /**
     * 获取单例对象。
     * @param context 上下文。
     * @return IHiCloudRTCEngine。 会议接口。
     */
    public static IHiCloudRTCEngine sharedInstance(Context context) {
        // This is the same class lock that destroyInstance takes, so creating and disposing the
        // instance never interleave. The context is used only on the call that creates the
        // instance. Later calls return the existing object and ignore the context they pass, even
        // if it is a different one.
        synchronized (IHiCloudRTCEngine.class) {
            if (null == hiCloudRTCEngineInstance) {
                // After destroyInstance the field is null again, so the next call builds a fresh
                // HiCloudService.
                hiCloudRTCEngineInstance = new HiCloudService(context);
            }
            return hiCloudRTCEngineInstance;
        }
    }
    /**
     * 销毁会议对象。
     */
    public static void destroyInstance() {
        // Locks the same class as sharedInstance, so no new instance can be created halfway
        // through disposal.
        synchronized (IHiCloudRTCEngine.class) {
            // With no live instance this method does nothing, so repeated calls have no effect.
            if (null != hiCloudRTCEngineInstance) {
                ((HiCloudService) hiCloudRTCEngineInstance).dispose();

                // The cast above holds because sharedInstance is the only place that assigns this
                // field. The field is cleared only after dispose returns. If dispose throws, the
                // old instance stays stored and later sharedInstance calls return it.
                hiCloudRTCEngineInstance = null;

                // This is only a request to the collector. Nothing in this method depends on a
                // collection actually running.
                System.gc();
            }
        }
    }

    /**
     *  Camera外部采集接口.
     * @param handler 获取render所需回调.
     * @param sendHandlers 外部编码器回调.
     * @param streamType 多流类型.
     * @param enable true表示启用外部Camera两路编码,false不启用.
     */
    public abstract  void enableExternalCapture(HiCloudRTCBase.ExternalCameraHandler handler, HiCloudRTCBase.ExternalEncoderHandler[] sendHandlers,
                                                HiCloudRTCBase.VideoStreamType streamType,
                                                boolean enable);

    public abstract  void enableFileVideoCapture(String filePath, boolean isLoop);

    public void enableFileVideoCapture(String filePath) {
        // The single-argument form always passes false for isLoop.
        enableFileVideoCapture(filePath, false);
    }

    /**
     * 设置美颜效果
     * @param type 美颜类型
     * @param status 效果状态（开启或关闭）
     * @param level 效果度
     */
    public abstract void setBeautyEffect(HiCloudRTCBase.VideoEffectType type, HiCloudRTCBase.VideoEffectStatus status, float level);

    /**
     * 开启虚拟背景
     * @param image 虚拟背景图片
     */
    public abstract void setVirtualBackground(Bitmap image);

    /**
     * 设置license地址
     *
     * @param licensePath license文件路径
     */
    public abstract void setEffectLicensePath(String licensePath);

    /**
     * 创建内置本地采集并建立连接。
     * @param appId 创建的应用ID。
     * @param appSecret 应用密钥。
     * @param roomId 房间ID。
     * @param userId 用户ID。
     * @param role 角色类型。
     * @param userAlias 用户昵称。
     */
    public abstract void enterRoom(String appId, String appSecret, String roomId, String userId, int role, String userAlias);

    /**
     * 创建内置本地采集并建立连接，角色为0，无自定义信息。
     * @param appId 创建的应用ID。
     * @param roomId 房间ID。
     * @param userId 用户ID。
     * @param appSecret 应用密钥。
     */
    public void enterRoom(String appId, String roomId, String userId, String appSecret) {
        // This overload takes the appSecret as its last argument, but forwards it in second position
        // to match the six-argument form. The role is fixed at 0. Swapping these arguments at a
        // call site still compiles, because all four are Strings.
        enterRoom(appId, appSecret, roomId, userId, 0, "");
    }

    /**
     * 离开房间。
     */
    public abstract void exitRoom();

    /**
     * 设置音频帧回调。
     * @param audioFrameCallback 音频帧回调。
     */
    public abstract void setAudioFrameCallback(HiCloudRTCEventHandler.IHiCloudRTCAudioFrameCallback audioFrameCallback);


    /**
     * 发布本地视频流。
     * @param userDefinedInfo 自定义信息。
     */
    public abstract void publishLocalVideo(String userDefinedInfo);

    /**
     * 发布本地视频流。
     */
    public void publishLocalVideo() {
        // Forwards a null userDefinedInfo, so every implementation of publishLocalVideo(String) must
        // accept null.
        publishLocalVideo(null);
    }

    /**
     * 发布本地纯数据
     */
    public abstract void publishLocalDataChannel();

    /**
     * 取消本地视频发布
     */
    public abstract void unPublishLocalVideo();

    /**
     * 取消本地纯数据发布
     */
    public abstract void unPublishLocalDataChannel();

    public abstract void sendDataChannel(ByteBuffer buffer, byte pt, long delay);

    public abstract void sendDataChannel(ByteBuffer buffer, byte pt, long delay, boolean isMain);

    /**
     * 开始订阅并渲染指定用户的视频流
     * @param userId 用户ID
     * @param videoView 视频控件
     * @param layer 推流方插入绘制层级
     */
    public abstract void startRemoteView(String userId, HiCloudVideoView videoView, int layer);

    /**
     * 停止订阅并渲染指定用户的视频流
     * @param userId 用户ID
     */
    public abstract void stopRemoteView(String userId);

    /**
     * 停止订阅并渲染所有用户的视频流
     */
    public abstract void stopAllRemoteView();

    /**
     * 开启订阅并渲染指定用户的数据流
     * @param userId 用户ID
     */
    public abstract void startRemoteData(String userId);

    /**
     * 开启订阅并渲染指定用户的纯数据流
     * @param userId 用户ID
     */
    public abstract void startRemotePureData(String userId);

    /**
     * 停止订阅并渲染指定用户的数据流
     * @param userId 用户ID
     */
    public abstract void stopRemoteData(String userId);

    /**
     * 停止订阅并渲染指定用户的纯数据流
     * @param userId 用户ID
     */
    public abstract void stopRemotePureData(String userId);

    /**
     * 开始本地音频
     */
    public abstract void startLocalAudio();

    public abstract void stopLocalAudio();

    public abstract void startRemoteAudio(String userId);

    public abstract void stopRemoteAudio(String userId);

    public abstract void startRemoteSubAudio(String userId);

    public abstract void stopRemoteSubAudio(String userId);

    public abstract void startRemoteSubStreamView(String userId, HiCloudVideoView videoView);

    public abstract void stopRemoteSubStreamView(String userId);

    public abstract void startRemoteSubData(String userId);

    public abstract void stopRemoteSubData(String userId);

    /**
     * 关闭并取消远端所有流
     */
    public abstract void closeAndUnSubscribeAllStreams(String userId);

    /**
     * 订阅方调整按流调模式布局
     * @param userId 用户ID
     * @param layer 推流方插入绘制层级
     */
    public abstract void updateRemoteViewLayer(String userId, int layer);

    /**
     * 静音本地音频
     * @param muted true表示静默，false表示取消静音
     */
    public void muteLocalAudio(boolean muted) {
        // mutePublish defaults to true here. The two-argument doc says true stops sending the
        // audio stream, so pass false explicitly to mute without stopping the send.
        muteLocalAudio(muted, true);
    }

    /**
     * 静音本地音频
     * @param muted true表示静默，false表示取消静音
     * @param mutePublish 是否停止发送音频流, false:不停止发送音频流，true:停止发送音频流
     */
    public abstract void muteLocalAudio(boolean muted, boolean mutePublish);

    public abstract void muteLocalSubAudio(boolean muted);

    /**
     * 静音本地视频流
     * @param muted true表示静默，false表示取消静音
     */
    public abstract void muteLocalVideoStream(boolean muted);

    /**
     * 切换本地渲染静止和旋转
     * @param muted true表示静默，false表示取消静音
     */
    public abstract void muteLocalView(boolean muted);

    /**
     * 静音远端音频流
     * @param userId 用户ID
     * @param muted true表示静音，false表示取消静音
     */
    public abstract void muteRemoteAudio(String userId, boolean muted);

    /**
     * 静音远端副流音频
     * @param userId 用户ID
     * @param muted true表示静音，false表示取消静音
     */
    public abstract void muteRemoteSubAudio(String userId, boolean muted);

    public abstract void muteRemoteSubVideo(String userId, boolean muted);

    public abstract void setRemoteSubStreamViewFillMode(String userId, HiCloudRTCBase.VideoFillMode videoFillMode);

    /**
     * 静音所有远端音频流
     * @param muted true表示静音，false表示取消静音
     */
    public abstract void muteAllRemoteAudio(boolean muted);

    /**
     * 静音远端视频流
     * @param userId 用户ID
     * @param muted true表示静音，false表示取消静音
     */
    public abstract void muteRemoteVideo(String userId, boolean muted);

    /**
     * 发送自定义消息
     * @param userList 接收消息的用户列表
     * @param message 消息内容
     */
    public abstract void sendMessage(List<String> userList, String message);

    /**
     * 启用音量指示
     * @param enabled 是否启用
     */
    @Deprecated
    public abstract void enableLocalAudioDetect(boolean enabled);

    /**
     * 设置debug控制台是否开启
     * @param enabled 是否开启
     */
    public abstract void setConsoleEnabled(boolean enabled);

    /**
     * 显示调试视图
     * @param type 调试视图类型
     */
    public abstract void showDebugView(int type);

    /**
     * 设置是否启用日志压缩
     * @param enabled 是否开启
     */
    public abstract void setLogCompressEnabled(boolean enabled);

    /**
     * 设置日志等级
     * @param logLevel 日志等级
     */
    public abstract void setLogLevel(HiCloudRTCBase.LogLevel logLevel);

    /**
     * 设置日志路径
     * @param logPath 路径
     */
    public abstract void setLogDirPath(String logPath);


    /**
     * 切换角色
     * @param role 角色类型
     */
    public abstract void switchRole(int role);

    @Deprecated
    public abstract void checkResourceReady();

    /**
     * 获取SDK版本号
     * @return String SDK版本号
     */
    public abstract String getSDKVersion();

    public abstract void setLogCallback(HiCloudRTCEventHandler.IHiCloudRTCLogCallback logCallback);

    /**
     * 获取多流控制接口
     * @return 多流控制接口
     */
    public abstract IHiCloudRTCEngineV2 getMultiStreamControlInterface();

    /**
     * 开始本地预览
     * @param videoView 控件对象
     */
    public abstract void startLocalPreview(HiCloudVideoView videoView);

    /**
     * 停止本地预览
     */
    public abstract void stopLocalPreview();

    /**
     * 开始本地子视图预览
     */
    public abstract void startLocalSubview(HiCloudVideoView view, String userDefinedInfo);
    public void startLocalSubview(HiCloudVideoView view) {
        // Forwards a null userDefinedInfo, so implementations of the two-argument form must accept null.
        startLocalSubview(view, null);
    }

    public abstract void stopLocalSubview();

    public abstract void startLocalSubAudio();

    public abstract void stopLocalSubAudio();

    /**
     * 获取摄像头设备列表
     * @return 摄像头设备列表。
     */
    public abstract HiCloudRTCBase.IDeviceCollection getCameraDevicesList();

    /**
     * 获取当前摄像头设备ID
     * @return 当前摄像头设备ID。
     */
    public abstract String getCurrentCameraDeviceId();

    /**
     * 设置当前摄像头设备ID
     */
    public abstract void setCurrentCameraDeviceId(String deviceId);

    /**
     * 获取麦克风设备列表。
     */
    public abstract HiCloudRTCBase.IDeviceCollection getMicDevicesList();

    /**
     * 获取当前麦克风设备ID。
     * @return 当前麦克风设备ID
     */
    public abstract String getCurrentMicDeviceID();

    /**
     * 设置当前麦克风设备ID。
     */
    public abstract void setCurrentMicDeviceID(String deviceId);

    /**
     * 获取当前麦克风音量。
     * @return 麦克风音量
     */
    @Deprecated
    public abstract int getCurrentMicDeviceVolume();

    /**
     * 设置当前麦克风音量。
     */
    @Deprecated
    public abstract void setCurrentMicDeviceVolume(int volume);

    /**
     * 获取音频播放设备列表
     * @return 音频播放设备列表。
     */
    public abstract HiCloudRTCBase.IDeviceCollection getSpeakerDevicesList();

    /**
     * 设置当前音频播放设备
     */
    public abstract void  setCurrentSpeakerDevice(String deviceId);

    /**
     * 获取当前音频播放设备。
     * @return 当前音频播放设备ID。
     */
    public abstract String getCurrentSpeakerDevice();

    /**
     * 获取当前播放音量。
     * @return 当前播放音量。
     */
    public abstract int getCurrentSpeakerVolume();

    /**
     * 设置当前播放音量。
     */
    public abstract void setCurrentSpeakerVolume(int volume);

    /**
     * 设置播放设备外放或听筒。
     * @param deviceType 设备类型
     */
    public abstract void setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice deviceType);


    /**
     * 可用音频设备列表
     * @return 可用音频设备列表。
     */
    public abstract List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevices();

    public abstract void setVideoPostProcessCallback(HiCloudRTCBase.VideoPixelFormat pixelFormat, HiCloudRTCEventHandler.IHiCloudRTCVideoPostProcessCallback cb);
    public abstract int setLocalVideoRenderCallback(HiCloudRTCBase.VideoPixelFormat pixelFormat, HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback cb);
    public abstract int setRemoteVideoRenderCallback(String userId, HiCloudRTCBase.VideoPixelFormat pixelFormat, HiCloudRTCEventHandler.IHiCloudRTCVideoRenderCallback cb);
    public abstract void enableCustomSubAudioCapture(boolean enabled);
    public abstract void enableSubCustomVideoCapture(boolean enabled);


    /**
     * 设置本地预览填充模式。
     * @param videoFillMode 视频填充模式。
     */
    public abstract void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode videoFillMode);

    public abstract void setLocalSubViewFillMode(HiCloudRTCBase.VideoFillMode videoFillMode);

    /**
     * 设置本地预览是否启动镜像功能。
     * @param enable  true表示启动镜像。
     */
    public abstract void setLocalViewMirror(boolean enable);

    /**
     * 设置远端本地预览填充模式。
     * @param userId 用户ID。
     * @param videoFillMode 视频填充模式。
     */
    public abstract void setRemoteViewFillMode(String userId, HiCloudRTCBase.VideoFillMode videoFillMode);

    public abstract void setVideoEncoderMirror(boolean enable);
    public abstract void setVideoOption(int mode);
    public abstract void setParameters(String jsonParam);

    /**
     * These overloads are chosen at compile time from the static type of value. A double literal
     * such as 1.0 matches none of them and must be written 1.0f. A bare null matches both the
     * String and int[] forms and does not compile without a cast.
     */
    public abstract void setParameter(String paramString, int value);
    public abstract void setParameter(String paramString, boolean value);
    public abstract void setParameter(String paramString, float value);
    public abstract void setParameter(String paramString, String value);
    public abstract void setParameter(String paramString, int[] value);

    /**
     * The position is given as two doubles. The units x and y are measured in are not fixed by
     * this signature.
     */
    public abstract void setWaterMark(HiCloudRTCBase.VideoStreamType videoStreamType, Bitmap bitmap, double x, double y);
    public abstract void startRecorder(String userId, boolean isMainStream, String path, int type);
    public abstract void stopRecorder(String userId, boolean isMainStream);

    /**
     * 开启人脸识别
     * @param enabled true 识别，false取消识别
     */
    public abstract void setFaceDetectEnable(boolean enabled);

    public abstract void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback);
    public abstract void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback, int interval);
    public abstract void setPortraitMattingEnable(boolean enabled);

    public abstract void sendCustomVideoData(HiCloudRTCBase.VideoFrame frame);

    public abstract void sendSubCustomVideoData(HiCloudRTCBase.VideoFrame frame);

    public abstract void sendCustomSubAudioData(HiCloudRTCBase.AudioFrame frame);

    public abstract void enableCustomVideoCapture(boolean enabled);

    public abstract void enableCustomAudioCapture(boolean enabled);
    public abstract void enableCustomAudioNative(boolean enableInput, boolean enableOutput);

    public abstract void sendCustomAudioData(HiCloudRTCBase.AudioFrame frame);

    public abstract void addCallback(HiCloudRTCEventHandler hiCloudRTCEventHandler);

    public abstract void removeCallback(HiCloudRTCEventHandler hiCloudRTCEventHandler);

    public abstract void updateStreamInfo(String userDefinedInfoMain, String userDefinedInfoSub);

    public abstract void enableMediaProjectionCapture(Intent intent, int displayFlag, MediaProjection.Callback callback);

    /**
     * QOS 上报开关
     * @param deviceId 设备id
     * @param deviceType 设备类型
     * @param privatization 私有化开关
     * @param enable 是否开启上报
     * @param useDb 是否使用数据库存储上报数据
     */
    public abstract void enableQosReport(String deviceId, int deviceType, boolean privatization, boolean enable, boolean useDb);
    /**
     * 更新视频流属性信息接口
     * @param roomId 房间id
     * @param userId 用户id
     * @param name 用户昵称
     */
    public abstract void updateQosReportInfo(String roomId, String userId, String name);
}
