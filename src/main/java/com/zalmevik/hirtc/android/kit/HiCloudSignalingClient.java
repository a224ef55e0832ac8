/*
 * Client for a JSON-over-WebSocket signaling protocol of a media room. A connect races WebSocket
 * connections to a primary server and to any extra servers, keeps the first one that opens, sends
 * a join on it, and then exchanges publish, subscribe, negotiate, message and update traffic over
 * it. Most public methods queue their work on signalingThread, and the socket map, the chosen
 * socket, the pending requests and the session id are changed there. Each request gets a random id
 * and a delayed timeout; a response with the same name and id cancels the timeout and is parsed
 * together with the original request. Results reach SignalingEvents until dispose clears events.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.zalmevik.dns.HiCloudDnsClient;
import com.zalmevik.dns.HostReplaceUtil;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Keeps two levels of connection state: roomState for the whole room, and one entry in sockets for
 * every candidate server of the current attempt. The package-private constructor takes the
 * callback sink that receives every parsed result and failure.
 */
public class HiCloudSignalingClient {
	private static final String TAG = "HiCloudSignalingClient";
	/**
	 * Length of the random requestID put on every request. With the 62-character alphabet of
	 * getUniqueId, this gives 62^10 possible ids.
	 */
	private final int SIGNALING_REQUEST_ID_LENGTH = 10;
	/**
	 * Used for two things: how long a sent request may wait for its response before its
	 * RequestRunnable fires, and the connect timeout given to each WebSocketClient.
	 */
	private final int SIGNALING_REQUEST_TIMEOUT = 10000;
	private final HiCloudThreadHelper signalingThread;
	private final HiCloudDnsClient dnsClient;
	/**
	 * Room-wide state, volatile so that isConnected can be read off signalingThread. It is
	 * CONNECTING while candidates race, CONNECTED once one socket is chosen, CLOSING after a
	 * leave, ERROR after onFailed, and CLOSED when nothing is open.
	 */
	private volatile ConnectionState roomState = ConnectionState.CLOSED;
	/**
	 * Requests that were sent and still await a response, in send order. Each entry is also posted
	 * as a delayed timeout on signalingThread, so adding or removing an entry must be paired with
	 * scheduling or cancelling that timeout.
	 */
	private final List<RequestRunnable> requestRunnableList = new ArrayList<>();
	private SignalingEvents events;
	/**
	 * Session id learned from the first server message that carries one. packRequest copies it
	 * into every later request, and closeSocket resets it to null.
	 */
	private String sessionId = null;
	/**
	 * The single connection chosen by joinRoom. It is null while candidates are still racing, and
	 * again after closeSocket or clearClients.
	 */
	private WebSocketClient socket;
	/**
	 * Maps every candidate connection of the current attempt to its own state. Clients are looked
	 * up by checking whether a URL string contains the client's URI host.
	 */
	private Map<WebSocketClient, ConnectionState> sockets = new HashMap<>();
	/**
	 * Wall-clock start time of a leave. It is passed together with the finish time to onUserLeave,
	 * and reset to 0 on each new connect.
	 */
	private long leaveRequestTime;
	/**
	 * A single shared instance, so the pending ping can be cancelled with removeCallback and
	 * rescheduled with the interval taken from each ping response.
	 */
	private final Runnable pingRunnable = this::sendPingInternal;

	/**
	 * Result codes read from a response's result object. Any code other than ERROR_OK is handled
	 * as an error, except ERROR_ALREADY_PUBLISH on a publish, which is parsed as a success.
	 * ERROR_SUBSCRIBE_FAILED_NO_PUBLISH and ERROR_STREAM_NOT_FOUND only change which request field
	 * names the error.
	 */
	public static final int ERROR_OK=0;
    public static final int ERROR_SUBSCRIBE_FAILED_NO_PUBLISH = 10400 ;
	public static final int ERROR_ALREADY_PUBLISH = 10200 ;
    public static final int ERROR_STREAM_NOT_FOUND = 10701 ;

	/**
	 * Values of the type field. Requests are only sent, and only responses and notifications are
	 * accepted from the server.
	 */
	private static final String TYPE_REQUEST = "request";
	private static final String TYPE_RESPONSE = "response";
	private static final String TYPE_NOTIFY = "notify";

	/**
	 * Envelope keys of every message. The payload sits under content; in a response, the result
	 * object with code and detail sits inside that payload.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_REQUEST_ID = "requestID";
	private static final String KEY_TYPE = "type";
	private static final String KEY_TIMESTAMP = "stamp";
	private static final String KEY_RESULT = "result";
	private static final String KEY_RESULT_CODE = "code";
	private static final String KEY_RESULT_DETAIL = "detail";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_SESSION_ID = "session";

	/**
	 * Keys inside the content object. Some keys share a string, such as data for both the message
	 * payload and the data-enable flag, so the meaning depends on which API the object belongs to.
	 */
	private static final String CONTENT_VERSION = "v";
	private static final String CONTENT_TOKEN_ID = "id";
	private static final String CONTENT_HOST = "host";
	private static final String CONTENT_PRIVATEID = "privateID";
	private static final String CONTENT_MEETING_ID = "meetingID";
	private static final String CONTENT_USER_ID = "userID";
	private static final String CONTENT_STUN_URL = "stunURL";
	private static final String CONTENT_TURN_URL = "turnURL";
	private static final String CONTENT_TURN_USER = "turnUser";
	private static final String CONTENT_TURN_PASSWORD = "turnPwd";
	private static final String CONTENT_SIGNATURE = "signature";
	private static final String CONTENT_SECURE = "secure";
	private static final String CONTENT_REUSE = "reuse";
	private static final String CONTENT_ROOM_USERS = "users";
	private static final String CONTENT_MESSAGE_DATA = "data";
	private static final String CONTENT_MESSAGE_DATA_TYPE = "dataType";
	private static final String CONTENT_MESSAGE_TYPE_BROADCAST = "broadcast";
	private static final String CONTENT_MESSAGE_TYPE_UNICAST = "unicast";
	private static final String CONTENT_MESSAGE_TYPE_MULTICAST = "multicast";
	private static final String CONTENT_MESSAGE_USER_LIST = "userList";
	private static final String CONTENT_MESSAGE_TYPE = "msgType";
	private static final String CONTENT_MAX_VIDEO_BANDWIDTH = "maxVideoBw";
	private static final String CONTENT_STREAM = "stream";
	private static final String CONTENT_STREAMS = "streams";
	private static final String CONTENT_STREAMS_SUBSCRIPTION = "subStreams";
	private static final String CONTENT_STREAM_ID = "streamID";
	private static final String CONTENT_STREAM_SUBSCRIBE_ID = "subscribeID";
	private static final String CONTENT_LAYERS = "layers";
	private static final String CONTENT_LAYER_INDEX = "layerIndex";
	private static final String CONTENT_LAYER_WIDTH = "width";
	private static final String CONTENT_LAYER_HEIGHT = "height";
	private static final String CONTENT_LAYER_FPS = "frameRate";
	private static final String CONTENT_LAYER_BPS = "targetBw";
	private static final String CONTENT_PRIVTE_ID = "privateID";
	private static final String CONTENT_MIN_VIDEO_BANDWIDTH = "minVideoBw";

	private static final String CONTENT_STREAM_TYPE = "type";
	private static final String CONTENT_STREAM_TYPE_CAMERA = "camera";
	private static final String CONTENT_STREAM_TYPE_SCREEN = "screen";
	private static final String CONTENT_STREAM_TYPE_DATA = "data";

	private static final String CONTENT_STREAM_LABEL = "label";
	private static final String CONTENT_STREAM_PUBLISH_ID = "publishID";
	private static final String CONTENT_STREAM_SDP = "sdp";
	private static final String CONTENT_STREAM_SDP_MID = "sdpMid";
	private static final String CONTENT_STREAM_SDP_MLINE_INDEX = "sdpMLineIndex";

	private static final String CONTENT_VIDEO_CLARITY_MODE = "quality";
	private static final String CONTENT_ROLE = "role";

	private static final String CONTENT_AUDIO_MUTE = "muteAudio";
	private static final String CONTENT_VIDEO_MUTE = "muteVideo";

	private static final String CONTENT_NET_STATUS = "weak";

	private static final String CONTENT_DEVICE_TYPE = "dType";
	private static final String CONTENT_NAME = "name";

	private static final String CONTENT_KICK_TYPE = "by";
	private static final String CONTENT_KICK_SPONSOR_UID = "uid";
	private static final String CONTENT_KICK_SPONSOR_IP = "ip";
	private static final String CONTENT_KICK_DETAIL = "detail";
	private static final String CONTENT_KICK_CODE  = "code";
	private static final String CONTENT_STREAM_TAG = "tag";

	private static final String CONTENT_VIDEO_INFO = "info";
	private static final String CONTENT_UPDATE_ACTION = "act";
	private static final String CONTENT_DATA_ENABLE = "data";
	private static final String CONTENT_DATA_OWNER_APP = "app";
	private static final String CONTENT_DATA_OWNER_RTC = "rtc";
	private static final String CONTENT_AUDIO_ENABLE = "audio";
	private static final String CONTENT_VIDEO_ENABLE = "video";
	private static final String CONTENT_SCREEN_EVENT = "screen";
	private static final String CONTENT_STUN_ICE_USERNAME = "";
	private static final String CONTENT_STUN_ICE_PASSWORD = "";

	/**
	 * Values of the name field. Request names and notification names go through the same dispatch
	 * switch, and the message type alone decides whether a name is handled as a response or as a
	 * notification.
	 */
	private static final String API_JOIN = "join";
	private static final String API_SEND_HEART_BEAT = "ping";
	private static final String API_LEAVE = "leave";
	private static final String API_PUBLISH = "publish";
	private static final String API_UNPUBLISH = "unpublish";
	private static final String API_SUBSCRIBE = "subscribe";
	private static final String API_UNSUBSCRIBE = "unsubscribe";
	private static final String API_NEGOTIATE = "negotiate";
	private static final String API_MESSAGE = "message";
	private static final String API_USER_LEFT = "userLeft";
	private static final String API_STREAM_ADDED = "streamAdded";
	private static final String API_STREAM_REMOVED = "streamRemoved";
	private static final String API_USER_JOINED = "userJoined";
	private static final String API_UPDATE = "update";
	private static final String API_SWITCH_ROLE = "role";
	private static final String API_STREAM_UPDATED = "streamUpdated";
	private static final String API_ROOM_UPDATED_NOTIFICATION = "roomUpdated";
	private static final String API_LAYER_REQ_CHANGED = "layerReqChanged";
	private static final String API_UPDATE_CLARITY_MODE = "updateRoom";

	private static final String API_UPDATE_INFO = "updateInfo";
	private static final String API_INFO_UPDATED = "infoUpdated";

	private static final String API_UPDATE_NAME = "updateName";

	private static final String API_NAME_UPDATED = "nameUpdated";

	private static final String  API_KICKED = "kick";

	private static final String  API_NET_STATUS_CHANGED = "netStatChanged";
	private static final String  API_UPDATE_NET_STATUS= "updateNetStat";

	private static final String API_UPDATE_LAYER = "updateSubLayer";

	/**
	 * Scheme prefixes, chosen by the secure flag when each server URL is built.
	 */
	private static final String WSS_PREFIX = "wss://";
	private static final String WS_PREFIX = "ws://";

	/**
	 * Negotiation types. Offer, renego and candidate are sent; answer, ready and failed are
	 * accepted in notifications.
	 */
	private static final String CONTENT_NEGOTIATE_TYPE_RENEGO = "renego";
	private static final String CONTENT_NEGOTIATE_TYPE_OFFER = "offer";
	private static final String CONTENT_NEGOTIATE_TYPE_ANSWER = "answer";
	private static final String CONTENT_NEGOTIATE_TYPE_READY = "ready";
	private static final String CONTENT_NEGOTIATE_TYPE_FAIL = "failed";
	private static final String CONTENT_NEGOTIATE_TYPE_CANDIDATE = "candidate";


