/*
 * Holds the MediaProjection granted for screen capture, plus a display flag, for
 * HiCloudCameraManager to build screen capturers from.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

public class HiCloudMediaProjectionManager {
    private final MediaProjectionManager MPM = (MediaProjectionManager) SharedRuntime.sharedInstance()
            .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    private MediaProjection mMp;
    private int mDisplayFlag;

    /**
     * data must be the Intent returned with the user's screen-capture consent; the result code
     * passed on is always RESULT_OK.
     */
    public synchronized void initProjection(Intent data, int displayFlag) {
        this.mMp = MPM.getMediaProjection(Activity.RESULT_OK, data);
        mDisplayFlag = displayFlag;
        HiCloudLog.w("HiCloudMediaProjectionManager", "initProjection mMp:" + (mMp != null));
    }

    public synchronized MediaProjection getMediaProjection() {
        return this.mMp;
    }

    public int getDisplayFlag() {
        return mDisplayFlag;
    }

    public synchronized boolean enabled() {
        return mMp != null;
    }

    /**
     * Only drops the reference, after which enabled() reports false.
     */
    public synchronized void release() {
        mMp = null;
    }
}
