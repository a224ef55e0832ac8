/*
 * Drives one WebRTC peer connection for a stream, together with its audio and video tracks, the
 * bound render view and an optional app video sink, and reports connection, ICE, SDP, recording,
 * stats and frame events to a BaseStreamEvents listener. Most public methods hand their work to
 * streamThread, and most PCObserver callbacks post back onto it, so the mutable fields are mainly
 * touched on that thread. A typical call order is createPeerConnection, createOffer, setSdp with
 * the produced offer, setRemoteDescription with the answer, and then answerSet, which flushes
 * queued ICE candidates and arms the ICE timeout check. Subclasses supply whether the stream is
 * local, its stream type, closing, and the audio level interval hook.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.MultiVideoViewProxy;
import com.zalmevik.hirtc.android.kit.engine.dataMessage.DataMessageManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Implements RenderEvents so that the bound view can report frame size changes back to this stream
 * through onFrameRendered.
 */
public abstract class BaseStream implements RenderEvents {

  /**
   * Uses the runtime subclass name, so logs show the concrete stream kind.
   */
  protected final String TAG = getClass().getSimpleName();
  /**
   * When true, createPeerConnectionInternal always passes index 0 to the factory.
   */
  public final boolean isMultiStream;
  protected final HiCloudThreadHelper streamThread;
  protected final String pcStreamId;
  protected final PeerConnectionFactoryInterface peerConnectionFactoryInterface;
  /**
   * Holds candidates gathered while the signaling state is not STABLE; answerSet flushes them once
   * the state is STABLE, and releasePeerConnectionInternal drops them.
   */
  private final List<IceCandidate> queuedIceCandidate = new ArrayList<>();
  protected HiCloudVideoViewInner mRender;
  /**
   * True only after mPc.startRecorder returned 0; it blocks a second start and turns
   * stopRecorderInternal into a no-op when false.
   */
  private boolean recording = false;
  protected PeerConnection mPc;
  protected boolean videoStarted = false;
  protected boolean audioStarted = false;
  /**
   * The sdp of the local candidate last recorded as selected. Its removal reports a disconnect and
   * an error, and a different selection during negotiation triggers an ICE-restart offer.
   */
  private String selectCandidateSdp = null;
  /**
   * Mirrors onConnectionChange, is forced to FAILED by the ICE timeout check, and is reset to NEW
   * by createOffer(); getSimpleAudioStats only runs while it is CONNECTED or CONNECTING.
   */
  private PeerConnection.PeerConnectionState pcState = PeerConnection.PeerConnectionState.NEW;
  protected VideoTrack mVideoTrack;
  protected AudioTrack mAudioTrack;
  /**
   * Set once the selected local candidate changes; it is sent as the IceRestart constraint and
   * passed to onLocalDescription, and it is cleared only when a new peer connection is created.
   */
  protected boolean renego = false;
  /**
   * Uptime in ms when video was last enabled; it is 0 while video is disabled or after the render
   * is released, and onFrameRendered reports the time elapsed since it.
   */
  protected long videoStartTime = 0;
  /**
   * Uptime in ms when audio was last enabled; the first-packet delays in onAddTrack are measured
   * from it for both audio and video.
   */
  protected long audioStartTime = 0;
  protected HiCloudRTCBase.StreamType streamType;
  protected DataChannel dataChannel;
  protected BaseStreamEvents events;
  protected DataMessageManager dataMessageManager;
  /** The app's render callback: it gets the frames of the video track beside the view. */
  private VideoSink renderCallback;
  /**
   * Set when an offer is issued on a live peer connection and cleared when an answer is handled;
   * answers arriving while it is false are ignored, and selected-pair changes only act while it is
   * true.
   */
  private boolean isNegotiating = false;
  /**
   * Both codec preferences null means SDPs pass through unchanged; if either is set, local and
   * remote SDPs go through Utils.sdpCodec.
   */
  private String preferredAudioCodec;
  private String preferredVideoCodec;
  /**
   * Posted by answerSet; if ICE is still not CONNECTED when it runs, it marks the stream FAILED
   * and reports an ICE timeout. It is cancelled on ICE CONNECTED, on release and on a
   * selected-pair change during negotiation, and each answerSet replaces it.
   */
  private final Runnable iceCheckRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (mPc != null) {
            HiCloudLog.d(TAG, "ice timeout:" + mPc.iceConnectionState() + identification());
            if (mPc.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
              pcState = PeerConnection.PeerConnectionState.FAILED;
              reportIceTimeout();
            }
          } else {
            HiCloudLog.w(TAG, "check ice status, but no pc");
          }
        }
      };

  /**
   * Only stores its arguments; no peer connection exists until createPeerConnection runs.
   */
  BaseStream(
      HiCloudThreadHelper streamThread,
      PeerConnectionFactoryInterface peerConnectionFactoryInterface,
      String streamId,
      boolean isMulti) {
    this.streamThread = streamThread;
    this.peerConnectionFactoryInterface = peerConnectionFactoryInterface;
    this.pcStreamId = streamId;
    this.isMultiStream = isMulti;
    HiCloudLog.d(TAG, "new stream " + streamId + " " + StringUtil.simplify(this));
  }

  /**
   * Applied on the stream thread, so only SDPs handled after this task runs use the new codecs.
   */
  public void setParameters(String preferredAudioCodec, String preferredVideoCodec) {
    streamThread.postRunnableIfNeeded(
        () -> {
          this.preferredAudioCodec = preferredAudioCodec;
          this.preferredVideoCodec = preferredVideoCodec;
        });
  }

  protected abstract void setAudioLevelCallbackInternal(int interval);

  /**
   * Does nothing without a peer connection; the listener is told the result whether the start
   * succeeded or failed, and a call while already recording only logs.
   */
  public void startRecorder(String recordingPath, int recordingType) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mPc == null) return;
          if (!recording) {
            HiCloudLog.d(
                TAG,
                "startRecorder:" + recordingPath + ",quality:" + recordingType + identification());
            // A return value of 0 from the native recorder counts as success.
            recording = (mPc.startRecorder(recordingPath, recordingType) == 0);
            events.onRecorderStarted(pcStreamId, recording);
            HiCloudLog.d(TAG, "startRecorder:" + recording);
          } else {
            HiCloudLog.w(TAG, "startRecorder already started");
          }
        });
  }

  public void stopRecorder() {
    streamThread.postRunnableIfNeeded(this::stopRecorderInternal);
  }

  /**
   * The listener gets ret == 0 as the success flag, but recording is cleared either way, so a
   * failed stop still allows a new start.
   */
  private void stopRecorderInternal() {
    if (mPc == null) return;
    if (recording) {
      HiCloudLog.d(TAG, "stopRecorder:" + identification());
      int ret = mPc.stopRecorder();
      events.onRecorderStopped(pcStreamId, ret == 0);
      recording = false;
    }
  }

  protected abstract void close();

  public String getStreamId() {
    return pcStreamId;
  }

  public void setEvents(BaseStreamEvents events) {
    this.events = events;
  }

  /**
   * Runs on the caller's thread rather than being posted, and ignores a null view. An inner view
   * is used directly; any other view is wrapped, and it counts as the same render only if the
   * current render is a wrapper already holding that view.
   */
  public void bindView(HiCloudVideoView view) {
    HiCloudLog.d(TAG, "bindView:" + StringUtil.simplify(view) + identification());
    if (view == null) {
      return;
    }
    HiCloudVideoViewInner newRender;
    boolean differentRender;
    if (view instanceof HiCloudVideoViewInner) {
      differentRender = (mRender != view);
      newRender = (HiCloudVideoViewInner) view;
    } else {
      newRender = new HiCloudVideoViewWrapper(view);
      differentRender =
          !(mRender instanceof HiCloudVideoViewWrapper)
              || !((HiCloudVideoViewWrapper) mRender).containContentView(view);
    }

    HiCloudLog.d(
        TAG,
        "bindView, mRender:"
            + StringUtil.simplify(mRender)
            + ",newRender:"
            + StringUtil.simplify(newRender)
            + ",differentRender:"
            + differentRender);
    // For a new render, the old one is detached and released, and then the new one is reset and
    // initialised with the shared EGL context and this stream as its event listener. The stuck
    // interval is 600 for Camera streams and 1200 otherwise. Binding the same view again skips
    // this and only re-attaches the sinks.
    if (differentRender) {
      releaseRenderInternal();
      mRender = newRender;
      mRender.release();
      mRender.init(SharedRuntime.sharedInstance().getRootEglBase().getEglBaseContext(), this);
      mRender.setStuckInterval(getStreamType() == HiCloudRTCBase.StreamType.Camera ? 600 : 1200);
    }
    // If no track is set yet, setVideoTrackInternal attaches the render later.
    bindVideoRenderToTrackInternal();
    HiCloudLog.d(TAG, "bindView:" + StringUtil.simplify(view) + " done");
  }

  public void releasePeerConnection() {
    streamThread.postRunnableIfNeeded(this::releasePeerConnectionInternal);
  }

  /**
   * The render is removed from the track's sinks before teardown; a MultiVideoViewProxy has its
   * view cleared instead of being released.
   */
  protected void releaseRenderInternal() {
    HiCloudLog.d(TAG, "releaseRenderInternal:" + mRender);
    if (mRender != null) {
      if (mVideoTrack != null) {
        mVideoTrack.removeSink(mRender);
      }
      if (mRender instanceof MultiVideoViewProxy) {
        ((MultiVideoViewProxy) mRender).clearVideoView();
      } else {
        mRender.release();
      }
      mRender = null;
    }
    videoStartTime = 0;
    HiCloudLog.d(TAG, "releaseRenderInternal done");
  }

  /**
   * Cancels the pending ICE check first so that it cannot fire against a disposed connection, and
   * it stops recording before dispose so that onRecorderStopped is still reported. The queued
   * candidates and the selected candidate are dropped so that the next connection starts fresh;
   * the tracks and the render are left alone.
   */
  protected void releasePeerConnectionInternal() {
    HiCloudLog.d(TAG, "releasePeerConnectionInternal mPc:" + mPc);
    streamThread.removeCallback(iceCheckRunnable);
    if (mPc != null) {
      stopRecorderInternal();
      mPc.dispose();
      mPc = null;
    }
    queuedIceCandidate.clear();
    selectCandidateSdp = null;
    HiCloudLog.d(TAG, "releasePeerConnectionInternal done");
  }

  protected void releaseVideoTrackInternal() {
    if (mVideoTrack != null) {
      mVideoTrack.dispose();
      mVideoTrack = null;
    }
  }

  protected void releaseAudioTrackInternal() {
    if (mAudioTrack != null) {
      mAudioTrack.dispose();
      mAudioTrack = null;
    }
    audioStartTime = 0;
  }

  /**
   * Always delivers on the stream thread. A null report is replaced by an empty one stamped with
   * System.currentTimeMillis(). A remote stream whose render yields stuck data gets a
   * "video-stuck" entry, and every report gets a "stream-status" entry, each keyed by its type
   * with an id suffixed by the stream id.
   */
  private void reportStatistics(RTCStatsReport report, HiCloudRTCStatsReport callback) {
    streamThread.postRunnable(
        () -> {
          RTCStatsReport statsReport = report;
          if (statsReport == null) {
            Map<String, RTCStats> emptyStats = new HashMap<>();
            statsReport = new RTCStatsReport(System.currentTimeMillis(), emptyStats);
          }
          Map<String, ?> videoStuck = null;
          if (mRender != null) {
            videoStuck = mRender.getVideoStuck();
          }
          if (!isLocalStream() && videoStuck != null) {
            Map<String, Object> value = new HashMap<>(videoStuck);
            RTCStats stuck =
                new RTCStats(
                    (long) statsReport.getTimestampUs(), "video-stuck", "VideoStuck_" + pcStreamId, value);
            statsReport.getStatsMap().put("video-stuck", stuck);
          }
          Map<String, Object> status = new HashMap<>();
          status.put("remote", !isLocalStream());
          // A mute flag is true when the track is absent or disabled; for example, no video track
          // gives videoMute true.
          status.put("videoMute", (mVideoTrack == null || !mVideoTrack.enabled()));
          status.put("audioMute", (mAudioTrack == null || !mAudioTrack.enabled()));
          RTCStats stats =
              new RTCStats(
                  (long) statsReport.getTimestampUs(), "stream-status", "StreamStatus_" + pcStreamId, status);
          statsReport.getStatsMap().put("stream-status", stats);
          callback.onStatsDelivered(statsReport);
        });
  }

  /**
   * Without a peer connection the callback still gets a report holding only the added status
   * entries. Full stats pass through reportStatistics, and simple audio stats are forwarded
   * unchanged on the stream thread.
   */
  public void getStatistics(HiCloudRTCStatsReport callback) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mPc == null) {
            reportStatistics(null, callback);
            return;
          }
          RTCStatsCollectorCallback statsCollectorCallback =
              new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport report) {
                  reportStatistics(report, callback);
                }

                @Override
                public void onSimpleAudioStatsDelivered(RTCStatsReport report) {
                  streamThread.postRunnable(() -> callback.onSimpleAudioStatsDelivered(report));
                }
              };
          mPc.getStats(statsCollectorCallback);
        });
  }

  /**
   * When there is no connection, or the state is not CONNECTED or CONNECTING, the request is
   * dropped and the callback is never called.
   */
  public void getSimpleAudioStats(RTCStatsCollectorCallback callback) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mPc != null
              && (pcState == PeerConnection.PeerConnectionState.CONNECTED
                  || pcState == PeerConnection.PeerConnectionState.CONNECTING)) {
            mPc.getSimpleAudioStats(callback);
          }
        });
  }

  public void createPeerConnection() {
    streamThread.postRunnableIfNeeded(this::createPeerConnectionInternal);
  }

  /**
   * Does nothing if a connection already exists; a new one starts with renego cleared. For
   * example, a remote stream or any multi stream gets index 0, and so does a local single Camera
   * stream.
   */
  protected void createPeerConnectionInternal() {
    HiCloudLog.d(TAG, "createPeerConnectionInternal isMultiStream:" + isMultiStream);
    if (mPc == null) {
      renego = false;
      PCObserver pcObserver = new PCObserver();
      int admIndex = 0;
      if (!isMultiStream && getStreamType() != HiCloudRTCBase.StreamType.Camera && isLocalStream()) {
        // Local single streams other than the camera are created with mode 1
        admIndex = 1;
      }
      mPc = peerConnectionFactoryInterface.createPeerConnection(pcObserver, admIndex);
    }
    HiCloudLog.d(TAG, "createPeerConnectionInternal done:" + mPc);
  }

  public void setAudioEnabled(boolean enabled) {
    streamThread.postRunnableIfNeeded(() -> setAudioEnableInternal(enabled));
  }

  /**
   * The track is toggled only when its current state differs (the XOR). The start time is updated
   * even without a track, so later first-packet delays count from this call.
   */
  protected void setAudioEnableInternal(boolean enabled) {
    HiCloudLog.d(TAG, "setAudioEnableInternal " + enabled);
    if (mAudioTrack != null) {
      if (mAudioTrack.enabled() ^ enabled) mAudioTrack.setEnabled(enabled);
    }
    if (enabled) {
      audioStartTime = SystemClock.uptimeMillis();
    } else {
      audioStartTime = 0;
    }
  }

  /**
   * Only affects the render: mute pauses it, and unmute calls disableFpsReduction; the track is
   * untouched, and with no render it is a no-op.
   */
  public void muteVideoPreview(boolean mute) {
    HiCloudLog.d(TAG, "muteVideoPreview " + mute);
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mRender != null) {
            if (mute) {
              mRender.pauseVideo();
            } else {
              mRender.disableFpsReduction();
            }
          }
        });
  }

  /**
   * Same pattern as audio: each enable resets videoStartTime, so the frame timing after
   * re-enabling counts from the latest enable.
   */
  public void setVideoEnabled(boolean enabled) {
    HiCloudLog.d(TAG, "setVideoEnabled " + enabled);
    streamThread.postRunnableIfNeeded(
        new Runnable() {
          @Override
          public void run() {
            if (mVideoTrack != null) {
              if (mVideoTrack.enabled() ^ enabled) mVideoTrack.setEnabled(enabled);
            }
            if (enabled) {
              videoStartTime = SystemClock.uptimeMillis();
            } else {
              videoStartTime = 0;
            }
          }
        });
  }

  /**
   * Not posted; it swaps in the track and attaches the current sinks to it.
   */
  public void setVideoTrackInternal(VideoTrack track) {
    HiCloudLog.d(TAG, "setVideoTrackInternal");
    mVideoTrack = track;
    bindVideoRenderToTrackInternal();
  }

  /**
   * Attaches the render and the app callback to the current track, skipping whichever is absent;
   * it is shared by bindView, setVideoTrackInternal and setRenderCallback.
   */
  protected void bindVideoRenderToTrackInternal() {
    HiCloudLog.d(
        TAG,
        "bindVideoRenderToTrackInternal: video track "
            + StringUtil.simplify(mVideoTrack)
            + ",mRender:"
            + StringUtil.simplify(mRender));
    if (mRender != null) {
      if (mVideoTrack != null) {
        mVideoTrack.addSink(mRender);
      }
    }
    if (mVideoTrack != null && renderCallback != null) {
      mVideoTrack.addSink(renderCallback);
    }
  }

  /**
   * The old callback is removed from the current track before the swap; a null sink leaves only
   * the render attached.
   */
  public void setRenderCallback(VideoSink sink) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mVideoTrack != null && renderCallback != null) {
            mVideoTrack.removeSink(renderCallback);
          }
          renderCallback = sink;
          bindVideoRenderToTrackInternal();
        });
  }

  public PeerConnection.PeerConnectionState getPcState() {
    return pcState;
  }

  /**
   * Expects a non-null track, as enabled() is called directly; the start time is only set when the
   * track is already enabled.
   */
  public void setAudioTrackInternal(AudioTrack audioTrack) {
    mAudioTrack = audioTrack;
    if (mAudioTrack.enabled()) {
      audioStartTime = SystemClock.uptimeMillis();
    }
  }

  /**
   * Null tracks and tracks that are neither video nor audio are ignored.
   */
  public void setTrack(MediaStreamTrack track) {
    if (track != null) {
      if (track instanceof VideoTrack) {
        setVideoTrackInternal((VideoTrack) track);
      } else if (track instanceof AudioTrack) {
        setAudioTrackInternal((AudioTrack) track);
      }
    }
  }

  public void setViewMode(HiCloudRTCBase.VideoFillMode mode) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mRender != null) {
            mRender.setScalingMode(mode);
          }
        });
  }

  public void setViewMirror(boolean mirror) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (mRender != null) {
            mRender.setMirror(mirror);
          }
        });
  }

  protected abstract boolean isLocalStream();

  protected abstract HiCloudRTCBase.StreamType getStreamType();

  /**
   * A hook for subclasses that does nothing by default; onAddTrack passes true for video
   * receivers.
   */
  protected void setReceiver(RtpReceiver receiver, boolean isVideo) {}

  /**
   * Requests both audio and video without simulcast. pcState is reset on the caller's thread at
   * once, while the offer itself is built on the stream thread.
   */
  public void createOffer() {
    createOffer(true, true, 0);
    pcState = PeerConnection.PeerConnectionState.NEW;
  }

  /**
   * Re-posts itself when called off the stream thread, so the subclass hook always runs on that
   * thread.
   */
  public void setSimpleAudioInterval(int interval) {
    if (!streamThread.isCurrent()) {
      streamThread.postRunnable(() -> setSimpleAudioInterval(interval));
    } else {
      setAudioLevelCallbackInternal(interval);
    }
  }

  /**
   * All constraints are mandatory, and IceRestart mirrors renego. The simulcast key is added only
   * for a positive count: 3 gives "3", and 0 omits it. Without a connection nothing is sent and
   * isNegotiating stays unchanged; otherwise it is set as soon as the request is issued, before
   * the offer arrives.
   */
  protected void createOffer(boolean recvAudio, boolean recvVideo, int simulcastLayer) {
    HiCloudLog.d(
        TAG, "create offer receive v:" + recvVideo + " a:" + recvAudio + identification());
    streamThread.postRunnableIfNeeded(
        () -> {
          MediaConstraints mediaConstraints = new MediaConstraints();
          mediaConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(recvAudio)));
          mediaConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(recvVideo)));
          mediaConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("IceRestart", String.valueOf(renego)));
          if (simulcastLayer > 0) {
            mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(
                    "googNumSimulcastLayers", String.valueOf(simulcastLayer)));
          }
          HiCloudLog.d(TAG, "create offer with layer:" + simulcastLayer + ",renego:" + renego);
          if (mPc != null) {
            mPc.createOffer(new StreamSdpObserver(this, false), mediaConstraints);
            isNegotiating = true;
          }
        });
  }

  /**
   * The string is always treated as an ANSWER and codec-rewritten. isNegotiating is cleared even
   * when the connection is gone, so a second answer to the same offer is rejected.
   */
  public void setRemoteDescription(final SdpObserver observer, final String answer) {
    streamThread.postRunnableIfNeeded(
        new Runnable() {
          @Override
          public void run() {
            if (isNegotiating) {
              SessionDescription sdp =
                  new SessionDescription(
                      SessionDescription.Type.ANSWER,
                      sdpCodec(answer, preferredAudioCodec, preferredVideoCodec));
              if (mPc != null) {
                mPc.setRemoteDescription(observer, sdp);
                HiCloudLog.d(TAG, "setRemoteDescription:" + sdp.toString());
              }
              isNegotiating = false;
            } else {
              HiCloudLog.e(TAG, "setAnswer ignored due to not in negotiating state");
            }
          }
        });
  }

  /**
   * Only when both preferences are null is the SDP returned as is; otherwise Utils.sdpCodec
   * receives both values, either of which may be null.
   */
  private String sdpCodec(String sdp, String audioCodec, String videoCodec) {
    if (audioCodec == null && videoCodec == null) {
      return sdp;
    }
    return Utils.sdpCodec(sdp, audioCodec, videoCodec);
  }

  /**
   * 设置本端sdp, sdp需要进行修改
   *
   * @param observer 用于接收本端sdp返回结果的observer
   * @param sdpDescription 待设置的本端sdp
   */
  public void setSdp(final SdpObserver observer, final SessionDescription sdpDescription) {
    streamThread.postRunnableIfNeeded(
        () -> {
          // The listener gets the same rewritten description that is then applied locally, so the
          // signalled and applied SDPs match; without a connection, neither happens.
          SessionDescription fixProfileSdp =
              new SessionDescription(
                  sdpDescription.type,
                  Utils.resizeSsrc(
                      sdpCodec(
                          sdpDescription.description,
                          this.preferredAudioCodec,
                          this.preferredVideoCodec)));
          if (mPc != null) {
            HiCloudLog.d(
                TAG,
                "Set local SDP from "
                    + fixProfileSdp.type
                    + ",sdp:"
                    + fixProfileSdp.description.length()
                    + ",mPc:"
                    + StringUtil.simplify(mPc));
            if (events != null) {
              events.onLocalDescription(pcStreamId, fixProfileSdp, renego);
            }
            mPc.setLocalDescription(observer, fixProfileSdp);
          }
        });
  }

  /**
   * Must follow applying the answer: it releases the candidates held back during negotiation and
   * starts the ICE check.
   */
  public void answerSet() {
    streamThread.postRunnableIfNeeded(
        () -> {
          HiCloudLog.d(TAG, "answerSet:" + identification());
          if (mPc == null) return;
          // If the state is not yet STABLE, the queued candidates stay queued until another
          // answerSet.
          if (getSignalingState() == PeerConnection.SignalingState.STABLE) {
            for (IceCandidate iceCandidate : queuedIceCandidate) {
              reportIceCandidate(iceCandidate);
            }
            queuedIceCandidate.clear();
          }

          // Report an ICE timeout if the connection is not established within 10 seconds.
          if (mPc.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
            // Removing first keeps a single pending check, so a repeated answerSet restarts the
            // window.
            streamThread.removeCallback(iceCheckRunnable);
            streamThread.postRunnableDelayed(iceCheckRunnable, 10000);
          }
        });
  }

  /**
   * Called by subclasses to forward an audio level together with this stream's id.
   */
  protected void audioLevelFeedback(int simpleAudioStats) {
    if (events != null) {
      events.onSimpleAudioStats(getStreamId(), simpleAudioStats);
    }
  }

  /**
   * The description is only logged; the listener receives just the stream id through
   * onPeerConnectionError.
   */
  public void reportSdpError(String description) {
    streamThread.postRunnableIfNeeded(() -> reportPeerConnectionError(description));
  }

  private void reportIceCandidate(IceCandidate iceCandidate) {
    if (events != null) {
      events.onIceCandidate(iceCandidate, pcStreamId);
    }
  }

  private void reportPeerConnectionConnected() {
    if (events != null) {
      events.onConnected(pcStreamId);
    }
  }

  private void reportPeerConnectionDisconnected() {
    if (events != null) {
      events.onIceDisconnected(pcStreamId);
    }
  }

  /**
   * For example, a remote Camera stream "s1" yields "[s1:remote:Camera]".
   */
  protected String identification() {
    return "[" + pcStreamId + ":" + (isLocalStream() ? "local" : "remote") + ":" + getStreamType() + "]";
  }

  /**
   * Reports CLOSED when there is no connection, so candidates arriving then are queued, not
   * reported.
   */
  private PeerConnection.SignalingState getSignalingState() {
    return mPc != null ? mPc.signalingState() : PeerConnection.SignalingState.CLOSED;
  }

  private void reportPeerConnectionError(String error) {
    HiCloudLog.e(TAG, "reportPeerConnectionError: " + error + identification());
    if (events != null) {
      events.onPeerConnectionError(pcStreamId);
    }
  }

  private void reportPeerConnectionClosed() {
    if (events != null) {
      events.onPeerConnectionClosed(pcStreamId);
    }
  }

  private void reportIceTimeout() {
    if (events != null) {
      events.onIceTimeout(pcStreamId);
    }
  }

  /**
   * Posted to the stream thread. The elapsed time is the current uptime minus videoStartTime:
   * video enabled at 5000 ms and a frame at 5300 ms gives 300, and with videoStartTime at 0 it
   * equals the whole uptime.
   */
  @Override
  public void onFrameRendered(
      int oldWidth, int oldHeight, int oldRotation, int newWidth, int newHeight, int newRotation) {
    streamThread.postRunnableIfNeeded(
        () -> {
          if (events != null) {
            boolean localStream = isLocalStream();
            // Treated as the first frame only when the old frame size is 0x0.
            boolean isFirstFrame = oldWidth == 0 && oldHeight == 0;
            events.onFrameResolutionChanged(
                pcStreamId,
                localStream,
                getStreamType(),
                isFirstFrame,
                newWidth,
                newHeight,
                newRotation,
                SystemClock.uptimeMillis() - videoStartTime);
          }
        });
  }

  /**
   * Layout changes of the view are ignored.
   */
  @Override
  public void onViewChanged(int layoutWidth, int layoutHeight) {}

  /**
   * Receives callbacks on threads owned by the WebRTC library. The ones that touch shared state
   * mostly repost to streamThread, but onAddTrack sets the track and the receiver on the calling
   * thread.
   */
  private class PCObserver implements PeerConnection.Observer {

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      streamThread.postRunnable(
          () -> {
            HiCloudLog.d(
                TAG,
                "onIceCandidate, state:"
                    + getSignalingState()
                    + ",candidate:"
                    + candidate
                    + identification());
            if (getSignalingState() == PeerConnection.SignalingState.STABLE) {
              reportIceCandidate(candidate);
            } else {
              queuedIceCandidate.add(candidate);
            }
          });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
      if (candidates == null || candidates.length <= 0) {
        HiCloudLog.d(TAG, "onIceCandidatesRemoved wrong parameter");
        return;
      }
      streamThread.postRunnable(
          () -> {
            HiCloudLog.d(
                TAG, "onIceCandidatesRemoved, candidates:" + Arrays.toString(candidates) + identification());
            for (IceCandidate candidate : candidates) {
              if (selectCandidateSdp != null && TextUtils.equals(candidate.sdp, selectCandidateSdp)) {
                reportPeerConnectionDisconnected();
                reportPeerConnectionError(selectCandidateSdp + " removed");
                break;
              }
            }
          });
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
      if (event == null || event.local == null) {
        HiCloudLog.w(TAG, "onSelectedCandidatePairChanged invalid event" + identification());
        return;
      }
      streamThread.postRunnable(
          () -> {
            if (isNegotiating) {
              // After a short delay, renegotiate if the selected local candidate has changed.
              streamThread.removeCallback(iceCheckRunnable);
              streamThread.postRunnableDelayed(
                  () -> {
                    if (selectCandidateSdp != null
                        && !TextUtils.equals(event.local.sdp, selectCandidateSdp)) {
                      renego = true;
                      createOffer();
                    }
                    selectCandidateSdp = event.local.sdp;
                    HiCloudLog.d(
                        TAG,
                        "onSelectedCandidatePairChanged, renego:"
                            + renego
                            + ","
                            + selectCandidateSdp
                            + identification());
                  },
                  1000);
            }
          });
    }

    @Override
    public void onSignalingChange(final PeerConnection.SignalingState newState) {
      streamThread.postRunnable(
          () -> HiCloudLog.d(TAG, "SignalingState: " + newState + identification()));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      streamThread.postRunnable(
          () -> {
            HiCloudLog.d(TAG, "IceConnectionState: " + newState + identification());
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
              streamThread.removeCallback(iceCheckRunnable);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
              reportPeerConnectionDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            }
          });
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
      streamThread.postRunnable(
          () -> {
            pcState = newState;
            HiCloudLog.d(TAG, "PeerConnectionState: " + newState + identification());
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
              reportPeerConnectionConnected();
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
              reportPeerConnectionDisconnected();
            } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
              reportPeerConnectionError(PeerConnection.PeerConnectionState.FAILED.toString());
            } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
              reportPeerConnectionClosed();
            }
          });
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      HiCloudLog.d(TAG, "IceGatheringState: " + newState + identification());
      if (newState == PeerConnection.IceGatheringState.COMPLETE) {}
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      HiCloudLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onAddStream(MediaStream stream) {
      boolean isRemote = !isLocalStream();
      HiCloudLog.w(
          TAG, "onAddStream: remote = " + isRemote + ",video tracks:" + stream.videoTracks.size());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
      HiCloudLog.w(TAG, "onRemoveStream");
    }

    /**
     * Incoming channels are only observed for logging. Binary messages are dropped, and text is
     * decoded as UTF-8 and logged, not passed to dataMessageManager.
     */
    @Override
    public void onDataChannel(DataChannel dc) {
      HiCloudLog.d(TAG, "New Data channel " + dc.label());
      dc.registerObserver(
          new DataChannel.Observer() {
            public void onBufferedAmountChange(long previousAmount) {
              HiCloudLog.d(
                  TAG,
                  "Data channel buffered amount changed: " + dc.label() + ": " + dc.state());
            }

            public void onStateChange() {
              HiCloudLog.d(TAG, "Data channel state changed: " + dc.label() + ": " + dc.state());
            }

            public void onMessage(final DataChannel.Buffer buffer) {
              if (buffer.binary) {
                HiCloudLog.d(TAG, "Received binary msg over " + dc);
                return;
              }
              ByteBuffer data = buffer.data;
              final byte[] bytes = new byte[data.capacity()];
              data.get(bytes);
              String strData = new String(bytes, Charset.forName("UTF-8"));
              HiCloudLog.d(TAG, "Got msg: " + strData + " over " + dc);
            }
          });
    }

    @Override
    public void onRenegotiationNeeded() {}

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
      HiCloudLog.i(
          TAG,
          "onAddTrack:"
              + StringUtil.simplify(receiver)
              + ",mediaStreams:"
              + mediaStreams.length);
      if (receiver == null) {
        return;
      }
      receiver.SetObserver(
          (type) -> {
            // Both kinds are measured from audioStartTime: audio enabled at 10000 ms and the first
            // video packet at 10450 ms gives 450.
            long delay = SystemClock.uptimeMillis() - audioStartTime;
            switch (type) {
              case MEDIA_TYPE_AUDIO:
                if (events != null) {
                  events.onReceiveFirstAudioPacket(pcStreamId, delay);
                }
                break;
              case MEDIA_TYPE_VIDEO:
                if (events != null) {
                  events.onReceiveFirstVideoPacket(pcStreamId, delay);
                }
                break;
            }
          });
      MediaStreamTrack track = receiver.track();
      HiCloudLog.d(TAG, "track:" + StringUtil.simplify(track));
      if (track != null) {
        setTrack(track);
        setReceiver(receiver, (track instanceof VideoTrack));
      }
    }
  }
}
