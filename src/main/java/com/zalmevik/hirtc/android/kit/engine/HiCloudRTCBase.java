package com.zalmevik.hirtc.android.kit.engine;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.VideoLayerInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared constants, enums and plain data types of the RTC API. ClientType and
 * VideoTransmissionMode have SOURCE retention and do not exist at runtime; callers pass plain
 * ints, and VideoMode holds the values for VideoTransmissionMode. CodecType and LeaveType serve
 * only as constant holders. The nested VideoFrame shares its simple name with
 * org.webrtc.VideoFrame, so code that imports both must qualify one.
 */
public class HiCloudRTCBase {
    /**
     * 音频裸流采集采样率32KHz
     */
    public static final int AudioSampleRate_32000 = 32000;
    /**
     * 音频裸流采集采样率44.1KHz
     */
    public static final int AudioSampleRate_44100 = 44100;
    /**
     * 音频裸流采集采样率48KHz
     */
    public static final int AudioSampleRate_48000 = 48000;

    /**
     * Media stream type.
     */
    public enum HiCloudRTCStreamType {
        /**
         * Video media streams.
         */
        Video,
        /**
         * Audio media streams.
         */
        Audio,
    }

    /**
     * Stream type.
     */
    public enum VideoStreamType {
        /**
         * Main stream.
         */
        Main,
        /**
         * Sub stream.
         */
        Sub,
        /**
         * Data stream.
         */
        Data,
    }

    /**
     * 视频流类型.
     */
    public enum StreamType {
        /**
         * 摄像头视频流.
         */
        Camera,
        /**
         * 屏幕共享视频流.
         */
        Screen,
    }

    /**
     * 鉴权参数类型.
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientType {
        /**
         * 安卓电视.
         */
        int AndroidTV = 1;
        /**
         * 安卓手机.
         */
        int AndroidPhone = 2;
        /**
         * PC.
         */
        int WindowPC = 3;
        /**
         * 苹果手机.
         */
        int IPhone = 4;
        /**
         * MAC电脑.
         */
        int Mac = 5;
        /**
         * 苹果平板IPAD.
         */
        int IPAD = 6;
        /**
         * 安卓平板.
         */
        int AndroidPAD = 7;
        /**
         * 天屏电视.
         */
        int WindowTV = 8;

