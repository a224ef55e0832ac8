/*
 * Holds one snapshot of call statistics of the type passed to onRTCStatistics. It combines
 * process- and connection-wide figures in int fields with two lists holding one entry per local
 * and per remote stream. All fields are public and mutable with no accessors, so callers read and
 * write them directly. clear() resets the top-level values and empties both lists, which lets one
 * instance be refilled for a later round instead of allocating a new one.
 */
package com.zalmevik.hirtc.android.kit.engine;

import com.zalmevik.hirtc.android.kit.StatisticsSendSubStream;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计数据
 */
public class HiCloudRTCStats{

    /**
     * Figures for one stream sent from this side. Fields noted as totals (总数), such as
     * videoBytesSent and videoPacketsSent, are cumulative, so a rate for an interval comes from
     * differencing two snapshots. For example, 1,000,000 then 1,250,000 bytes two seconds apart
     * gives 125,000 bytes/s, or 1 Mbit/s.
     */
    public static class HiCloudRTCLocalStatistics {
        public long targetEncBps;       // 编码码率
        public long totalEncodeTime;    // 帧编码时长（毫秒）
        public long videoFramesSent;    // 发送视频总帧数
        public long actualEncBps;       // 实际编码码率

        public long videoSsrc;          // 视频RTP标识
        public long videoBytesSent;     // 发送视频总字节数
        public long videoRtt;           // 视频传输往返时延（毫秒）
        public long transmitBps;        // 视频传输码率（比特）
        public long reTransmitBps;      // 视频重传码率（比特）
        public long videoPacketsSent;   // 已发送RTP包总数
        public long videoPacketsLost;   // 发送丢包总数
        public long sendRemb;           // 发送方向预估可用带宽
        public long sendBandwidth;      // 视频上行带宽
        public String videoCodecImpl;	      // 编码器实现
        public double inputEcho;         // 输入回声
        public long echoQSize;          // 回声队列大小
        public long echoJitter;         // 回声抖动
        public long echoJitterMax;      // 回声抖动最大值
        public int requireLayerIndex;   // 请求层数
        public int sendLayerMax;		//最大发送层数
        /**
         * Same name and note as the top-level upLoss, but this one sits on a single sending
         * stream's entry. The top-level field, marked in %, sits on the whole snapshot.
         */
        public int upLoss;              // 本地上行丢包率
        /**
         * Has no initializer, so it is null on a new entry, unlike the two top-level lists;
         * readers must check it before iterating.
         */
        public List<StatisticsSendSubStream> videoSubStreams;	//子流信息
        public String videoCodec;		//视频编码标准
        public boolean videoMute;           // 视频静音
        public long videoPli;
        public long videoFir;
        public long videoNack;
        public long videoFirstSentTime;     // 发送首帧视频所需时间
        public String userId;               // 用户名
        public String streamId;             // 媒体流id
        public HiCloudRTCBase.VideoStreamType streamType;    // 视频流类型
        public int width;                   // 帧宽度
        public int height;                  // 帧高度
        public int frameRate;               // 编码器帧率
        public int videoBitrate;            // 视频码率
        public int audioBitrate;            // 音频码率
        public int audioSampleRate;         // 音频采样率
        public int captureFrameRate;        // 采集帧率
        public String mfsIp;                // mfs ip地址
        public String audioCodec;           // 音频编码标准

        public long audioSsrc;              // 音频RTP标识
        public double audioInputNoise;      // 输入噪声
        public double audioOutputNoise;     // 输出噪声
        public double residualEcho;         // 残留回声
        public double residualEchoMax;      // 残留回声最大值
        public long audioLevel;             // 音频电平
        public long audioLevelMic;          // 麦克风电平
        public long audioLevelApm;          // 回声消除组件的输出电平
        public long audioPacketsSent;       // 发送音频总包数
        public long audioPacketsLost;       // 音频丢包总数
        public long audioBytesSent;         // 发送音频总字节数
        public long audioFirstSentTime;     // 发送首帧音频所需时间
        public long audioPlayFrames;        // 播放音频总帧数
        public boolean audioMute;           // 音频静音
        public long audioRtt;

        /**
         * Defaults to Unknown rather than null, so a freshly created entry already holds a usable
         * quality value.
         */
        public HiCloudRTCBase.NetworkQuality quality = HiCloudRTCBase.NetworkQuality.Unknown;  // 网络质量
    }

