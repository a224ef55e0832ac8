/*
 * Keeps the mutable state of one published or subscribed stream: enable, mute and start flags,
 * publish and subscribe ids, video layers, per-event timings and the signaling and media states.
 * It also holds three small policies: when a weak network may be reported, a growing retry delay
 * and a count of consecutive frozen-video reports. Each instance gets a random label unless one is
 * passed in. No method is synchronized, so callers must serialize access.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.SystemClock;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase.NetworkQuality;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase.StreamType;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase.VideoFillMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class HiCloudStreamParameters {

    /**
     * Time a change into or out of Vbad must last before setNetQualityLocal reports it.
     */
    private final int WEAK_INTERVAL_MS = 15000;//15s
    /**
     * Retry delay starts at 1000 ms and grows by 2000 while below 5000, giving 1000, 3000, 5000,
     * 5000 and so on.
     */
    private final int REQUEST_DELAY_MIN = 1000;
    private final int REQUEST_DELAY_MAX = 5000;
    private final int REQUEST_DELAY_DELTA = 2000;

    private final List<HiEventTime> timings;
    private final HiCloudStreamState state;
    private boolean renderMirror = false;
    private StreamType mStreamType = StreamType.Camera;
    private boolean mVideoEnable = true;
    private boolean mAudioEnable = true;
    private boolean mDataEnable = true;
    private boolean dataStarted = false;
    private boolean mAudioMute = true;
    private boolean mVideoMute = true;
    private boolean mLocalAudioMuteStatus;
    private boolean mLocalVideoMuteStatus;
    private boolean videoStarted = false;
    private boolean videoPreviewed = false;
    private boolean videoPreviewMute = true;
    private boolean audioStarted = false;
    private final String mLabel;
    private final String mTag;
    private String mPublishId;
    private String subscribeId;
    private List<VideoLayerInfo> videoLayers;
    private boolean mLocal = true;
    private int subscribedLayerIndex;
    private VideoFillMode displayMode;
    private String info = null;
    private ScreenEvent screenEvent = null;
    private NetworkQuality localQuality = NetworkQuality.Unknown;
    /**
     * Long.MAX_VALUE means no report is pending; otherwise it holds the uptime of the last Vbad
     * boundary crossing.
     */
    private long qualityReportTime = Long.MAX_VALUE;
    private int publishLayerIndex;
    private int remoteRequestLayers;
    private int requestDelay;
    private long videoFrozenCount;


    public HiCloudStreamParameters() {
        this.timings = new ArrayList<>();
        this.videoLayers = new ArrayList<>();
        this.subscribedLayerIndex = 0;
        this.displayMode = VideoFillMode.Fill;
        // -1 means no publish layer chosen until the first non-empty layer list arrives.
        this.publishLayerIndex = -1;
        this.remoteRequestLayers = 0;
        this.requestDelay = REQUEST_DELAY_MIN;
        this.state = new HiCloudStreamState();
        this.videoFrozenCount = 0;
        this.mLocalVideoMuteStatus = true;
        this.mLocalAudioMuteStatus = true;
        // Random label, no tag.
        this.mLabel = UUID.randomUUID().toString();
        this.mTag = null;
    }

    public HiCloudStreamParameters(String tag) {
        this.timings = new ArrayList<>();
        this.videoLayers = new ArrayList<>();
        this.subscribedLayerIndex = 0;
        this.displayMode = VideoFillMode.Fill;
        this.publishLayerIndex = -1;
        this.remoteRequestLayers = 0;
        this.requestDelay = REQUEST_DELAY_MIN;
        this.state = new HiCloudStreamState();
        this.videoFrozenCount = 0;
        this.mLocalVideoMuteStatus = true;
        this.mLocalAudioMuteStatus = true;
        this.mLabel = UUID.randomUUID().toString();
        this.mTag = tag;
    }

    public HiCloudStreamParameters(String label, String tag) {
        this.timings = new ArrayList<>();
        this.videoLayers = new ArrayList<>();
        this.subscribedLayerIndex = 0;
        this.displayMode = VideoFillMode.Fill;
        this.publishLayerIndex = -1;
        this.remoteRequestLayers = 0;
        this.requestDelay = REQUEST_DELAY_MIN;
        this.state = new HiCloudStreamState();
        this.videoFrozenCount = 0;
        this.mLocalVideoMuteStatus = true;
        this.mLocalAudioMuteStatus = true;
        this.mLabel = label;
        this.mTag = tag;
    }

    public void setSigState(HiCloudStreamState.Sig state) {
        this.state.sigState = state;
    }

    public HiCloudStreamState.Sig getSigState() {
        return this.state.sigState;
    }

    public void setMediaState(HiCloudStreamState.Media state) {
        this.state.mediaState = state;
    }

    public HiCloudStreamState.Media getMediaState() {
        return this.state.mediaState;
    }

    /**
     * Keeps at most one timing per event, matched by identity; the break leaves the loop right
     * after removal, avoiding a ConcurrentModificationException, and the new timing goes to the
     * end.
     */
    public void setEventTiming(HiEventTime timing) {
        for (HiEventTime time : timings) {
            if (time.event == timing.event) {
                timings.remove(time);
                break;
            }
        }
        timings.add(timing);
    }

    /**
     * Linear search; null when no timing was recorded for the event.
     */
    public HiEventTime getEventTiming(HiCloudEvent event) {
        for (HiEventTime time : timings) {
            if (time.event == event) {
                return time;
            }
        }
        return null;
    }

    public void clearTimings() {
        timings.clear();
    }

    public void setRenderMirror(boolean mirror) {
        renderMirror = mirror;
    }

    public boolean isRenderMirror() {
        return renderMirror;
    }

    public boolean isVideoEnable() {
        return mVideoEnable;
    }

    public void setVideoEnable(boolean videoEnable) {
        this.mVideoEnable = videoEnable;
    }

    public boolean isAudioEnable() {
        return mAudioEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.mAudioEnable = audioEnable;
    }

    public boolean isDataEnable() {
        return mDataEnable;
    }

    public void setDataEnable(boolean dataEnable) {
        this.mDataEnable = dataEnable;
    }

    public boolean isDataStarted() {
        return dataStarted;
    }

    public void setDataStarted(boolean dataStarted) {
        this.dataStarted = dataStarted;
    }

    public boolean isVideoMute() {
        return mVideoMute;
    }

    public void setVideoMute(boolean videoMute) {
        this.mVideoMute = videoMute;
    }

    public boolean isAudioMute() {
        return mAudioMute;
    }

    public void setAudioMute(boolean audioMute) {
        this.mAudioMute = audioMute;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    public boolean isVideoPreviewed() {
        return videoPreviewed;
    }

    public void setVideoPreviewed(boolean videoPreviewed) {
        this.videoPreviewed = videoPreviewed;
        // Previewing and preview mute are kept as opposites.
        setVideoPreviewMute(!videoPreviewed);
    }

    public boolean isVideoPreviewMute() {
        return videoPreviewMute;
    }

    public void setVideoPreviewMute(boolean videoPreviewMute) {
        this.videoPreviewMute = videoPreviewMute;
    }

    public boolean isAudioStarted() {
        return audioStarted;
    }

    public void setAudioStarted(boolean audioStarted) {
        this.audioStarted = audioStarted;
    }

    public boolean isCameraStream() {
        return mStreamType == HiCloudRTCBase.StreamType.Camera;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getTag() {
        return mTag;
    }

    public String getPublishId() {
        return mPublishId;
    }

    public void setPublishId(String publishId) {
        this.mPublishId = publishId;
    }

    public void setSubscribeId(String subscribeId) {
        this.subscribeId = subscribeId;
    }

    public String getSubscribeId() {
        return subscribeId;
    }

    public void setVideoLayers(List<VideoLayerInfo> layers) {
        // Only the first non-empty list sets the publish index, to the last layer, so three layers
        // give index 2; later lists keep whatever index is set.
        if (videoLayers.isEmpty() && !layers.isEmpty()) {
            setPublishLayerIndex(layers.size() - 1);
        }
        this.videoLayers = layers;
    }

    public List<VideoLayerInfo> getVideoLayers() {
        return videoLayers;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public void setLocal(boolean local) {
        this.mLocal = local;
    }

    public void setLocalVideoMuteStatus(boolean videoMute) {
        this.mLocalVideoMuteStatus = videoMute;
    }

    public boolean getLocalVideoMuteStatus() {
        return this.mLocalVideoMuteStatus;
    }

    public void setLocalAudioMuteStatus(boolean audioMute) {
        this.mLocalAudioMuteStatus = audioMute;
    }

    public boolean getLocalAudioMuteStatus() {
        return this.mLocalAudioMuteStatus;
    }

    /**
     * Local streams are never subscribed; a remote one is when audio or video is unmuted both
     * locally and remotely, e.g. video false in both flags suffices even with audio muted.
     */
    public boolean needSubscribe() {
        if (mLocal) {
            return false;
        }
        return (!mLocalAudioMuteStatus && !mAudioMute) | (!mLocalVideoMuteStatus && !mVideoMute);
    }

    public void setSubscribedLayer(int index) {
        subscribedLayerIndex = index;
    }

    public int getSubscribedLayer() {
        return subscribedLayerIndex;
    }

    public void setDisplayMode(VideoFillMode mode) {
        displayMode = mode;
    }

    public VideoFillMode getDisplayMode() {
        return displayMode;
    }

    public void setVideoInfo(String info) {
        this.info = info;
    }

    public String getVideoInfo() {
        return info;
    }

    public void setScreenEvent(ScreenEvent event) {
        screenEvent = event;
    }

    public ScreenEvent getScreenEvent() {
        return screenEvent;
    }

    /**
     * Entering or leaving Vbad starts the timer, while moves between other levels do not; e.g.
     * Good to Vbad at 10000 ms, then a call at 26000 ms gives 16000 > 15000, returns true once and
     * clears the timer. While cleared, uptime minus Long.MAX_VALUE is negative, so it returns
     * false.
     */
    public boolean setNetQualityLocal(HiCloudRTCBase.NetworkQuality quality) {
        if (quality != this.localQuality) {
            if (this.localQuality == NetworkQuality.Vbad || quality == NetworkQuality.Vbad) {
                this.qualityReportTime = SystemClock.uptimeMillis();
            }
            this.localQuality = quality;
        }
        boolean reported = SystemClock.uptimeMillis() - this.qualityReportTime > WEAK_INTERVAL_MS;
        if (reported) {
            this.qualityReportTime = Long.MAX_VALUE;
        }
        return reported;
    }

    public boolean isLocalQualityWeak() {
        return this.localQuality == NetworkQuality.Vbad;
    }

    public HiCloudRTCBase.NetworkQuality getLocalQuality() {
        return localQuality;
    }

    public void clearLocalQuality() {
        this.localQuality = NetworkQuality.Unknown;
        this.qualityReportTime = Long.MAX_VALUE;
    }

    public void setPublishLayerIndex(int index) {
        publishLayerIndex = index;
    }

    public int getPublishLayerIndex() {
        return publishLayerIndex;
    }

    public void setRemoteRequestLayers(int layers) {
        remoteRequestLayers = layers;
    }

    public int getRemoteRequestLayers() {
        return remoteRequestLayers;
    }

    /**
     * Returns the current delay and only then grows it for the next call.
     */
    public int getRequestDelayTime() {
        int time = requestDelay;
        if (requestDelay < REQUEST_DELAY_MAX) {
            requestDelay = time + REQUEST_DELAY_DELTA;
        }
        return time;
    }

    public void resetRequestDelayTime() {
        requestDelay = REQUEST_DELAY_MIN;
    }

    /**
     * Counts consecutive frozen reports; any unfrozen report resets it to zero.
     */
    public void setVideoFrozen(boolean frozen) {
        if (frozen) {
            videoFrozenCount += 1;
        } else {
            videoFrozenCount = 0;
        }
    }

    public long getVideoFrozen() {
        return videoFrozenCount;
    }

    public void setStreamType(StreamType type) {
        mStreamType = type;
    }

    public StreamType getStreamType() {
        return mStreamType;
    }
}
