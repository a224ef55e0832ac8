/*
 * Stand-in for the system's media projection (the grant the screen capture consent hands back in its result, under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION). Robolectric has no media projection service; the example host puts
 * one of these in the consent's answer, and MediaProjectionManager.getMediaProjection wraps it as the system's would.
 * It projects video (not audio or secure video) of the whole screen; stopping it tells the projection's callback.
 */
package com.zalmevik.stub.nativelib;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

public class ScreenProjection extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;
    private ActivityOptions.LaunchCookie launchCookie;
    private int taskId = -1;
    private boolean stopped;

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        if (!stopped && callback != null) {
            stopped = true;
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return launchCookie;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie) {
        this.launchCookie = launchCookie;
    }

    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