	private static final String KEY_NEGOTIATE_TYPE = "type";

	/**
	 * Used both for roomState and for each entry of sockets. The per-socket entry decides whose
	 * incoming messages are parsed.
	 */
	private enum ConnectionState {CONNECTING, CONNECTED, CLOSING, CLOSED, ERROR}

	/**
	 * events may be set to null later by dispose, which is why every callback below checks it
	 * first.
	 */
	HiCloudSignalingClient(SignalingEvents events) {
		this.events = events;
		signalingThread = new HiCloudThreadHelper(TAG);
		dnsClient = new HiCloudDnsClient();
	}

	/**
	 * Both host strings are joined with the same port here, on the caller's thread, and the rest
	 * runs on signalingThread. requestId only reaches the log.
	 */
	public void connectToRoom(String requestId,String ip,int port, boolean secure, String path,
							  boolean usedomain, String domainUrlPrefix, String id, String signature,String[] serverlist,
							  int privateID, int videoMode, int deviceType, int role, String nickName) {
		HiCloudLog.d(TAG, "connectToRoom: reqId:"+requestId+",ip:"+ip+",port:"+port +",secure:"+ secure+ ",path:"+
			path + ",use_domain:"+usedomain + ",domain:" +domainUrlPrefix + ",deviceType:"+ deviceType+ ",role:"+role
				+ ",nickName:" + nickName+",extraHost:"+Arrays.toString(serverlist));

		signalingThread.postRunnable(() -> connectToRoomInternal(usedomain, domainUrlPrefix+":"+port, ip+":"+port,
				path,secure, id, signature, serverlist,
				privateID, videoMode,deviceType, role, nickName));
	}

	/**
	 * Ends the session. The ping and all pending request timeouts are cancelled first, so neither
	 * can fail or resend anything after leaving.
	 */
	public void leaveRoom(String meetingId, String userId) {

		signalingThread.postRunnable(() -> {
			HiCloudLog.d(TAG, "leaveRoom: meetingId:" + meetingId + ",userId:" + userId);

			signalingThread.removeCallback(pingRunnable);
			clearRunnable();
			leaveRequestTime = System.currentTimeMillis();
			// The leave request is sent while roomState is still CONNECTED, because
			// sendMessageInternal refuses to send in any other state. Only afterwards is the state
			// set to CLOSING, so that the server's reply, the leave timeout, or the socket's close
			// reports onUserLeave.
			if (isConnected()) {
				closeClientInternal(meetingId, userId);
				roomState = ConnectionState.CLOSING; // wait until onClose for leave api
			} else {
				// Without a connection there is no leave to send. closeSocket(true) either closes
				// a socket that is still open, or reports onUserLeave at once when there is none.
				closeSocket(true);
			}
		});
	}

	public boolean isConnected() {
		return roomState == ConnectionState.CONNECTED;
	}

	/**
	 * Posted at the front of the queue so it runs before work that is already queued.
	 * removeAllCallbacks then drops that queued work, the socket is closed without a leave event,
	 * and events is cleared so that late socket callbacks reach no listener.
	 */
	public void dispose() {
		signalingThread.postAtFrontOfQueue(() -> {
			signalingThread.removeAllCallbacks();
			closeSocket(false);
			events = null;
			signalingThread.quitRunnableThread();
		});
	}

	/**
	 * Builds a request id by drawing length characters uniformly from a 62-character alphabet with
	 * java.util.Random. Ids are not checked for uniqueness, and matching in removeSavedRequest
	 * also requires the API name.
	 */
	private String getUniqueId(int length) {

		String base = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}

