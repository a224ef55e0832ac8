/*
 * Stand-in for the native library rtc_signaling (com.zalmevik.room.RoomClient's natives), which is not in the tree.
 * A Robolectric shadow: roomInit keeps the room server per handle, roomTokenGet asks the room server at the settings'
 * address (rs "host:port", secureRs false -> http) for a token, GET /token (request and reply: stub.server.RoomServer's
 * top comment), and calls onGetRoomToken exactly once from a background thread: the
 * reply's code and fields, in the order HiCloudService.onGetRoomToken passes them on to HiCloudSignalingClient's
 * connectToRoom; or else the HTTP status and the reply's message (-1 and the error when no reply comes).
 */
package com.zalmevik.stub.nativelib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevik.room.HiCloudRoomCallback;
import com.zalmevik.room.RoomClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RoomClient.class)
public class ShadowRoomClient {
    private static final int TIMEOUT_MS = 10000;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Settings> clients = new ConcurrentHashMap<>();

    /** The room server roomInit was given, per handle. */
    private static final class Settings {
        String rs;
        boolean secureRs;
    }

    @Implementation
    protected static long roomClientCreate() {
        long handle = nextHandle.getAndIncrement();
        clients.put(handle, new Settings());
        return handle;
    }

    @Implementation
    protected static int roomInit(long nativeClient, int netType, String av, String as, String ash, String rs,
            String rsh, String dns, boolean secureAs, boolean secureRs) {
        Settings s = clients.get(nativeClient);
        if (s == null) {
            return -1;
        }
        s.rs = rs;
        s.secureRs = secureRs;
        return rs == null || rs.isEmpty() ? -1 : 0;
    }

    @Implementation
    protected static void roomClientDestroy(long nativeClient) {
        clients.remove(nativeClient);
    }

    /** Each token request opens its own connection, so there is nothing cached to drop. */
    @Implementation
    protected static void roomNetworkChanged(long nativeClient) {
    }

    @Implementation
    protected static int roomTokenGet(long nativeClient, String reqId, String appId, String appKey, String userId,
            String role, String roomName, HiCloudRoomCallback callback) {
        Settings s = clients.get(nativeClient);
        String rs = s == null ? null : s.rs;
        boolean secure = s != null && s.secureRs;
        Thread thread = new Thread(() -> {
            if (rs == null || rs.isEmpty()) {
                fail(callback, reqId, -1, "no room server configured");
                return;
            }
            String url = (secure ? "https://" : "http://") + rs + "/token?appId=" + encode(appId)
                    + "&appKey=" + encode(appKey) + "&userId=" + encode(userId) + "&role=" + encode(role)
                    + "&room=" + encode(roomName);
            int status;
            JSONObject reply;
            String error;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                status = conn.getResponseCode();
                error = conn.getResponseMessage();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String body = in == null ? "" : read(in);
                conn.disconnect();
                reply = body.startsWith("{") ? JSON.parseObject(body) : new JSONObject();
            } catch (IOException | RuntimeException e) {
                fail(callback, reqId, -1, String.valueOf(e));
                return;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                String message = reply.getString("message");
                fail(callback, reqId, status, message != null ? message : String.valueOf(error));
                return;
            }
            JSONArray list = reply.getJSONArray("serverList");
            callback.onGetRoomToken(reqId, reply.getIntValue("code"), text(reply, "message"), text(reply, "host"),
                    reply.getIntValue("port"), reply.getBooleanValue("secure"), text(reply, "path"), false, "",
                    text(reply, "id"), text(reply, "signature"),
                    list == null ? new String[0] : list.toJavaList(String.class).toArray(new String[0]));
        }, "RoomClient-token");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    private static void fail(HiCloudRoomCallback callback, String reqId, int code, String message) {
        callback.onGetRoomToken(reqId, code, message, "", 0, false, "", false, "", "", "", new String[0]);
    }

    private static String text(JSONObject reply, String key) {
        String value = reply.getString(key);
        return value == null ? "" : value;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
