/*
 * Robolectric tests of subscribing to another user's media, each with a new plugin host on one
 * class-wide room server. Before any test, bob joins in multi-stream mode on that server,
 * publishes camera video with audio, and stays in the room; the tests begin only after his publish
 * is seen. Each test enters as alice through enterAndViewBob, starts and stops remote video or
 * audio through an rtc-remote-view component or RTCModule, and checks the subscribe and
 * unsubscribe events, frame counters and rendering properties. tearDown leaves the room before
 * destroying the engine.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.sollevan.uniplugin.component.RTCRemoteViewComponent;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.RendererCommon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remote views, remote audio, remote mute and unsubscribing, through RTCModule and
 * RTCRemoteViewComponent as the host joins them. The other user of the room, in a process of its
 * own, publishes a camera stream of two layers (640x480 and 320x240) with audio and stays.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaJobsTest {
    /**
     * Static, so one server and one publisher serve every test; they are created in publisher and
     * closed in stopPublisher.
     */
    private static RoomServer server;
    private static SecondUser bob;
    private PluginHost host;

    @BeforeClass
    public static void publisher() throws Exception {
        server = RoomServer.start(0);
        // The final 600000 ms sleep, ten minutes, keeps bob in the room for the whole class run.
        bob = SecondUser.inRoom(server, "bob", "2",
                SecondUser.call("local", "startLocalPreview2", 0),
                SecondUser.call("local", "publishLocalVideoWithInfo2", "bob camera", 0,
                        new int[] {640, 480, 15, 300, 800, 0, 320, 240, 15, 100, 300, 0}),
                SecondUser.call("local", "startLocalAudio2", "", 0),
                SecondUser.sleep(600000));
        // Up to 60 s for bob's publish, so no test starts before his stream exists.
        assertNotNull(bob.await(60000, "\"type\":\"publish\""));
    }

    @AfterClass
    public static void stopPublisher() {
        bob.close();
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(line -> { });
        host.openEngine(server);
    }

    /** Leaves the room first: the server keeps one session per user, and the next test joins as alice again. */
    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "exitRoom");
        // The exitRoom2 event is waited for but not asserted, so a missing event costs 15 s
        // without failing the test.
        host.waitEvent("exitRoom2", 15000);
        host.call("RTCModule", "destroyEngine");
    }

    private static JSONObject data(JSONObject event) {
        assertNotNull(event);
        return event.getJSONObject("data");
    }

    /** Enters the room in the family given ("" or "2") and puts a remote view of bob on the page. */
    private void enterAndViewBob(String two) throws Exception {
        host.call("RTCModule", "enterRoom" + two, PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom" + two, 30000));
        // The streams-status event means bob's streams are known before the view for him is
        // created.
        assertNotNull(host.waitEvent("userStreamsStatus" + two, 30000));
        host.component("rtc-remote-view", "remote");
        // The view follows the user named in its userId prop, here bob.
        host.prop("remote", "userId", "bob");
    }

    @Test
    public void remoteViewShowsTheSubscribedStreamAndStopUnsubscribes() throws Exception {
        enterAndViewBob("");
        host.call("remote", "startRemoteView");
        assertEquals("bob", data(host.waitEvent("subscribe", 30000)).getString("userId"));
        JSONObject first = data(host.waitEvent("firstRemoteVideoFrame", 30000));
        // The first remote frame is 640x480.
        assertEquals(640, first.getIntValue("width"));
        assertEquals(480, first.getIntValue("height"));
        AtomicInteger frames = host.frames("remote");
        host.call("remote", "setRemoteViewFillMode", "Fill");
        host.step(500);
        assertTrue(frames.get() > 0);
        // "Fill" maps to SCALE_ASPECT_FILL.
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, host.rendering("remote", "scalingType"));
        // Stopping by user id through RTCModule unsubscribes, and the event names bob.
        host.call("RTCModule", "stopRemoteView", "bob");
        assertEquals("bob", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
    }

    @Test
    public void layerChangeReachesTheServerAndMirrorTheView() throws Exception {
        enterAndViewBob("2");
        host.call("remote", "startRemoteView2");
        assertNotNull(host.waitEvent("firstRemoteVideoFrame2", 30000));
        // After the layer change to 1, a one-second step gives the signaling log time to show an
        // updateSubLayer response with code 0.
        host.call("remote", "updateRemoteViewLayer2", 1);
        host.call("remote", "setRemoteViewMirror2", true);
        host.call("remote", "setRemoteViewFillMode2", "Fill");
        host.step(1000);
        assertTrue(ShadowLog.getLogsForTag("HiCloudSignalingClient").stream().anyMatch(log ->
                log.msg.contains("\"name\":\"updateSubLayer\"") && log.msg.contains("\"type\":\"response\"")
                        && log.msg.contains("\"code\":0")));
        assertEquals(true, host.rendering("remote", "mirror"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, host.rendering("remote", "scalingType"));
        // The user id is passed with an empty second argument.
        host.call("RTCModule", "stopRemoteView2", "bob", "");
        assertNotNull(host.waitEvent("unSubscribe", 30000));
    }

    @Test
    public void multiStreamRemoteAudioIsSubscribedAndUnsubscribed() throws Exception {
        enterAndViewBob("2");
        host.call("remote", "startRemoteAudio2");
        assertNotNull(host.waitEvent("subscribe", 30000));
        assertEquals("bob", data(host.waitEvent("firstRemoteAudioFrame2", 30000)).getString("userId"));
        host.call("RTCModule", "stopRemoteAudio2", "bob", "");
        assertNotNull(host.waitEvent("unSubscribe", 30000));
    }

    @Test
    public void remoteAudioIsSubscribedAndUnsubscribed() throws Exception {
        enterAndViewBob("");
        host.call("RTCModule", "startRemoteAudio", "bob");
        assertNotNull(host.waitEvent("subscribe", 30000));
        // Main-stream audio is marked with isMain true.
        assertTrue(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
        host.call("remote", "stopRemoteAudio");
        assertNotNull(host.waitEvent("unSubscribe", 30000));
    }

    @Test
    public void remoteMuteStopsTheTracksFramesAndCloseUnsubscribes() throws Exception {
        enterAndViewBob("");
        host.call("remote", "startRemoteView");
        assertNotNull(host.waitEvent("firstRemoteVideoFrame", 30000));
        AtomicInteger frames = host.frames("remote");
        host.call("remote", "muteRemoteVideo", true);
        host.step(500);
        // The snapshot is taken one step after the mute, so frames already on their way are
        // counted; an unchanged count 500 ms later shows the stream has stopped.
        int muted = frames.get();
        host.step(500);
        assertEquals(muted, frames.get());
        host.call("RTCModule", "muteRemoteVideo", "bob", false);
        host.step(500);
        assertTrue(frames.get() > muted);
        // Closing all of bob's streams produces an unSubscribe naming him.
        host.call("RTCModule", "closeAndUnSubscribeAllStreams", "bob");
        assertEquals("bob", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
    }

    @Test
    public void subStreamViewAndSubAudioFollowTheSubStreamBesideTheMainOne() throws Exception {
        // Carol joins in single-stream mode with her own script: she starts audio, waits up to 60
        // s for a userJoin, then starts a sub-stream with sub audio and stays 60 s.
        try (SecondUser carol = SecondUser.inRoom(server, "carol", "",
                "{\"target\":\"local\",\"method\":\"startLocalAudio\"}",
                "{\"wait\":\"userJoin\",\"timeout\":60000}",
                "{\"target\":\"RTCModule\",\"method\":\"enableSubCustomVideoCapture\",\"args\":[true]}",
                "{\"target\":\"RTCModule\",\"method\":\"startLocalSubviewWithInfo\",\"args\":[\"slides\"]}",
                "{\"target\":\"local\",\"method\":\"startLocalSubAudio\"}",
                "{\"sleep\":60000}")) {
            // Her publish is seen before alice enters.
            assertNotNull(carol.await(60000, "\"type\":\"publish\""));
            enterAndViewBob("");
            assertTrue(host.available("userSubStreamVideoAvailable", true));
            // The main view switches to carol, and a second component, "slides", is created to
            // hold her sub-stream.
            host.prop("remote", "userId", "carol");
            host.component("rtc-remote-view", "slides");
            host.call("remote", "startRemoteAudio");
            assertTrue(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
            host.call("remote", "startRemoteSubStreamView", "slides");
            // The sub-stream's first frame is 1920 wide.
            assertEquals(1920, data(host.waitEvent("firstSubStreamVideoFrame", 30000)).getIntValue("width"));
            AtomicInteger frames = host.frames("slides");
            host.call("remote", "setRemoteSubStreamViewFillMode", "Fill");
            host.step(500);
            assertTrue(frames.get() > 0);
            assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, host.rendering("slides", "scalingType"));
            host.call("remote", "stopRemoteSubStreamView");
            // Stopping the sub view unsubscribes from carol.
            assertEquals("carol", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
            host.call("remote", "startRemoteSubAudio");
            // Sub-stream audio is marked with isMain false.
            assertFalse(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
            host.call("remote", "stopRemoteSubAudio");
            host.call("remote", "stopRemoteAudio");
            // Two stops were made, so one unSubscribe is awaited for each of them.
            assertNotNull(host.waitEvent("unSubscribe", 30000));
            assertNotNull(host.waitEvent("unSubscribe", 30000));
        }
    }
}
