/*
 * Stand-in for the maker's room server, which can't be had here: the token service that RoomClient's
 * stand-in (ShadowRoomClient) asks and the WebSocket signaling server that
 * HiCloudSignalingClient talks to. It listens on 127.0.0.1 only and
 * keeps rooms, users and streams in memory. Answer SDPs are built from the offers the org.webrtc stand-in writes.
 * Token request: GET /token?appId=..&appKey=..&userId=..&role=..&room=.. (URL-encoded query parameters, no body;
 * the method is not checked). appId, appKey, userId and room must be non-empty; role is not read. The server keeps
 * appKey under appId, to check the signature at join. Reply, JSON (Content-Type application/json; charset=utf-8):
 * - 200 {"code":0, "message":"", "host":"127.0.0.1", "port":<signaling port>, "secure":false, "path":"/signaling",
 *   "id":<token id>, "signature":<hex HMAC-SHA256 of id keyed with appKey>, "serverList":[]}. The token id is the
 *   unpadded base64url of the JSON {"appId", "room", "user", "exp" (epoch ms, now + 24 h)}; join sends back id and
 *   signature.
 * - 400 {"code":400, "message":"appId, appKey, userId and room are required"} when one of them is missing or empty.
 * Run it with `RoomServer [http port]`, or in-process with RoomServer.start(port) and stop().
 */
