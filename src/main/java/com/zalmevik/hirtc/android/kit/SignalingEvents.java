package com.zalmevik.hirtc.android.kit;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Receiver for signaling events from the room connection. Identifiers are passed as strings,
 * except in onUserLeave, which uses numeric account and host ids.
 */
public interface SignalingEvents {
  /**
   * Callback fired once the room's signaling parameters
   * SignalingParameters are extracted.
   */
  void onConnectedToRoom(String userId, String name, int level, int role, List<PeerConnection.IceServer> iceServers, boolean reconnect);

  /**
   * Callback fired once new remote SDP is advertised by the other
   * end. Send corresponding answer sdp to the other end.
   */
  void onRemoteDescription(String userId, String type, String sdp);

  void onMaxEncodedLayer(String userId, int layer);

  void onPublish(String userId, String streamId, long audio, long video);

  void onUnPublish(String userId, long audio, long video);

  /**
   * The audio id is an int here, while the video and app audio ids are longs.
   */
  void onSubscribe(String userId, String pubId, String subId, int audio, long video, long app_audio);

  /**
   * Unsubscription is keyed by the publisher id only; there is no subscriber id.
   */
  void onUnSubscribe(String pubId, long audio, long video);

  void onUserLeave(long accountId, long hostId);

  /**
   * Callback fired once channel is disconnected.
   */
  void onChannelDisconnect(String message);

  /**
   * Callback fired once channel error happened.
   */
  void onChannelError(final String errorMessage);

  void onMeetingSessionOpened(String userId);

  void onStreamReady(String userId, String streamId);

  void onRemoteUser(HiCloudStreamInfo streamInfo);

  void onAddStream(String streamId, HiCloudStreamParameters streamParameters);

  void onRemoveStream(String streamId);

  void onRemoteUserLeave(String userId);

  void onRemoteUsers(List<HiCloudStreamInfo> streamInfos);

  void onStreamFail(String streamId, String msg);

  void onStreamNetStatus(String streamId, boolean netCongested);

  void onUpdateStreamInfo(String streamId, String description, ScreenEvent screenEvent);

  void onNameUpdated(String streamId, String name);

  /**
   * ts and seq travel with each attribute update, so an implementation can order the updates.
   */
  void onUpdateStreamAttributes(String streamId, boolean audio, boolean camera, boolean display, long ts, long seq);

  void onUserMessage(String userId, boolean isAnonymous, boolean disableHistory, String message);

  void onRttUpdate(int rtt);

  void onRoleSwitched(int role);

  void onVideoClarityModeSet(int mode);

  void onSignalingServer(String address);

  void onServerError(String roomId, int eventName, String eventId);

  void onKicked(int code, int type, String userId, String toUserId, String message);
}
