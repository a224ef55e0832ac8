package com.zalmevik.hirtc.android.kit;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandlerV2;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCStats;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.logreport.LogReportConst;
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiCloudService extends IHiCloudRTCEngine
        implements IHiCloudRTCEngineV2, HiCloudRoomCallback, SignalingEvents, BaseStreamEvents, HiCloudNetworkMonitor.NetworkCallBack,
        HiCloudStatistics.StatisticsHook, ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback, AudioRecordStateCallback,
        HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler,
        PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {
    private HiCloudRTCEventHandler eventHandler;
    private HiCloudRTCEventHandlerV2 eventHandlerV2;

    private final HiCloudThreadHelper serviceThread;
    private final PeerConnectionManager peerConnectionManager;

    private final HiCloudStatistics hiCloudStatistics;
    private final HiCloudSignalingClient signalingClient;
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
    private final HashMap<String, AudioInspireInfo> audioInspireInfoMap = new HashMap<>();
    private final LocalAudioInfo localUserAudioInfo = new LocalAudioInfo();

    boolean enableNotifyLocalUserSpeaking = true;

    private int rttSignaling;

    private boolean isMultiStreamMode;
    private boolean cameraSwitching;

    private int updateNetMode(HiCloudRTCBase.NetworkType type) {
        // Any type not listed maps to 0.
        int netType = 0;
        switch (type) {
            case ETHERNET:
                netType = 1;
                break;
            case WIFI:
                netType = 2;
                break;
            case Cellular_3G:
                netType = 3;
                break;
            case Cellular_4G:
                netType = 4;
                break;
            case Cellular_5G:
                netType = 5;
                break;
            default:
                netType = 0;
                break;
        }

        return netType;
    }

    //*********************************Statistic part Begin***************************************
    private long getStreamStartTime(HiCloudStreamParameters parameters) {
        long additionTime = 0;
        // Uses the PUBLISH response time for local streams and the SUBSCRIBE response time for
        // remote ones, or 0 when none was recorded.
        HiEventTime publishEventTime = parameters.getEventTiming(parameters.isLocal() ? HiCloudEvent.PUBLISH : HiCloudEvent.SUBSCRIBE);
        if (publishEventTime != null) {
            additionTime = publishEventTime.responseTime;
        }
        return additionTime;
    }

    @Override
    public void getStatistics() {
        // This re-posts itself so that streamInfos is only walked on the service thread.
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(this::getStatistics);
            return;
        }

        for (HiCloudStreamInfo streamInfo : streamInfos) {
            List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
            for (HiCloudStreamParameters parameters : streamParameters) {
                boolean isCameraStream = parameters.isCameraStream();
                String label = parameters.getLabel();
                // A stream is kept if it is local with a label and a publishId, or remote with a
                // subscribeId. The remote case does not require a label.
                if ((TextUtils.isEmpty(label) || !parameters.isLocal() || TextUtils.isEmpty(parameters.getPublishId()))
                        && (parameters.isLocal() || TextUtils.isEmpty(parameters.getSubscribeId()))) {
                    continue;
                }

                HiCloudRTCStatsReport statsReport = hiCloudStatistics.prepareStatistics(streamInfo.getUserId(), label, isCameraStream);
                // Local streams report their publish layer and remote ones their subscribed layer.
                // The start time is 0 when no response was recorded.
                statsReport.setContextInfo(parameters.getPublishId(), parameters.isLocal() ? parameters.getPublishLayerIndex() : parameters.getSubscribedLayer(), parameters.getVideoLayers(), getStreamStartTime(parameters));
                statsReport.updateMuteStatus(parameters.isVideoMute(), parameters.isAudioMute());
                peerConnectionManager.getStats(label, statsReport);
            }
        }
    }

    @Override
    public void getSimpleAudioStats() {
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(this::getSimpleAudioStats);
            return;
        }

        for (HiCloudStreamInfo streamInfo : streamInfos) {
            List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
            for (HiCloudStreamParameters parameters : streamParameters) {
                String userId = streamInfo.getUserId();
                boolean isCameraStream = parameters.isCameraStream();
                String label = parameters.getLabel();
                boolean isLocal = parameters.isLocal();
                // Only labelled camera streams with audio on are polled. Local streams are checked
                // against the local mute flag, remote ones against the remote mute flag.
                if (TextUtils.isEmpty(label) || !isCameraStream || (isLocal && parameters.getLocalAudioMuteStatus())
                        || (!isLocal && parameters.isAudioMute())) {
                    continue;
                }

                HiCloudRTCStatsReport statsReport = hiCloudStatistics.prepareStatistics(userId, label, isCameraStream);
                peerConnectionManager.getSimpleAudioStats(label, statsReport);
            }
        }
    }

    @Override
    public void onStatistics(HiCloudRTCStats statistics) {
        // This is always posted, even from the service thread. It is dropped if the room has been
        // left by the time it runs.
        serviceThread.postRunnable(
                () -> {
                    if (!isRoomEntered()) {
                        return;
                    }

                    // rtt is replaced by the signaling round-trip time before listeners see the
                    // statistics.
                    statistics.rtt = rttSignaling;
                    HiCloudRTCEventHandler handler = eventHandler;
                    if (handler != null) {
                        handler.onRTCStatistics(statistics);
                    }

                    for (HiCloudRTCStats.HiCloudRTCLocalStatistics localStatistics : statistics.localStatistics) {
                        boolean streamIsMain = localStatistics.streamType == HiCloudRTCBase.VideoStreamType.Main;
                        HiCloudStreamParameters parameters = findLocalStreamParameters(streamIsMain);

                        if (parameters == null) {
                            continue;
                        }

                        String userId = localStatistics.userId;
                        if (localStatistics.audioFirstSentTime > 0) {
                            HiEventTime hiEventTime = parameters.getEventTiming(HiCloudEvent.UN_MUTE_AUDIO);
                            if (hiEventTime != null) {
                                // This is the time from the unmute request to the first sent
                                // audio. Nothing is reported when no UN_MUTE_AUDIO timing was
                                // recorded.
                                long audioElapsedTime = localStatistics.audioFirstSentTime - hiEventTime.requestTime;
                                logReportEvent(parameters.getPublishId(), "-1", "7", audioElapsedTime,
                                        streamIsMain, -1, -1, false, false);
                            } else {
                                HiCloudLog.w("HiCloudService", "no audio request time recorded");
                            }
                        }
                        if (localStatistics.videoFirstSentTime > 0) {
                            HiEventTime hiEventTime = parameters.getEventTiming(HiCloudEvent.UN_MUTE_VIDEO);
                            if (hiEventTime != null) {
                                long videoElapsedTime = localStatistics.videoFirstSentTime - hiEventTime.requestTime;
                                logReportEvent(parameters.getPublishId(), "-1", "7", videoElapsedTime,
                                        streamIsMain, parameters.getVideoLayers().size(), parameters.getPublishLayerIndex(), true, false);
                            } else {
                                HiCloudLog.w("HiCloudService", "no video request time recorded");
                            }
                        }
                        long oldValue = parameters.getVideoFrozen();
                        // Capture counts as frozen only when video is not muted and the capture
                        // frame rate is 0.
                        parameters.setVideoFrozen(!localStatistics.videoMute && localStatistics.captureFrameRate == 0);
                        int videoMonitorInterval = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_si");
                        // The frozen value times m_si is compared with 10000 ms, so a report fires
                        // only when the threshold is crossed, in either direction. For example,
                        // with m_si 2000 the frozen report fires when the value goes from 4 to 5.
                        if ((oldValue * videoMonitorInterval < 10000L)
                                && parameters.getVideoFrozen() * videoMonitorInterval >= 10000L) {
                            reportVideoCaptureFrozen(streamIsMain, true);
                        } else if (oldValue * videoMonitorInterval >= 10000L
                                && parameters.getVideoFrozen() * videoMonitorInterval < 10000L) {
                            reportVideoCaptureFrozen(streamIsMain, false);
                        }

                        // Only published streams (layer index 0 or more) with local video on push
                        // quality to signaling.
                        if (parameters.getPublishLayerIndex() >= 0 && !parameters.getLocalVideoMuteStatus()) {
                            // Signaling is updated only when setNetQualityLocal returns true.
                            if (parameters.setNetQualityLocal(localStatistics.quality)) {
                                HiCloudLog.d("HiCloudService", "onStatistics upload weak:" + parameters.isLocalQualityWeak() + " for " + streamIsMain);
                                signalingClient.updateNetStatus(getLocalUserId(), parameters.getPublishId(), true);
                            }
                        }
                    }

                    for (HiCloudRTCStats.HiCloudRTCRemoteStatistics remoteStatistics : statistics.remoteStatistics) {
                        boolean streamIsMain = remoteStatistics.streamType == HiCloudRTCBase.VideoStreamType.Main;
                        HiCloudStreamParameters parameters = findUserStreamParameters(remoteStatistics.userId, streamIsMain);
                        // Remote quality is ignored while video is muted on either side.
                        if (parameters == null || parameters.isVideoMute() || parameters.getLocalVideoMuteStatus()) {
                            continue;
                        }


                        String userId = remoteStatistics.userId;
                        if (parameters.setNetQualityLocal(remoteStatistics.quality)) {
                            HiCloudLog.d("HiCloudService", "onStatistics download weak:" + parameters.isLocalQualityWeak() + " for " +
                                    remoteStatistics.userId + ",isMain:" + streamIsMain + ",remote.quality:" + remoteStatistics.quality
                                    + ",res:" + remoteStatistics.width + "x" + remoteStatistics.height + "@fps " + remoteStatistics.receiveFps
                                    + ",videoBitrate:" + remoteStatistics.videoBitrate);
                            onStreamNetQuality(userId, streamIsMain, false, remoteStatistics.quality);
                        }
                    }
                }
        );
    }

    @Override
    public void onSimpleAudioStatsReport(String pcStreamId, double audioLevel) {
        // Maps the audio level to a volume value and tracks which stream is the current speaker
        if (!serviceThread.isCurrent()) {
            serviceThread.postRunnable(() -> onSimpleAudioStatsReport(pcStreamId, audioLevel));
            return;
        }

        // Only camera streams are tracked, and only while the room is entered.
        HiCloudStreamParameters parameters = findStreamParametersByPcStreamId(pcStreamId);
        if (parameters == null || parameters.getStreamType() != HiCloudRTCBase.StreamType.Camera || !isRoomEntered()) {
            return;
        }

        int svi = HiCloudConfiguration.sharedInstance().getIntegerParameter("m_svi");
        String userId = findUserByPcStreamId(pcStreamId);
        String tag = parameters.getTag();
        String inspireStreamId = "";
        // Finds the stream currently marked inspired. The id stays empty when there is none.
        for (Map.Entry<String, AudioInspireInfo> entry : audioInspireInfoMap.entrySet()) {
            String key = entry.getKey();
            AudioInspireInfo info = entry.getValue();
            if (info.isInspired) {
                inspireStreamId = key;
            }
        }

        int[] volumeMap = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9,
                9, 9, 9, 9, 9};
        // audioLevel is scaled to the 16-bit sample range before bucketing. For example, 0.5 gives
        // 16383.5, which is bucket 16, and volumeMap[16] = 7 gives volume 70.
        double internalAudioLevel = audioLevel * 32767.0;
        int i = (int) Math.floor(internalAudioLevel / 1000);
        if (i >= 33) {
            i = 32;
        } else if (i < 0) {
            i = 0;
        }

        int currentVolume;
        // Below 1000 the volume is level/100, so 0..9. From bucket 1 up it is volumeMap times 10,
        // so 10..90. A level of 950 therefore maps to 9, which already counts as sound against the
        // threshold of 8.
        if (i < 1) {
            currentVolume = (int) Math.floor(internalAudioLevel / 100);
        } else {
            currentVolume = volumeMap[i] * 10;
        }

        AudioInspireInfo inspireInfo = audioInspireInfoMap.get(pcStreamId);
        if (inspireInfo == null) {
            inspireInfo = new AudioInspireInfo();
            audioInspireInfoMap.put(pcStreamId, inspireInfo);
        }
        inspireInfo.volume = currentVolume;

        boolean bReport = false;
        boolean bInspire = false;
        // A stream counts as sounding above 8. Once a run has started, quiet samples still add to
        // audioContinueTime, so short pauses don't break it. Only more than 1500 ms of silence
        // resets the run.
        if (currentVolume > 8) {
            inspireInfo.audioContinueTime += svi;
            inspireInfo.audioMuteTime = 0;
        } else {
            inspireInfo.audioMuteTime += svi;
            if (inspireInfo.audioContinueTime > 0) {
                inspireInfo.audioContinueTime += svi;
            }
        }

        // Reports go out only while this stream is the speaker or when it has just lost or gained
        // the role. Samples from other streams update their own entry without reporting.
        if (inspireInfo.isInspired) {
            bReport = true;
            if (inspireInfo.audioMuteTime > 1500) {
                bReport = true;
                inspireInfo.isInspired = false;
                inspireInfo.audioMuteTime = 0;
                inspireInfo.audioContinueTime = 0;
                inspireStreamId = "";
                HiCloudLog.d("HiCloudService", "uninspired user:" + userId + ", streamId:" + pcStreamId);
            }
        } else {
            if (inspireInfo.audioMuteTime > 1500) {
                inspireInfo.audioContinueTime = 0;
            }
        }

        // A stream becomes the speaker only when no other stream holds the role and its run
        // exceeds 2000 ms. This keeps at most one entry inspired at a time.
        if (TextUtils.isEmpty(inspireStreamId) && inspireInfo.audioContinueTime > 2000) {
            bReport = true;
            bInspire = true;
            inspireStreamId = pcStreamId;
            inspireInfo.isInspired = true;
            inspireInfo.audioMuteTime = 0;
            HiCloudLog.d("HiCloudService", "inspire user:" + userId + ", streamId:" + pcStreamId);
        }

        if (bReport) {
            int totalVolume = 0;
            List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos = new ArrayList<>();
            AudioInspireInfo curInspiredInfo = null;
            int volume = 0;

            // When the speaker was just dropped, the stream with the longest run over 2000 ms
            // takes over. If none qualifies, userId and tag keep the values of the stream that
            // sent this sample.
            boolean bFindInspired = TextUtils.isEmpty(inspireStreamId);
            int longestAudioTime = 0;
            for (Map.Entry<String, AudioInspireInfo> entry : audioInspireInfoMap.entrySet()) {
                String curPcStreamId = entry.getKey();
                String curUserId = findUserByPcStreamId(curPcStreamId);
                HiCloudStreamParameters curParameters = findStreamParametersByPcStreamId(curPcStreamId);
                // Entries whose stream parameters are no longer found are left out of the report.
                // They stay in the map until removeInspireInfo removes them.
                if (curParameters == null) {
                    continue;
                }
                AudioInspireInfo info = entry.getValue();
                totalVolume += info.volume;
                HiCloudRTCBase.AudioVolumeInfo audioVolumeInfo = new HiCloudRTCBase.AudioVolumeInfo();
                audioVolumeInfo.volume = info.volume;
                audioVolumeInfo.userId = curUserId;
                audioVolumeInfo.tag = curParameters.getTag();
                volumeInfos.add(audioVolumeInfo);

                if (bFindInspired) {
                    if (info.audioContinueTime > 2000 && info.audioContinueTime > longestAudioTime) {
                        longestAudioTime = info.audioContinueTime;
                        userId = curUserId;
                        tag = curParameters.getTag();
                        volume = info.volume;
                        inspireStreamId = curPcStreamId;
                        curInspiredInfo = info;
                    }
                } else if (info.isInspired) {
                    volume = info.volume;
                }
            }

            if (curInspiredInfo != null) {
                bInspire = true;
                curInspiredInfo.isInspired = true;
                volume = curInspiredInfo.volume;
            }
            reportUserVolume(volumeInfos, totalVolume, userId, tag);

            if (bInspire) {
                HiCloudLog.d("HiCloudService", "inspireStream:" + inspireStreamId + "userId:" + userId + ",tag:" + tag +
                        ",volume:" + volume + ",totalVolume:" + totalVolume + ",userSize:" + volumeInfos.size());
            }
        }
    }

    private void removeInspireInfo(String pcStreamId) {
        // An empty id is ignored.
        if (TextUtils.isEmpty(pcStreamId)) {
            return;
        }
        AudioInspireInfo inspireInfo = audioInspireInfoMap.remove(pcStreamId);
        HiCloudLog.d("HiCloudService", "removeInspireInfo:" + pcStreamId + ",inspireInfo:" + inspireInfo);
    }

    private void clearInspired(String pcStreamId) {
        AudioInspireInfo inspireInfo = audioInspireInfoMap.get(pcStreamId);
        if (inspireInfo != null && inspireInfo.isInspired) {
            inspireInfo.isInspired = false;
            inspireInfo.audioMuteTime = 0;
            inspireInfo.audioContinueTime = 0;
            List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos = new ArrayList<>();
            // An empty list with total 0 and an empty userId tells listeners there is no current
            // speaker.
            reportUserVolume(volumeInfos, 0, "", "");
        }
    }

    private void reportUserVolume(List<HiCloudRTCBase.AudioVolumeInfo> volumeInfos, int totalVolume,
                                  String userId, String tag) {
        // The handler is read into a local once, so the null check and the call see the same
        // object.
        HiCloudRTCEventHandler handler = eventHandler;
        if (handler != null) {
            handler.onUserAudioVolume(volumeInfos, totalVolume, userId);
        }
        HiCloudRTCEventHandlerV2 handlerV2 = eventHandlerV2;
        if (handlerV2 != null) {
            handlerV2.onUserAudioVolume(volumeInfos, totalVolume, userId, tag);
        }
    }

    private void notifyLocalUserSpeaking(byte[] data, int size, int bytesPerSample) {
        int[] volumeMap = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9,
                9, 9, 9, 9, 9};
        int currentVolume = 0;
        int value;

        HiCloudStreamParameters parameters = findLocalStreamParameters(true);
        if (parameters == null) {
            return;
        }

        boolean bMute = parameters.getLocalAudioMuteStatus();
        // When bMute is false, all timing is reset and the notification is re-armed. This limits
        // onLocalUserSpeaking to one call per muted period.
        if (!bMute) {
            localUserAudioInfo.audioMuteStartTime = 0;
            localUserAudioInfo.audioUpdateTime = 0;
            localUserAudioInfo.audioSpeakStartTime = 0;
            localUserAudioInfo.audioSpeakingTime = 0;
            enableNotifyLocalUserSpeaking = true;
        } else {
            // Any other sample size returns without touching the timers.
            if (bytesPerSample == 2) {
                value = Utils.maxAbsValueW16(data, size);
            } else if (bytesPerSample == 4) {
                value = Utils.maxAbsValueW32(data, size);
            } else {
                return;
            }

            // value/1000 is integer division. A peak of 1999 gives bucket 1 and volume 10, which
            // is not above the threshold of 10, so a peak of at least 2000 is needed to count as
            // speech.
            int i = (int) Math.floor(value / 1000);
            if (i >= 33) {
                i = 32;
            } else if (i < 0) {
                i = 0;
            }

            if (i < 1) {
                currentVolume = (int) Math.floor(value / 100);
            } else {
                currentVolume = volumeMap[i] * 10;
            }
        }

        long currentTime = SystemClock.uptimeMillis();
        localUserAudioInfo.audioUpdateTime = currentTime;

        if (bMute && enableNotifyLocalUserSpeaking) {
            if (currentVolume > 10) {
                if (localUserAudioInfo.audioSpeakStartTime == 0) {
                    localUserAudioInfo.audioSpeakStartTime = currentTime;
                }
                localUserAudioInfo.audioSpeakingTime = currentTime;
                localUserAudioInfo.audioMuteStartTime = 0;
            } else {
                if (localUserAudioInfo.audioMuteStartTime == 0) {
                    localUserAudioInfo.audioMuteStartTime = currentTime;
                }
                // More than 1500 ms of quiet ends the speech run. Shorter gaps extend it instead.
                if (currentTime - localUserAudioInfo.audioMuteStartTime > 1500) {
                    localUserAudioInfo.audioMuteStartTime = 0;
                    localUserAudioInfo.audioSpeakStartTime = 0;
                    localUserAudioInfo.audioSpeakingTime = 0;
                } else if (localUserAudioInfo.audioSpeakStartTime > 0) {
                    localUserAudioInfo.audioSpeakingTime = currentTime;
                }
            }


            // More than 2000 ms of speech while muted fires onLocalUserSpeaking once. With no
            // handler set, the flag stays enabled and the check repeats on later samples.
            if ((localUserAudioInfo.audioSpeakingTime - localUserAudioInfo.audioSpeakStartTime) > 2000) {
                if (eventHandler != null) {
                    enableNotifyLocalUserSpeaking = false;
                    HiCloudLog.d("HiCloudService", "local user is speaking when the mic muted");
                    eventHandler.onLocalUserSpeaking();
                }
            }
        }
    }

    //*********************************Statistic part End***************************************


    private void localMediaStart(HiCloudStreamParameters parameters) {
        localMediaStart(parameters, null);
    }

    private void localMediaStart(HiCloudStreamParameters parameters, int[] parametersChangedList) {
        HiCloudLog.d("HiCloudService", "localMediaStart:label:" + parameters.getLabel() +
                ",publishId:" + parameters.getPublishId() + ", isMain:" + parameters.isCameraStream() + ", streamType:" + parameters.getStreamType() +
                ", encodingParameters:" + Arrays.toString(parametersChangedList));

        boolean videoMute = parameters.getLocalVideoMuteStatus(), audioMute = parameters.getLocalAudioMuteStatus();
        // A publishId alone does not mean the stream is published. A stream in DISCONNECTING goes
        // down the publish path again.
        if (!TextUtils.isEmpty(parameters.getPublishId()) &&
                parameters.getSigState() != HiCloudStreamState.Sig.DISCONNECTING) {
            // already published: update the stream attributes
            updateStreamAttributes(parameters, audioMute, videoMute, true);
        } else {
            // start publish
            if ((videoMute && audioMute && !parameters.isDataEnable()) || !needConnecting(parameters)) {
                return;
            }
            // An empty list is handled the same as null.
            if (parametersChangedList != null && parametersChangedList.length > 0) {
                startPublish(parameters, parametersChangedList);
            } else {
                startPublish(parameters);
            }
        }
    }

    private void localMediaStop(HiCloudStreamParameters parameters) {
        String label = parameters.getLabel();
        HiCloudLog.d("HiCloudService", "localMediaStop:label:" + label + ",streamId:" + parameters.getPublishId()
                + ", isMain:" + parameters.isCameraStream());
        // While any media is still started, the stream stays published and only its mute
        // attributes are updated. It is unpublished only when nothing is started.
        if (parameters.isAudioStarted() || parameters.isVideoStarted() || parameters.isDataStarted()) {
            boolean videoMute = parameters.getLocalVideoMuteStatus(), audioMute = parameters.getLocalAudioMuteStatus();
            updateStreamAttributes(parameters, audioMute, videoMute, true);
        } else {
            // unpublish directly
            unPublish(label);
        }
    }

    public void setCameraSwitching(boolean cameraSwitching) {
        HiCloudLog.d("HiCloudService", "setCameraSwitching " + cameraSwitching);
        this.cameraSwitching = cameraSwitching;
    }

    private void processCameraError(String errorMessage) {
        serviceThread.postRunnable(() -> {
            // Dual-stream and multi-stream handling are checked separately, so both run when both
            // modes are on.
            if (this.isDualStreamMode()) {
                HiCloudRTCEventHandler handler = eventHandler;
                if (handler != null) {
                    handler.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Disconnect);
                }
                logReportLocalStreamError(true, "2", LogReportConst.ErrorCode.CAPTURER.key(), errorMessage);
                stopLocalPreviewInternal(true);
                unPublishLocalVideoInternal(true);
            }

            if (this.isMultiStreamMode()) {
                HiCloudRTCEventHandlerV2 handlerV2 = eventHandlerV2;
                if (handlerV2 != null) {
                    handlerV2.onDeviceChange(null, HiCloudRTCBase.DeviceType.Camera, HiCloudRTCBase.DeviceState.Disconnect);
                }
                for (HiCloudStreamInfo streamInfo : streamInfos) {
                    if (!streamInfo.isLocal()) {
                        continue;
                    }
                    for (HiCloudStreamParameters parameters : streamInfo.getParameters()) {
                        if (parameters.getStreamType() != HiCloudRTCBase.StreamType.Camera) {
                            continue;
                        }
                        // Every local camera stream is reported, stopped and unpublished, not just
                        // the main one.
                        logReportLocalStreamError(parameters.getLabel(), "2", LogReportConst.ErrorCode.CAPTURER.key(), errorMessage);
                        stopLocalPreview(parameters.getTag());
                        unPublishLocalVideo(parameters.getTag());
                    }
                }
            }
        });
    }

    @Override
    public void onCameraError(String errorMessage) {
        HiCloudLog.e("HiCloudService", "onCameraError:" + errorMessage);
        processCameraError(errorMessage);
    }


}