package com.zalmevik.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RoomServer {
    public static final String HOST = "127.0.0.1";
    public static final String PATH = "/signaling";
    private static final int DEFAULT_PORT = 9000;
    private static final int PING_INTERVAL = 5000;
    private static final long TOKEN_LIFETIME = 24 * 3600 * 1000L;
    private static final String EOL = "\r\n";

    private static final int BAD_REQUEST = 400;
    private static final int UNAUTHORIZED = 401;
    private static final int UNKNOWN_REQUEST = 404;
    private static final int ALREADY_PUBLISH = 10200;
    private static final int NO_PUBLISH = 10400;
    private static final int STREAM_NOT_FOUND = 10701;

    /** The publish request fields a stream keeps. */
    private static final String[] STREAM_KEYS = {"audio", "video", "data", "muteAudio", "muteVideo", "label", "tag",
            "type", "info", "layers"};
    /** The subscribe request fields a subscription keeps. */
    private static final String[] SUB_KEYS = {"audio", "video", "muteAudio", "muteVideo", "publishID", "layerIndex"};

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, User> users = new HashMap<>();
    private int privateIds;

    private final HttpServer http;
    private final Signaling signaling;

    private static final class Room {
        final String id;
        final Map<String, User> users = new LinkedHashMap<>();
        int quality;

        Room(String id) {
            this.id = id;
        }
    }

    private static final class User {
        final String id;
        final Room room;
        final WebSocket conn;
        final int dType;
        final int privateID;
        int role;
        String name;
        final Map<String, Stream> streams = new LinkedHashMap<>();
        final Map<String, JSONObject> subs = new LinkedHashMap<>();

        User(String id, Room room, WebSocket conn, int dType, int privateID) {
            this.id = id;
            this.room = room;
            this.conn = conn;
            this.dType = dType;
            this.privateID = privateID;
        }
    }

    private static final class Stream {
        final String id;
        final User owner;
        /** The stream as notifications and join replies carry it (HiCloudSignalingClient.parseRemoteStream). */
        final JSONObject form;
        /** The kinds (audio, video) the publisher sends. */
        Set<String> kinds = new HashSet<>();
        boolean ready;

        Stream(String id, User owner, JSONObject form) {
            this.id = id;
            this.owner = owner;
            this.form = form;
        }
    }

    /** An error answer to a request. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final class Signaling extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        Exception error;

        Signaling() {
            super(new InetSocketAddress(HOST, 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            request(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                error = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private RoomServer(int port) throws IOException {
        signaling = new Signaling();
        signaling.start();
        try {
            if (!signaling.started.await(10, TimeUnit.SECONDS) || signaling.error != null) {
                throw new IOException("signaling server did not start", signaling.error);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.createContext("/token", this::token);
        http.start();
    }

    /** Starts both servers; port is the token (HTTP) port, 0 for any free one. */
    public static RoomServer start(int port) throws IOException {
        return new RoomServer(port);
    }

    /** The token (HTTP) port. */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The room server address for the SDK's n_rs setting, "127.0.0.1:port". */
    public String getAddress() {
        return HOST + ":" + getPort();
    }

    public int getSignalingPort() {
        return signaling.getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            signaling.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        RoomServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("room server: token http://" + server.getAddress() + "/token, signaling ws://" + HOST + ":"
                + server.getSignalingPort() + PATH);
    }

    // ---- token service -------------------------------------------------------------------------------------

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String appId = query.get("appId");
        String appKey = query.get("appKey");
        String user = query.get("userId");
        String room = query.get("room");
        int status = 200;
        JSONObject reply;
        if (isEmpty(appId) || isEmpty(appKey) || isEmpty(user) || isEmpty(room)) {
            status = BAD_REQUEST;
            reply = obj("code", BAD_REQUEST, "message", "appId, appKey, userId and room are required");
        } else {
            appKeys.put(appId, appKey);
            String id = Base64.getUrlEncoder().withoutPadding().encodeToString(JSON.toJSONString(obj("appId", appId,
                    "room", room, "user", user, "exp", System.currentTimeMillis() + TOKEN_LIFETIME))
                    .getBytes(StandardCharsets.UTF_8));
            reply = obj("code", 0, "message", "", "host", HOST, "port", getSignalingPort(), "secure", false,
                    "path", PATH, "id", id, "signature", sign(appKey, id), "serverList", new JSONArray());
        }
        byte[] body = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hex HMAC-SHA256 of text keyed with key. */
    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- signaling -----------------------------------------------------------------------------------------

    private synchronized void request(WebSocket conn, String text) {
        JSONObject message;
        try {
            message = JSON.parseObject(text);
        } catch (RuntimeException e) {
            return;
        }
        if (message == null) {
            return;
        }
        String name = message.getString("name");
        String requestID = message.getString("requestID");
        if (name == null || requestID == null || !"request".equals(message.getString("type"))) {
            return;
        }
        JSONObject content = message.getJSONObject("content");
        try {
            handle(conn, name, requestID, content == null ? new JSONObject() : content);
        } catch (RuntimeException e) {
            int code = e instanceof Failure ? ((Failure) e).code : BAD_REQUEST;
            send(conn, response(name, requestID, code, String.valueOf(e.getMessage()), new JSONObject()));
        }
    }

    /** Answers one request; a Failure thrown before the answer is sent becomes an error answer. */
    private void handle(WebSocket conn, String name, String requestID, JSONObject c) {
        User u = users.get(conn);
        if (u == null && !"join".equals(name)) {
            throw new Failure(UNAUTHORIZED, "join first");
        }
        switch (name) {
            case "join":
                join(conn, requestID, c);
                break;
            case "ping":
                reply(u, name, requestID, obj("interval", PING_INTERVAL));
                break;
            case "leave":
                reply(u, name, requestID, new JSONObject());
                removeUser(u, true);
                break;
            case "publish":
                publish(u, requestID, c);
                break;
            case "unpublish": {
                String publishID = c.getString("publishID");
                Stream stream = u.streams.get(publishID);
                reply(u, name, requestID, obj("publishID", publishID));
                if (stream != null) {
                    removeStream(stream);
                }
                break;
            }
            case "subscribe":
                subscribe(u, requestID, c);
                break;
            case "unsubscribe":
                u.subs.remove(c.getString("subscribeID"));
                reply(u, name, requestID, obj("subscribeID", c.getString("subscribeID")));
                break;
            case "negotiate":
                negotiate(u, requestID, c);
                break;
            case "update":
                update(u, requestID, c);
                break;
            case "updateInfo": {
                JSONArray changed = new JSONArray();
                JSONArray streams = c.getJSONArray("streams");
                for (int i = 0; streams != null && i < streams.size(); i++) {
                    JSONObject item = streams.getJSONObject(i);
                    Stream stream = u.streams.get(item.getString("publishID"));
                    if (stream != null) {
                        stream.form.put("info", item.getString("info"));
                        if (stream.ready) {
                            changed.add(obj("publishID", stream.id, "info", item.getString("info")));
                        }
                    }
                }
                reply(u, name, requestID, new JSONObject());
                if (!changed.isEmpty()) {
                    notifyOthers(u, "infoUpdated", obj("streams", changed));
                }
                break;
            }
            case "updateName":
                u.name = nonNull(c.getString("name"));
                reply(u, name, requestID, new JSONObject());
                notifyOthers(u, "nameUpdated", obj("userID", u.id, "name", u.name));
                break;
            case "updateRoom":
                u.room.quality = c.getIntValue("quality");
                reply(u, name, requestID, obj("quality", u.room.quality));
                notifyOthers(u, "roomUpdated", obj("quality", u.room.quality));
                break;
            case "updateNetStat": {
                Stream stream = ownStream(u, c.getString("streamID"));
                boolean weak = c.getBooleanValue("weak");
                stream.form.put("weak", weak);
                reply(u, name, requestID, obj("streamID", stream.id, "weak", weak));
                if (stream.ready) {
                    notifyOthers(u, "netStatChanged", obj("streamID", stream.id, "weak", weak));
                }
                break;
            }
            case "updateSubLayer": {
                JSONObject sub = ownSub(u, c.getString("streamID"));
                sub.put("layerIndex", c.getIntValue("layerIndex"));
                reply(u, name, requestID, obj("streamID", sub.getString("subscribeID")));
                break;
            }
            case "role":
                u.role = c.getIntValue("role");
                reply(u, name, requestID, obj("role", u.role));
                break;
            case "message": {
                JSONArray to = c.getJSONArray("userList");
                JSONObject note = obj("userID", u.id, "msgType", c.getString("msgType"),
                        "dataType", c.getString("dataType"), "data", c.getString("data"));
                reply(u, name, requestID, new JSONObject());
                for (User other : u.room.users.values()) {
                    if (other != u && (to == null || to.isEmpty() || to.contains(other.id))) {
                        notify(other, "message", note);
                    }
                }
                break;
            }
            default:
                throw new Failure(UNKNOWN_REQUEST, "unknown request " + name);
        }
    }

    private void join(WebSocket conn, String requestID, JSONObject c) {
        String id = c.getString("id");
        JSONObject token;
        try {
            token = JSON.parseObject(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Failure(UNAUTHORIZED, "bad token id");
        }
        String appKey = appKeys.get(token.getString("appId"));
        if (appKey == null || !sign(appKey, id).equals(c.getString("signature"))) {
            throw new Failure(UNAUTHORIZED, "bad token signature");
        }
        Room room = rooms.computeIfAbsent(token.getString("room"), Room::new);
        String userId = token.getString("user");
        // a second join of the same user replaces the old connection; the others keep the user
        User old = room.users.get(userId);
        if (old != null) {
            removeUser(old, false);
            old.conn.close();
        }
        User u = new User(userId, room, conn, c.getIntValue("dType"), ++privateIds);
        u.role = c.getIntValue("role");
        u.name = nonNull(c.getString("name"));
        if (room.users.isEmpty()) {
            room.quality = c.getIntValue("quality");
        }
        JSONArray others = new JSONArray();
        for (User other : room.users.values()) {
            JSONArray streams = new JSONArray();
            for (Stream stream : other.streams.values()) {
                if (stream.ready) {
                    streams.add(stream.form);
                }
            }
            JSONArray subs = new JSONArray();
            subs.addAll(other.subs.values());
            others.add(obj("userID", other.id, "dType", other.dType, "name", other.name, "streams", streams,
                    "subStreams", subs));
        }
        room.users.put(userId, u);
        users.put(conn, u);
        // The stunURL names the signaling port, where this server runs only a WebSocket listener,
        // so STUN binding requests sent there get no answer, unlike a real STUN server.
        JSONObject answer = response("join", requestID, 0, "", obj("meetingID", room.id, "userID", userId,
                "reuse", false, "privateID", u.privateID, "quality", room.quality,
                "stunURL", "stun:" + HOST + ":" + getSignalingPort(), "users", others));
        answer.put("session", newId());
        send(conn, answer);
        if (old == null) {
            notifyOthers(u, "userJoined", obj("userID", userId, "dType", u.dType, "name", u.name));
        }
    }

    private void publish(User u, String requestID, JSONObject c) {
        String label = c.getString("label");
        for (Stream stream : u.streams.values()) {
            if (label != null && label.equals(stream.form.getString("label"))) {
                send(u.conn, response("publish", requestID, ALREADY_PUBLISH, "already published",
                        obj("publishID", stream.id, "label", label)));
                return;
            }
        }
        Stream stream = new Stream(newId(), u, new JSONObject(true));
        stream.form.put("publishID", stream.id);
        for (String key : STREAM_KEYS) {
            if (c.containsKey(key)) {
                stream.form.put(key, c.get(key));
            }
        }
        stream.form.putIfAbsent("layers", new JSONArray());
        stream.form.put("weak", false);
        for (String kind : new String[]{"audio", "video"}) {
            if (stream.form.getBooleanValue(kind)) {
                stream.kinds.add(kind);
            }
        }
        u.streams.put(stream.id, stream);
        reply(u, "publish", requestID, obj("publishID", stream.id, "label", label));
    }

    private void subscribe(User u, String requestID, JSONObject c) {
        Stream stream = findStream(u.room, c.getString("publishID"));
        if (stream == null) {
            throw new Failure(NO_PUBLISH, "no stream " + c.getString("publishID"));
        }
        JSONObject sub = obj("subscribeID", newId());
        for (String key : SUB_KEYS) {
            sub.put(key, c.get(key));
        }
        u.subs.put(sub.getString("subscribeID"), sub);
        reply(u, "subscribe", requestID, obj("publishID", stream.id, "subscribeID", sub.getString("subscribeID")));
    }

    private void negotiate(User u, String requestID, JSONObject c) {
        String streamID = c.getString("streamID");
        String type = c.getString("type");
        boolean offer = "offer".equals(type) || "renego".equals(type);
        Stream own = u.streams.get(streamID);
        JSONObject sub = u.subs.get(streamID);
        Stream media = own != null ? own : sub != null ? findStream(u.room, sub.getString("publishID")) : null;
        if (offer && media == null) {
            throw new Failure(STREAM_NOT_FOUND, "no stream " + streamID);
        }
        reply(u, "negotiate", requestID, obj("streamID", streamID));
        if (!offer) {
            return; // candidates: the stand-in has no media path to check them against
        }
        String sdp = c.getString("sdp");
        if (own != null) {
            own.kinds = sendingKinds(sdp);
        }
        notify(u, "negotiate", obj("userID", media.owner.id, "streamID", streamID, "type", "answer",
                "sdp", answer(sdp, own != null ? null : media)));
        notify(u, "negotiate", obj("userID", media.owner.id, "streamID", streamID, "type", "ready", "sdp", ""));
        if (own != null && !own.ready) {
            own.ready = true;
            notify(u, "layerReqChanged", obj("streamID", own.id,
                    "layerIndex", own.form.getJSONArray("layers").size() - 1));
            notifyOthers(u, "streamAdded", obj("userID", u.id, "stream", own.form));
        }
    }

    private void update(User u, String requestID, JSONObject c) {
        String streamID = c.getString("streamID");
        Stream own = u.streams.get(streamID);
        JSONObject form = own != null ? own.form : ownSub(u, streamID);
        boolean muteVideo = c.getBooleanValue("muteVideo");
        boolean muteAudio = c.getBooleanValue("muteAudio");
        form.put("muteVideo", muteVideo);
        form.put("muteAudio", muteAudio);
        reply(u, "update", requestID, obj("streamID", streamID, "muteVideo", muteVideo, "muteAudio", muteAudio));
        if (own != null && own.ready) {
            notifyOthers(u, "streamUpdated", obj("publishID", streamID, "muteVideo", muteVideo,
                    "muteAudio", muteAudio));
        }
    }

    private Stream ownStream(User u, String publishID) {
        Stream stream = u.streams.get(publishID);
        if (stream == null) {
            throw new Failure(STREAM_NOT_FOUND, "no stream " + publishID);
        }
        return stream;
    }

    private JSONObject ownSub(User u, String subscribeID) {
        JSONObject sub = u.subs.get(subscribeID);
        if (sub == null) {
            throw new Failure(STREAM_NOT_FOUND, "no stream " + subscribeID);
        }
        return sub;
    }

    private static Stream findStream(Room room, String publishID) {
        for (User user : room.users.values()) {
            Stream stream = user.streams.get(publishID);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    /** Drops a stream and the subscriptions to it; the others hear of it if they saw it added. */
    private void removeStream(Stream stream) {
        stream.owner.streams.remove(stream.id);
        for (User user : stream.owner.room.users.values()) {
            user.subs.values().removeIf(sub -> stream.id.equals(sub.getString("publishID")));
        }
        if (stream.ready) {
            notifyOthers(stream.owner, "streamRemoved", obj("userID", stream.owner.id, "publishID", stream.id));
        }
    }

    private void removeUser(User u, boolean left) {
        users.remove(u.conn);
        for (Stream stream : new ArrayList<>(u.streams.values())) {
            removeStream(stream);
        }
        u.subs.clear();
        u.room.users.remove(u.id, u);
        if (left) {
            notifyOthers(u, "userLeft", obj("meetingID", u.room.id, "userID", u.id));
        }
        if (u.room.users.isEmpty()) {
            rooms.remove(u.room.id);
        }
    }

    private synchronized void closed(WebSocket conn) {
        User u = users.get(conn);
        if (u != null) {
            removeUser(u, true);
        }
    }

    // ---- SDP (answers to the offers of the org.webrtc stand-in's PeerConnection) ---------------------------

    /** The m-sections of an SDP text, each as its lines with the m= line first. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : nonNull(sdp).split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty() && !line.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String kind(List<String> section) {
        String m = section.get(0);
        return m.substring(2, m.indexOf(' ') > 0 ? m.indexOf(' ') : m.length());
    }

    private static String attribute(List<String> section, String name) {
        for (String line : section) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }

    private static String direction(List<String> section) {
        for (String dir : new String[]{"sendrecv", "sendonly", "recvonly", "inactive"}) {
            if (section.contains("a=" + dir)) {
                return dir;
            }
        }
        return null;
    }

    /** The kinds an offer sends: a sender may get its track after the offer, with no new offer. */
    private static Set<String> sendingKinds(String offer) {
        Set<String> kinds = new HashSet<>();
        for (List<String> section : sections(offer)) {
            String dir = direction(section);
            if ("sendonly".equals(dir) || "sendrecv".equals(dir)) {
                kinds.add(kind(section));
            }
        }
        return kinds;
    }

    /** The answer to an offer: to a publisher's when source is null, else to a subscriber's of source. */
    private String answer(String offer, Stream source) {
        String ufrag = randomText(8);
        String pwd = randomText(24);
        StringBuilder fingerprint = new StringBuilder();
        // The fingerprint is 32 random bytes, not the digest of any certificate, so a DTLS
        // handshake made against this answer cannot be verified, unlike one with a real WebRTC
        // answerer.
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        boolean sends = false;
        for (List<String> section : sections(offer)) {
            String kind = kind(section);
            String mid = attribute(section, "mid");
            String dir = direction(section);
            mids.add(mid);
            body.append(section.get(0)).append(EOL).append("c=IN IP4 0.0.0.0").append(EOL)
                    .append("a=ice-ufrag:").append(ufrag).append(EOL)
                    .append("a=ice-pwd:").append(pwd).append(EOL)
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append(EOL)
                    .append("a=setup:passive").append(EOL)
                    .append("a=mid:").append(mid).append(EOL);
            boolean media = "audio".equals(kind) || "video".equals(kind);
            boolean sending = source != null && media && source.kinds.contains(kind);
            if (sending) {
                sends = true;
                body.append("a=sendonly").append(EOL)
                        .append("a=msid:").append(source.id).append(' ').append(kind).append('_').append(source.id)
                        .append(EOL);
            } else if (source != null && media) {
                body.append("a=inactive").append(EOL);
            } else if (dir != null) {
                body.append("a=").append("sendonly".equals(dir) ? "recvonly" : "recvonly".equals(dir) ? "sendonly" : dir)
                        .append(EOL);
            }
            for (String line : section) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=sctp-port:")) {
                    body.append(line).append(EOL);
                }
            }
            JSONArray layers = source == null ? null : source.form.getJSONArray("layers");
            if (sending && "video".equals(kind) && layers != null && !layers.isEmpty()) {
                JSONObject layer = layers.getJSONObject(0);
                body.append("a=framesize:96 ").append(layer.getIntValue("width")).append('-')
                        .append(layer.getIntValue("height")).append(EOL);
            }
            // The only candidate is UDP at the signaling port number, and this server listens for
            // no UDP there, so ICE checks get no reply and no media flows, unlike with a real
            // media server.
            body.append("a=candidate:1 1 udp 2130706431 ").append(HOST).append(' ').append(getSignalingPort())
                    .append(" typ host").append(EOL).append("a=end-of-candidates").append(EOL);
        }
        StringBuilder sdp = new StringBuilder("v=0").append(EOL)
                .append("o=- ").append(random.nextLong() & Long.MAX_VALUE).append(" 2 IN IP4 ").append(HOST).append(EOL)
                .append("s=-").append(EOL).append("t=0 0").append(EOL)
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append(EOL);
        if (sends) {
            sdp.append("a=msid-semantic: WMS ").append(source.id).append(EOL);
        }
        return sdp.append(body).toString();
    }

    // ---- messages ------------------------------------------------------------------------------------------

    /** The client reads the result inside the response's content. */
    private JSONObject response(String name, String requestID, int code, String detail, JSONObject content) {
        content.put("result", obj("code", code, "detail", detail));
        return obj("name", name, "requestID", requestID, "type", "response", "stamp", System.currentTimeMillis(),
                "content", content);
    }

    private void reply(User u, String name, String requestID, JSONObject content) {
        send(u.conn, response(name, requestID, 0, "", content));
    }

    private void notify(User to, String name, JSONObject content) {
        send(to.conn, obj("name", name, "requestID", randomText(10), "type", "notify",
                "stamp", System.currentTimeMillis(), "content", content));
    }

    /** Notifies every user of the room but the one who acted. */
    private void notifyOthers(User actor, String name, JSONObject content) {
        for (User other : actor.room.users.values()) {
            if (other != actor) {
                notify(other, name, content);
            }
        }
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(JSON.toJSONString(message));
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private String newId() {
        return randomText(16);
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(random.nextInt(chars.length())));
        }
        return s.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
