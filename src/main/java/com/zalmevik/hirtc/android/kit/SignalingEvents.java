package com.zalmevik.hirtc.android.kit;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Receiver for signaling events from the room connection. Identifiers are passed as strings;
 * onUserLeave passes only the leave start and finish times.
 */
public interface SignalingEvents {
  /**
   * Callback fired once the room's signaling parameters
   * SignalingParameters are extracted.
   */
  void onConnectedToRoom(String meetingId, String userId, int maxVideoBW, int privateId, List<PeerConnection.IceServer> iceServers, boolean reconnect);

  /**
   * Callback fired once new remote SDP is advertised by the other
   * end. Send corresponding answer sdp to the other end.
   */
  void onRemoteDescription(String userId, String streamId, String sdp);

  void onMaxEncodedLayer(String streamId, int layer);

  void onPublish(String pcStreamId, String publishId, long requestTime, long responseTime);

  void onUnPublish(String publishId, long requestTime, long responseTime);

  /**
   * The layer index is an int here, while the request and response times are longs.
   */
  void onSubscribe(String streamId, String subscribeId, String tag, int layerIndex, long requestTime, long responseTime);

  /**
   * Unsubscription is keyed by the subscriber id only; there is no publisher id.
   */
  void onUnSubscribe(String subscribeId, long requestTime, long responseTime);

  void onUserLeave(long leaveStartTime, long leaveFinishTime);

  /**
   * Callback fired once channel is disconnected.
   */
  void onChannelDisconnect(String message);

  /**
   * Callback fired once channel error happened.
   */
  void onChannelError(final String errorMessage);

  void onMeetingSessionOpened(String sessionId);

  void onStreamReady(String userId, String streamId);

  void onRemoteUser(HiCloudStreamInfo streamInfo);

  void onAddStream(String userId, HiCloudStreamParameters streamParameters);

  void onRemoveStream(String streamId);

  void onRemoteUserLeave(String userId);

  void onRemoteUsers(List<HiCloudStreamInfo> streamInfos);

  void onStreamFail(String userId, String streamId);

  void onStreamNetStatus(String streamId, boolean netCongested);

  void onUpdateStreamInfo(String streamId, String description, ScreenEvent screenEvent);

  void onNameUpdated(String userId, String name);

  /**
   * requestTime and responseTime time the update request; both are 0 when mediaUpdate is true.
   */
  void onUpdateStreamAttributes(String streamId, boolean muteAudio, boolean muteVideo, boolean mediaUpdate, long requestTime, long responseTime);

  void onUserMessage(String userId, boolean unicast, boolean multicast, String text);

  void onRttUpdate(int rtt);

  void onRoleSwitched(int role);

  void onVideoClarityModeSet(int mode);

  void onSignalingServer(String address);

  void onServerError(String roomId, int eventName, String eventId);

  void onKicked(int code, int type, String userId, String toUserId, String message);
}
