package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rooms, roles, messages and stream info (J4, J5, J13, J14), through RTCModule as the host joins
 * it, with the other user of the room in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        host = new PluginHost(line -> { });
        host.call("RTCModule", "setCallback");
        host.call("RTCModule", "createEngine", JSON.parseObject("{\"debug\":true}"));
        host.call("RTCModule", "setParameter2", "n_rs", server.getAddress());
        host.call("RTCModule", "setParameter2", "n_sr", "false");
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    private static JSONObject enter(String userId) {
        return JSON.parseObject("{\"serviceId\":\"app1\",\"serviceKey\":\"key1\",\"roomId\":\"room1\",\"userId\":\""
                + userId + "\",\"role\":0,\"nickName\":\"" + userId + "\"}");
    }

    /** The other user's script: it enters room1 through the "2" family and stays for the given time. */
    private SecondUser bob(long stayMs) throws Exception {
        return new SecondUser(
                "{\"target\":\"RTCModule\",\"method\":\"setCallback\"}",
                "{\"target\":\"RTCModule\",\"method\":\"createEngine\",\"args\":[{\"debug\":false}]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter2\",\"args\":[\"n_rs\",\"" + server.getAddress() + "\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter2\",\"args\":[\"n_sr\",\"false\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"enterRoom2\",\"args\":[" + enter("bob") + "]}",
                "{\"wait\":\"enterRoom2\",\"timeout\":30000}",
                "{\"sleep\":" + stayMs + "}",
                "{\"target\":\"RTCModule\",\"method\":\"exitRoom2\"}",
                "{\"wait\":\"exitRoom2\"}");
    }

    @Test
    public void multiStreamRoomIsEnteredAndLeftInTheOtherUsersSight() throws Exception {
        try (SecondUser bob = bob(30000)) {
            assertNotNull(bob.await(60000, "\"type\":\"enterRoom2\""));
            host.call("RTCModule", "enterRoom2", enter("alice"));
            assertNotNull(host.waitEvent("enterRoom2", 15000));
            assertNotNull(bob.await(15000, "\"type\":\"userJoin2\"", "alice"));
            host.call("RTCModule", "exitRoom2");
            assertEquals(1, host.waitEvent("exitRoom2", 15000).getJSONObject("data").getIntValue("reason"));
            assertNotNull(bob.await(15000, "\"type\":\"userOffline2\"", "alice"));
        }
    }

    @Test
    public void emptyUserIdGivesAnErrorAndNoJoin() throws Exception {
        host.call("RTCModule", "enterRoom2", enter(""));
        assertEquals("ERR_UNSUPPORTED_PARAM", host.waitEvent("error", 15000).getJSONObject("data").getString("code"));
        assertNull(host.waitEvent("enterRoom2", 3000));
    }
}
