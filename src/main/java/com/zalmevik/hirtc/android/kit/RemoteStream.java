/*
 * Receiving side of a stream, holding the RTP receivers for audio and video and an optional audio
 * sink. Audio and video start and stop separately through the inherited audioStarted and
 * videoStarted flags. Stopping one media type while the other is still running only disables that
 * type; stopping the last one releases the peer connection. Most entry points post their work to
 * the stream thread, but startRemoteVideo runs on the calling thread.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;

import org.webrtc.AudioSink;
import org.webrtc.AudioTrack;
import org.webrtc.RtpReceiver;

public class RemoteStream extends BaseStream {
    /**
     * Receivers are supplied through setReceiver and cleared when the peer connection is released.
     */
    private RtpReceiver audioReceiver;
    private RtpReceiver videoReceiver;
    private AudioSink audioSink ;
    @Override
    protected HiCloudRTCBase.StreamType getStreamType() {
        return mStreamType;
    }

    private final HiCloudRTCBase.StreamType mStreamType;

    /**
     * isVideo true gives the Camera stream type and false gives Screen.
     */
    RemoteStream(HiCloudThreadHelper streamThread,PeerConnectionFactoryInterface factory, boolean isVideo,String streamId) {
        super(streamThread,factory,streamId,false);
        this.mStreamType = isVideo? HiCloudRTCBase.StreamType.Camera: HiCloudRTCBase.StreamType.Screen;
    }

    RemoteStream(HiCloudThreadHelper streamThread,PeerConnectionFactoryInterface factory, String streamId,HiCloudRTCBase.StreamType type) {
        super(streamThread,factory,streamId,true);
        this.mStreamType = type;
    }

    /**
     * The sink is stored before setAudioSink runs; if no audio track exists yet,
     * setAudioTrackInternal attaches the sink once the track arrives.
     */
    public void startRemoteAudio(AudioSink sink) {
        streamThread.postRunnableIfNeeded(() -> {
            if(!this.audioStarted) {
                this.audioSink = sink;
                this.audioStarted = true;

                this.setAudioEnableInternal(true);
                this.setAudioSink();
            }
        });
    }

    public void stopRemoteAudio() {
        streamThread.postRunnableIfNeeded(this::stopRemoteAudioInternal);
    }

    /**
     * Runs on the calling thread rather than being posted; a receiver that is not set yet makes
     * enableReceiver a no-op.
     */
    public void startRemoteVideo(final HiCloudVideoView renderView) {
        if(!this.videoStarted) {
            this.videoStarted = true;

            this.bindView(renderView);

            this.enableReceiver(true, this.videoReceiver);
            this.setVideoEnabled(true);
        }else{
            HiCloudLog.w(TAG,"startRemoteVideo already started");
        }
    }

    private void setAudioSink(){
        HiCloudLog.d(TAG, "setAudioSink:"+ StringUtil.simplify(mAudioTrack)+",audioSink:"+StringUtil.simplify(audioSink));
        if(mAudioTrack!=null && audioSink!=null) {
            mAudioTrack.addSink(audioSink);
        }
    }

    private void enableReceiver(boolean enable,RtpReceiver receiver){
        HiCloudLog.d(TAG, "enableReceiver:"+enable+",receiver:"+StringUtil.simplify(receiver));
        if(receiver!=null) {
            receiver.enableStream(enable);
        }
    }

    public void stopRemoteVideo() {
        streamThread.postRunnableIfNeeded(this::stopRemoteVideoInternal);
    }

    @Override
    protected boolean isLocalStream() {
        return false;
    }

    /**
     * If video is still running, only the audio is disabled and the sink removed; if not, the
     * whole peer connection is released.
     */
    public void stopRemoteAudioInternal() {
        if(this.audioStarted) {
            this.audioStarted = false;
            if (videoStarted) {
                // media channel stopped
                this.setAudioEnableInternal(false);
                if (mAudioTrack != null && audioSink != null) {
                    mAudioTrack.removeSink(audioSink);
                }
            } else {
                // none channel has media left, dispose peerConnection
                this.releasePeerConnectionInternal();
            }
        }
    }

    /**
     * The renderer is released before the flag is cleared; the track and receiver are only
     * disabled while audio still runs.
     */
    public void stopRemoteVideoInternal() {
        HiCloudLog.d(TAG, "stopRemoteVideo");
        if(videoStarted) {
            releaseRenderInternal();
            this.videoStarted = false;

            if(audioStarted) {
                // media channel stopped
                if(mVideoTrack != null) {
                    mVideoTrack.setEnabled(false);
                    this.enableReceiver(false, this.videoReceiver);
                }
            }else{
                this.releasePeerConnectionInternal();
            }
        }
        HiCloudLog.d(TAG, "stopRemoteVideo done");
    }

    @Override
    public void close() {
        streamThread.postRunnableIfNeeded(()->{
            HiCloudLog.d(TAG,"close remote stream");
            this.stopRemoteVideoInternal();
            this.stopRemoteAudioInternal();
        });
    }

    @Override
    protected void setReceiver(RtpReceiver receiver,boolean video) {
        if(video){
            this.videoReceiver = receiver;
        }else{
            this.audioReceiver = receiver;
        }
    }

    @Override
    public void setAudioTrackInternal(AudioTrack track) {
        super.setAudioTrackInternal(track);
        setAudioSink();
    }

    @Override
    public void setAudioLevelCallbackInternal(int intervalMs) {
        HiCloudLog.d(TAG,"setAudioLevelCallbackInternal, interval:"+intervalMs+",audioReceiver:"+StringUtil.simplify(this.audioReceiver));
        if(this.audioReceiver!=null) {
            this.audioReceiver.setAudioLevelObserver(intervalMs > 0 ? this::audioLevelFeedback : null, intervalMs);
            HiCloudLog.d(TAG, "setAudioLevelCallbackInternal done");
        }
    }

    @Override
    protected void releasePeerConnectionInternal() {
        super.releasePeerConnectionInternal();
        this.audioSink = null;
        this.mVideoTrack = null;
        this.mAudioTrack = null;
        this.videoReceiver = null;
        this.audioReceiver = null;
    }
}
