package com.zalmevik.hirtc.android.kit;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.room.HiCloudRoomCallback;

/**
 * Public methods come in two families. Calls without a tag serve dual-stream mode (main and sub),
 * and calls with a tag serve multi-stream mode. Each call checks its mode first, then re-posts
 * itself to the service thread, so stream state changes there.
 */
public class HiCloudService extends IHiCloudRTCEngine implements
    IHiCloudRTCEngineV2,
    HiCloudRoomCallback,
    SignalingEvents,
    BaseStreamEvents,
    HiCloudNetworkMonitor.NetworkCallBack,
    HiCloudStatistics.StatisticsHook,
    ChangeCallback,
    AudioRecordErrorCallback,
    AudioTrackErrorCallback,
    AudioRecordStateCallback,
    HiCloudUsbDevice.UsbChangedCallback,
    CameraEventsHandler,
    PeerConnectionManager.IHiCloudRTCAudioVolumeCallback,
    Runnable {
    private final HiCloudThreadHelper serviceThread;

    private final PeerConnectionManager peerConnectionManager;

    private boolean isMultiStreamMode;

    private final HiCloudAudioManager audioManager;

    private boolean muteAllRemote = false;

    private boolean isMuteLocalAudioChecked = false;

    private boolean efbNeedCheck = false;

    @Override
    public void muteLocalAudio(boolean mute, boolean notify) {
        // A call in the wrong mode is dropped with an error log and no callback. The mode check
        // runs on the caller's thread, before the hop.
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalAudio(mute, notify));
            return;
        }
        muteLocalAudioInternal(mute, true, notify);
    }

    @Override
    public void muteLocalSubAudio(boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalSubAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalSubAudio(mute));
            return;
        }

        muteLocalAudioInternal(mute, false, true);
    }

    @Override
    public void muteLocalAudio(boolean mute, boolean notify, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteLocalAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteLocalAudio(mute, notify, tag));
            return;
        }
        muteLocalAudioInternal(mute, notify, tag);
    }

    @Override
    public void startRemoteAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteAudioInternal(userId, true));
            return;
        }
        startRemoteAudioInternal(userId, true);
    }

    @Override
    public void startRemoteAudio(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteAudio(userId, tag));
            return;
        }
        startRemoteAudioInternal(userId, tag);
    }


    @Override
    public void stopRemoteAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteAudioInternal(userId, true));
            return;
        }
        stopRemoteAudioInternal(userId, true);
    }

    @Override
    public void stopRemoteAudio(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteAudio, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteAudio(userId, tag));
            return;
        }
        stopRemoteAudioInternal(userId, tag);
    }

    @Override
    public void startRemoteSubAudio(String userId) {
        if (!isDualStreamMode()) {//如果没有使能双流，直接返回并打印错误日志
            HiCloudLog.e("HiCloudService", "The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteSubAudio(userId));
            return;
        }
        startRemoteAudioInternal(userId, false);
    }

    @Override
    public void stopRemoteSubAudio(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubAudio, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteSubAudio(userId));
            return;
        }
        stopRemoteAudioInternal(userId, false);
    }

    @Override
    public void startRemoteData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteData, The current dualStream is disabled!");
            return;
        }
        // A null tag makes the internal lookup select the main stream by role instead of by tag.
        startRemoteData(userId, null);
    }

    @Override
    public void startRemoteData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteData(userId, tag));
            return;
        }
        startRemoteDataInternal(userId, true, tag);
    }

    @Override
    public void stopRemoteData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteData, The current dualStream is disabled!");
            return;
        }
        stopRemoteData(userId, null);
    }

    @Override
    public void stopRemoteData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, true, tag));
            return;
        }
        stopRemoteDataInternal(userId, true, tag);
    }

    @Override
    public void startRemoteSubData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteSubData, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteSubData(userId));
            return;
        }
        startRemoteDataInternal(userId, false, null);
    }

    @Override
    public void stopRemoteSubData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubData, The current dualStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteSubData(userId));
            return;
        }
        stopRemoteDataInternal(userId, false, null);
    }

    @Override
    public void startRemotePureData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemotePureData, The current dualStream is disabled!");
            return;
        }
        // The null tag is passed on to a pure data channel lookup, keyed by user and tag.
        startRemotePureData(userId, null);
    }

    @Override
    public void startRemotePureData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemotePureData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> startRemoteDataInternal(userId, null, tag));
            return;
        }
        startRemoteDataInternal(userId, null, tag);
    }

    @Override
    public void stopRemotePureData(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemotePureData, The current dualStream is disabled!");
            return;
        }
        stopRemotePureData(userId, null);
    }

    @Override
    public void stopRemotePureData(String userId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemotePureData, The current multiStream is disabled!");
            return;
        }
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> stopRemoteDataInternal(userId, null, tag));
            return;
        }
        stopRemoteDataInternal(userId, null, tag);
    }

    private void muteLocalAudioInternal(boolean mute, boolean isMain, boolean sync) {
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal:" + mute + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findLocalStreamParameters(isMain);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local stream not found");
            return;
        }
        if (!parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local audio not started");
            return;
        }
        // Calls that change nothing return here, so repeated mutes send no duplicate reports or
        // attribute updates. The two guards above also make a mute before the local audio starts a
        // silent no-op.
        if (parameters.getLocalAudioMuteStatus() == mute) {
            HiCloudLog.d("HiCloudService", "muteLocalAudioInternal: already muted:" + mute);
            return;
        }
        parameters.setLocalAudioMuteStatus(mute);
        String streamId = parameters.getLabel();
        // The second argument is true for the sub stream.
        peerConnectionManager.setMicMute(mute, isMain == false);
        peerConnectionManager.muteLocalAudio(streamId, mute);
        // When sync is false, the local state and the peer connection change, but no status report
        // or audio attribute update is sent. The sub-stream entry always passes true.
        if (sync) {
            reportLocalAudioStatus(isMain, mute == false);
            updateAudioAttributeInternal(parameters, streamId, mute);
        }
        if (isMain) {
            if (mute) {
                // Only a mute clears the inspired state of the main stream. An unmute leaves it as
                // it is.
                clearInspired(streamId);
            }
            // The a_efb switch is only consulted for the main stream. Muting turns its check off
            // at once. Unmuting resets the control state now and turns the check back on 100 ms
            // later from the service thread, so the first frames after unmute are not checked.
            if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                if (mute) {
                    HiCloudLog.d("HiCloudService", "reset efb control state");
                    efbNeedCheck = false;
                    peerConnectionManager.resetEfbControlState();
                    isMuteLocalAudioChecked = false;
                } else {
                    HiCloudLog.d("HiCloudService", "resume efb check");
                    //reset efb timer
                    peerConnectionManager.resetEfbControlState();
                    serviceThread.postRunnableDelayed(() -> {
                        isMuteLocalAudioChecked = false;
                        efbNeedCheck = true;
                    }, 100);
                }
            }
        }
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal streamId:" + streamId + " done");
    }

    private void muteLocalAudioInternal(boolean mute, boolean sync, String tag) {
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal:" + mute + ",notify:" + sync + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(getLocalUserId(), tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local stream not found");
            return;
        }
        // In the tag form, a Camera stream type plays the role that isMain has in the dual-stream
        // form. This decides both the mic-mute target and the a_efb handling below.
        boolean isMain = parameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
        if (!parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "muteLocalAudioInternal: local audio not started");
            return;
        }
        if (parameters.getLocalAudioMuteStatus() == mute) {
            HiCloudLog.d("HiCloudService", "muteLocalAudioInternal: already muted:" + mute);
            return;
        }
        parameters.setLocalAudioMuteStatus(mute);
        peerConnectionManager.setMicMute(mute, isMain == false);
        peerConnectionManager.muteLocalAudio(parameters.getLabel(), mute);
        if (sync) {
            reportLocalAudioStatus(isMain, mute == false, tag);
            // This form keys the status report and the attribute update by tag. The dual-stream
            // form keys them by the stream label.
            updateAudioAttributeInternal(parameters, tag, mute);
        }
        if (isMain) {
            if (mute) {
                clearInspired(parameters.getLabel());
            }
            if (HiCloudConfiguration.sharedInstance().getBooleanParameter("a_efb")) {
                if (mute) {
                    HiCloudLog.d("HiCloudService", "reset efb control state");
                    efbNeedCheck = false;
                    peerConnectionManager.resetEfbControlState();
                    isMuteLocalAudioChecked = false;
                } else {
                    HiCloudLog.d("HiCloudService", "resume efb check");
                    //reset efb timer
                    peerConnectionManager.resetEfbControlState();
                    serviceThread.postRunnableDelayed(() -> {
                        isMuteLocalAudioChecked = false;
                        efbNeedCheck = true;
                    }, 100);
                }
            }
        }
        HiCloudLog.d("HiCloudService", "muteLocalAudioInternal tag:" + tag + " done");
    }

    /**
     * The integer mode is read fresh on every call rather than cached.
     */
    private void changeAudioMode() {
        int mode = HiCloudConfiguration.sharedInstance().getIntegerParameter("a_pst");
        audioManager.changeMode(mode);
    }

    private void startRemoteAudioInternal(String userId, boolean isMain) {
        HiCloudLog.d("HiCloudService", "startRemoteAudioInternal:" + userId + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream not found");
            return;
        }
        // A stream its publisher has muted is not started. Nothing is recorded, so the caller must
        // call again once the mute lifts.
        if (parameters.isAudioMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote is mute");
            return;
        }
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream already started");
            return;
        }
        // Under a global remote mute the call returns before setting audioStarted. The stream
        // stays startable, so a later call after the global mute lifts can start it.
        if (muteAllRemote) {
            HiCloudLog.d("HiCloudService", "startRemoteAudioInternal: all remote streams muted");
            return;
        }
        // The audio mode is read from the a_pst parameter and the playback device is applied
        // before playback starts. A changed configuration therefore takes effect on the next
        // remote start.
        changeAudioMode();
        audioManager.applyPlaybackDevice();

        parameters.setAudioStarted(true);
        // On a remote stream this flag is cleared so that the stream starts as audible locally.
        parameters.setLocalAudioMuteStatus(false);
        updateRemoteStreamAudioAttributes(parameters, false);
        peerConnectionManager.startRemoteAudio(userId, isMain, parameters.getLabel());
    }

    private void startRemoteAudioInternal(String userId, String tag) {
        HiCloudLog.d("HiCloudService", "startRemoteAudioInternal:" + userId + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream not found");
            return;
        }
        if (parameters.isAudioMute()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote is mute");
            return;
        }
        if (parameters.isAudioStarted()) {
            HiCloudLog.w("HiCloudService", "startRemoteAudioInternal: remote stream already started");
            return;
        }
        if (muteAllRemote) {
            HiCloudLog.d("HiCloudService", "startRemoteAudioInternal: all remote streams muted");
            return;
        }
        changeAudioMode();
        audioManager.applyPlaybackDevice();

        parameters.setAudioStarted(true);
        parameters.setLocalAudioMuteStatus(false);
        updateRemoteStreamAudioAttributes(parameters, false);
        peerConnectionManager.startRemoteAudio(userId, parameters.getLabel(), tag, parameters.getStreamType());
    }


    private void stopRemoteAudioInternal(String userId, boolean isMain) {
        HiCloudLog.d("HiCloudService", "stopRemoteAudioInternal:" + userId + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        // Stopping remote audio never applies to a local stream, and the local-stream check blocks
        // this path from tearing one down.
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal invalid stream for " + userId + ",isMain:" + isMain);
            return;
        }
        if (parameters.isAudioStarted()) {
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            peerConnectionManager.stopRemoteAudio(parameters.getLabel());
            // If video still runs, the subscription is kept and only the audio attributes turn to
            // muted. Without video, the whole stream is unsubscribed.
            if (parameters.isVideoStarted()) {
                updateRemoteStreamAudioAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal already stopped");
        }
    }

    private void stopRemoteAudioInternal(String userId, String tag) {
        HiCloudLog.d("HiCloudService", "stopRemoteAudioInternal:" + userId + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null || parameters.isLocal()) {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal invalid stream for " + userId + ",tag:" + tag);
            return;
        }
        if (parameters.isAudioStarted()) {
            parameters.setAudioStarted(false);
            parameters.setLocalAudioMuteStatus(true);
            peerConnectionManager.stopRemoteAudio(parameters.getLabel());
            if (parameters.isVideoStarted()) {
                updateRemoteStreamAudioAttributes(parameters, true);
            } else {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteAudioInternal already stopped");
        }
    }

    private void startRemoteDataInternal(String userId, Boolean isMain, String tag) {
        HiCloudLog.d("HiCloudService", "startRemoteDataInternal:" + userId + ",isMain:" + isMain + ",tag:" + tag);
        // This always posts, even when already on the service thread, so the lookup and the
        // data-start flag happen in a later task. A caller cannot see isDataStarted become true
        // when this method returns.
        serviceThread.postRunnable(() -> {
            HiCloudStreamParameters parameters = null;
            // A null isMain selects a pure data channel by tag. A Boolean with a null tag selects
            // the camera or sub stream by role, and a Boolean with a tag selects by tag.
            if (isMain == null) {
                parameters = findUserDataChannelParameters(userId, tag);
            } else {
                if (tag == null) {
                    parameters = this.findUserStreamParameters(userId, isMain.booleanValue());
                } else {
                    parameters = this.findUserStreamParameters(userId, tag);
                }
            }

            if (parameters == null) {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: remote stream not found");
                return;
            }
            if (parameters.isDataStarted()) {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: remote data stream already started");
                return;
            }
            parameters.setDataStarted(true);
            // The data flag is set before the connection check, so a stream that needs no new
            // connection still counts as data-started and is not resubscribed on a repeat call.
            if (needConnecting(parameters)) {
                startSubscribe(parameters, 0);
            } else {
                HiCloudLog.w("HiCloudService", "startRemoteDataInternal: needConnecting is false");
            }
        });
    }

    /**
     * Unlike the start path, this runs on the current thread. Its public callers post to the
     * service thread first.
     */
    private void stopRemoteDataInternal(String userId, Boolean isMain, String tag) {
        HiCloudLog.d("HiCloudService", "stopRemoteDataInternal:" + userId + ",isMain:" + isMain + ",tag:" + tag);
        HiCloudStreamParameters parameters = null;
        if (isMain == null) {
            parameters = findUserDataChannelParameters(userId, tag);
        } else {
            if (tag == null) {
                parameters = this.findUserStreamParameters(userId, isMain.booleanValue());
            } else {
                parameters = this.findUserStreamParameters(userId, tag);
            }
        }
        // Unknown streams and local streams are skipped without a log.
        if (parameters == null || parameters.isLocal()) {
            return;
        }

        HiCloudLog.d("HiCloudService", "stopRemoteDataInternal:" + ",video:" + parameters.isVideoStarted() + ",audio:" + parameters.isAudioStarted());
        if (parameters.isDataStarted()) {
            parameters.setDataStarted(false);
            // The subscription is dropped only when neither audio nor video is still started, so
            // stopping data never cuts off media that is playing.
            if (!parameters.isAudioStarted() && !parameters.isVideoStarted()) {
                unSubscribe(parameters);
            }
        } else {
            HiCloudLog.w("HiCloudService", "stopRemoteDataInternal already stopped");
        }
    }

    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteAudio, The current dualStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, true);
    }

    @Override
    public void muteRemoteAudio(String userId, String tag, boolean mute) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteAudio, The current multiStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, tag);
    }

    @Override
    public void muteRemoteSubAudio(String userId, boolean mute) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "muteRemoteSubAudio, The current dualStream is disabled!");
            return;
        }
        muteRemoteAudio(userId, mute, false);
    }

    private void muteRemoteAudio(String userId, boolean mute, boolean isMain) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteRemoteAudio(userId, mute, isMain));
            return;
        }
        HiCloudLog.d("HiCloudService", "muteRemoteAudio userId:" + userId + ",mute:" + mute + ",isMain:" + isMain);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, isMain);
        // Only audio that is already playing is muted or unmuted. A stream whose audio has not
        // started is ignored, and the request is not remembered for a later start.
        if (parameters == null || !parameters.isAudioStarted()) {
            return;
        }
        // The effective mute is the caller's request OR the global remote mute OR the publisher's
        // own mute. For example, mute=false while muteAllRemote is true still sends true, so one
        // call cannot unmute audio that another source holds muted. The requested value is not
        // stored, so the next call decides afresh.
        boolean changed = (mute || muteAllRemote || parameters.isAudioMute());
        peerConnectionManager.muteRemoteAudio(parameters.getLabel(), changed);
        updateRemoteStreamAudioAttributes(parameters, changed);
    }

    private void muteRemoteAudio(String userId, boolean mute, String tag) {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> muteRemoteAudio(userId, mute, tag));
            return;
        }
        HiCloudLog.d("HiCloudService", "muteRemoteAudio userId:" + userId + ",mute:" + mute + ",tag:" + tag);
        HiCloudStreamParameters parameters = this.findUserStreamParameters(userId, tag);
        if (parameters == null || !parameters.isAudioStarted()) {
            return;
        }
        boolean changed = (mute || muteAllRemote || parameters.isAudioMute());
        peerConnectionManager.muteRemoteAudio(parameters.getLabel(), changed);
        updateRemoteStreamAudioAttributes(parameters, changed);
    }

}
