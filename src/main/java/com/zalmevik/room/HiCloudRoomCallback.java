package com.zalmevik.room;

/**
 * Receives the result of a token request; errCode 0 means the HTTP call succeeded, and any other
 * value is an HTTP error.
 */
public interface HiCloudRoomCallback {
    /**
     * @param reqId 请求id
     * @param errCode http错误码，0表示http成功
     * @param errMsg 错误信息
     * @param roomId 请求房间Id
     * @param expire token过期日期
     * @param isPri 是否为首选role
     * @param token token
     * @param secure 是否使用https连接rtmp server
     * @param areaCode 域名检测使用
     * @param areaServer 域名检测使用region server
     * @param rtmpServer 选路列表中最优server
     * @param serverList 返回的选路列表
    * */
    void onGetRoomToken(String reqId,
                        int errCode,
                        String errMsg,
                        String roomId,
                        int expire,
                        boolean isPri,
                        String token,
                        boolean secure,
                        String areaCode,
                        String areaServer,
                        String rtmpServer,
                        String[] serverList);
}