    /**
     * Figures for one stream received from a remote user, identified by userId and streamId and
     * collected in remoteStatistics.
     */
    public static class HiCloudRTCRemoteStatistics {

        public long videoSsrc;              // 视频流标识
        public long videoNack;
        public long videoTargetBandwidth;   // 目标视频带宽
        public long videoReceiveRemb;
        public long videoBytesReceive;      // 接收视频总字节数
        public long videoJitter;            // 视频抖动
        public double videoEstimateDelay;    // 视频预估延时
        public long videoPacketsReceive;    // 接收视频总包数
        public long videoPacketsLost;       // 视频丢包总数
        public long videoStuckCount;        // 卡顿次数
        public long videoStuckDuration;     // 卡顿总时长
        public long framesReceived;         // 接收视频总帧数
        public long frameDropped;           // 丢帧数
        public long videoPli;
        public long videoFir;
        public long videoBandwidthReceive;  // 下行估计可用带宽

        public long audioSsrc;              // 音频流标识
        /**
         * audioJitter and audioEstimateDelay start at -1, not 0. An entry whose value was never
         * written therefore shows -1 and can be told apart from a measured zero.
         */
        public double audioJitter = -1;     // 音频抖动
        public double audioEstimateDelay = -1;     // 音频预估延时
        public double audioDuration;        // 音频时长
        public long audioPacketsReceive;    // 接收音频总包数
        public long audioPacketsLost;       // 音频丢包总数
        public long audioLevel;             // 音频电平
        public long audioBytesReceive;      // 接收音频总字节数
        public long audioInterruptionCount; // 卡顿总次数
        public long audioInterruptionDuration; // 卡顿总时长

        public String userId;               // 用户名
        public String streamId;             //媒体流id
        public HiCloudRTCBase.VideoStreamType streamType;    // 视频流类型
        public int width;                   // 帧宽度
        public int height;                  // 帧高度
        public int receivedLayer;			//当前选用的接收层
        public int subscribedLayer;        	//当前选用的订阅层
        public String videoCodec;           // 视频编码标准
        public String videoCodecImpl;       // 解码器实现
        public long decodingFps;            // 解码帧率
        public long receiveFps;             // 接收帧率
        public int videoBitrate;            // 视频码率
        public int audioBitrate;            // 音频码率
        public int audioSampleRate;         // 音频采样率
        public String mfsIp;                // mfs ip地址
        public String audioCodec;           // 音频编码标准
        public long renderFps;              // 渲染帧率
        /**
         * Per-stream counterpart of the top-level downLoss, which the snapshot carries separately.
         */
        public int downLoss;                // 本地下行丢包率
        public boolean audioMute;           // 音频静音
        public boolean videoMute;           // 视频静音

        public HiCloudRTCBase.NetworkQuality quality = HiCloudRTCBase.NetworkQuality.Unknown;  // 网络质量
    }

    public int appCpu;                  // 进程 CPU 使用率（%）
    public int memory;                  // 内存占用
    public int systemCpu;              // 系统 CPU 使用率（%）
    public int upLoss;                  // 本地上行丢包率(%)
    public int downLoss;                // 本地下行丢包率(%)
    public int rtt;                     // 网络时延(ms)
    public int receivedRate;            // 接收码率
    public int sentRate;                // 发送码率
    /**
     * Unlike the quality fields in the nested classes, this has no initializer. It is null on a
     * new snapshot until something sets it or clear() runs and sets it to Unknown.
     */
    public HiCloudRTCBase.NetworkQuality netQuality;

    /**
     * Both lists are created at construction and are not final. Because clear() calls clear() on
     * each of them, neither may be set to null.
     */
    public List<HiCloudRTCLocalStatistics> localStatistics = new ArrayList<>();    //本端数据统计信息
    public List<HiCloudRTCRemoteStatistics> remoteStatistics = new ArrayList<>();  //远端数据统计信息


    /**
     * Zeroes all eight int fields, sets netQuality to Unknown and empties both lists in place,
     * keeping the same list objects. A reference a caller took to localStatistics before clear()
     * therefore sees the emptied list too.
     */
    public void clear() {
        upLoss = 0;
        downLoss = 0;
        appCpu = 0;
        systemCpu = 0;
        memory = 0;
        rtt = 0;
        receivedRate = 0;
        sentRate = 0;
        netQuality = HiCloudRTCBase.NetworkQuality.Unknown;
        localStatistics.clear();
        remoteStatistics.clear();
    }
}
