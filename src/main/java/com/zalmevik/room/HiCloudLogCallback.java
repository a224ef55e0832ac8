package com.zalmevik.room;

/**
 * Receives log lines; level runs from 0 (error) to 3 (debug).
 */
public interface HiCloudLogCallback {
    /**
     * @param tag 分组tag
     * @param level 日志级别 0:error , 1:warn , 2:info , 3:debug
     * @param buf 日志内容
    * */
    void onLog(String tag, int level, String buf);
}