        /**
         * 小程序.
         */
        int TinyApp = 9;
        /**
         * web.
         */
        int Web = 10;
        /**
         * web管理端.
         */
        int WebAdmin = 11;
        /**
         * 安卓芯片集成.
         */
        int AndroidIntegrated = 12;
        /**
         * SIP设备.
         */
        int SIP = 13;
    }

    /**
     * 日志级别.
     */
    public enum LogLevel {
        /**
         * None.
         */
        None,

        /**
         * Verbose.
         */
        Verbose,

        /**
         * Debug.
         */
        Debug,

        /**
         * Info.
         */
        Info,

        /**
         * Warn.
         */
        Warn,

        /**
         * Error.
         */
        Error,

        /**
         * Fatal.
         */
        Fatal;
    }

    /**
     * Video resolution orientation.
     */
    enum VideoResolutionMode {
        /**
         * 横屏.
         */
        Landscape,
        /**
         * 竖屏.
         */
        Portrait
    }

    /**
     * Video fill mode.
     */
    public enum VideoFillMode {
        /**
         * Tailoring mode, maintaining the aspect ratio, full filling the window.
         */
        Fill,
        /**
         * Ratio mode.
         */
        Fit
    }

    /**
     * Audio frame format.
     */
    public enum AudioFrameFormat {
        /**
         * 未设置.
         */
        None,
        /**
         * PCM16位.
         */
        PCM
    }

    /**
     * Video frame format.
     */
    public enum VideoPixelFormat {
        /**
         * 未知.
         */
        Unknown,
        /**
         * I420.
         */
        I420,
        /**
         * NV12.
         */
        NV12,
        /**
         * NV21.
         */
        NV21,
        /**
         * RGBA32格式.
         */
        RGBA32,
        /**
         * Bitmap格式.
         */
        Bitmap,
        /**
         * Texture格式.
         */
        Texture,
        /**
         * H264编码格式byte[].
         */
        AVC,
    }

    /**
     * Video rotation angle.
     */
    public enum VideoRotation {
        /**
         * Rotation 0 degree.
         */
        Rotation_0,
        /**
         * Rotation 90 degree.
         */
        Rotation_90,
        /**
         * Rotation 180 degree.
         */
        Rotation_180,
        /**
         * Rotation 270 degree.
         */
        Rotation_270,
    }

    /**
     * Video transmission mode.
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoTransmissionMode {
    }

    /**
     * {@link VideoTransmissionMode},.
     */
    public interface VideoMode {
        /**
         * Clarity first mode.
         */
        int ClarityFirst = 1;
        /**
         * Fluency first mode.
         */
        int FluentFirst = 2;
    }

    /**
     * 当前网络状态.
     */
    public enum NetworkType {
        /**
         * 未知网络.
         */
        UNKNOWN,
        /**
         * 无网络.
         */
        DISCONNECTED,
        /**
         * 有线网.
         */
        ETHERNET,
        /**
         * 无线网.
         */
        WIFI,
        /**
         * 2G.
         */
        Cellular_2G,
        /**
         * 3G.
         */
        Cellular_3G,
        /**
         * 4G.
         */
        Cellular_4G,
        /**
         * 5G.
         */
        Cellular_5G,
        /**
         * 未知网络.
         */
        Cellular_UNSPECIFIED,
    }

    /**
     * 多流状态.
     */
    public static class MultiStreamStatus {
        /**
         * 流类型.
         */
        public StreamType type;
        /**
         * 流标识.
         */
        public String tag;
        /**
         * 流相关信息.
         */
        public String info;
        /**
         * 流是否存在视频数据.
         */
        public boolean videoEnable = false;
        /**
         * 流是否存在音频数据.
         */
        public boolean audioEnable = false;
        /**
         * 视频采集设备mute状态.
         */
        public boolean muteVideo = false;
        /**
         * 音频采集设备mute状态.
         */
        public boolean muteAudio = false;
        /**
         * 流是否是SEI信息.
         */
        public boolean dataStatus = false;
        /**
         * 流的分层序号.
         */
        public int layersIndex;
        /**
         * 流的分层编码信息
         */
        public List<VideoLayerInfo> videoLayers = new ArrayList<>();
    }

    /**
     * 多流、视频流和音频流状态查询.
     */
    public static class UserMultiStreamStatus {
        /**
         * 用户标识.
         */
        public String userId;

        /**
         * Starts as an empty list, not null, unless it is reassigned.
         */
        public List<MultiStreamStatus> multiStreamStatusList = new ArrayList<>();
    }

    /**
     * 多流、视频流和音频流状态查询.
     */
    public static class UserStreamStatus {
        /**
         * 用户标识.
         */
        public String userId;
        /**
         * 主流层数.
         */
        public int layers;
        /**
         * 辅流层数.
         */
        public int subLayers;
        /**
         * 主流是否存在视频数据.
         */
        public boolean videoStatus = false;
        /**
         * 主流是否存在音频数据.
         */
        public boolean audioStatus = false;
        /**
         * 辅流是否存在视频数据.
         */
        public boolean subVideoStatus = false;
        /**
         * 辅流是否存在音频数据.
         */
        public boolean subAudioStatus = false;
        /**
         * 是否有除音视频之外的SEI数据.
         */
        public boolean dataStatus = false;
    }

    /**
     * One user's audio volume, as onUserAudioVolume reports it.
     */
    public static class AudioVolumeInfo {
        public String userId;
        public int volume;
        /**
         * The tag of the user's stream.
         */
        public String tag;
    }

    /**
     * 网络质量.
     */
    public enum NetworkQuality {
        /**
         * 网络丢失.
         */
        Disconnect,
        /**
         * 未知.
         */
        Unknown,
        /**
         * 极差.
         */
        Vbad,
        /**
         * 很差.
         */
        Bad,
        /**
         * 较差.
         */
        Poor,
        /**
         * 较好.
         */
        Good,
        /**
         * 优.
         */
        Excellent,
    }

    /**
     * 设备类型.
     */
    public enum DeviceType {
        /**
         * 未知.
         */
        Unknown,
        /**
         * 麦克风.
         */
        Mic,
        /**
         * 扬声器.
         */
        Speaker,
        /**
         * 扬声器和麦克风录制器.
         */
        SpeakerMic,
        /**
         * 摄像头.
         */
        Camera,
        /**
         * 摄像头和麦克风.
         */
        CameraMic,
    }

    /**
     * 设备状态.
     */
    public enum DeviceState {
        /**
         * 添加.
         */
        Add,
        /**
         * 移除.
         */
        Remove,
        /**
         * 激活.
         */
        Active,
        /**
         * 连接断开.
         */
        Disconnect,
        /**
         *  关闭.
         */
        Close,
    }

    /**
     * 设备列表接口.
     */
    public interface IDeviceCollection {
        /**
         * 获取设备数量.
         *
         * @return 设备数量
         */
        int getCount();
        /**
         * 获取设备标识.
         *
         * @param index 序号
         * @return 设备id
         */
        String getDeviceID(int index);
        /**
         * 获取设备名称.
         *
         * @param index 序号
         * @return 设备名称
         */
        String getDeviceName(int index);

        /**
         * 是否启动该模块（如美颜）.
         *
         * @param enable 开关
         */
        default void enableModule(boolean enable) {
        }

        /**
         * 是否是前置摄像头.
         *
         * @param index 序号
         * @return default false
         */
        default boolean isFront(int index) {
            // Implementations that do not override this report false for every index.
            return false;
        }
    }

    /**
     * 音频裸数据.
     */
    public static class AudioFrame {
        /**
         * 数据格式.
         */
        public AudioFrameFormat audioFormat;
        /**
         * 裸数据.
         */
        public byte[] data;
        /**
         * 采样率.
         */
        public int sampleRate;
        /**
         * 声道数.
         */
        public int channel;
        /**
         * 比特数.
         */
        public int bitDepth;
        /**
         * 时间戳.
         */
        public long timestamp;

        /**
         * bit is stored as bitDepth. The data array is kept by reference, not copied, so later
         * writes to it show through this frame.
         */
        public AudioFrame(AudioFrameFormat audioFormat, byte[] data, int sampleRate, int channel, int bit, long timestamp) {
            this.audioFormat = audioFormat;
            this.data = data;
            this.sampleRate = sampleRate;
            this.channel = channel;
            this.bitDepth = bit;
            this.timestamp = timestamp;
        }
    }

    /**
     * 视频帧数据.
     */
    public static class VideoFrame {
        /**
         * 格式.
         */
        public VideoPixelFormat videoFormat;
        /**
         * byte数据.
         */
        public ByteBuffer data;
        /**
         * Bitmap数据.
         */
        public Bitmap bitmap;
        /**
         * 旋转方向.
         */
        public VideoRotation rotation;
        /**
         * 宽度.
         */
        public int width;
        /**
         * 高度.
         */
        public int height;
        /**
         * 时间戳.
         */
        public long timestamp;

        /**
         * All fields start as null or zero until the caller fills them in.
         */
        public VideoFrame() {
        }
    }

    /**
     * 音视频、声音采集设备扩展类.
     */
    public static class AudioDeviceEx {
        /**
         * Both stay null until set, and the Bluetooth id then contains the text null.
         */
        private String deviceName;
        private String deviceAddress;

        /**
         * The type is set here because identity, equality and hashing all derive from it.
         */
        public AudioDeviceEx(AudioDevice type) {
            deviceType = type;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public final String getDeviceName() {
            return deviceName;
        }

        /**
         * The id is the toString text, so it changes when name or address change.
         */
        public final String getDeviceId() {
            return toString();
        }

        /**
         * 输入设备类型.
         */
        public AudioDevice deviceType;

        /**
         * Bluetooth devices are told apart by type, name and address joined with hyphens. Every
         * other type collapses to its type name alone, so any two wired headsets compare equal.
         * Final, so subclasses cannot change this identity.
         */
        public final String toString() {
            if (deviceType == AudioDevice.BLUETOOTH) {
                return deviceType + "-" + deviceName + "-" + deviceAddress;
            } else {
                return String.valueOf(deviceType);
            }
        }

        /**
         * Equality compares the toString text, which keeps it consistent with hashCode. Changing
         * name or address after the object is used as a hash key makes it impossible to find.
         */
        public final boolean equals(Object o) {
            if (o instanceof AudioDeviceEx) {
                // o is non-null here because instanceof is false for null.
                return TextUtils.equals(this.toString(), o.toString());
            } else {
                return false;
            }
        }

        public int hashCode() {
            return getDeviceId().hashCode();
        }
    }


    /**
     * 音频设备.
     */
    public enum AudioDevice {
        /**
         * 扬声器.
         */
        SPEAKER_PHONE,
        /**
         * 有线耳机.
         */
        WIRED_HEADSET,
        /**
         * 听筒.
         */
        EARPIECE,
        /**
         * 蓝牙.
         */
        BLUETOOTH,
        /**
         * 无音频设备.
         */
        NONE
    }

    /**
     * 视频特效类型.
     */
    public enum VideoEffectType {
        /**
         * 美颜综合.
         */
        FACE_BEAUTY,
        /**
         * 美颜 磨皮.
         */
        FACE_BEAUTY_SMOOTH,
        /**
         * 美颜 白皙.
         */
        FACE_BEAUTY_WHITEN,
        /**
         * 美颜 锐化.
         */
        FACE_BEAUTY_SHARP,
        /**
         * 美型综合.
         */
        RESHAPE,
        /**
         * 美型 大眼.
         */
        RESHAPE_BIG_EYE,
        /**
         * 美型 瘦脸.
         */
        RESHAPE_THIN_FACE,
        /**
         * 美型 大额头.
         */
        RESHAPE_FOREHEAD,
        /**
         * 美型 瘦下巴.
         */
        RESHAPE_THIN_CHIN,
        /**
         * 美型 鼻梁.
         */
        RESHAPE_THIN_NOSE,
        /**
         * 美型 嘴型.
         */
        RESHAPE_MOUTH,
        /**
         * 美型 亮眼.
         */
        RESHAPE_BRIGHTEN_EYE,
        /**
         * 美型 白牙.
         */
        RESHAPE_WHITEN_TEETH,
        /**
         * 滤镜综合.
         */
        FILTER,
        /**
         * 滤镜 心心.
         */
        FILTER_LOLITA,
        /**
         * 滤镜 优雅.
         */
        FILTER_GENTLE,
        /**
         * 滤镜 爱情.
         */
        FILTER_SWEET_LOVE,
        /**
         * 滤镜 珍珠奶茶.
         */
        FILTER_BUBBLE_TEA,
        /**
         * 滤镜 岩黑.
         */
        FILTER_ADVANCED_GREY,
        /**
         * 滤镜 苏打.
         */
        FILTER_SODA,
        /**
         * 滤镜 鹅黄.
         */
        FILTER_WARM_YELLOW,
        /**
         * 滤镜 樱花.
         */
        FILTER_SAKURA,
        /**
         * 滤镜 北海道.
         */
        FILTER_HOKKAIDO,
        /**
         * 滤镜 初夏.
         */
        FILTER_EARLY_SUMMER
    }

    /**
     * 视频特效状态.
     */
    public enum VideoEffectStatus {
        /**
         * Open.
         */
        OPEN,
        /**
         * Close.
         */
        CLOSE,
        /**
         * Update property.
         */
        UPDATE,
    }

    /**
     * 外部相机处理接口.
     */
    public interface ExternalCameraHandler {
        /***
         * 打开摄像头.
         *
         * @param width         视频宽
         * @param height        视频高
         * @param frameRate     帧率
         * @param surfaceTexture 渲染缓存
         * @return true:打开成功，false: 打开失败
         */
        boolean onStarted(int width, int height, int frameRate, SurfaceTexture surfaceTexture);

        /***
         * 关闭摄像头.
         *
         */
        void onStopped();

        /***
         * 是否镜像.
         *
         * @return 是否镜像
         */
        boolean onMirror();

        /***
         * 是否支持绘制上纹理.
         *
         * @return 是否使用纹理模式
         */
        boolean onSurfaceMode();

        /***
         * 获取采集帧.
         *
         * @return 帧数据
         */
        VideoFrame onFrame();

        /***
         * 移除外部采集.
         */
        void onReleased();
    }
    /**
     * 外部编码帧的接收接口.
     */
    public interface ExternalEncoderReceiver {
        /***
         * 接收编码库编码后的帧数据.
         *
         * @param frame 帧数据
         */
        void onEncodedFrame(VideoFrame frame);
    }

    /**
     * 外部编码器处理接口.
     */
    public interface ExternalEncoderHandler {
        /***
         * 初始化编码器.
         *
         * @param codecType     编码格式
         * @param width         视频宽
         * @param height        视频高
         * @param frameRate     帧率
         * @param bitRate       码率 kbps
         * @param frameReceiver 编码数据接收器
         * @return true：初始化成功，false:初始化失败
         */
        boolean onInitialized(String codecType, int width, int height, int frameRate, int bitRate, ExternalEncoderReceiver frameReceiver);

        /***
         * 码率变化调节.
         *
         * @param bitRate   码率kbps
         * @param frameRate 帧率
         */
        void onRateControl(int bitRate, int frameRate);

        /***
         * 编码采集帧.
         *
         * @param frame    帧数据
         * @param isRender 是否绘制
         * @return true：编码成功，false：编码失败
         */
        boolean onEncoded(VideoFrame frame, boolean isRender);

        /***
         * 销毁编码器.
         *
         */
        void onReleased();
    }

    /**
     * 水印文件类型枚举.
     */
    public enum WaterMarkSrcType {
        /**
         * 图片文件.
         */
        File,
        /**
         * I420格式数据.
         */
        I420,
        /**
         * NV12格式数据.
         */
        NV12,
        /**
         * BGRA32格式数据.
         */
        BGRA32,
        /**
         * RGBA32格式数据.
         */
        RGBA32
    }

    /**
     * 音视频编码参数.
     */
    public @interface CodecType {
        /**
         * H264 Baseline.
         */
        String H264_BASELINE = "H264 Baseline";
        /**
         * H264 High.
         */
        String H264_HIGH = "H264 High";
        /**
         * H264.
         */
        String H264 = "H264";
        /**
         * VP8.
         */
        String VP8 = "VP8";
        /**
         * VP9.
         */
        String VP9 = "VP9";
        /**
         * ISAC.
         */
        String ISAC = "ISAC";
        /**
         * OPUS.
         */
        String OPUS = "opus";

        /**
         * 码率参数.
         */
        String PARAM_START_BITRATE = "x-google-start-bitrate";
    }

    /**
     * Define the reason for leaving the meeting.
     */
    public @interface LeaveType {
        /**
         * 关闭.
         */
        int Close = 0;
        /**
         * 其他端登录.
         */
        int RemoteLeave = 1;
    }
}
