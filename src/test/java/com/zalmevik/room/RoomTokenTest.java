package com.zalmevik.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomTokenTest {
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private final HiCloudRoomCallback callback = (reqId, errCode, errMsg, roomId, expire, isPri, token, secure,
            areaCode, areaServer, rtmpServer, serverList) -> replies.add(new Object[] {reqId, errCode, errMsg, roomId,
            expire, isPri, token, secure, areaCode, areaServer, rtmpServer, serverList});
    private RoomServer server;
    private HiCloudRoomClient client;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        HiCloudConfiguration.sharedInstance().load();
        client = new HiCloudRoomClient();
    }

    @After
    public void tearDown() {
        client.dispose();
        server.stop();
        HiCloudConfiguration.destroyInstance();
    }

    private Object[] requestToken(String rs) throws InterruptedException {
        HiCloudConfiguration.sharedInstance().setParameter("n_rs", rs, null);
        HiCloudConfiguration.sharedInstance().setParameter("n_sr", false, null);
        client.getRoomToken("req1", "app1", "key1", "user1", "presenter", "room1", callback);
        Object[] reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
        return reply;
    }

    @Test
    public void tokenReplyNamesTheSignalingAddress() throws Exception {
        Object[] reply = requestToken(server.getAddress());
        assertEquals("req1", reply[0]);
        assertEquals(0, reply[1]);
        assertEquals("127.0.0.1", reply[3]);
        assertEquals(server.getSignalingPort(), reply[4]);
        assertFalse((Boolean) reply[5]);
        assertEquals("/signaling", reply[6]);
        JSONObject id = JSON.parseObject(new String(Base64.getUrlDecoder().decode((String) reply[9]),
                StandardCharsets.UTF_8));
        assertEquals("app1", id.getString("appId"));
        assertEquals("room1", id.getString("room"));
        assertEquals("user1", id.getString("user"));
        assertEquals(64, ((String) reply[10]).length());
    }

    @Test
    public void absentServerAnswersOnceWithAnError() throws Exception {
        String address = server.getAddress();
        server.stop();
        Object[] reply = requestToken(address);
        assertEquals("req1", reply[0]);
        assertNotEquals(0, reply[1]);
    }
}
