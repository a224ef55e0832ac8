package com.zalmevik.hirtc.android.kit;
import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCCode;
import com.zalmevik.hirtc.android.kit.engine.HiCloudVideoView;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngineV2;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioRecordStateCallback;
import com.zalmevik.hirtc.android.kit.engine.audio.AudioTrackErrorCallback;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraCapturer;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudCameraManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudNetworkMonitor;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudUsbDevice;
import com.zalmevik.room.HiCloudRoomCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine service for the dual-stream and multi-stream APIs. Each public call first checks the mode
 * on the caller's thread; if the mode is off it only logs and returns. Otherwise the work is
 * posted to serviceThread, so stream state changes happen in one place.
 */
public class HiCloudService extends IHiCloudRTCEngine implements IHiCloudRTCEngineV2,
		HiCloudRoomCallback , SignalingEvents, BaseStreamEvents,
		HiCloudNetworkMonitor.NetworkCallBack, HiCloudStatistics.StatisticsHook,
		ChangeCallback, AudioRecordErrorCallback, AudioTrackErrorCallback,
		AudioRecordStateCallback, HiCloudUsbDevice.UsbChangedCallback, CameraEventsHandler,
		PeerConnectionManager.IHiCloudRTCAudioVolumeCallback, Runnable {

	/**
	 * A plain ArrayList with no locking. The code shown reads it only inside work running on
	 * serviceThread.
	 */
	private final List<HiCloudStreamInfo> streamInfos = new ArrayList<>();
	/**
	 * Keys are userId followed by "true" or "false" for main and other streams. This map is
	 * concurrent, unlike streamInfos.
	 */
	private ConcurrentHashMap<String, HiCloudRTCBase.VideoFillMode> remoteScalingType = new ConcurrentHashMap<>();
	private final HiCloudThreadHelper serviceThread;
	private boolean isMultiStreamMode;
	private final HiCloudStatistics hiCloudStatistics;
	private final PeerConnectionManager peerConnectionManager;
	private final HiCloudMediaProjectionManager projectionManager;
	private final HiCloudCameraManager cameraManager;

	/**
	 * While this is true and the capture is a CameraCapturer, setLocalViewMirror only stores the
	 * mirror and does not apply it to the view.
	 */
	private boolean cameraSwitching;

	@Override
	public void updateStreamInfoV2(String userDefinedInfo, String tag, HiCloudRTCBase.StreamType type) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "updateStreamInfoV2, The current multiStream is disabled!");
			return;
		}
		HiCloudLog.d("HiCloudService", "updateStreamInfo userDefinedInfo:" + userDefinedInfo + ", tag:" + tag);
		serviceThread.postRunnable(() -> {
			// If userDefinedInfo is null, no local stream parameters are found or created and
			// nothing is sent. Attributes are sent only when updateVideoInfo added at least one
			// entry.
			Map<String, String> attributes = new HashMap<>();
			if (null != userDefinedInfo) {
				HiCloudStreamParameters streamParameters = findOrCreateLocalStreamParameter(tag, type);
				updateVideoInfo(attributes, streamParameters, userDefinedInfo);
			}
			if (!attributes.isEmpty()) {
				updateUserDefinedStreamInfo(attributes);
			}
		});
	}

	private void logReportLocalStreamError(String tag, String errInfo, String errCode, String errDes) {
		HiCloudStreamParameters localParameters = findLocalStreamParameters(tag);
		// "-1" is used when there are no local parameters or the publish id is empty. The session
		// id is always reported as "-1" for local errors.
		String publishId = "-1";
		if (null != localParameters) {
			String id = localParameters.getPublishId();
			if (!TextUtils.isEmpty(id)) {
				publishId = id;
			}
		}
		// The tag-based overload always reports the error as a main-stream error.
		logReportError(publishId, "-1", errInfo, errCode, errDes, true);
	}

	private void logReportLocalStreamError(boolean isMainStream, String errInfo, String errCode, String errDes) {
		HiCloudStreamParameters localParameters = findLocalStreamParameters(isMainStream);
		String publishId = "-1";
		if (null != localParameters) {
			String id = localParameters.getPublishId();
			if (!TextUtils.isEmpty(id)) {
				publishId = id;
			}
		}
		// This overload passes the main or sub flag through to the report.
		logReportError(publishId, "-1", errInfo, errCode, errDes, isMainStream);
	}

	private void logReportError(String pubId, String sessionId, String roomContext, String operation, String errDes, boolean isMainStream) {
		hiCloudStatistics.reportError(pubId, sessionId, roomContext, operation, errDes, isMainStream);
	}

	private void logReportEvent(String pubId, String sessionId, String roomContext, long opCode, boolean isMainStream, int canvasSizeW, int canvasSizeH, Boolean hasMuted, Boolean isV2Display) {
		hiCloudStatistics.reportEvent(pubId, sessionId, roomContext, opCode, isMainStream, canvasSizeW, canvasSizeH, hasMuted, isV2Display);
	}

	@Override
	public void sendMessage(List<String> users, String msg) {
		// No mode check here; the message is sent in either mode.
		serviceThread.postRunnable(() -> sendMessageTo(users, msg));
	}

	@Override
	public void startLocalPreview(HiCloudVideoView view) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "startLocalPreview, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			// Logging is started before the preview, so preview start-up is logged.
			HiCloudLog.startLogging();
			startLocalPreviewInternal(view, true, true);
		});
	}

	@Override
	public void startLocalPreview(HiCloudVideoView view, String tag, HiCloudRTCBase.StreamType type) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "startLocalPreview, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudLog.startLogging();
			startLocalPreviewInternal(view, true, tag, type);
		});
	}

	@Override
	public void startLocalSubview(HiCloudVideoView view, String userDefinedInfo) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "startLocalSubview, The current dualStream is disabled!");
			return;
		}
		HiCloudLog.d("HiCloudService", "startLocalSubview info:" + userDefinedInfo);
		serviceThread.postRunnable(() -> {
			// The sub stream is published only when its preview started successfully.
			if (startLocalPreviewInternal(view, false, true)) {
				publishLocalVideoInternal(false, userDefinedInfo);
			}
		});
	}

	@Override
	public void stopLocalPreview() {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopLocalPreview, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> stopLocalPreviewInternal(true));
	}

	@Override
	public void stopLocalPreview(String label) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopLocalPreview, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> stopLocalPreviewInternal(label));
	}

	@Override
	public void stopLocalSubview() {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopLocalSubview, The current dualStream is disabled!");
			return;
		}
		// The preview is stopped and the stream unpublished before the projection manager is
		// released.
		serviceThread.postRunnable(() -> {
			stopLocalPreviewInternal(false);
			unPublishLocalVideoInternal(false);
			projectionManager.release();
		});
	}

	@Override
	public void startRemoteView(String userId, HiCloudVideoView view, int layer) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "startRemoteView, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> startRemoteViewInternal(userId, true, view, layer));
	}

	@Override
	public void startRemoteView(String userId, HiCloudVideoView view, int layer, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "startRemoteView, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> startRemoteViewInternal(userId, view, layer, tag));
	}

	@Override
	public void updateRemoteViewLayer(String userId, int layer) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "updateRemoteViewLayer, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> updateRemoteLayerInternal(userId, true, layer));
	}

	@Override
	public void updateRemoteViewLayer(String userId, int layer, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "updateRemoteViewLayer, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> updateRemoteLayerInternal(userId, tag, layer));
	}

	@Override
	public void stopRemoteView(String userId) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopRemoteView, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, true));
	}

	@Override
	public void stopRemoteView(String userId, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopRemoteView, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> stopRemoteViewInternal(userId, tag));
	}

	@Override
	public void stopAllRemoteView() {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "stopAllRemoteView, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			// Stops the view of every stream of every known user. Each stream is matched by its
			// camera flag, not by its tag.
			for (HiCloudStreamInfo streamInfo : streamInfos) {
				for (HiCloudStreamParameters params : streamInfo.getParameters()) {
					stopRemoteViewInternal(streamInfo.getUserId(), params.isCameraStream());
				}
			}
		});
	}

	@Override
	public void closeAndUnSubscribeAllStreams(String userId) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "closeAndUnSubscribeAllStreams, The current dualStream is disabled!");
			return;
		}
		// Off the service thread this re-posts itself and returns, so the lookup in streamInfos
		// runs on the service thread. On re-entry the dual-stream check runs again before the
		// lookup.
		if (!serviceThread.isCurrent()) {
			serviceThread.postRunnable(() -> closeAndUnSubscribeAllStreams(userId));
			return;
		}
		HiCloudLog.d("HiCloudService", "closeAndUnSubscribeAllStreams " + userId);
		HiCloudStreamInfo streamInfo = findStreamInfoById(streamInfos, userId);
		if (streamInfo == null) {
			return;
		}
		closeUserStreamsInternal(streamInfo);
	}

	@Override
	public void muteRemoteVideo(String userId, boolean mute) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteRemoteVideo, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, true));
	}

	@Override
	public void muteRemoteSubVideo(String userId, boolean mute) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteRemoteSubVideo, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, false));
	}

	@Override
	public void muteRemoteVideo(String userId, String tag, boolean mute) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteRemoteVideo, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> muteRemoteVideoInternal(userId, mute, tag));
	}

	private void muteRemoteVideoInternal(final String userId, final boolean mute, boolean isCamera) {
		HiCloudLog.d("HiCloudService", "muteRemoteVideoInternal: " + userId + ",mute:" + mute + ",isMain:" + isCamera);
		HiCloudStreamParameters parameters = findUserStreamParameters(userId, isCamera);
		// Unknown streams and local streams are rejected: this path handles remote video only.
		if (null == parameters || parameters.isLocal()) {
			HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong parameters: " + userId + ",mute:" + mute + ",isMain:" + isCamera);
			return;
		}
		// Muting needs a started remote video; otherwise the call is only logged.
		if (!parameters.isVideoStarted()) {
			HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong state, isVideoStarted:" + parameters.isVideoStarted() + ",mute:" + mute);
			return;
		}
		// a stream muted by the remote side stays muted locally
		boolean muted = mute | parameters.isVideoMute();
		String label = parameters.getLabel();
		this.peerConnectionManager.muteRemoteVideo(label, muted);
		this.peerConnectionManager.muteVideoPreview(label, muted);
		updateRemoteStreamVideoAttributes(parameters, muted);
		parameters.setVideoPreviewMute(muted);
	}


	private void muteRemoteVideoInternal(final String userId, final boolean mute, String tag) {
		HiCloudLog.d("HiCloudService", "muteRemoteVideoInternal: " + userId + ",mute:" + mute + ",tag:" + tag);
		HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
		if (null == parameters || parameters.isLocal()) {
			HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong parameters: " + userId + ",mute:" + mute);
			return;
		}
		if (!parameters.isVideoStarted()) {
			HiCloudLog.w("HiCloudService", "muteRemoteVideoInternal wrong state, isVideoStarted:" + parameters.isVideoStarted() + ",mute:" + mute);
			return;
		}
		boolean muted = mute | parameters.isVideoMute();
		String label = parameters.getLabel();
		this.peerConnectionManager.muteRemoteVideo(label, muted);
		this.peerConnectionManager.muteVideoPreview(label, muted);
		updateRemoteStreamVideoAttributes(parameters, muted);
		parameters.setVideoPreviewMute(muted);
	}

	@Override
	public void muteLocalView(boolean mute) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteLocalView, The current dualStream is disabled!");
			return;
		}
		HiCloudLog.d("HiCloudService", "muteLocalView, mute:" + mute);
		serviceThread.postRunnable(() -> {
			HiCloudStreamParameters parameters = findLocalStreamParameters(true);
			// Nothing happens when there is no main local stream or it is not previewed.
			if (null == parameters || !parameters.isVideoPreviewed()) {
				return;
			}
			// XOR means the preview is touched only when the requested state differs from the
			// stored one. Repeating the same mute value does nothing, so the status report is not
			// sent twice.
			if (parameters.isVideoPreviewMute() ^ mute) {
				final String label = parameters.getLabel();
				this.peerConnectionManager.muteVideoPreview(label, mute);
				// The report carries visibility, so it is the opposite of the mute flag.
				reportLocalVideoStatus(parameters.isCameraStream(), !mute);
				parameters.setVideoPreviewMute(mute);
			}
		});
	}

	@Override
	public void muteLocalView(final boolean mute, final String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteLocalView, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudLog.d("HiCloudService", "muteLocalView, mute:" + mute + ", tag:" + tag);
			HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
			if (null == parameters || !parameters.isVideoPreviewed()) {
				return;
			}
			// Same rule as the dual-stream version: act only on a real change of the preview mute
			// state.
			if (parameters.isVideoPreviewMute() ^ mute) {
				final String label = parameters.getLabel();
				this.peerConnectionManager.muteVideoPreview(label, mute);
				reportLocalVideoStatus(parameters.isCameraStream(), !mute, tag);
				parameters.setVideoPreviewMute(mute);
			}
		});
	}

	@Override
	public void muteLocalVideoStream(final boolean mute) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteLocalVideoStream, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudStreamParameters parameters = findLocalStreamParameters(true);
			// Muting the sent video needs a started local stream; otherwise a warning tells the
			// caller to publish first.
			if (null == parameters || !parameters.isVideoStarted()) {
				HiCloudLog.d("HiCloudService", "invalid muteLocalVideoStream");
				reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_INVALID_OPERATION_NO_LOCAL_STREAM, "please call publishLocalVideo first");
				return;
			}
			// The mute status is stored before the peer connection is told, and attributes are
			// updated afterwards.
			parameters.setLocalVideoMuteStatus(mute);
			String streamId = parameters.getLabel();
			HiCloudLog.d("HiCloudService", "muteLocalVideoStream, streamId:" + streamId + ",mute:" + mute);
			this.peerConnectionManager.muteLocalVideo(streamId, mute);
			updateVideoAttributeInternal(parameters, streamId, mute);
		});
	}

	@Override
	public void muteLocalVideoStream(boolean mute, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "muteLocalVideoStream, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudStreamParameters parameters = findUserStreamParameters(getLocalUserId(), tag);
			if (null == parameters || !parameters.isVideoStarted()) {
				HiCloudLog.d("HiCloudService", "invalid muteLocalVideoStream");
				reportWarning(HiCloudRTCCode.HiCloudRTCWarningCode.WARNING_INVALID_OPERATION_NO_LOCAL_STREAM, "please call publishLocalVideo first");
				return;
			}
			HiCloudLog.d("HiCloudService", "muteLocalVideoStream, tag:" + tag + ",mute:" + mute);
			parameters.setLocalVideoMuteStatus(mute);
			// Here the tag is passed as the stream id, while the dual-stream overload passes the
			// parameters' label.
			this.peerConnectionManager.muteLocalVideo(tag, mute);
			updateVideoAttributeInternal(parameters, tag, mute);
		});
	}

	@Override
	public void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode fillMode) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "setLocalViewFillMode, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			// The fill mode is stored on the main local parameters, creating them if missing, so
			// it is kept even before a preview exists.
			findOrCreateLocalStreamParameter(true).setDisplayMode(fillMode);
			this.peerConnectionManager.setLocalViewMode(true, fillMode);
		});
	}

	@Override
	public void setLocalViewFillMode(HiCloudRTCBase.VideoFillMode fillMode, String tag, HiCloudRTCBase.StreamType streamType) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "setLocalViewFillMode, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			// Creates the tagged local parameters if needed and applies the mode by their label.
			HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, streamType);
			parameters.setDisplayMode(fillMode);
			this.peerConnectionManager.setLocalViewMode(parameters.getLabel(), fillMode);
		});
	}

	@Override
	public void setLocalSubViewFillMode(HiCloudRTCBase.VideoFillMode fillMode) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "setLocalSubViewFillMode, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			findOrCreateLocalStreamParameter(false).setDisplayMode(fillMode);
			this.peerConnectionManager.setLocalViewMode(false, fillMode);
		});
	}

	@Override
	public void setRemoteViewFillMode(final String userId, final HiCloudRTCBase.VideoFillMode scalingType) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "setRemoteViewFillMode, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, true, scalingType));
	}

	@Override
	public void setRemoteViewFillMode(String userId, HiCloudRTCBase.VideoFillMode scalingType, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "setRemoteViewFillMode, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> setRemoteViewFillModeInternal(userId, scalingType, tag));
	}

	private void setRemoteViewFillModeInternal(final String userId, final boolean mainStream, HiCloudRTCBase.VideoFillMode scalingType) {
		// remembered per user and stream kind, keyed by userId + mainStream
		remoteScalingType.put(userId + mainStream, scalingType);
		// The mode is remembered even when no stream exists yet. It is applied to the view only
		// when parameters are found.
		HiCloudStreamParameters parameters = findUserStreamParameters(userId, mainStream);
		if (null != parameters) {
			this.peerConnectionManager.setViewMode(parameters.getLabel(), scalingType);
		}
	}

	private void setRemoteViewFillModeInternal(final String userId, HiCloudRTCBase.VideoFillMode scalingType, String tag) {
		HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
		if (null != parameters) {
			// The key must match the one the dual-stream overload writes: a Camera stream counts
			// as main. For user "u1" with a Camera stream the key is "u1true"; any other stream
			// type gives "u1false".
			final boolean mainStream = parameters.getStreamType() == HiCloudRTCBase.StreamType.Camera;
			remoteScalingType.put(userId + mainStream, scalingType);
			this.peerConnectionManager.setViewMode(parameters.getLabel(), scalingType);
		}
	}

	@Override
	public void setVideoOption(int option) {
		// Delegates with the flag set to true.
		setVideoClarityMode(option, true);
	}

	@Override
	public void setLocalViewMirror(final boolean mirror) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "setLocalViewMirror, The current dualStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(true);
			// The mirror is stored even when it is not pushed to the view below, so the stored
			// value always reflects the last request.
			parameters.setRenderMirror(mirror);
			// while a camera is switching, the view mirror is not applied here
			if (!(cameraManager.getCapture(true) instanceof CameraCapturer) || !cameraSwitching) {
				this.peerConnectionManager.setLocalViewMirror(true, mirror);
			}
		});
	}

	@Override
	public void setLocalViewMirror(boolean mirror, String tag, HiCloudRTCBase.StreamType streamType) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "setLocalViewMirror, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			HiCloudStreamParameters parameters = findOrCreateLocalStreamParameter(tag, streamType);
			parameters.setRenderMirror(mirror);
			if (!(cameraManager.getCapture(tag, streamType) instanceof CameraCapturer) || !cameraSwitching) {
				this.peerConnectionManager.setLocalViewMirror(parameters.getLabel(), mirror);
			}
		});
	}

	@Override
	public void setRemoteViewMirror(boolean mirror, String userId, String tag) {
		if (!isMultiStreamMode()) {
			HiCloudLog.e("HiCloudService", "setRemoteViewMirror, The current multiStream is disabled!");
			return;
		}
		serviceThread.postRunnable(() -> {
			// Unlike the local variant, nothing is created for an unknown remote stream; the call
			// is only logged.
			HiCloudStreamParameters parameters = findUserStreamParameters(userId, tag);
			if (null != parameters) {
				parameters.setRenderMirror(mirror);
				this.peerConnectionManager.setViewMirror(parameters.getLabel(), mirror);
			} else {
				HiCloudLog.e("HiCloudService", "setRemoteViewMirror, The parameters is null!");
			}
		});
	}

	@Override
	public void setVideoEncoderMirror(boolean mirror) {
		if (!isDualStreamMode()) {
			HiCloudLog.e("HiCloudService", "setVideoEncoderMirror, The current dualStream is disabled!");
		}
	}
}
