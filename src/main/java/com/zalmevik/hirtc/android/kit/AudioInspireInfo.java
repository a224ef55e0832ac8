/*
 * Plain mutable holder for one stream's audio activity: a flag, stream ID, two time values and a
 * volume.
 */
package com.zalmevik.hirtc.android.kit;

/** 音频激励信息 */
class AudioInspireInfo {
    // 激励标志
    public boolean isInspired;
    // 流ID
    public String streamId;
    public int audioMuteTime;
    public int audioContinueTime;
    // 激励音量
    public int volume;

}
