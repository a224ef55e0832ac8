/*
 * Runs a local outgoing WebRTC stream: it builds a video source from a capturer and an audio
 * source, wraps them in tracks, attaches the tracks to RTP senders on a peer connection, and tunes
 * the senders' encoding parameters. Public methods hand their work to streamThread through
 * postRunnableIfNeeded, so the media objects are changed from that thread. The videoStarted and
 * audioStarted flags are shared state: stopping one side releases the whole peer connection only
 * when the other side is not running, and otherwise detaches only its own track. Tracks reach the
 * senders from either direction, when media starts after createPeerConnection or when
 * createPeerConnection runs after media has started. Video encoding parameters are applied once
 * the capturer reports its capture width through the callback passed to initCapture.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.dataMessage.DataMessageManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

public class LocalStream extends BaseStream {
    /**
     * These suffixes are appended to the stream id to form track ids, so a stream id "abc" gives
     * the tracks "abca0" and "abcv0".
     */
    public final static String AUDIO_TRACK_ID = "a0";
    public final static String VIDEO_TRACK_ID = "v0";

    private HiCloudCapture mVideoCapturer;
    private VideoSource mVideoSource;
    private RtpSender mVideoSender;
    private RtpSender mAudioSender;
    private AudioSource mAudioSource;
    /**
     * Per-layer encoding settings used by the capture-size callback in multi-stream mode and by
     * createOffer; releasing video capture clears them.
     */
    private List<VideoEncodingParameter> mEncodingParameter;
    private final HiCloudRTCBase.StreamType mStreamType;
    /**
     * Count of leading encodings left active; with the initial 0, every layer is set inactive
     * until setMaxEncodedLayer raises it.
     */
    private int encodingLayer = 0;


    LocalStream(HiCloudThreadHelper looper, PeerConnectionFactoryInterface factory, String id, HiCloudRTCBase.StreamType type) {
        // This constructor also sets the inherited streamType, which the multi-stream startCapture
        // path reads; a null id is replaced by a random UUID.
        super(looper, factory, id == null ? UUID.randomUUID().toString() : id, true);
        streamType = type;
        mStreamType = type;
    }

    LocalStream(HiCloudThreadHelper looper, PeerConnectionFactoryInterface factory, boolean isCamera, String id) {
        super(looper, factory, id == null ? UUID.randomUUID().toString() : id, false);
        mStreamType = isCamera ? HiCloudRTCBase.StreamType.Camera : HiCloudRTCBase.StreamType.Screen;
    }

    @Override
    protected HiCloudRTCBase.StreamType getStreamType() {
        return mStreamType;
    }

    /**
     * Every video source this class creates gets this processor at creation, so the piped
     * processors added below act on captured frames.
     */
    private final HiCloudVideoProcessor videoProcessor = new HiCloudVideoProcessor();

    public void setWorkingProcessor(PipedVideoProcessor processor) {
        streamThread.postRunnableIfNeeded(() -> videoProcessor.addWorkingProcessor(processor));
    }

    public void removeWorkingProcessor(PipedVideoProcessor processor) {
        streamThread.postRunnableIfNeeded(() -> videoProcessor.removeWorkingProcessor(processor));
    }

    /**
     * Unlike the neighbouring setters, this one runs on the calling thread instead of being posted
     * to streamThread.
     */
    public void setPostProcessSink(VideoSink sink) {
        videoProcessor.setPostProcessSink(sink);
    }

    public void setVideoEncodeParameters(List<VideoEncodingParameter> params) {
        streamThread.postRunnableIfNeeded(() -> {
            // The capture width is needed to turn each layer's target width into a scale factor.
            VideoSpatialParameter capture = HiCloudConfiguration.sharedInstance().getCaptureParameters(getStreamType());
            // Without configured capture parameters, the default widths used by startCapture apply.
            int width = capture != null ? capture.width
                    : (getStreamType() == HiCloudRTCBase.StreamType.Camera ? 1280 : 1920);
            setVideoEncodeParametersInternal(width, params);
        });
    }

    /**
     * Applies fixed limits of 40 and 30 kbps, which become 40000 and 30000 bps on every audio
     * encoding.
     */
    public void setAudioEncodeParameters() {
        streamThread.postRunnableIfNeeded(new Runnable() {
            @Override
            public void run() {
                setAudioEncodeParametersInternal(40, 30);
            }
        });
    }

    /**
     * Returns early while the sender has no encodings yet; a null kbps value becomes a null bps
     * value, which leaves that bound unset.
     */
    private void setAudioEncodeParametersInternal(Integer maxBitrateKbps, Integer minBitrateKbps) {
        if (mAudioSender != null) {
            RtpParameters parameters = mAudioSender.getParameters();
            if (parameters.encodings.size() == 0) {
                HiCloudLog.w(TAG, "RtpParameters are not ready.");
                return;
            }
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                HiCloudLog.d(TAG, "max audio bitrate:" + encoding.maxBitrateBps + ",min audio bitrate:" + encoding.minBitrateBps);
                encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
                encoding.minBitrateBps = minBitrateKbps == null ? null : minBitrateKbps * 1000;
            }
            if (!mAudioSender.setParameters(parameters)) {
                HiCloudLog.e(TAG, "mAudioSender setParameters failed.");
            }
            HiCloudLog.d(TAG, "Configured max audio bitrate to: " + maxBitrateKbps + ",minBitrateKbps:" + minBitrateKbps);
        } else {
            HiCloudLog.d(TAG, "No mAudioSender");
        }
    }

    /**
     * The list must have exactly one entry per sender encoding, matched by index; on a size
     * mismatch, a missing sender or no encodings, only a log line results.
     */
    private void setVideoEncodeParametersInternal(final int captureWidth, List<VideoEncodingParameter> parameters) {
        if (mVideoSender != null) {
            RtpParameters rtpParameters = mVideoSender.getParameters();
            int size = rtpParameters.encodings.size();
            if (size == 0) {
                HiCloudLog.w(TAG, "RtpParameters are not ready.");
                return;
            }
            if (size == parameters.size()) {
                HiCloudLog.d(TAG, "video encoding layers: " + size + ", cap:" + captureWidth);
                for (int i = 0; i < rtpParameters.encodings.size(); i++) {
                    RtpParameters.Encoding encoding = rtpParameters.encodings.get(i);
                    VideoEncodingParameter param = parameters.get(i);
                    encoding.maxBitrateBps = param.maxBitrate;
                    encoding.minBitrateBps = param.minBitrate;
                    encoding.maxFramerate = param.videoParameter.fps;
                    encoding.encoderType = param.encoderType;
                    // static enc max layer
                    encoding.active = i < encodingLayer;
                    // Example: capture width 1280 and layer width 320 give scaleResolutionDownBy
                    // 4.0; a layer width of 0 or wider than the capture leaves that encoding's
                    // previous scale unchanged.
                    if (captureWidth >= param.videoParameter.width && param.videoParameter.width != 0) {
                        encoding.scaleResolutionDownBy = (double) captureWidth / param.videoParameter.width;
                        HiCloudLog.d(TAG, "video encoding scale:" + i + " -> " + encoding.scaleResolutionDownBy + ",parameter:" + param);
                    } else {
                        HiCloudLog.w(TAG, "wrong encoding parameters, capture width:" + captureWidth + ",encoding width:" + param.videoParameter.width);
                    }
                }
                if (!mVideoSender.setParameters(rtpParameters)) {
                    HiCloudLog.e(TAG, "RtpSender.setParameters failed.");
                }
            } else {
                HiCloudLog.w(TAG, "wrong encoding parameter size: set to " + parameters.size() + ", system require:" + size);
            }
        } else {
            HiCloudLog.w(TAG, "No RtpSender");
        }
    }

    /**
     * Returns true only when it created a new track, which needs an existing source; the caller
     * uses false to rebind the renderer to the current track instead.
     */
    private boolean createVideoTrackInternal() {
        if (mVideoTrack == null && mVideoSource != null) {
            mVideoTrack = peerConnectionFactoryInterface.createVideoTrack(getStreamId() + VIDEO_TRACK_ID, mVideoSource);
            setVideoTrackInternal(mVideoTrack);
            HiCloudLog.d(TAG, "localVideoTrack:" + StringUtil.simplify(mVideoTrack));
            return true;
        }
        return false;
    }

    /**
     * Passing the same capturer again skips all setup and only handles start; the video source is
     * created once and reused by later capturers, with its screencast flag taken from the first
     * capturer.
     */
    private void createVideoSourceInternal(HiCloudCapture capturer, String context, final boolean start) {
        HiCloudLog.d(TAG, "createVideoSourceInternal:capturer:" + capturer + ",start:" + start);
        if (capturer != null) {
            final boolean newCapture = mVideoCapturer != capturer;
            if (newCapture) {
                // A previous capturer is stopped and disposed before the new one takes its place.
                stopCapture();
                if (mVideoSource == null) {
                    mVideoSource = peerConnectionFactoryInterface.createVideoSource(capturer.isScreenCast());
                    mVideoSource.setVideoProcessor(videoProcessor);
                }
                // When the capturer reports its size, multi-stream mode uses the stored per-layer
                // settings if any exist; otherwise the configured settings for this stream type
                // are applied at that width.
                capturer.initCapture(mVideoSource.getCapturerObserver(), (width, height) -> {
                    if (isMultiStream && mEncodingParameter != null && !mEncodingParameter.isEmpty()) {
                        setVideoEncodeParametersInternal(width, mEncodingParameter);
                    } else {
                        List<VideoEncodingParameter> parameters = HiCloudConfiguration.sharedInstance().getEncodingParameters(getStreamType());
                        setVideoEncodeParametersInternal(width, parameters);
                    }
                });
                mVideoCapturer = capturer;
                if (!createVideoTrackInternal()) {
                    bindVideoRenderToTrackInternal();
                }
            }
            if (start) {
                // A second start with the same capturer while video runs is ignored, but a new
                // capturer is always started.
                if (videoStarted && !newCapture) {
                    HiCloudLog.w(TAG, "duplicated start local video");
                } else {
                    if (isMultiStream) {
                        startCapture(capturer, context, streamType);
                    } else {
                        startCapture(capturer);
                    }
                    bindVideoTrackToSender();
                }
            }
        }
    }

    private void createAudioTrackInternal() {
        if (mAudioTrack == null && mAudioSource != null) {
            setAudioTrackInternal(peerConnectionFactoryInterface.createAudioTrack(getStreamId() + AUDIO_TRACK_ID, mAudioSource));
        }
    }

    /**
     * The audio source is created only once; with start set the track is also enabled and attached
     * to the audio sender, otherwise it only exists.
     */
    private void createAudioSourceInternal(boolean start) {
        HiCloudLog.d(TAG, "createAudioSourceInternal start:" + start + " " + StringUtil.simplify(mAudioSource) + " " + StringUtil.simplify(mAudioTrack) + " " + StringUtil.simplify(mPc));
        if (mAudioSource == null) {
            mAudioSource = peerConnectionFactoryInterface.createAudioSource(getStreamType());
        }
        createAudioTrackInternal();
        if (start) {
            bindAudioTrackToSender();
        }
    }

    /**
     * The message goes out on the data channel and through the manager that createPeerConnection
     * sets up.
     */
    public void sendDataChannel(final ByteBuffer data, final byte messageType, final long serialNumber) {
        streamThread.postRunnableIfNeeded(() -> dataMessageManager.sendDataMessage(data, messageType, serialNumber, dataChannel));
    }

    @Override
    public void createPeerConnection() {
        // Order matters: the connection must exist before senders can be made, and media already
        // started before the connection existed is attached here.
        streamThread.postRunnableIfNeeded(new Runnable() {
            @Override
            public void run() {
                // create PeerConnection
                createPeerConnectionInternal();
                // add video sender
                createVideoSenderIfNeeded();
                if (videoStarted) {
                    bindVideoTrackToSender();
                }
                // add audio sender
                createAudioSenderIfNeeded();
                if (audioStarted) {
                    bindAudioTrackToSender();
                }
                // add the data channel that sendDataChannel hands its messages to
                if (dataChannel == null && mPc != null) {
                    dataChannel = mPc.createDataChannel(getStreamId(), new DataChannel.Init());
                    dataMessageManager = new DataMessageManager(null);
                }
            }
        });
    }

    /**
     * Creates the sender at most once per connection; without a peer connection nothing happens.
     */
    private void createVideoSenderIfNeeded() {
        HiCloudLog.d(TAG, "createVideoSenderIfNeeded mVideoSender:" + StringUtil.simplify(mVideoSender)
                + ",mPc:" + StringUtil.simplify(mPc));
        if (mVideoSender == null && mPc != null) {
            mVideoSender = mPc.createSender("video", getStreamId());
            HiCloudLog.d(TAG, "createVideoSender successful");
        }
    }

    private void createAudioSenderIfNeeded() {
        HiCloudLog.d(TAG, "createAudioSenderIfNeeded mAudioSender:" + StringUtil.simplify(mAudioSender) + ",mPc:" + StringUtil.simplify(mPc));
        if (mAudioSender == null && mPc != null) {
            mAudioSender = mPc.createSender("audio", getStreamId());
            HiCloudLog.d(TAG, "createAudioSender successful");
        }
    }

    /**
     * The track is created first in case a source exists but the track was released; false tells
     * setTrack not to take ownership of the track.
     */
    private void bindVideoTrackToSender() {
        HiCloudLog.d(TAG, "bindVideoTrackToSender mVideoTrack:" + StringUtil.simplify(mVideoTrack) + ",mVideoSender:" + StringUtil.simplify(mVideoSender));
        createVideoTrackInternal();// in case
        if (mVideoTrack != null && mVideoSender != null) {
            mVideoSender.setTrack(mVideoTrack, false);
        }
    }

    /**
     * Besides attaching the track, this also marks audio as enabled.
     */
    private void bindAudioTrackToSender() {
        HiCloudLog.d(TAG, "bindAudioTrackToSender mAudioTrack:" + StringUtil.simplify(mAudioTrack) + ",mAudioSender:" + StringUtil.simplify(mAudioSender));
        createAudioTrackInternal();// in case
        setAudioEnabled(true);
        if (mAudioTrack != null && mAudioSender != null) {
            mAudioSender.setTrack(mAudioTrack, false);
        }
    }

    /**
     * The stored value also governs later calls of setVideoEncodeParametersInternal; for example
     * max 2 with three encodings keeps layers 0 and 1 active and turns off layer 2.
     */
    public void setMaxEncodedLayer(int max) {
        streamThread.postRunnableIfNeeded(() -> {
            HiCloudLog.d(TAG, "setMaxEncodedLayer: " + encodingLayer + "->" + max + ",sender:"
                    + StringUtil.simplify(mVideoSender)
                    + identification());
            encodingLayer = max;
            if (mVideoSender != null) {
                RtpParameters parameters = mVideoSender.getParameters();
                for (int i = 0; i < parameters.encodings.size(); i++) {
                    RtpParameters.Encoding encoding = parameters.encodings.get(i);
                    encoding.active = i < max;
                }
                mVideoSender.setParameters(parameters);
            }
        });
    }

    /**
     * Muting detaches the track from the sender instead of disabling it; the checks skip setTrack
     * when the sender already holds the wanted state.
     */
    public void muteLocalVideo(final boolean mute) {
        streamThread.postRunnableIfNeeded(new Runnable() {
            @Override
            public void run() {
                if (mVideoTrack != null && mVideoSender != null) {
                    if (mute && mVideoSender.track() != null) {
                        HiCloudLog.d(TAG, "muteLocalVideo true");
                        mVideoSender.setTrack(null, false);
                    } else if (!mute && mVideoSender.track() != mVideoTrack) {
                        HiCloudLog.d(TAG, "muteLocalVideo false");
                        mVideoSender.setTrack(mVideoTrack, false);
                    }
                }
            }
        });
    }

    /**
     * Unlike video, audio calls setTrack on every request without checking the sender's current
     * track.
     */
    public void muteLocalAudio(final boolean mute) {
        streamThread.postRunnableIfNeeded(new Runnable() {
            @Override
            public void run() {
                if (mAudioTrack != null && mAudioSender != null) {
                    if (mute) {
                        mAudioSender.setTrack(null, false);
                    } else {
                        mAudioSender.setTrack(mAudioTrack, false);
                    }
                }
            }
        });
    }

    /**
     * Start local video
     *
     * @param capture The HiCloudCapture sets a video source like camera or  video file.
     * @param view    The HiCloudVideoView for displaying local video.
     */
    public void startLocalPreview(final HiCloudCapture capture, final HiCloudVideoView view) {
        HiCloudLog.d(TAG, "startLocalPreview: " + getStreamId());
        streamThread.postRunnableIfNeeded(() -> {
            processMediaStream(capture);
            bindView(view);
        });
    }

    /**
     * Start local video
     *
     * @param capture The HiCloudCapture sets a video source like camera or  video file.
     * @param view    The HiCloudVideoView for displaying local video.
     * @param context The capture context used to start multi-stream capture.
     */
    public void startLocalPreview(final HiCloudCapture capture, final HiCloudVideoView view, final String context, final HiCloudRTCBase.StreamType streamType) {
        HiCloudLog.d(TAG, "startLocalPreview: " + getStreamId());
        streamThread.postRunnableIfNeeded(() -> {
            processMediaStream(capture, context, streamType);
            bindView(view);
        });
    }

    /**
     * The first call builds the video source, starts capture and creates the audio source without
     * attaching it; later calls only restart capture, and never for a screencast capturer.
     */
    private void processMediaStream(HiCloudCapture capture) {
        HiCloudLog.d(TAG, "processMediaStream: videoStarted:" + videoStarted);
        if (!videoStarted) {
            createVideoSourceInternal(capture, null, true);
            if (!audioStarted) {
                createAudioSourceInternal(false);
            }
            videoStarted = true;
            HiCloudLog.d(TAG, "processMediaStream: done");
        } else {
            if (!capture.isScreenCast()) {
                startCapture(capture);
            }
        }
        setVideoEnabled(true);
    }

    /**
     * Same flow as the single-stream version, but capture settings are looked up by context and
     * stream type.
     */
    private void processMediaStream(HiCloudCapture capture, String context, HiCloudRTCBase.StreamType streamType) {
        HiCloudLog.d(TAG, "processMediaStream: videoStarted:" + videoStarted + ", tag:" + context + ", StreamType:" + streamType);
        if (!videoStarted) {
            createVideoSourceInternal(capture, context, true);
            if (!audioStarted) {
                createAudioSourceInternal(false);
            }
            videoStarted = true;
            HiCloudLog.d(TAG, "processMediaStream: done");
        } else {
            if (!capture.isScreenCast()) {
                startCapture(capture, context, streamType);
            }
        }
        setVideoEnabled(true);
    }

    /**
     * Without configured parameters, a camera captures at 1280x720 and anything else at 1920x1080,
     * both at 15 fps; setVideoEncodeParameters assumes the same widths.
     */
    private void startCapture(HiCloudCapture capture) {
        VideoSpatialParameter param = HiCloudConfiguration.sharedInstance().getCaptureParameters(getStreamType());
        if (param != null) {
            capture.startCapture(param.width, param.height, param.fps);
        } else {
            // set default param
            if (getStreamType() == HiCloudRTCBase.StreamType.Camera) {
                capture.startCapture(1280, 720, 15);
            } else {
                capture.startCapture(1920, 1080, 15);
            }
        }
    }

    /**
     * The configuration lookup uses the given stream type, while the fallback size depends on this
     * stream's own type.
     */
    private void startCapture(HiCloudCapture capture, String context, HiCloudRTCBase.StreamType streamType) {
        VideoSpatialParameter param = HiCloudConfiguration.sharedInstance().getCaptureParameters(context, streamType);
        if (param != null) {
            HiCloudLog.d(TAG, "startMultiStreamCapture:" + param);
            capture.startCapture(param.width, param.height, param.fps);
        } else {
            // set default param for multi-stream
            if (getStreamType() == HiCloudRTCBase.StreamType.Camera) {
                capture.startCapture(1280, 720, 15);
            } else {
                capture.startCapture(1920, 1080, 15);
            }
        }
    }


    /**
     * Stop local video
     */
    public void stopLocalPreview() {
        HiCloudLog.d(TAG, "stopLocalPreview");
        streamThread.postRunnableIfNeeded(this::releaseRenderInternal);
    }

    /**
     * Release local video capture
     */
    public void releaseVideoCapture() {
        HiCloudLog.d(TAG, "releaseVideoCapture");
        streamThread.postRunnableIfNeeded(this::releaseVideoCaptureInternal);
    }

    /**
     * Start local audio.
     */
    public void startLocalAudio(HiCloudCapture capturer) {
        streamThread.postRunnableIfNeeded(new Runnable() {
            @Override
            public void run() {
                HiCloudLog.d(TAG, "startLocalAudio:" + audioStarted);
                if (audioStarted) {
                    setAudioEnableInternal(true);
                } else {
                    if (!videoStarted) {
                        createVideoSourceInternal(capturer, null, false);
                    }
                    createAudioSourceInternal(true);
                    audioStarted = true;
                    HiCloudLog.d(TAG, "startLocalAudio done:" + StringUtil.simplify(mAudioSource) + " " + StringUtil.simplify(mAudioTrack)
                            + " " + StringUtil.simplify(mPc));
                }
            }
        });
    }

    public void stopLocalAudio() {
        streamThread.postRunnableIfNeeded(this::stopAudioInternal);
    }

    /**
     * When audio is not running the whole peer connection goes; otherwise only the video track is
     * detached so audio keeps flowing. encodingLayer is reset even when video never started.
     */
    private void releaseVideoCaptureInternal() {
        HiCloudLog.d(TAG, "releaseVideoCapture, videoStarted:" + videoStarted + identification());
        if (videoStarted) {
            if (!audioStarted) {
                releasePeerConnectionInternal();
            } else {
                releaseVideoTrackInternal();
            }
            releaseLocalVideoInternal();
            videoStarted = false;
            mEncodingParameter = null;
        }
        encodingLayer = 0;
        HiCloudLog.d(TAG, "releaseVideoCapture done");
    }

    /**
     * Mirrors releaseVideoCaptureInternal: the connection is released only when video is not
     * running, and audioStartTime is reset to 0.
     */
    private void stopAudioInternal() {
        if (!videoStarted) {
            releasePeerConnectionInternal();
        } else {
            releaseAudioTrackInternal();
        }
        releaseLocalAudioInternal();
        audioStarted = false;
        audioStartTime = 0;
        HiCloudLog.d(TAG, "stopLocalAudio:" + StringUtil.simplify(mAudioSource) + " " + StringUtil.simplify(mAudioTrack)
                + " " + StringUtil.simplify(mPc));
    }

    /**
     * Clearing mVideoCapturer makes createVideoSourceInternal treat the next capturer, even the
     * same object, as new.
     */
    private void stopCapture() {
        if (mVideoCapturer != null) {
            mVideoCapturer.stopCapture();
            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }
    }

    /**
     * The capturer is stopped before the source it feeds is disposed.
     */
    private void releaseLocalVideoInternal() {
        stopCapture();
        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
    }

    private void releaseLocalAudioInternal() {
        HiCloudLog.d(TAG, "releaseLocalAudioInternal");
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
    }

    /**
     * Stored layer settings win; otherwise the configured ones for this stream type are used and
     * kept, and their count sets the number of layers in the offer.
     */
    @Override
    public void createOffer() {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        if (mEncodingParameter == null || mEncodingParameter.isEmpty()) {
            mEncodingParameter = config.getEncodingParameters(getStreamType());
        }
        createOffer(false, false, mEncodingParameter.size());
    }


    @Override
    public void close() {
        HiCloudLog.d(TAG, "Close local stream");
        // Audio is stopped first while videoStarted is still true, so only the audio track is
        // detached; the video release then finds audio stopped and releases the peer connection.
        streamThread.postRunnableIfNeeded(() -> {
            stopAudioInternal();
            releaseRenderInternal();
            releaseVideoCaptureInternal();
        });
    }

    /**
     * Tracks and senders belong to the released connection, so their references are cleared and
     * the next createPeerConnection and media start build new ones.
     */
    @Override
    protected void releasePeerConnectionInternal() {
        super.releasePeerConnectionInternal();
        mVideoTrack = null;
        mAudioTrack = null;
        mVideoSender = null;
        mAudioSender = null;
        dataChannel = null;
    }

    @Override
    protected void releaseVideoTrackInternal() {
        // The track is detached from the sender before the base class releases it.
        HiCloudLog.d(TAG, "releaseVideoTrackInternal:" + StringUtil.simplify(mVideoSender) + ",mVideoTrack:" + StringUtil.simplify(mVideoTrack));
        if (mVideoSender != null && mVideoTrack != null) {
            mVideoSender.setTrack(null, false);
        }
        super.releaseVideoTrackInternal();
        if (mPc != null) {
        }
    }

    @Override
    protected void releaseAudioTrackInternal() {
        HiCloudLog.d(TAG, "releaseAudioTrackInternal:" + StringUtil.simplify(mAudioSender) + ",mAudioTrack:" + StringUtil.simplify(mAudioTrack));
        if (mAudioSender != null && mAudioTrack != null) {
            mAudioSender.setTrack(null, false);
        }
        super.releaseAudioTrackInternal();
    }

    /**
     * A positive level registers audioLevelFeedback with that value as the interval; zero or less
     * removes the observer.
     */
    @Override
    protected void setAudioLevelCallbackInternal(int level) {
        if (mAudioSender != null) {
            mAudioSender.setAudioLevelObserver(
                    level > 0 ? this::audioLevelFeedback : null, level);
        }
        HiCloudLog.d(TAG, "setAudioLevelCallbackInternal, mAudioSender:" + StringUtil.simplify(mAudioSender) + ",interval:" + level);
    }

    /**
     * Not posted to streamThread; the value is read later by the capture-size callback and
     * createOffer.
     */
    public void setEncodingParameters(List<VideoEncodingParameter> parameters) {
        mEncodingParameter = parameters;
    }

    @Override
    protected boolean isLocalStream() {
        return true;
    }
}
