package com.zalmevik.hirtc.android.kit;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudAudioManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.room.HiCloudRoomCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Public calls are mostly re-posted to serviceThread. In the shown methods, streamInfos is read
 * only inside runnables posted there.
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
    private final HiCloudCameraManager cameraManager;
    private final HiCloudAudioManager audioManager;
    private final HiCloudMediaProjectionManager projectionManager;

    private boolean isMultiStreamMode = false;

    /**
     * One entry per user, the local user included; each entry holds that user's stream parameters.
     */
    private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();

    /**
     * Last state requested through muteAllRemoteAudio; written only after the room-entered check
     * passes.
     */
    private boolean muteAllRemote = false;

    /**
     * Runs on the service thread and does nothing before the room is entered, so muteAllRemote
     * keeps its old value then. The local user is skipped. Streams whose own audio mute is set are
     * left alone in both directions, so a global unmute never undoes a per-stream mute.
     */
    @Override
    public void muteAllRemoteAudio(boolean mute) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "muteAllRemoteAudio:" + mute);
            if (!isRoomEntered()) {
                return;
            }
            muteAllRemote = mute;
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                if (TextUtils.equals(streamInfo.getUserId(), getLocalUserId())) continue;
                for (HiCloudStreamParameters parameters : streamInfo.getParameters()) {
                    // A stream muted on its own is not touched by the global mute or unmute.
                    if (parameters.isAudioMute()) continue;
                    if (parameters.isAudioStarted()) {
                        // Multi-stream mode addresses a remote stream by its tag; otherwise it is
                        // addressed by whether it is the camera stream.
                        if (isMultiStreamMode()) {
                            muteRemoteAudio(streamInfo.getUserId(), mute, parameters.getTag());
                        } else {
                            muteRemoteAudio(streamInfo.getUserId(), mute, parameters.isCameraStream());
                        }
                    } else if (!mute) {
                        if (isMultiStreamMode()) {
                            startRemoteAudioInternal(streamInfo.getUserId(), parameters.getTag());
                        } else {
                            startRemoteAudioInternal(streamInfo.getUserId(), parameters.isCameraStream());
                        }
                    }
                }
            }
        });
    }

    /**
     * Delegates unchanged, so both entry points behave the same.
     */
    @Override
    public void muteAllRemoteAudioV2(boolean mute) {
        muteAllRemoteAudio(mute);
    }

    /**
     * Outside a room this only reports WARNING_ROOM_DISCONNECT; the microphone state is not
     * touched.
     */
    @Override
    public void enableLocalAudioDetect(boolean enable_recording) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableLocalAudioDetect:" + enable_recording);
            if (isRoomEntered()) {
                if (enable_recording) {
                    peerConnectionManager.openMicrophone(false);
                } else {
                    peerConnectionManager.closeMicrophone(false);
                }
            } else {
                reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_ROOM_DISCONNECT,
                        "please enter room before start local audio detect!");
            }
        });
    }


    /**
     * The mode check runs on the caller's thread before posting, so a disabled dual-stream mode
     * returns at once without queuing work.
     */
    @Override
    public void startRemoteSubStreamView(String userId, HiCloudVideoView view) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "startRemoteSubStreamView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> startRemoteViewInternal(userId, false, view, 0));
    }

    @Override
    public void stopRemoteSubStreamView(String userId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "stopRemoteSubStreamView, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, false));
    }

    @Override
    public void setRemoteSubStreamViewFillMode(String userId, HiCloudRTCBase.VideoFillMode fillMode) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setRemoteSubStreamViewFillMode, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, false, fillMode));
    }

    @Override
    public HiCloudRTCBase.IDeviceCollection getCameraDevicesList() {
        return cameraManager;
    }

    @Override
    public void setCurrentCameraDeviceId(String deviceId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentCameraDeviceId, The current dualStream is disabled!");
            return;
        }
        setCurrentCameraDeviceId(deviceId, null);
    }

    /**
     * deviceId must be a decimal index in [0, getCount()). With two cameras, "1" switches to index
     * 1, "2" reports "bad camera deviceId", "abc" reports the parse error, and null or "" reports
     * "no camera id to switch". A null tag switches through switchCameraInternal; any other tag
     * switches the camera bound to that tag.
     */
    @Override
    public void setCurrentCameraDeviceId(String deviceId, String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentCameraDeviceId, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (!TextUtils.isEmpty(deviceId)) {
                try {
                    int index = Integer.parseInt(deviceId);
                    if (index >= 0 && index < cameraManager.getCount()) {
                        HiCloudLog.d("HiCloudService", "switch camera:" + cameraManager.getCurrentMultiCameraId(tag) + " -> " + index + " for tag:" + tag);
                        if (tag == null) {
                            switchCameraInternal(index);
                        } else {
                            switchMultiCameraInternal(index, tag);
                        }
                    } else {
                        reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "bad camera deviceId");
                    }
                } catch (NumberFormatException e) {
                    reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM,
                            "please get camera deviceId from IHiCloudRTCDeviceCollection");
                }
            } else {
                reportError(HiCloudRTCCode.HiCloudRTCErrorCode.ERR_UNSUPPORTED_PARAM, "no camera id to switch");
            }
        });
    }

    /**
     * Returns the index as a decimal string, the same form setCurrentCameraDeviceId parses.
     */
    @Override
    public String getCurrentCameraDeviceId() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentCameraDeviceId, The current dualStream is disabled!");
            return null;
        }
        return String.valueOf(cameraManager.getCurrentCameraId());
    }

    @Override
    public String getCurrentCameraDeviceId(String tag) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentCameraDeviceId, The current multiStream is disabled!");
            return null;
        }
        return String.valueOf(cameraManager.getCurrentMultiCameraId(tag));
    }

    @Override
    public HiCloudRTCBase.IDeviceCollection getMicDevicesList() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getMicDevicesList, The current dualStream is disabled!");
            return null;
        }
        return null;
    }

    @Override
    @Deprecated
    public void setCurrentMicDeviceID(String deviceId) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentMicDeviceID, The current dualStream is disabled!");
            return;
        }
    }

    @Override
    @Deprecated
    public String getCurrentMicDeviceID() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentMicDeviceID, The current dualStream is disabled!");
            return null;
        }
        return null;
    }

    @Override
    @Deprecated
    public int getCurrentMicDeviceVolume() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentMicDeviceVolume, The current dualStream is disabled!");
            return -1;
        }
        return 0;
    }

    @Override
    @Deprecated
    public void setCurrentMicDeviceVolume(int volume) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentMicDeviceVolume, The current dualStream is disabled!");
            return;
        }
    }

    @Override
    public HiCloudRTCBase.IDeviceCollection getSpeakerDevicesList() {
        return audioManager;
    }

    @Override
    public void setCurrentSpeakerDevice(String deviceId) {
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "setCurrentSpeakerDevice:" + deviceId);
            audioManager.selectAudioDevice(deviceId);
        });
    }

    /**
     * Only SPEAKER_PHONE and EARPIECE are passed on; any other value is dropped without a log or
     * error.
     */
    @Override
    public void setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice audioDevice) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setSpeakerDeviceOffSite, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (audioDevice == HiCloudRTCBase.AudioDevice.SPEAKER_PHONE ||
                    audioDevice == HiCloudRTCBase.AudioDevice.EARPIECE) {
                audioManager.setSpeakerDeviceOffSite(audioDevice);
            }
        });
    }

    /**
     * Reads the selected device on the caller's thread and returns null when none is selected.
     */
    @Override
    public String getCurrentSpeakerDevice() {
        HiCloudRTCBase.AudioDeviceEx audioDeviceEx = audioManager.getSelectedAudioDevice();
        if (audioDeviceEx != null) {
            return audioDeviceEx.toString();
        }
        return null;
    }

    @Override
    public List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevices() {
        return audioManager.getAvailableAudioDevice();
    }

    @Override
    @Deprecated
    public int getCurrentSpeakerVolume() {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "getCurrentSpeakerVolume, The current dualStream is disabled!");
            return -1;
        }
        return 0;
    }

    @Override
    @Deprecated
    public void setCurrentSpeakerVolume(int volume) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setCurrentSpeakerVolume, The current dualStream is disabled!");
            return;
        }
    }

    @Override
    public void setBeautyEffect(HiCloudRTCBase.VideoEffectType effectType, HiCloudRTCBase.VideoEffectStatus effectStatus, float progress) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setBeautyEffect, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setBeautyEffect(effectType, effectStatus, progress);
    }

    /**
     * Runs on the caller's thread. The bitmap must be ARGB_8888, and dx and dy must both lie in
     * [0, 1]. For example 0.5 passes, while 1.2 or -0.1 is rejected with a warning. Main maps to 0
     * and every other stream type to 1.
     */
    @Override
    public void setWaterMark(HiCloudRTCBase.VideoStreamType streamType, Bitmap bitmap, double dx, double dy) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setWaterMark, The current dualStream is disabled!");
            return;
        }
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            HiCloudLog.w("HiCloudService", "setWaterMark invalid watermark:" + bitmap);
            return;
        }
        if (dx < 0 || dx > 1. || dy < 0 || dy > 1.0) {
            HiCloudLog.w("HiCloudService", "setWaterMark invalid watermark position:" + dx + "," + dy);
            return;
        }
        peerConnectionManager.setWaterMark(streamType == HiCloudRTCBase.VideoStreamType.Main ? 0 : 1, bitmap, dx, dy);
    }

    @Override
    public void setEffectLicensePath(String licensePath) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setEffectLicensePath, The current dualStream is disabled!");
            return;
        }
        // A null or empty path is ignored without a warning.
        if (!TextUtils.isEmpty(licensePath)) {
            peerConnectionManager.setEffectLicensePath(licensePath);
        }
    }

    /**
     * Applies to every camera stream of every entry in streamInfos, remote users included,
     * addressed by the stream label.
     */
    @Override
    public void setPortraitMattingEnable(boolean isEnabled) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitMattingEnable, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            for (HiCloudStreamInfo streamInfo : streamInfos) {
                List<HiCloudStreamParameters> streamParameters = streamInfo.getParameters();
                for (HiCloudStreamParameters stream : streamParameters) {
                    if (stream.isCameraStream()) {
                        peerConnectionManager.setPortraitMattingEnable(isEnabled, stream.getLabel());
                    }
                }
            }
        });
    }

    @Override
    public void setFaceDetectEnable(boolean isEnabled) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setFaceDetectEnable, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setFaceDetectEnable(isEnabled);
    }

    /**
     * This overload always uses an interval of 1.
     */
    @Override
    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitFaceCallback, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setPortraitFaceCallback(callback, 1);
    }

    @Override
    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback,
                                        int interval) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setPortraitFaceCallback, The current dualStream is disabled!");
            return;
        }
        // A non-positive interval returns before the callback is passed on.
        if (interval <= 0) {
            HiCloudLog.w("HiCloudService", "interval is invalid, face info will not be called back");
            return;
        }
        peerConnectionManager.setPortraitFaceCallback(callback, interval);
    }

    @Override
    public void setVirtualBackground(Bitmap bitmap) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "setVirtualBackground, The current dualStream is disabled!");
            return;
        }
        peerConnectionManager.setVirtualBackground(bitmap);
    }

    /**
     * releaseCapture(true) releases the main stream; the sub-stream variants pass false.
     */
    @Override
    public void enableCustomVideoCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomVideoCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableCustomVideoCapture:" + enable);
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableCustomizedMainStream();
            } else {
                cameraManager.releaseCapture(true);
            }
        });
    }

    /**
     * The file's existence is checked on the service thread when the runnable runs. A null path or
     * a missing file releases main capture instead of reporting an error.
     */
    @Override
    public void enableFileVideoCapture(String filePath, boolean isLoop) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableFileVideoCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    cameraManager.enableFileMainStream(filePath, isLoop);
                } else {
                    cameraManager.releaseCapture(true);
                }
            } else {
                cameraManager.releaseCapture(true);
            }
        });
    }

    /**
     * Capture is enabled before the encoder is installed. If encoderHandler is null or has no
     * entries or more than three, capture stays enabled and the encoder is simply not set. A null
     * handler is passed on as a flag to enableCustomVideoEncoder. Disabling releases capture and
     * the custom encoder of the same stream type.
     */
    @Override
    public void enableExternalCapture(HiCloudRTCBase.ExternalCameraHandler handler
            , HiCloudRTCBase.ExternalEncoderHandler[] encoderHandler, HiCloudRTCBase.VideoStreamType streamType, boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableExternalCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableExternalCapture:" + handler + ",encoderHandler:" + Arrays.toString(encoderHandler) + ",type:" + streamType);
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableExternalCapture(streamType == HiCloudRTCBase.VideoStreamType.Main, handler);
                if (encoderHandler == null || encoderHandler.length <= 0 || encoderHandler.length > 3) {
                    return;
                }
                peerConnectionManager.enableCustomVideoEncoder(streamType == HiCloudRTCBase.VideoStreamType.Main, handler == null,
                        encoderHandler);
            } else {
                cameraManager.releaseCapture(streamType == HiCloudRTCBase.VideoStreamType.Main);
                peerConnectionManager.disableCustomVideoEncoder(streamType == HiCloudRTCBase.VideoStreamType.Main);
            }
        });
    }

    /**
     * Frames are queued on the service thread as main-stream data.
     */
    @Override
    public void sendCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomVideoData, The current dualStream is disabled!");
            return;
        }
        dispatchCustomVideoData(videoFrame, true);
    }

    @Override
    public void enableSubCustomVideoCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableSubCustomVideoCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            if (enable) {
                cameraManager.enableCustomizedSubStream();
            } else {
                cameraManager.releaseCapture(false);
            }
        });
    }

    /**
     * Frames are queued on the service thread as sub-stream data.
     */
    @Override
    public void sendSubCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendSubCustomVideoData, The current dualStream is disabled!");
            return;
        }
        dispatchCustomVideoData(videoFrame, false);
    }

    /**
     * Posting keeps frames in call order on the service thread; isMain selects the main or sub
     * capture.
     */
    private void dispatchCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame, boolean isMain) {
        serviceThread.postRunnable(() -> {
            cameraManager.sendCustomVideoData(videoFrame, isMain);
        });
    }

    @Override
    public void enableCustomAudioCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomAudioCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableCustomAudioCapture:" + enable);
            peerConnectionManager.enableCustomAudioCapture(enable, false);
        });
    }

    /**
     * Posted to the service thread; false selects the main audio path, while the sub variant
     * passes true.
     */
    @Override
    public void sendCustomAudioData(HiCloudRTCBase.AudioFrame audioFrame) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "sendCustomAudioData, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> peerConnectionManager.sendCustomAudioData(audioFrame, false));
    }

    /**
     * Unlike the main-stream variant, this runs on the caller's thread.
     */
    @Override
    public void enableCustomSubAudioCapture(boolean enable) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableCustomSubAudioCapture, The current dualStream is disabled!");
            return;
        }
        HiCloudLog.d("HiCloudService", "enableCustomSubAudioCapture:" + enable);
        peerConnectionManager.enableCustomAudioCapture(enable, true);
    }

    /**
     * A non-null intent always re-initialises the projection and adds screen capture to the sub
     * stream. If a projection is already enabled and the local sub stream's video is not muted,
     * only a warning is logged and the call goes on. A null intent releases the projection.
     */
    @Override
    public void enableMediaProjectionCapture(Intent intent, int resultCode,
                                             MediaProjection.Callback callback) {
        if (!isDualStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableMediaProjectionCapture, The current dualStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableMediaProjectionCapture:" + intent);
            if (intent != null) {
                if (projectionManager.enabled()) {
                    HiCloudStreamParameters subStreamParameters = findLocalStreamParameters(false);
                    if (null != subStreamParameters && !subStreamParameters.getLocalVideoMuteStatus()) {
                        HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture after sub-stream starting");
                    }
                }
                projectionManager.initProjection(intent, resultCode);
                cameraManager.addSubScreenCapture(projectionManager, callback);
            } else {
                projectionManager.release();
                HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture: todo reset intent:" + intent);
            }
        });
    }

    /**
     * Same as the dual-stream variant, but the local stream is looked up by tag and the screen
     * capture is bound to that tag.
     */
    @Override
    public void enableMediaProjectionCapture(Intent intent, int resultCode,
                                             String tag, MediaProjection.Callback callback) {
        if (!isMultiStreamMode()) {
            HiCloudLog.e("HiCloudService", "enableMediaProjectionCapture, The current multiStream is disabled!");
            return;
        }
        serviceThread.postRunnable(() -> {
            HiCloudLog.d("HiCloudService", "enableMediaProjectionCapture:" + intent + ", tag:" + tag);
            if (intent != null) {
                if (projectionManager.enabled()) {
                    HiCloudStreamParameters subStreamParameters = findUserStreamParameters(getLocalUserId(), tag);
                    if (null != subStreamParameters && !subStreamParameters.getLocalVideoMuteStatus()) {
                        HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture after screen stream starting");
                    }
                }
                projectionManager.initProjection(intent, resultCode);
                cameraManager.addSubScreenMultiStreamCapture(projectionManager, tag, callback);
            } else {
                projectionManager.release();
                HiCloudLog.w("HiCloudService", "enableMediaProjectionCapture: todo reset intent:" + intent);
            }
        });
    }
}
