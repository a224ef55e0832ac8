package com.zalmevik.room;

/**
 * Receives the result of a token request; code 0 means the HTTP call succeeded, and any other
 * value is an HTTP error.
 */
public interface HiCloudRoomCallback {
    /**
     * @param reqId 请求id
     * @param code http错误码，0表示http成功
     * @param message 错误信息
     * @param host signaling server host (ip)
     * @param port signaling server port
     * @param secure whether to connect with wss rather than ws
     * @param path signaling URL path
     * @param useDomain whether to connect to domainUrlPrefix rather than host
     * @param domainUrlPrefix signaling server domain
     * @param id token id, sent back at join
     * @param signature token signature, sent back at join
     * @param serverList 返回的选路列表
    * */
    void onGetRoomToken(String reqId,
                        int code,
                        String message,
                        String host,
                        int port,
                        boolean secure,
                        String path,
                        boolean useDomain,
                        String domainUrlPrefix,
                        String id,
                        String signature,
                        String[] serverList);
}