		return sb.toString();
	}


	/**
	 * Sends only while roomState is CONNECTED and a socket has been chosen. Each sent message is
	 * then saved with a timeout, including pings and resent messages. A
	 * WebsocketNotConnectedException fails the connection, and nothing is saved in that case.
	 */
	private void sendMessageInternal(JSONObject message, boolean logged) {
		if(logged) {
			HiCloudLog.d(TAG, "sendMessageInternal:" + message);
		}
		if (isConnected()) {
			try {
				if (socket != null) {
					socket.send(message.toString());
					saveRequest(message);
				}
			} catch (WebsocketNotConnectedException e) {
				onFailed("socket disconnect");
			}
		} else {
			HiCloudLog.w(TAG, "signaling state wrong, can not send message to server:" + message);
		}
	}
	private void sendMessageInternal(JSONObject message) {
		sendMessageInternal(message, true);
	}

	/**
	 * Used for the join and ping requests, so that the sent JSON is not written to the debug log.
	 */
	private void sendMessageInternalWithoutLog(JSONObject message) {
		sendMessageInternal(message,false);
	}
	/**
	 * Builds and sends the leave request. Its response and its timeout both end in
	 * closeSocket(true).
	 */
	private void closeClientInternal(String meetingId, String userId) {

		try {
			JSONObject content = new JSONObject();
			content.put(CONTENT_MEETING_ID, meetingId);
			content.put(CONTENT_USER_ID, userId);

			JSONObject message = packRequest(API_LEAVE, content);
			sendMessageInternal(message);
		} catch (JSONException e) {
			notifyRequestPackingError(API_LEAVE, e.getMessage());
		}
	}

	/**
	 * notify tells whether the caller expects onUserLeave. With an open socket, notify moves the
	 * state to CLOSING so that the later onClose path in leftRoom emits onUserLeave; without
	 * notify, the current state, such as ERROR, is kept. With no socket there will be no onClose,
	 * so the state becomes CLOSED and onUserLeave is emitted here.
	 */
	private void closeSocket(boolean notify) {
		HiCloudLog.d(TAG, "closeSocket: " + socket + ",leave:" + notify + ",roomState:" + roomState);
		if (socket != null) {
			if (notify) {
				roomState = ConnectionState.CLOSING;
			}
			socket.close();
			socket = null;
		} else {
			roomState = ConnectionState.CLOSED;
			if (notify) {
				onUserLeave(leaveRequestTime, System.currentTimeMillis());
				HiCloudLog.w(TAG, "closeSocket already done");
			}
		}
		// Cleared in every case, so that a later connection learns a fresh session id from the
		// server.
		sessionId = null;
	}

	/**
	 * Forgets every candidate and the chosen socket without closing any of them. The loop only
	 * logs each client's host and ready state.
	 */
	private void clearClients() {
		for (WebSocketClient client : sockets.keySet()) {
			HiCloudLog.d(TAG, "clearClients: " + client.getURI().getHost() + ":" + client.getReadyState());
		}
		sockets.clear();
		socket = null;
	}

	/**
	 * Only the name is sent. The response handler reads it back from the saved request and just
	 * logs it; other users' changes arrive as nameUpdated notifications.
	 */
	public void updateName(String name) {
		HiCloudLog.d(TAG, "updateName, name:" + name);
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_NAME, name);

				JSONObject message = packRequest(API_UPDATE_NAME, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UPDATE_NAME, e.getMessage());
			}
		});
	}

	/**
	 * Takes the saved request, not the response, so the mode reported is the one this client asked
	 * for, reported once the server accepted it.
	 */
	private void parseClarityModeResponse(JSONObject content) throws JSONException {
		JSONObject request = content.getJSONObject(KEY_CONTENT);
		int videoClarityMode = request.getInt(CONTENT_VIDEO_CLARITY_MODE);
		if (events != null) {
			events.onVideoClarityModeSet(videoClarityMode);
		}
	}

	/**
	 * A room-wide mode change pushed by the server goes to the same callback as an accepted
	 * request.
	 */
	private void parseClarityModeNotification(JSONObject content) throws JSONException {
		int videoClarityMode = content.getInt(CONTENT_VIDEO_CLARITY_MODE);
		HiCloudLog.d(TAG, "parseClarityModeNotification videoClarityMode:" + videoClarityMode);
		if (events != null) {
			events.onVideoClarityModeSet(videoClarityMode);
		}
	}

	private void parseUpdateNameResponse(JSONObject content) throws JSONException {
		JSONObject request = content.getJSONObject(KEY_CONTENT);
		String name = request.optString(CONTENT_NAME,"");
		HiCloudLog.i(TAG, "parseUpdateNameResponse: " + content+",nickName:"+name);
	}

	private void parseNameUpdatedNotification(JSONObject content) throws JSONException {
		String userId = content.getString(CONTENT_USER_ID);
		String nickName = content.optString(CONTENT_NAME,"");
		HiCloudLog.d(TAG, "parseNameUpdatedNotification, userId:" + userId + ",nickName:" + nickName);
		if (events != null) {
			events.onNameUpdated(userId, nickName);
		}
	}


	/**
	 * Reads the join response payload. meetingID, userID and reuse are required, and a missing one
	 * aborts the whole join with a channel error from the caller. maxVideoBw and privateID default
	 * to 0.
	 */
	private void parseJoinResponse(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseJoinResponse: " + content);
		String meetingId = content.getString(CONTENT_MEETING_ID);
		String userId = content.getString(CONTENT_USER_ID);
		int maxVideoBandwidth = content.optInt(CONTENT_MAX_VIDEO_BANDWIDTH);
		int privateId = content.optInt(CONTENT_PRIVTE_ID);
		List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
		boolean reuse=content.getBoolean(CONTENT_REUSE);

		// STUN and TURN entries are each added only when their URL is present and non-empty, so
		// the list holds zero, one or two servers. The TURN user and password are optional.
		if (content.has(CONTENT_STUN_URL)) {
			String stunUrl = content.getString(CONTENT_STUN_URL);
			if (!TextUtils.isEmpty(stunUrl)) {
				iceServerList.add(PeerConnection.IceServer.builder(stunUrl)
						.setUsername(CONTENT_STUN_ICE_USERNAME)
						.setPassword(CONTENT_STUN_ICE_PASSWORD)
						.setTlsAlpnProtocols(new ArrayList<>())
						.setTlsEllipticCurves(new ArrayList<>())
						.createIceServer());
			}
		}
		if (content.has(CONTENT_TURN_URL)) {
			String turnUrl = content.getString(CONTENT_TURN_URL);
			if (!TextUtils.isEmpty(turnUrl)) {
				String user = content.has(CONTENT_TURN_USER) ? content.getString(CONTENT_TURN_USER) : "";
				String pwd = content.has(CONTENT_TURN_PASSWORD) ? content.getString(CONTENT_TURN_PASSWORD) : "";
				iceServerList.add(PeerConnection.IceServer.builder(turnUrl)
						.setUsername(user)
						.setPassword(pwd)
						.setTlsAlpnProtocols(new ArrayList<>())
						.setTlsEllipticCurves(new ArrayList<>())
						.createIceServer());
			}
		}
		// Each listed user is parsed on its own. parseRemoteUser reports bad entries but still
		// returns an object, so the list keeps one entry per array element.
		List<HiCloudStreamInfo> userInfoList = new ArrayList<>();
		if (content.has(CONTENT_ROOM_USERS)) {
			JSONArray usersObject = content.getJSONArray(CONTENT_ROOM_USERS);
			for (int i = 0; i < usersObject.length(); i++) {
				userInfoList.add(parseRemoteUser(usersObject.getJSONObject(i)));
			}
		}
		// The clarity mode, when present, is reported before onConnectedToRoom, and the remote
		// users are reported after the connection event.
		if (events != null) {
			if (content.has(CONTENT_VIDEO_CLARITY_MODE)) {
				events.onVideoClarityModeSet(content.getInt(CONTENT_VIDEO_CLARITY_MODE));
			}
			events.onConnectedToRoom(meetingId, userId, maxVideoBandwidth,privateId, iceServerList,reuse);
			events.onRemoteUsers(userInfoList);
		}
	}

	/**
	 * A joining user has no streams yet, so only the id, the nickname and the device type (-1 when
	 * absent) are set.
	 */
	private void parseJoinNotification(JSONObject content) throws JSONException {
		String userId = content.getString(CONTENT_USER_ID);
		int deviceType = content.optInt(CONTENT_DEVICE_TYPE,-1);
		String nickName = content.optString(CONTENT_NAME,"");
		HiCloudLog.i(TAG, "parseJoinNotification: " + content+",userId:"+userId+",nickName:"+nickName+",deviceType:"+deviceType);
		if (events != null) {
			HiCloudStreamInfo userInfo = new HiCloudStreamInfo();
			userInfo.setLocal(false);
			userInfo.setUserId(userId);
			userInfo.setNickName(nickName);
			userInfo.setDeviceType(deviceType);
			events.onRemoteUser(userInfo);
		}
	}

	/**
	 * requestTime is the uptime recorded when the ping was saved, and responseTime is the uptime
	 * at arrival. A ping saved at 5000 and answered at 5042 therefore reports 42 ms. If no saved
	 * ping matched, requestTime is 0 and the full uptime is reported. The interval field is
	 * required.
	 */
	private int parseHeartBeatResponse(JSONObject content, long requestTime, long responseTime) throws JSONException {
		HiCloudLog.v(TAG, "parseHeartBeatResponse: " + content);
		if (events != null) {
			events.onRttUpdate((int) (responseTime - requestTime));
		}
		return content.getInt("interval") ;
	}

	/**
	 * Closing with notify set keeps roomState at CLOSING. The socket's onClose then reaches the
	 * CLOSING branch of leftRoom, which emits onUserLeave with the time recorded by leaveRoom.
	 */
	private void parseLeaveResponse(JSONObject content, long requestTime, long responseTimestamp) {
		HiCloudLog.i(TAG, "parseLeaveResponse:" + content);
		closeSocket(true);
	}

	/**
	 * Only the user id is forwarded, but meetingID must still be present or the whole notification
	 * fails.
	 */
	private void parseLeaveNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseLeaveNotification: " + content);
		String meetingId = content.getString(CONTENT_MEETING_ID);
		String userId = content.getString(CONTENT_USER_ID);
		if (events != null) {
			events.onRemoteUserLeave(userId);
		}
	}

	/**
	 * Both publishID and label are required. The timing pair comes from the saved request and the
	 * arrival uptime.
	 */
	private void parsePublishResponse(JSONObject content, long requestTime, long responseTimestamp) throws JSONException {
		HiCloudLog.i(TAG, "parsePublishResponse: " + content);
		String publishId = content.getString(CONTENT_STREAM_PUBLISH_ID);
		String label = content.getString(CONTENT_STREAM_LABEL);
		if (events != null) {
			events.onPublish(label, publishId, requestTime, responseTimestamp);
		}
	}

	/**
	 * parseRemoteStream returns null on a malformed stream and has already reported it, so no add
	 * event is sent in that case.
	 */
	private void parseRemoteStreamAddedNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseRemoteStreamAddedNotification: " + content);
		String userId = content.getString(CONTENT_USER_ID);
		HiCloudStreamParameters publishStreamInfo = parseRemoteStream(content.getJSONObject(CONTENT_STREAM));
		if (publishStreamInfo != null) {
			if (events != null) {
				events.onAddStream(userId, publishStreamInfo);
			}
		}
	}

	/**
	 * getString throws when publishID is missing, so this empty check only catches a present but
	 * empty value.
	 */
	private void parseUnPublishResponse(JSONObject content, long requestTime, long responseTimestamp) throws JSONException {
		HiCloudLog.i(TAG, "parseUnPublishResponse: " + content);
		String publishId = content.getString(CONTENT_STREAM_PUBLISH_ID);
		if (!TextUtils.isEmpty(publishId)) {
			if (events != null) {
				events.onUnPublish(publishId, requestTime, responseTimestamp);
			}
		} else {
			notifyError("bad response parameters for unpublish command");
		}
	}

	/**
	 * userID is only validated; the removal event carries just the publish id.
	 */
	private void parseRemoteStreamRemovedNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseRemoteStreamRemovedNotification: " + content);
		String userId = content.getString(CONTENT_USER_ID);
		String streamId = content.getString(CONTENT_STREAM_PUBLISH_ID);

		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(streamId)) {
			if (events != null) {
				events.onRemoveStream(streamId);
			}
		} else {
			notifyError("bad parameters for user stream removed notification");
		}
	}

	/**
	 * layerIndex and the optional tag come from the saved request's content. If no saved request
	 * matched, request is null, and the resulting NullPointerException is caught by
	 * parseServerMessage as an illegal message format.
	 */
	private void parseSubscribeResponse(JSONObject response,JSONObject request, long startTime, long finishTime) throws JSONException {
		HiCloudLog.i(TAG, "parseSubscribeResponse: " + response);
		String streamId = response.getString(CONTENT_STREAM_PUBLISH_ID);
		String subscribeId = response.getString(CONTENT_STREAM_SUBSCRIBE_ID);
		if (!TextUtils.isEmpty(streamId) && !TextUtils.isEmpty(subscribeId)) {
			JSONObject content = request.getJSONObject(KEY_CONTENT);
			int layerIndex = content.getInt(CONTENT_LAYER_INDEX);
			String tag = content.has(CONTENT_STREAM_TAG)?content.getString(CONTENT_STREAM_TAG):null;
			if (events != null) {
				events.onSubscribe(streamId, subscribeId, tag, layerIndex, startTime, finishTime);
			}
		} else {
			notifyError("bad response parameters for subscribe command");
		}
	}
	/**
	 * Requires a non-empty subscribeID. The timing pair comes from the saved request.
	 */
	private void parseUnSubscribeResponse(JSONObject content, long requestTime, long responseTimestamp) throws JSONException {
		HiCloudLog.i(TAG, "parseUnSubscribeResponse: " + content);
		String subscribeId = content.getString(CONTENT_STREAM_SUBSCRIBE_ID);
		if (!TextUtils.isEmpty(subscribeId)) {
			if (events != null) {
				events.onUnSubscribe(subscribeId, requestTime, responseTimestamp);
			}
		} else {
			notifyError("bad response parameters for unsubscribe command");
		}
	}
	/**
	 * streamID is required in both cases. Responses are only validated. Notifications must also
	 * carry userID, type and sdp, even for ready and failed, and are routed by type to the
	 * description, ready or fail callback.
	 */
	private void parseNegotiateMessage(JSONObject content, boolean isResponse) throws JSONException {
		HiCloudLog.i(TAG, "parseNegotiateMessage: isResponse:" + isResponse + ",content:" + content);

		String streamId = content.getString(CONTENT_STREAM_ID);
		if (TextUtils.isEmpty(streamId)) {
			notifyError("bad notify parameters for negotiate command");
		} else {
			if (!isResponse) {
				String userId = content.getString(CONTENT_USER_ID);
				String type = content.getString(KEY_NEGOTIATE_TYPE);
				if (CONTENT_NEGOTIATE_TYPE_ANSWER.equals(type)
						|| CONTENT_NEGOTIATE_TYPE_READY.equals(type)
						|| CONTENT_NEGOTIATE_TYPE_FAIL.equals(type))
				{
					String sdp = content.getString(CONTENT_STREAM_SDP);
					if (events != null) {
						switch (type) {
							case CONTENT_NEGOTIATE_TYPE_ANSWER:
								events.onRemoteDescription(userId, streamId, sdp);
								break;
							case CONTENT_NEGOTIATE_TYPE_READY:
								events.onStreamReady(userId, streamId);
								break;
							case CONTENT_NEGOTIATE_TYPE_FAIL:
								events.onStreamFail(userId, streamId);
								break;
						}
					}
				} else {
					notifyError("unknown broadcast negotiation type:" + type);
				}
			}
		}
	}

	/**
	 * Mute flags are first read from the response, where both are required. They are then replaced
	 * by the flags this client sent, when the saved request is found. For example, a response with
	 * muteVideo false to a request with muteVideo true reports true. The fourth argument is false
	 * here and true in parseStreamUpdateNotification.
	 */
	private void parseUpdateResponse(JSONObject response,JSONObject request, long startTime, long finishTime) throws JSONException {
		HiCloudLog.i(TAG, "parseUpdateResponse: " + response + " for " + request);
		String streamId = response.getString(CONTENT_STREAM_ID);
		boolean muteVideo= response.getBoolean(CONTENT_VIDEO_MUTE);
		boolean muteAudio= response.getBoolean(CONTENT_AUDIO_MUTE);

		if(request!=null) {
			JSONObject content = request.getJSONObject(KEY_CONTENT);
			muteVideo=content.getBoolean(CONTENT_VIDEO_MUTE);
			muteAudio=content.getBoolean(CONTENT_AUDIO_MUTE);
		}

		if (!TextUtils.isEmpty(streamId)) {
			if (events != null) {
				events.onUpdateStreamAttributes(streamId, muteAudio,muteVideo,false, startTime, finishTime);
			}
		} else {
			notifyError("bad response parameters for update response");
		}
	}

	/**
	 * The response is only logged. Stream info changes reach listeners through infoUpdated
	 * notifications.
	 */
	private void parseUpdateInfoResponse(JSONObject response,JSONObject request) {
		HiCloudLog.i(TAG, "parseUpdateInfoResponse: " + response + " for " + request);
	}

	/**
	 * Decodes an info string into the two one-element output arrays. A JSON info holds an act bit
	 * mask, an app string, and an rtc string that is itself JSON holding a screen index. The app
	 * text is copied only when the APP bit is set, and the screen event only when the RTC bit is
	 * set and the index lies within ScreenEvent.values().
	 */
	private void parseStreamInfo(String info,String[] appInfo,ScreenEvent[] screenEvent){
		String appStr=null;
		try {
			JSONObject infoObj = new JSONObject(info);
			int act = infoObj.getInt(CONTENT_UPDATE_ACTION);
			// parse json
			appStr = infoObj.optString(CONTENT_DATA_OWNER_APP);
			if ((act & StreamUpdateAction.APP.getId()) != 0) {
				appInfo[0]=appStr;
			}
			String rtcStr = infoObj.optString(CONTENT_DATA_OWNER_RTC);
			if (!TextUtils.isEmpty(rtcStr) && (act & StreamUpdateAction.RTC.getId()) != 0) {

				JSONObject rtcObj = new JSONObject(rtcStr);
				// The index picks the enum constant by position, so index 1 means
				// ScreenEvent.values()[1]. Out-of-range values are only logged.
				int screenEventIndex = rtcObj.getInt(CONTENT_SCREEN_EVENT);
				ScreenEvent[] screenEvents = ScreenEvent.values();
				if (screenEventIndex >= 0 && screenEventIndex < screenEvents.length) {
					screenEvent[0] = screenEvents[screenEventIndex];
				} else {
					HiCloudLog.w(TAG, "parseStreamInfo, unknown screenEvent:" + screenEventIndex);
				}
			}
			HiCloudLog.d(TAG, "parseStreamInfo, app:" + appStr+",screenEvent:" + screenEvent[0]);

		}catch (JSONException e) {
			// old versions send the app info as a plain string
			if(appStr == null) {
				// optString never returns null, so appStr is still null only when info itself or
				// its act field failed to parse; in that case the whole info text becomes the app
				// info. A failure in the rtc part leaves appInfo as it was already set.
				appInfo[0]=info;
			}
			HiCloudLog.d(TAG,"parseStreamInfo,old version appInfo:" +info);
		}
	}
	/**
	 * Each array entry carries a publishID and an info string. Every entry is decoded and reported
	 * separately, and a stream without a usable screen event reports null for it.
	 */
	private void parseUpdateInfoNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseUpdateInfoNotification: " + content);
		JSONArray streams = content.getJSONArray(CONTENT_STREAMS);
		for (int i = 0; i < streams.length(); i++) {
			JSONObject stream=streams.getJSONObject(i);
			String streamId = stream.getString(CONTENT_STREAM_PUBLISH_ID);
			String info = stream.getString(CONTENT_VIDEO_INFO);
			String[] appInfo=new String[1];
			ScreenEvent[] screenEvent=new ScreenEvent[1];

			parseStreamInfo(info,appInfo,screenEvent);
			if(events != null){
				events.onUpdateStreamInfo(streamId,appInfo[0],screenEvent[0]);
			}
		}
	}

	/**
	 * Serves both the server's netStatChanged notification and the response to updateNetStat. The
	 * response only validates streamID and weak; only notifications reach onStreamNetStatus.
	 */
	private void parseNetStatus( JSONObject content, boolean isResponse) throws JSONException {
		HiCloudLog.i(TAG, "parseNetStatus: " + content+ ",isResponse:"+isResponse);
		String streamId = content.getString(CONTENT_STREAM_ID);
		boolean netState =content.getBoolean(CONTENT_NET_STATUS);
		if(!isResponse) {
			if (events != null) {
				events.onStreamNetStatus(streamId, netState);
			}
		}

	}

    /**
     * The new role is taken from the saved request, so nothing is reported when no sent switch
     * request matched the response.
     */
    private void parseRole(JSONObject response, JSONObject request) throws JSONException {
        HiCloudLog.i(TAG, "parseRole: " + response);

        if (request != null) {
            JSONObject content = request.getJSONObject(KEY_CONTENT);
            int newRole = content.getInt(CONTENT_ROLE);
            if (events != null) {
                events.onRoleSwitched(newRole);
            }
        }
    }

	/**
	 * by and code are required. The kicker's uid defaults to system, and ip and detail are
	 * optional.
	 */
	private void parseKickNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseKickNotification: " + content);
		int kickType= content.getInt(CONTENT_KICK_TYPE);
		String uid=content.optString(CONTENT_KICK_SPONSOR_UID,"system");
		String  ip=content.optString(CONTENT_KICK_SPONSOR_IP,"");
		int code = content.getInt(CONTENT_KICK_CODE);
		String detail=content.optString(CONTENT_KICK_DETAIL);
		if (events != null) {
			events.onKicked(kickType, code, detail, uid,ip);
		}
	}

	/**
	 * Only validates that streamID is non-empty; nothing is forwarded on success.
	 */
	private void parseUpdateSubscribedLayerResponse(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseUpdateSubscribedLayerResponse: " + content);
		String streamId = content.getString(CONTENT_STREAM_ID);

		if (TextUtils.isEmpty(streamId)) {
			notifyError("bad response parameters for updateLayer command");
		}
	}

	/**
	 * A server-pushed mute change for a remote stream. Unlike the update response, both times are
	 * passed as 0.
	 */
	private void parseStreamUpdateNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseStreamUpdateNotification: " + content);
		String streamId = content.getString(CONTENT_STREAM_PUBLISH_ID);
		boolean muteVideo= content.getBoolean(CONTENT_VIDEO_MUTE);
		boolean muteAudio= content.getBoolean(CONTENT_AUDIO_MUTE);

		if (!TextUtils.isEmpty(streamId)) {
			if (events != null) {
				events.onUpdateStreamAttributes(streamId, muteAudio,muteVideo,true, 0, 0);
			}
		} else {
			notifyError("bad response parameters for streamUpdated notification");
		}
	}

	/**
	 * Unknown message types are only logged. The three accepted types map onto two flags: unicast
	 * gives (true, false), multicast gives (false, true), and broadcast gives (false, false).
	 * dataType must be present but is not passed on.
	 */
	private void parseMessageNotification(JSONObject content) throws JSONException {
		HiCloudLog.i(TAG, "parseMessageNotification: " + content);
		String userId = content.getString(CONTENT_USER_ID);
		String msgType = content.getString(CONTENT_MESSAGE_TYPE);

		if (CONTENT_MESSAGE_TYPE_MULTICAST.equals(msgType)
				|| CONTENT_MESSAGE_TYPE_BROADCAST.equals(msgType)
				|| CONTENT_MESSAGE_TYPE_UNICAST.equals(msgType))
		{
			String dataType = content.getString(CONTENT_MESSAGE_DATA_TYPE);
			String data = content.getString(CONTENT_MESSAGE_DATA);
			switch (msgType) {
				case CONTENT_MESSAGE_TYPE_UNICAST:
					// fall through
				case CONTENT_MESSAGE_TYPE_MULTICAST:
					// fall through
				case CONTENT_MESSAGE_TYPE_BROADCAST:
					if (events != null) {
						events.onUserMessage(userId,
								CONTENT_MESSAGE_TYPE_UNICAST.equals(msgType),
								CONTENT_MESSAGE_TYPE_MULTICAST.equals(msgType),
								data);
					}
					break;
			}
		} else {
			HiCloudLog.w(TAG, "parseMessageNotification unknown message Type:" + msgType);
		}

	}

	private void parseLayerReqChangedNotification(JSONObject content) throws JSONException {
		String streamId = content.getString(CONTENT_STREAM_ID);
		// One is added before reporting, so a layerIndex of 0 reaches onMaxEncodedLayer as 1. This
		// is the same shift parseRemoteStream applies to its layer request.
		int layerIndex = content.getInt(CONTENT_LAYER_INDEX)+1;
		HiCloudLog.d(TAG,"parseLayerReqChangedNotification: " + streamId +" "+ layerIndex);
		if (events != null) {
			events.onMaxEncodedLayer(streamId, layerIndex);
		}
	}

	// a timed out ping or join fails the connection, a timed out leave closes the socket, other requests are resent
	private void onTimeout(JSONObject message) {
		HiCloudLog.d(TAG, "onTimeout:" + message);
		try {
			String apiName = message.getString(KEY_NAME);
			boolean fatal = API_SEND_HEART_BEAT.equals(apiName) || API_JOIN.equals(apiName);
			boolean ignore = API_UPDATE_CLARITY_MODE.equals(apiName);
			boolean isLeaving = API_LEAVE.equals(apiName);

			// A ping timeout also reports an RTT of -1 before the connection is failed.
			if (API_SEND_HEART_BEAT.equals(apiName)) {
				if (events != null) {
					events.onRttUpdate(-1);
				}
			}
			if (fatal) {
				onFailed("socket timeout");
			} else if (isLeaving) {
				closeSocket(true);
			} else {
				// A timed-out clarity update is dropped. Other requests are resent as the same
				// JSON with the same requestID; sendMessageInternal then saves a fresh timeout for
				// them, or only logs if the room is no longer connected.
				if (!ignore) {
					sendMessageInternal(message);
				}
			}
		} catch (Exception e) {
		}
	}

	//if the request which socket sent, but not response by server. then the request will be timeout after
	//SIGNALING_REQUEST_TIMEOUT ms
	private class RequestRunnable implements Runnable {

		/**
		 * Taken with uptimeMillis at creation, right after the send, and used as the request start
		 * for response timing. It is unaffected by wall-clock changes.
		 */
		private final long timestampMonotonic;
		private final JSONObject message;

		RequestRunnable(JSONObject message) {
			this.message = message;
			timestampMonotonic = SystemClock.uptimeMillis();
		}

		JSONObject getRequest() {
			return message;
		}

		long getTimestampMonotonic() {
			return timestampMonotonic;
		}

		/**
		 * Runs when no response arrived in time. The entry is removed from the pending list before
		 * onTimeout, so a resend adds a fresh entry instead of sitting next to this stale one.
		 */
		private void removeSavedRequestTimeout() {
			HiCloudLog.w(TAG, "timeout response for message:" + message);
			requestRunnableList.remove(this);
			onTimeout(message);
		}

		@Override
		public void run() {
			removeSavedRequestTimeout();
		}
	}

	/**
	 * Removes the entry from the list and cancels its scheduled timeout together, keeping the two
	 * in step.
	 */
	private void removeRequestRunnable(RequestRunnable requestRunnable) {
		requestRunnableList.remove(requestRunnable);
		signalingThread.removeCallback(requestRunnable);
	}

	/**
	 * Cancels every pending timeout and forgets the requests, so any late response finds no match.
	 */
	private void clearRunnable() {
		for (RequestRunnable requestRunnable : requestRunnableList) {
			signalingThread.removeCallback(requestRunnable);
		}
		requestRunnableList.clear();
	}

	/**
	 * Finds the pending request by exact API name and requestID, cancels its timeout, and returns
	 * it, writing its start uptime to timestampMonotonic[0]. With no match, it returns null and
	 * leaves 0 there. The loop breaks right after removing the match, so the shifted list is not
	 * walked further. A saved request missing either field is reported and skipped.
	 */
	private JSONObject removeSavedRequest(String apiName, String requestId, Long[] timestampMonotonic) {
		if (!apiName.equalsIgnoreCase(API_SEND_HEART_BEAT)) {
			HiCloudLog.d(TAG, "removeSavedRequest:" + apiName + ",requestId:" + requestId + " size:" + requestRunnableList.size());
		}
		timestampMonotonic[0] = 0L;
		JSONObject response = null;
		for (int i = 0; i < requestRunnableList.size(); i++) {
			RequestRunnable requestRunnable = requestRunnableList.get(i);
			JSONObject request=null;

			try {
				request = requestRunnable.getRequest();
				String apiNameSaved = request.getString(KEY_NAME);
				String requestIdSaved = request.getString(KEY_REQUEST_ID);

				if (apiNameSaved.equals(apiName)
						&& requestIdSaved.equals(requestId))
				{
					timestampMonotonic[0] = requestRunnable.getTimestampMonotonic();
					removeRequestRunnable(requestRunnable);
					response = request;
					break;
				}
			} catch (JSONException e) {
				notifyError("illegal request:" + e);
			}
		}
		return response;
	}

	/**
	 * Schedules the timeout SIGNALING_REQUEST_TIMEOUT ms after the send. A response within that
	 * window removes it through removeSavedRequest.
	 */
	private void saveRequest(JSONObject message) {
		RequestRunnable requestRunnable = new RequestRunnable(message);
		requestRunnableList.add(requestRunnable);
		signalingThread.postRunnableDelayed(requestRunnable, SIGNALING_REQUEST_TIMEOUT);
	}
	/**
	 * Takes the content object of a response or notification. For a response, the saved request is
	 * removed first, even when the result is an error, so its timeout cannot fire later.
	 */
	private void parseServerMessageContent(JSONObject messageJson, String apiName, long timestamp, String requestId, boolean isResponse) {
		long responseTimeStamp = SystemClock.uptimeMillis();

		try {
            boolean parseAction = true;
            long startTimestamp = 0;
            JSONObject request = null;

			if (isResponse) {
				Long[] outTimestampMonotonic = new Long[1];

                request = removeSavedRequest(apiName, requestId, outTimestampMonotonic);
				startTimestamp = outTimestampMonotonic[0];

				JSONObject result = messageJson.getJSONObject(KEY_RESULT);
				int code = result.getInt(KEY_RESULT_CODE);
				// Worked cases. A publish answered with 10200 fails this test and is parsed like a
				// success. A publish error names its label. A subscribe error other than 10400
				// names the publish id. Any other error with 10701 names the stream id. Anything
				// else, such as a subscribe with 10400, goes to notifyError with the detail.
				if( !(API_PUBLISH.equals(apiName)&&code==ERROR_ALREADY_PUBLISH) && code!=ERROR_OK ){
					String errorTitle = null;
					JSONObject requestParameters = request != null ? request.optJSONObject(KEY_CONTENT) : null;
					if (requestParameters != null && API_PUBLISH.equals(apiName)) {
						errorTitle = requestParameters.getString(CONTENT_STREAM_LABEL);
					} else if (requestParameters != null && API_SUBSCRIBE.equals(apiName) && code != ERROR_SUBSCRIBE_FAILED_NO_PUBLISH) {
						errorTitle = requestParameters.getString(CONTENT_STREAM_PUBLISH_ID);
					}else if( requestParameters != null && code == ERROR_STREAM_NOT_FOUND){
						errorTitle = requestParameters.getString(CONTENT_STREAM_ID);
					}

					String detail = result.getString(KEY_RESULT_DETAIL);
					if (errorTitle != null) {
						if (events != null) {
							events.onServerError(errorTitle, code, detail);
						}
					} else {
						notifyError(detail);
					}
					// An error response is not passed to the per-API parser below.
					parseAction=false;
				}
			}
			if (parseAction) {
				switch (apiName) {
					case API_JOIN: {
						parseJoinResponse(messageJson);
						// The first ping goes out right after the join is handled; each ping
						// response then schedules the next one.
						sendPingInternal();//start heart beat
						break;
					}
					case API_USER_JOINED: {
						parseJoinNotification(messageJson);
						break;
					}
					case API_UPDATE_CLARITY_MODE: {
						if(request!=null) {
							parseClarityModeResponse(request);
						}
						break;
					}
					case API_ROOM_UPDATED_NOTIFICATION: {
						parseClarityModeNotification(messageJson);
						break;
					}
					case API_UPDATE_NAME:{
						if(request != null){
							parseUpdateNameResponse(request);
						}
						break;
					}
					case API_NAME_UPDATED:{
						parseNameUpdatedNotification(messageJson);
						break;
					}
					case API_SEND_HEART_BEAT: {
						int interval = parseHeartBeatResponse(messageJson, startTimestamp, responseTimeStamp);
						// A non-positive interval leaves no ping scheduled, so the heartbeat stops
						// until another ping is sent.
						if ( interval > 0) {
							signalingThread.removeCallback(pingRunnable);
							signalingThread.postRunnableDelayed(pingRunnable, interval);
						}
						break;
					}
					case API_LEAVE: {
						parseLeaveResponse(messageJson, startTimestamp, responseTimeStamp);
						break;
					}
					case API_USER_LEFT: {
						parseLeaveNotification(messageJson);
						break;
					}
					case API_PUBLISH: {
						parsePublishResponse(messageJson, startTimestamp, responseTimeStamp);
						break;
					}
					case API_STREAM_ADDED: {
						parseRemoteStreamAddedNotification(messageJson);
						break;
					}
					case API_UNPUBLISH: {
						parseUnPublishResponse(messageJson, startTimestamp, responseTimeStamp);
						break;
					}
					case API_STREAM_REMOVED: {
						parseRemoteStreamRemovedNotification(messageJson);
						break;
					}
					case API_SUBSCRIBE: {
						parseSubscribeResponse(messageJson,request,startTimestamp, responseTimeStamp);
						break;
					}
					case API_UNSUBSCRIBE: {
						parseUnSubscribeResponse(messageJson, startTimestamp, responseTimeStamp);
						break;
					}
					case API_NEGOTIATE: {
						parseNegotiateMessage(messageJson,isResponse);
						break;
					}
					case API_UPDATE:{
						parseUpdateResponse(messageJson,request,startTimestamp, responseTimeStamp);
						break;
					}
					case API_UPDATE_INFO:{
						parseUpdateInfoResponse(messageJson,request);
						break;
					}
					case API_INFO_UPDATED:{
						parseUpdateInfoNotification(messageJson);
						break;
					}
					case API_UPDATE_LAYER: {
						parseUpdateSubscribedLayerResponse(messageJson);
						break;
					}
					case API_STREAM_UPDATED: {
						parseStreamUpdateNotification(messageJson);
						break;
					}
					case API_MESSAGE: {
						// The response to a sent message is ignored; only incoming messages from
						// other users are parsed.
						if(!isResponse) {
							parseMessageNotification(messageJson);
						}
						break;
					}
					case API_LAYER_REQ_CHANGED: {
						parseLayerReqChangedNotification(messageJson);
						break;
					}
					case API_NET_STATUS_CHANGED:
					case API_UPDATE_NET_STATUS:
					{
						parseNetStatus(messageJson,isResponse);
						break;
					}
					case API_SWITCH_ROLE:
						parseRole(messageJson, request);
						break;
					case API_KICKED:
						parseKickNotification(messageJson);
						break;
					// Names not listed here are ignored without any report.
					default:
						break;
				}
			}
		} catch (JSONException e) {
			// Any missing or mistyped field in the parsers above ends up here as one channel error
			// naming the API.
			notifyRequestPackingError(apiName, "illegal response:" + messageJson+",e:"+e);
		}
	}

	/**
	 * Accepts only response and notify messages. Both must have name, type, stamp, requestID and
	 * content; a missing field, or text that is not JSON, becomes an illegal-format channel error.
	 */
	private void parseServerMessage(final String message) {
		try {
			JSONObject messageJson = new JSONObject(message);
			String apiName = messageJson.getString(KEY_NAME);
			String messageType = messageJson.getString(KEY_TYPE);

			if (TYPE_RESPONSE.equals(messageType)
					|| TYPE_NOTIFY.equals(messageType))
			{
				long timestamp = messageJson.getLong(KEY_TIMESTAMP);
				String requestId = messageJson.getString(KEY_REQUEST_ID);
				// The session id is taken only once per connection: while sessionId is empty, the
				// first message that carries one sets it and fires onMeetingSessionOpened.
				if (TextUtils.isEmpty(sessionId) && messageJson.has(KEY_SESSION_ID)) {
					sessionId = messageJson.getString(KEY_SESSION_ID);
					if (events != null) {
						events.onMeetingSessionOpened(sessionId);
					}
				}
				if(!apiName.equalsIgnoreCase(API_SEND_HEART_BEAT)) {
					HiCloudLog.d(TAG, message);
				}
				JSONObject messageContent = messageJson.getJSONObject(KEY_CONTENT);
				parseServerMessageContent(messageContent, apiName, timestamp, requestId, TYPE_RESPONSE.equals(messageType));
			} else {
				HiCloudLog.w(TAG, "parseServerMessage unknown server message type:" + messageType);
			}
		} catch (JSONException | NullPointerException e) {
			notifyError("illegal server message format:" + message);
		}
	}

	private void notifyError(String error) {
		if (events != null) {
			events.onChannelError(error);
		}
	}

	/**
	 * Used both for failures while building a request and for malformed responses; the API name is
	 * appended to the error text.
	 */
	private void notifyRequestPackingError(String apiName, String error) {
		if (events != null) {
			events.onChannelError("internal error(" + error + ") to make command: " + apiName);
		}
	}

	/**
	 * Every request carries the name, a fresh random requestID, the request type and the
	 * wall-clock send time in ms. The session id is added once it is known, and content is left
	 * out for requests without content, such as ping.
	 */
	private JSONObject packRequest(String apiName, JSONObject content) throws JSONException {
		JSONObject request = new JSONObject();

		request.put(KEY_NAME, apiName);
		request.put(KEY_REQUEST_ID, getUniqueId(SIGNALING_REQUEST_ID_LENGTH));
		request.put(KEY_TYPE, TYPE_REQUEST);
		request.put(KEY_TIMESTAMP, System.currentTimeMillis());
		if (sessionId != null) {
			request.put(KEY_SESSION_ID, sessionId);
		}
		if (content != null) {
			request.put(KEY_CONTENT, content);
		}

		return request;
	}


	public TrustManager[] platformTrustManager() {
		// null makes SSLContext fall back to the default trust managers
		try {
			// Uses the default algorithm with the platform's default key store, so server
			// certificates are checked against the system's trusted roots. Returns null when setup
			// fails.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			return trustManagerFactory.getTrustManagers();
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			HiCloudLog.e(TAG, "platformTrustManager:" + e);
			return null;
		}
	}

	/**
	 * Builds a TLS context from those trust managers, without client key managers. Returns null
	 * when the context cannot be created or initialised.
	 */
	private SocketFactory getCertificateFactory() {

		TrustManager[] trustManagers = platformTrustManager();
		SSLSocketFactory socketFactory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());
			socketFactory = sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			HiCloudLog.e(TAG, "getCertificateFactory:" + e);
		}
		return socketFactory;
	}

	private void setSSLParameters(SSLParameters sslParameters) {
		// disable legacy protocols and make sure TLSv1.2 is enabled
		List<String> sslVersionList = new ArrayList<>(Arrays.asList(sslParameters.getProtocols()));
		sslVersionList.remove("SSLv3");
		sslVersionList.remove("TLSv1");
		sslVersionList.remove("TLSv1.1");
		if (!sslVersionList.contains("TLSv1.2")) {
			sslVersionList.add("TLSv1.2");
		}
		// The remaining protocols keep their offered order. For example, SSLv3, TLSv1, TLSv1.1,
		// TLSv1.2 becomes TLSv1.2 alone, and a list offering only TLSv1 becomes TLSv1.2.
		sslParameters.setProtocols(sslVersionList.toArray(new String[0]));
		HiCloudLog.i(TAG, "setSSLParameters protocols:" + Arrays.asList(sslParameters.getProtocols()));
	}

	/**
	 * Used as the WebSocket DNS resolver. The host goes first through dnsClient, falling back to
	 * the name itself when that yields null, and then through InetAddress.getByName. An unknown
	 * host returns null, and no server address is reported.
	 */
	private InetAddress resolveDns(String hostname) {

		String address = null;
		address=dnsClient.resolveHost(hostname,31);
		if(address== null){
			address=hostname;
		}
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(address);
			HiCloudLog.i(TAG, "resolve:" + hostname + ":" + inetAddress.getHostAddress());
		} catch (UnknownHostException e) {
			return inetAddress;
		}
		// rebuild the address from its IPv4 bytes when it carries no host name
		try {
			// The rebuild splits the dotted text into four bytes. A non-IPv4 address therefore
			// throws inside this block, the error is logged, and the address found above is kept.
			if (TextUtils.isEmpty(inetAddress.toString().split("/")[0]) && !TextUtils.isEmpty(inetAddress.getHostAddress())) {
				String[] addrs = inetAddress.getHostAddress().split("\\.");
				byte[] addr = new byte[]{(byte) Integer.parseInt(addrs[0]), (byte) Integer.parseInt(addrs[1]), (byte) Integer.parseInt(addrs[2]), (byte) Integer.parseInt(addrs[3])};
				inetAddress = InetAddress.getByAddress("", addr);
				HiCloudLog.i(TAG,"resolve addr:"+inetAddress.toString()+", from:"+Arrays.toString(addr));
			}
		}catch (Throwable e ) {
			HiCloudLog.e(TAG,"resolve addr error:"+e);
		}
		// Every successful resolution is reported to the listener, including those for candidate
		// servers that later lose the race.
		reportServerIp(inetAddress.getHostAddress());
		return inetAddress;
	}

	/**
	 * Called from each client's onOpen. host is that client's URL and is used to look it up in
	 * sockets, while ip is sent as the host field of the join. The first client to open while no
	 * socket is chosen and the room is neither CLOSING nor CLOSED wins.
	 */
	private void joinRoom(String host, String ip, boolean secure, String channelId, String signature, int privateId, int videoMode, int deviceType, int role, String nickName) {
		signalingThread.postRunnable(() -> {
			HiCloudLog.d(TAG, "joinRoom socket:" + socket + ", total socket:" + sockets.size() + ",roomState:" + roomState);
			if (socket == null && roomState != ConnectionState.CLOSING && roomState != ConnectionState.CLOSED) {
				socket = findClientByHost(host);
				// roomState must be CONNECTED before joinRoomInternal runs, since
				// sendMessageInternal only sends in that state.
				roomState = ConnectionState.CONNECTED;
				setWebSocketState(socket,roomState);
				joinRoomInternal(channelId, signature, ip, secure, privateId, videoMode, deviceType, role,nickName);
			} else {
				// A later opener, or any opener after a leave, is closed and marked CLOSING, so
				// isHostConnected never accepts its messages.
				WebSocketClient client = findClientByHost(host);
				if (client != null) {
					client.close();
				}
				setWebSocketState(client,ConnectionState.CLOSING);
			}
		});
	}

	/**
	 * Only the chosen connection's messages are parsed. A message from a candidate that lost the
	 * race is dropped, with a warning only while the room is connected.
	 */
	private void receivedMessage(String host, final String message) {
		signalingThread.postRunnable(() -> {
			if(isHostConnected(host)) {
				parseServerMessage(message);
			} else if(roomState == ConnectionState.CONNECTED) {
				HiCloudLog.w(TAG, "receivedMessage from another BMCS, ignore:" + message);
			}
		});
	}

	/**
	 * For the chosen connection, the outcome follows roomState. CLOSING means a requested leave
	 * finished, and onUserLeave fires. CLOSED or ERROR were already handled. CONNECTING or
	 * CONNECTED mean an unexpected close, reported through onFailed. In every case, all candidates
	 * are then forgotten and the room becomes CLOSED. For any other connection, only its own entry
	 * is marked CLOSED.
	 */
	private void leftRoom(String host, int code, String reason, boolean remote) {
		signalingThread.postRunnable(() -> {
			HiCloudLog.i(TAG, "leftRoom code:" + code + ",reason:" + reason + ",remote:" + remote );
			if (isHostConnected(host)) {
				HiCloudLog.i(TAG, "leftRoom:" + roomState + ",socket:" + socket);
				if (roomState == ConnectionState.CLOSING) {
					onUserLeave(leaveRequestTime, System.currentTimeMillis());
				} else if (roomState == ConnectionState.CLOSED || roomState == ConnectionState.ERROR) {

				} else {
					onFailed("code:" + code + "," + reason);
				}
				clearClients();
				roomState = ConnectionState.CLOSED;	
			} else if ( roomState != ConnectionState.CLOSED ){
				setWebSocketState(host,ConnectionState.CLOSED);
			}
		});

	}
	/**
	 * True only when the first client whose URI host occurs in host is in the CONNECTED state. The
	 * search stops at that first match even if it is not connected, and map order decides which
	 * match comes first.
	 */
	private boolean isHostConnected(String host) {
		boolean isConnected = false;
		for (Map.Entry<WebSocketClient, ConnectionState> entry : sockets.entrySet()) {
			WebSocketClient client = entry.getKey();
			if (client == null) {
				HiCloudLog.w(TAG,"nullable WebSocketClient found");
				continue;
			}
			URI uri = client.getURI();
			if (uri != null && host.contains(uri.getHost())) {
				if (entry.getValue() == ConnectionState.CONNECTED) {
					isConnected = true;
				}
				break;
			}
		}
		return isConnected;
	}
	/**
	 * Marks the first client whose URI host occurs in the given string; nothing changes when none
	 * matches.
	 */
	private void setWebSocketState(String host, ConnectionState state) {
		for (WebSocketClient client : sockets.keySet()) {
			if (client == null) {
				continue;
			}
			URI uri = client.getURI();
			if (uri != null && host.contains(uri.getHost())) {
				sockets.put(client,state);
				break;
			}
		}
	}
    private void setWebSocketState(WebSocketClient client,  ConnectionState state) {
        if (client == null ||state == null) {
            HiCloudLog.w(TAG,"setWebSocketState:"+client+",state:"+state);
            return;
        }
        sockets.put(client,state);
    }

	/**
	 * True when every candidate is ERROR or CLOSED, and also when the map is empty. Used so that
	 * the attempt fails only after the last candidate is gone.
	 */
	private boolean allClientError() {
		boolean allError = true;
		for (ConnectionState state : sockets.values()) {
			if (state != ConnectionState.ERROR && state != ConnectionState.CLOSED) {
				allError = false;
				break;
			}
		}
		return allError;
	}

	/**
	 * Uses the same substring match as isHostConnected, returning the client itself, or null when
	 * none matches.
	 */
	private WebSocketClient findClientByHost(String host) {
		WebSocketClient result = null;
		for (WebSocketClient client : sockets.keySet()) {
			URI uri = client.getURI();
			if (uri != null && host.contains(uri.getHost())) {
				result = client;
				break;
			}
		}

		return result;
	}
	/**
	 * Builds the primary URL from the domain form or the ip form, adds the scheme, and passes it
	 * through HostReplaceUtil.processUrl. Nothing is opened while an attempt is already CONNECTING
	 * or CONNECTED.
	 */
	private void connectToRoomInternal(boolean usedomain, String domainUrlAndPort, String hostAndPort,
									   String path,boolean secure, String id, String signature, String[] serverList,
									   int privateID,int videoMode,int deviceType, int role, String nickName) {

		String url=null;
		if(usedomain){
			url = domainUrlAndPort + path;
		}else{
			url = hostAndPort + path;
		}


		String host;

		if (secure) {
			url = WSS_PREFIX + url;
		} else {
			url = WS_PREFIX + url;
		}
	    url= HostReplaceUtil.processUrl(url);

		if( roomState == ConnectionState.CONNECTING || roomState == ConnectionState.CONNECTED){
			HiCloudLog.w(TAG,"roomState: "+roomState);
			return;
		}
        // A new attempt forgets the previous candidates and resets the leave time.
        clearClients();
        roomState = ConnectionState.CONNECTING;
        leaveRequestTime = 0;

        //get primitive ip:port, process use_domain 0 or 1
        host= hostAndPort;

        // first connect to host
        connectToRoomInternal(url, host, secure, id, signature, privateID, videoMode,deviceType,role, nickName);
        // Extra servers are compared against the address actually used for the primary URL, which
        // is the domain form when usedomain is set. Every candidate, primary or extra, sends the
        // ip:port form as the join's host field.
        if(usedomain){
            host= domainUrlAndPort;
        }

        List<String> nohostList=removeDuplicatedHost(host,serverList);
        // second connect to other hosts
        for (String serverHost : nohostList) {
            // Extra entries are placed as given between the scheme and the path, so any port must
            // be part of the entry.
            String serverUrl = null;
            if (secure) {
                serverUrl = WSS_PREFIX + serverHost + path;
            } else {
                serverUrl = WS_PREFIX + serverHost + path;
            }
            serverUrl=HostReplaceUtil.processUrl(serverUrl);
            connectToRoomInternal(serverUrl, hostAndPort, secure, id, signature, privateID, videoMode,deviceType, role, nickName);
        }
    }

    /**
     * Drops entries equal to host and any repeats, keeping first-seen order. For example, host
     * a:443 with the list a:443, b:443, b:443 gives just b:443. A null list gives an empty list.
     */
    private List<String> removeDuplicatedHost(String host, String[] serverList) {
        List<String> noHostList=new ArrayList<>();
        if(serverList != null) {
            for (String serverHost : serverList) {
                if (TextUtils.equals(serverHost,host)){
                    continue;
                }
                if (!noHostList.contains(serverHost)) {
                    noHostList.add(serverHost);
                }
            }
        }
        return noHostList ;
    }

    /**
     * Creates one candidate client whose callbacks all identify it by url and hand each event to
     * signalingThread through joinRoom, receivedMessage, leftRoom or onError. The client is
     * registered as CONNECTING before connect, so that those lookups can find it.
     */
    private void connectToRoomInternal(String url, String host, boolean secure, String id, String signature,
                                       int privateID,int videoMode, int deviceType, int role, String nickName) {

		try {
			HiCloudLog.i(TAG, "will connect to:" + url);
			URI uri = new URI(url);
			// Draft_6455 is the standard WebSocket protocol. No extra headers are sent, and
			// SIGNALING_REQUEST_TIMEOUT is also used as the connect timeout.
			WebSocketClient client = new WebSocketClient(uri, new Draft_6455(), null, SIGNALING_REQUEST_TIMEOUT) {
				@Override
				public void onOpen(ServerHandshake handshakedata) {
					HiCloudLog.i(TAG, "onOpen:" + url);
					joinRoom(url, host, secure, id, signature, privateID,videoMode, deviceType,role,nickName);
				}

				@Override
				public void onMessage(String message) {
					receivedMessage(url, message);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					leftRoom(url, code, reason, remote);
				}

				@Override
				public void onError(Exception ex) {
					HiCloudLog.i(TAG, "onError:" + ex + " for " + url);
					HiCloudSignalingClient.this.onError(url, ex.getMessage());
				}

				@Override
				protected void onSetSSLParameters(SSLParameters sslParameters) {
					// The library's own parameters are applied first, and the protocol list is
					// trimmed afterwards.
					super.onSetSSLParameters(sslParameters);
					setSSLParameters(sslParameters);
				}

				@Override
				public void onClosing(int code, String reason, boolean remote) {
					super.onClosing(code, reason, remote);
					HiCloudLog.i(TAG,"onClosing, code:"+code+",reason:"+reason+",remote:"+remote+" "+url);
				}
			};
			setWebSocketState(client, ConnectionState.CONNECTING);
			// Host resolution for this client goes through resolveDns.
			client.setDnsResolver(uri1 -> resolveDns(uri1.getHost()));

			if (secure) {
				client.setSocketFactory(getCertificateFactory());
			}
			// With 0, the library sends no pings of its own, so a dead connection is detected only
			// through the signaling ping timeout.
			client.setConnectionLostTimeout(0);// the signaling ping request replaces the library heart beat
			client.connect();
		} catch (Exception e) {
			HiCloudLog.e(TAG, "connectToRoomInternal: " + e);
			// A failure while creating or starting a candidate fails the attempt only while the
			// room is still CONNECTING and no other candidate is still pending.
			signalingThread.postRunnable(() -> {
				if (roomState == ConnectionState.CONNECTING && allClientError()) {
					onFailed("connect failed:" + e.getMessage());
				}
			});
		}


	}

	private void reportServerIp(String ip){

	    if(events != null) {
	        events.onSignalingServer (ip);
        }
	}
	/**
	 * The join carries protocol version 1, the token id and signature, the host value given by the
	 * caller, the secure flag, the private id, device type, clarity mode, role and nickname.
	 */
	private void joinRoomInternal(String id, String signature, String host, boolean secure, int privateId, int videoMode, int deviceType, int role, String nickName) {
		try {
			JSONObject content = new JSONObject();
			content.put(CONTENT_VERSION, 1);
			content.put(CONTENT_TOKEN_ID, id);
			content.put(CONTENT_HOST, host);
			content.put(CONTENT_SECURE, secure);
			content.put(CONTENT_SIGNATURE, signature);
			content.put(CONTENT_PRIVATEID, privateId);
			content.put(CONTENT_DEVICE_TYPE, deviceType);
	        content.put(CONTENT_VIDEO_CLARITY_MODE, videoMode);
			content.put(CONTENT_ROLE, role);
			content.put(CONTENT_NAME, nickName);

			JSONObject message = packRequest(API_JOIN, content);

			sendMessageInternalWithoutLog(message);
		} catch (JSONException e) {
			notifyRequestPackingError(API_JOIN, e.getMessage());
		}
	}

	/**
	 * Fills the user object step by step. A missing field stops the filling, but the partly filled
	 * object is still returned after the error is reported. Malformed streams are skipped inside
	 * parseRemoteStream, and subscriptions are read only when subStreams is present.
	 */
	private HiCloudStreamInfo parseRemoteUser(JSONObject userJson) {
		HiCloudStreamInfo userInfo = new HiCloudStreamInfo();
		try {
			String userId = userJson.getString(CONTENT_USER_ID);
			int deviceType = userJson.optInt(CONTENT_DEVICE_TYPE,-1);
			String nickName = userJson.optString(CONTENT_NAME,"");
			HiCloudLog.i(TAG,"parseRemoteUser userId:"+userId+",deviceType:"+deviceType+",nickName:"+nickName);
			userInfo.setUserId(userId);
			userInfo.setDeviceType(deviceType);
			userInfo.setNickName(nickName);
			JSONArray userStreams = userJson.getJSONArray(CONTENT_STREAMS);
			for (int i = 0; i < userStreams.length(); i++) {
				HiCloudStreamParameters userStream = parseRemoteStream(userStreams.getJSONObject(i));
				if (userStream != null) {
					userInfo.addParameters(userStream);
				}
			}


			JSONArray userSubStreams = userJson.optJSONArray(CONTENT_STREAMS_SUBSCRIPTION);
			if (userSubStreams != null) {
				HiCloudLog.i(TAG, "subStreams:" + userSubStreams);
				userInfo.clearSubscriptions();
				for (int i = 0; i < userSubStreams.length(); i++) {
					Pair<String, String> subscription = parseSubscribedRemoteStream(userSubStreams.getJSONObject(i));
					if (subscription != null) {
						userInfo.addSubscription(subscription);
					}
				}
			}
		} catch (JSONException e) {
			notifyError("illegal remote users information");
		}

		return userInfo;
	}

	/**
	 * Returns null after reporting an error when any required field is missing: audio, video,
	 * publishID, label, type, layers, or muteAudio or muteVideo when that track is enabled.
	 */
	private HiCloudStreamParameters parseRemoteStream(JSONObject streamInfo) {
		HiCloudStreamParameters remoteStreamInfo = null;
		try {
			boolean audio = streamInfo.getBoolean(CONTENT_AUDIO_ENABLE);
			boolean video = streamInfo.getBoolean(CONTENT_VIDEO_ENABLE);
			boolean data = streamInfo.optBoolean(CONTENT_DATA_ENABLE);

			// A disabled track counts as muted, and its mute flag is not read.
			boolean audioMute =(!audio) || streamInfo.getBoolean(CONTENT_AUDIO_MUTE);
			boolean videoMute =(!video) || streamInfo.getBoolean(CONTENT_VIDEO_MUTE);

			String streamId = streamInfo.getString(CONTENT_STREAM_PUBLISH_ID);
			String label = streamInfo.getString(CONTENT_STREAM_LABEL);
			String type = streamInfo.getString(CONTENT_STREAM_TYPE);
			String streamTag=streamInfo.optString(CONTENT_STREAM_TAG);
			String appStr = null;
			ScreenEvent screenEvent = null;

			if(streamInfo.has(CONTENT_VIDEO_INFO)) {
				String info = streamInfo.getString(CONTENT_VIDEO_INFO);
				String[] appInfo=new String[1];
				ScreenEvent[] screenEventArray=new ScreenEvent[1];
				parseStreamInfo(info,appInfo,screenEventArray);

				appStr = appInfo[0];
				screenEvent = screenEventArray[0];
			}

			// Camera is the default, so a data stream, or any other type, is reported as Camera.
			HiCloudRTCBase.StreamType streamType = HiCloudRTCBase.StreamType.Camera;
			switch (type) {
				case CONTENT_STREAM_TYPE_CAMERA:
					streamType = HiCloudRTCBase.StreamType.Camera;
					break;
				case CONTENT_STREAM_TYPE_SCREEN:
					streamType = HiCloudRTCBase.StreamType.Screen;
					break;
			}

			boolean weak = streamInfo.optBoolean(CONTENT_NET_STATUS, false);
			// A missing layerIndex gives -1, which is stored below as 0 after the shift by one; an
			// index of 2 is stored as 3.
			int remote_layer_request=  streamInfo.optInt(CONTENT_LAYER_INDEX, -1);

			HiCloudLog.i(TAG, "parseRemoteStream: " + streamInfo
					+ ",audioMute:" + audioMute
					+ ",videoMute:" + videoMute
					+ ",streamType:" + streamType
					+ ",weak:" + weak
					+",label:" +label + ",tag:" +streamTag);

			// Each layer needs all five fields, and one bad layer discards the whole stream.
			List<VideoLayerInfo> layerInfoList = new ArrayList<>();
			JSONArray layers = streamInfo.getJSONArray(CONTENT_LAYERS);
			for (int i = 0; i < layers.length(); i++) {
				VideoLayerInfo layer = VideoLayerInfo.builder();
				JSONObject layerInfo = layers.getJSONObject(i);
				layer.layerIndex = layerInfo.getInt(CONTENT_LAYER_INDEX);
				layer.videoParameter.width = layerInfo.getInt(CONTENT_LAYER_WIDTH);
				layer.videoParameter.height = layerInfo.getInt(CONTENT_LAYER_HEIGHT);
				layer.videoParameter.fps = layerInfo.getInt(CONTENT_LAYER_FPS);
				layer.targetBitrate = layerInfo.getInt(CONTENT_LAYER_BPS);
				layerInfoList.add(layer);
			}
			remoteStreamInfo = new HiCloudStreamParameters(label,streamTag);
			// A data stream is published with both tracks announced (muted) but carries neither.
			remoteStreamInfo.setAudioEnable(audio && !CONTENT_STREAM_TYPE_DATA.equals(type));
			remoteStreamInfo.setVideoEnable(video && !CONTENT_STREAM_TYPE_DATA.equals(type));
			remoteStreamInfo.setDataEnable(data);
			remoteStreamInfo.setAudioMute(audioMute);
			remoteStreamInfo.setVideoMute(videoMute);

			remoteStreamInfo.setStreamType(streamType);
			remoteStreamInfo.setPublishId(streamId);
			remoteStreamInfo.setVideoLayers(layerInfoList);

			remoteStreamInfo.setVideoInfo(appStr);
			remoteStreamInfo.setStreamType(streamType);
			if(screenEvent != null){
				remoteStreamInfo.setScreenEvent(screenEvent);
			}
			// A stream flagged weak gets the worst quality value; otherwise the quality is left as
			// the parameters object sets it.
			if(weak){
				remoteStreamInfo.setNetQualityLocal(HiCloudRTCBase.NetworkQuality.Vbad);
			}
			remoteStreamInfo.setRemoteRequestLayers(remote_layer_request+1);
		} catch (JSONException e) {
			notifyError("illegal remote user stream information");
		}
		return remoteStreamInfo;
	}

	/**
	 * All seven fields must be present, even though only the pair of publish id and subscribe id
	 * is returned; the rest is only logged.
	 */
	private Pair<String, String> parseSubscribedRemoteStream(JSONObject streamInfo) {
		Pair<String, String> subscription = null;
		try {
			boolean audio = streamInfo.getBoolean(CONTENT_AUDIO_ENABLE);
			boolean video = streamInfo.getBoolean(CONTENT_VIDEO_ENABLE);
			boolean muteAudio= streamInfo.getBoolean(CONTENT_AUDIO_MUTE);
			boolean muteVideo= streamInfo.getBoolean(CONTENT_VIDEO_MUTE);
			String streamId = streamInfo.getString(CONTENT_STREAM_PUBLISH_ID);
			String subscribeId = streamInfo.getString(CONTENT_STREAM_SUBSCRIBE_ID);
			int layerIndex = streamInfo.getInt(CONTENT_LAYER_INDEX);
			HiCloudLog.i(TAG,"parseSubscribedRemoteStream: " + streamInfo
					+ ",audioMute:" + muteAudio
					+ ",videoMute:" + muteVideo
					+ ",publishId:"+streamId
					+ ",subscribeId:"+subscribeId
					+ ",layerIndex:"+layerIndex
			);


			subscription = new Pair<>(streamId, subscribeId);
		} catch (JSONException e) {
			notifyError("illegal subscription information");
		}

		return subscription;
	}

	/**
	 * The message type follows from the recipient count: no recipients means broadcast, one means
	 * unicast, and two or more mean multicast. The list is always sent, and it is empty for a
	 * broadcast.
	 */
	private void sendMessageInternal(String userID, List<String> userList, String dataType, String data) {
		try {
			JSONObject content = new JSONObject();
			content.put(CONTENT_USER_ID, userID);
			JSONArray users = new JSONArray();
			for (String userId : userList) {
				users.put(userId);
			}
			content.put(CONTENT_MESSAGE_USER_LIST, users);
			if (userList.isEmpty()) {
				content.put(CONTENT_MESSAGE_TYPE, CONTENT_MESSAGE_TYPE_BROADCAST);
			} else if (userList.size() == 1) {
				content.put(CONTENT_MESSAGE_TYPE, CONTENT_MESSAGE_TYPE_UNICAST);
			} else {
				content.put(CONTENT_MESSAGE_TYPE, CONTENT_MESSAGE_TYPE_MULTICAST);
			}
			content.put(CONTENT_MESSAGE_DATA_TYPE, dataType);
			content.put(CONTENT_MESSAGE_DATA, data);

			JSONObject message = packRequest(API_MESSAGE, content);
			sendMessageInternal(message);
		} catch (JSONException e) {
			notifyRequestPackingError(API_MESSAGE, e.getMessage());
		}
	}
	/**
	 * Public so that pingRunnable can call it on signalingThread. A ping has no content and, like
	 * every request, is saved with a timeout, which fails the connection if no response arrives.
	 */
	public void sendPingInternal() {
		try {
			JSONObject message = packRequest(API_SEND_HEART_BEAT, null);
			sendMessageInternalWithoutLog(message);
		} catch (JSONException e) {
			notifyRequestPackingError(API_SEND_HEART_BEAT, e.getMessage());
		}
	}

	/**
	 * Always tags the payload with dataType app.
	 */
	public void sendMessageTo(String userID, List<String> userList, String data) {
		signalingThread.postRunnable(() -> sendMessageInternal(userID, userList, "app", data));
	}

	/**
	 * Stream fields are read on the caller's thread before the work is queued, except
	 * getStreamType, which the queued work reads later. A track counts as muted when it is
	 * disabled or muted locally, and data counts only when it is enabled and started.
	 */
	public void sendPublish(String userId, HiCloudStreamParameters streamParameters, int maxVideoBandwidth,int minVideoBandwidth) {
		String label = streamParameters.getLabel();
		String tag = streamParameters.getTag();
		String videoInfo = streamParameters.getVideoInfo();
		ScreenEvent screenEvent = streamParameters.getScreenEvent();
		boolean cameraType = streamParameters.isCameraStream();
		boolean videoMute = !streamParameters.isVideoEnable()|| streamParameters.getLocalVideoMuteStatus();
		boolean audioMute = !streamParameters.isAudioEnable()|| streamParameters.getLocalAudioMuteStatus();
		boolean data = streamParameters.isDataEnable()&&streamParameters.isDataStarted();
		List<VideoLayerInfo> videoLayerInfoList = streamParameters.getVideoLayers();

		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_MIN_VIDEO_BANDWIDTH, minVideoBandwidth);
				content.put(CONTENT_MAX_VIDEO_BANDWIDTH, maxVideoBandwidth);
				content.put(CONTENT_STREAM_LABEL, label);
				content.put(CONTENT_STREAM_TAG, tag);
				// Both tracks are always announced, and the mute flags tell whether they flow. A
				// data-only stream is marked by the data type when both tracks are muted;
				// parseRemoteStream undoes this by disabling both tracks.
				content.put(CONTENT_AUDIO_ENABLE, true);
				content.put(CONTENT_VIDEO_ENABLE, true);
				content.put(CONTENT_VIDEO_MUTE,videoMute);
				content.put(CONTENT_AUDIO_MUTE,audioMute);
				content.put(CONTENT_DATA_ENABLE, data);
				if(data && videoMute && audioMute) {
					content.put(CONTENT_STREAM_TYPE, CONTENT_STREAM_TYPE_DATA);
				}else {
					// With a tag, the type comes from the stream's StreamType; without one, it
					// comes from isCameraStream.
					if (tag != null) {
						content.put(CONTENT_STREAM_TYPE,
								(HiCloudRTCBase.StreamType.Camera == streamParameters.getStreamType())
										? CONTENT_STREAM_TYPE_CAMERA
										: CONTENT_STREAM_TYPE_SCREEN
						);
					} else {
						content.put(CONTENT_STREAM_TYPE,
								cameraType ? CONTENT_STREAM_TYPE_CAMERA : CONTENT_STREAM_TYPE_SCREEN
						);
					}
				}

				JSONArray layers = new JSONArray();
				for (int i = 0; i < videoLayerInfoList.size(); i++) {
					VideoLayerInfo videoLayerInfo = videoLayerInfoList.get(i);
					JSONObject layerInfo=new JSONObject();
					// Layer indexes are the list positions 0, 1, 2 and so on, not any index stored
					// in the layer objects.
					layerInfo.put(CONTENT_LAYER_INDEX, i);
					layerInfo.put(CONTENT_LAYER_WIDTH, videoLayerInfo.videoParameter.width);
					layerInfo.put(CONTENT_LAYER_HEIGHT, videoLayerInfo.videoParameter.height);
					layerInfo.put(CONTENT_LAYER_FPS, videoLayerInfo.videoParameter.fps);
					layerInfo.put(CONTENT_LAYER_BPS, videoLayerInfo.targetBitrate);
					layers.put(layerInfo);
				}
				content.put(CONTENT_LAYERS, layers);

				// Info is attached when there is app text or a screen event, and is encoded by
				// makeStreamInfo with the APP action bit.
				if(!TextUtils.isEmpty(videoInfo) || screenEvent != null) {
					content.put(CONTENT_VIDEO_INFO, makeStreamInfo(screenEvent, videoInfo, StreamUpdateAction.APP));
				}

				JSONObject message = packRequest(API_PUBLISH, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_PUBLISH, e.getMessage());
			}
		});
	}

	public void sendUnPublish(String userId, String streamId) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_PUBLISH_ID, streamId);

				JSONObject message = packRequest(API_UNPUBLISH, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UNPUBLISH, e.getMessage());
			}
		});
	}

	/**
	 * Enable flags and local mute flags are snapshotted from the remote stream's parameters. The
	 * layerIndex and tag in this request are what parseSubscribeResponse reports back.
	 */
	public void sendSubscribe(String userId, int maxVideoBandwidth, HiCloudStreamParameters remoteStreamInfo, int layerIndex) {
		String streamId = remoteStreamInfo.getPublishId();
		String tag=remoteStreamInfo.getTag();
		boolean videoEnable=remoteStreamInfo.isVideoEnable();
		boolean audioEnable=remoteStreamInfo.isAudioEnable();
        boolean dataEnable = remoteStreamInfo.isDataEnable();

        boolean videoMute = remoteStreamInfo.getLocalVideoMuteStatus();
		boolean audioMute = remoteStreamInfo.getLocalAudioMuteStatus();


		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_PUBLISH_ID, streamId);
				content.put(CONTENT_STREAM_TAG,tag);
				content.put(CONTENT_MAX_VIDEO_BANDWIDTH, maxVideoBandwidth);

				content.put(CONTENT_VIDEO_ENABLE, videoEnable);
				content.put(CONTENT_AUDIO_ENABLE, audioEnable);
                content.put(CONTENT_DATA_ENABLE, dataEnable);
                content.put(CONTENT_VIDEO_MUTE, videoMute);
				content.put(CONTENT_AUDIO_MUTE,audioMute);

				content.put(CONTENT_LAYER_INDEX, layerIndex);

				JSONObject message = packRequest(API_SUBSCRIBE, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_SUBSCRIBE, e.getMessage());
			}
		});
	}
	/**
	 * The subscription id travels under the streamID key, which the response check reads back.
	 */
	public void sendUpdateSubscribedLayer(String userId, String subscribeId, int layerIndex) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_ID, subscribeId);
				content.put(CONTENT_LAYER_INDEX, layerIndex);

				JSONObject message = packRequest(API_UPDATE_LAYER, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UPDATE_LAYER, e.getMessage());
			}
		});
	}

	/**
	 * A JSON error here is only logged and not reported, and a timed-out request of this kind is
	 * not resent.
	 */
	public void setVideoOption(int videoClarityMode){
		HiCloudLog.d(TAG,"setVideoOption mode:"+videoClarityMode);
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_VIDEO_CLARITY_MODE, videoClarityMode);

				JSONObject message = packRequest(API_UPDATE_CLARITY_MODE, content);
				sendMessageInternal(message);

			} catch (JSONException e) {
				if (events != null) {
					HiCloudLog.d(TAG,"sendUpdateRoom request error : "+e);
				}
			}
		});
	}

	public void sendUnSubscribe(String userId, String subscriptionId) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_SUBSCRIBE_ID, subscriptionId);

				JSONObject message = packRequest(API_UNSUBSCRIBE, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UNSUBSCRIBE, e.getMessage());
			}
		});
	}

	/**
	 * Whether this host was the chosen connection is checked before its entry is marked ERROR,
	 * since afterwards isHostConnected would return false. The room fails when the chosen
	 * connection errs, or when no candidate is left alive.
	 */
	private void onError(String host, String errorMessage) {
		signalingThread.postRunnable(() -> {
			boolean hostConnected = isHostConnected(host);
			WebSocketClient client = findClientByHost(host);
			if (client != null) {
				setWebSocketState(client, ConnectionState.ERROR);
				client.close();
			}
			if (hostConnected || allClientError()) {
				onFailed(errorMessage);
				clearClients();
			}
		});
	}
	private void onUserLeave(long leaveStartTime, long leaveFinishTime) {
		if (events != null) {
			events.onUserLeave(leaveStartTime, leaveFinishTime);
		}
	}
	private void feedbackDisconnect(final String detail) {
		if (events != null) {
			events.onChannelDisconnect(detail);
		}
	}
	/**
	 * Re-posts itself when called off signalingThread, so that state changes stay on that thread.
	 * It acts only while the room is not CLOSING or CLOSED, so an error during a leave is
	 * absorbed. ERROR stays set when a socket is closed; when none was chosen, closeSocket sets
	 * CLOSED instead.
	 */
	private void onFailed(final String detail) {
		if (!signalingThread.isCurrent()) {
			signalingThread.postRunnable(() -> onFailed(detail));
			return;
		}
		HiCloudLog.d(TAG,"onFailed:"+detail);
		if (roomState != ConnectionState.CLOSING && roomState != ConnectionState.CLOSED) {
			feedbackDisconnect(detail);
			roomState = ConnectionState.ERROR;
			closeSocket(false);
		}
	}

    public void sendOfferSdp(String userId, String streamId, String sdp, boolean isRestart) {
        // isRestart chooses renego over offer, and the sdp is the only string passed.
        String type = isRestart ? CONTENT_NEGOTIATE_TYPE_RENEGO : CONTENT_NEGOTIATE_TYPE_OFFER;
        negotiate(userId, streamId, type, new String[]{sdp});
    }

    /**
     * strings carries one sdp for offer and renego, or candidate, sdpMid and sdpMLineIndex for
     * candidate. A wrong count is only logged, and an empty sdp is sent. A non-numeric line index
     * is reported as a packing error.
     */
    private void negotiate(String userId, String streamId, final String type, String[] strings) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_ID, streamId);
				content.put(KEY_NEGOTIATE_TYPE, type);
				String sdp = "";
				switch (type) {
					case CONTENT_NEGOTIATE_TYPE_OFFER:
						// fall through
					case CONTENT_NEGOTIATE_TYPE_RENEGO:
						if (strings != null && strings.length == 1) {
							sdp = strings[0];
						} else {
							sdp = "";
							HiCloudLog.w(TAG, "negotiate: wrong sdp parameters:" + strings + ",params.length:" + (strings != null ? strings.length : 0));
						}
						break;
					case CONTENT_NEGOTIATE_TYPE_CANDIDATE:
						if (strings != null && strings.length == 3) {
							sdp = strings[0];
							content.put(CONTENT_STREAM_SDP_MID, strings[1]);
							content.put(CONTENT_STREAM_SDP_MLINE_INDEX, Integer.parseInt(strings[2]));
						} else {
							HiCloudLog.w(TAG, "negotiate: wrong candidate parameters:" + strings + ",params.length:" + (strings != null ? strings.length : 0));
						}
						break;
					default:
						HiCloudLog.w(TAG, "negotiate: unknown type:" + type);
						notifyError("internal error to make negotiate command: " + " for type " + type);
						break;
				}
				content.put(CONTENT_STREAM_SDP, sdp);
				JSONObject message = packRequest(API_NEGOTIATE, content);
				sendMessageInternal(message);
			} catch (JSONException | NumberFormatException e) {
				notifyRequestPackingError(API_NEGOTIATE, e.getMessage());
			}
		});
	}

	public void sendLocalIceCandidate(String userId, String streamId, String sdpMid, String sdpMLineIndex, String candidate) {
		// Orders the strings as negotiate expects: candidate first, then sdpMid, then the line
		// index as text.
		negotiate(userId, streamId, "candidate", new String[]{candidate, sdpMid, sdpMLineIndex});
	}

	/**
	 * The response handler reports the flags from this request rather than the ones in the
	 * response.
	 */
	public void updateStreamAttributes(String userId, String streamId, boolean audioMute, boolean videoMute) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_ID, streamId);
				content.put(CONTENT_VIDEO_MUTE, videoMute);
				content.put(CONTENT_AUDIO_MUTE, audioMute);
				JSONObject message = packRequest(API_UPDATE, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UPDATE, e.getMessage());
			}
		});
	}

	/**
	 * Produces the JSON info string that parseStreamInfo reads. act holds the action id, rtc holds
	 * a nested JSON string with the screen event id, and app holds the text when it is non-empty.
	 * Returns null on a JSON error.
	 */
	public String makeStreamInfo(ScreenEvent event, String app, StreamUpdateAction action) {
		String streamEvent = null;
	    try {
            JSONObject event_json = new JSONObject();
            if (action != null) {
                event_json.put(CONTENT_UPDATE_ACTION, action.getId());
            }
            if (event != null) {
                JSONObject rtc_json = new JSONObject();
                rtc_json.put(CONTENT_SCREEN_EVENT, event.getId());
                event_json.put(CONTENT_DATA_OWNER_RTC, rtc_json.toString());
            }
            if (!TextUtils.isEmpty(app)) {
                event_json.put(CONTENT_DATA_OWNER_APP, app);
            }
            streamEvent = event_json.toString();
            HiCloudLog.d(TAG,"makeStreamInfo: "+streamEvent);
        } catch (JSONException e) {
            HiCloudLog.w(TAG, "makeStreamInfo exception: "+ e);
        }
        return streamEvent;
    }

    /**
     * Each map entry becomes a pair of publishID and info; the values are sent as given and not
     * passed through makeStreamInfo. The map is iterated when the queued work runs, not at call
     * time. A null or empty map is only logged.
     */
    void updateUserDefinedStreamInfo(Map<String,String> infoMap) {
		if(infoMap != null && infoMap.size() >0) {
			signalingThread.postRunnable(() -> {
				try {
					JSONObject content = new JSONObject();
					JSONArray streams = new JSONArray();

					for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                        JSONObject stream = new JSONObject();
						stream.put(CONTENT_STREAM_PUBLISH_ID, entry.getKey());
                        stream.put(CONTENT_VIDEO_INFO, entry.getValue());
                        streams.put(stream);
					}
					content.put(CONTENT_STREAMS, streams);
					JSONObject message = packRequest(API_UPDATE_INFO, content);
					sendMessageInternal(message);
				} catch (JSONException e) {
					notifyRequestPackingError(API_UPDATE_INFO, e.getMessage());
				}
			});
		}else{
            HiCloudLog.w(TAG, "updateUserDefinedStreamInfo: no info to be updated");
        }
	}

	/**
	 * The response is only validated by parseNetStatus; nothing is reported to the listener for
	 * it.
	 */
	public void updateNetStatus(String userId, String streamId, boolean weak) {
		signalingThread.postRunnable(() -> {
			try {
				JSONObject content = new JSONObject();
				content.put(CONTENT_USER_ID, userId);
				content.put(CONTENT_STREAM_ID, streamId);
			    content.put(CONTENT_NET_STATUS,weak);
				JSONObject message = packRequest(API_UPDATE_NET_STATUS, content);
				sendMessageInternal(message);
			} catch (JSONException e) {
				notifyRequestPackingError(API_UPDATE_NET_STATUS, e.getMessage());
			}
		});
	}

	/**
	 * The role reported after a successful response is the one sent here, read back from the saved
	 * request.
	 */
	public void switchRole(int role) {
		signalingThread.postRunnable(() -> {
            try {
                JSONObject content = new JSONObject();
                content.put(CONTENT_ROLE, role);

                JSONObject message = packRequest(API_SWITCH_ROLE, content);
                sendMessageInternal(message);
            } catch (JSONException e) {
                notifyRequestPackingError(API_SWITCH_ROLE, e.getMessage());
            }
        });
	}
}
