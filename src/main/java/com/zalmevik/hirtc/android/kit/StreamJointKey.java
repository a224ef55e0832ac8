/*
 * Identifies a stream by user id plus a main-stream flag. It does not override equals or hashCode,
 * so matching goes through isSameStream, which requires both fields to agree.
 */
package com.zalmevik.hirtc.android.kit;

/**
 *  音视频流唯一识别标识符
 */
public class StreamJointKey {

    public final String userId;

    /**
     * true: 视频大流.
     */
    private final boolean mIsMain;

    StreamJointKey(String userId, boolean isMain) {
        this.userId = userId;
        this.mIsMain = isMain;
    }

    boolean isSameStream(String userId, boolean isMain) {
        return this.userId.equals(userId) && this.mIsMain == isMain;
    }

    boolean isSameStream(StreamJointKey streamKey) {
        return streamKey != null && this.userId.equals(streamKey.userId) && this.mIsMain == streamKey.mIsMain;
    }


    public boolean isMain() {
        return mIsMain;
    }
}
