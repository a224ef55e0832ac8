/*
 * Robolectric tests of local capture, publishing and view options, each with a new room server and
 * plugin host. setUp requests permissions through the sn-uts-hicloud module and waits for its
 * onSuccess callback before opening the engine, so capture starts with permissions granted. Most
 * tests enter the room as alice, create an rtc-local-view component under an id, and call methods
 * on that component or on RTCModule. They then check availability events, per-view frame counters
 * and the view's rendering properties. The last two tests run bob through SecondUser on the same
 * server with a script of calls, sleeps and waits, and check what alice receives and what bob's
 * own output shows.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.sollevan.uniplugin.component.RTCLocalViewComponent;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RendererCommon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local preview, local audio, publishing and local mute and render options, through
 * RTCModule and RTCLocalViewComponent as the host joins them; the other user of the room, in a
 * process of its own, publishes and mutes while this host watches.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
    /**
     * Started per test and stopped in tearDown after the engine is destroyed.
     */
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        host = new PluginHost(line -> { });
        // The permission request must succeed before the engine opens; its result is waited for
        // but not asserted.
        host.call("sn-uts-hicloud", "requestPermissionByJs");
        host.waitCallback("sn-uts-hicloud.requestPermissionByJs.onSuccess", 5000);
        host.openEngine(server);
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    /**
     * Fails the test when the event never arrived, so callers can read fields without checking for
     * null.
     */
    private static JSONObject data(JSONObject event) {
        assertNotNull(event);
        return event.getJSONObject("data");
    }

    private void enterRoom() throws Exception {
        host.call("RTCModule", "enterRoom", PluginHost.room("alice"));
        // Entering gets 30 s, longer than the 15 s the device tests allow.
        assertNotNull(host.waitEvent("enterRoom", 30000));
    }

    @Test
    public void previewFramesReachTheViewAndStopClosesTheCamera() throws Exception {
        enterRoom();
        host.component("rtc-local-view", "local");
        // The method is called on the component id "local", which host.component created just
        // above.
        host.call("local", "startLocalPreview");
        assertTrue(host.available("localVideoAvailable", true));
        JSONObject first = data(host.waitEvent("firstLocalVideoFrame", 30000));
        // The first local frame reports 640x480.
        assertEquals(640, first.getIntValue("width"));
        assertEquals(480, first.getIntValue("height"));
        // The counter for this view is read after half a second of stepping, so a positive value
        // shows frames are still reaching the view after the first one.
        AtomicInteger frames = host.frames("local");
        host.step(500);
        assertTrue(frames.get() > 0);
        // The preview is stopped through RTCModule, not the component; the camera then reports a
        // deviceChange whose state is Close.
        host.call("RTCModule", "stopLocalPreview");
        assertTrue(host.available("localVideoAvailable", false));
        assertEquals("Close", data(host.waitEvent("deviceChange", 30000)).getString("state"));
    }

    @Test
    public void multiStreamPreviewRunsUnderTheViewsTag() throws Exception {
        // No room is entered: the multi-stream preview runs without one.
        host.component("rtc-local-view", "local");
        // The tag is set before the preview starts, because the "2" calls and their events
        // identify the stream by it.
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        assertTrue(host.available("localVideoAvailable2", true));
        assertEquals("cam", data(host.waitEvent("firstLocalVideoFrame2", 30000)).getString("tag"));
        host.call("RTCModule", "stopLocalPreview2", "cam");
        assertTrue(host.available("localVideoAvailable2", false));
    }

    @Test
    public void publishGoesThroughWithOnlyAnAudioCodecPreferred() throws Exception {
        // The audio codec is set before entering, and a positive sentRate in the statistics shows
        // that publishing went through.
        host.call("RTCModule", "setParameter", "a_pc", "opus");
        enterRoom();
        host.component("rtc-local-view", "local");
        host.call("local", "startLocalPreview");
        host.call("local", "publishLocalVideo");
        assertTrue(data(host.waitEvent("RTCStatistics", 30000)).getLongValue("sentRate") > 0);
    }

    @Test
    public void subViewStartsAndStopsOnTheSubCapture() throws Exception {
        enterRoom();
        // The sub capture is enabled before the sub view starts; "slides" is passed as the sub
        // view's info.
        host.call("RTCModule", "enableSubCustomVideoCapture", true);
        host.component("rtc-local-view", "sub");
        host.call("sub", "startLocalSubviewWithInfo", "slides");
        assertTrue(host.available("localSubVideoAvailable", true));
        // "Fit" maps to SCALE_ASPECT_FIT; the 500 ms step gives the view time to apply it before
        // it is read.
        host.call("sub", "setLocalSubViewFillMode", "Fit");
        host.step(500);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, host.rendering("sub", "scalingType"));
        host.call("RTCModule", "stopLocalSubview");
        assertTrue(host.available("localSubVideoAvailable", false));
    }

    @Test
    public void mirrorFillModeAndViewMuteReachTheView() throws Exception {
        enterRoom();
        host.component("rtc-local-view", "local");
        host.call("local", "startLocalPreview");
        assertNotNull(host.waitEvent("firstLocalVideoFrame", 30000));
        host.call("local", "setLocalViewMirror", true);
        host.call("local", "setLocalViewFillMode", "Fit");
        host.step(500);
        assertEquals(true, host.rendering("local", "mirror"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, host.rendering("local", "scalingType"));
        // Mirroring is set on the component and cleared through RTCModule, and both changes reach
        // the same view.
        host.call("RTCModule", "setLocalViewMirror", false);
        host.step(500);
        assertEquals(false, host.rendering("local", "mirror"));

        AtomicInteger frames = host.frames("local");
        host.call("local", "muteLocalView", true);
        assertTrue(host.available("localVideoAvailable", false));
        // Snapshot taken after the availability event; if the count is unchanged after 500 ms,
        // frames stopped while the view was muted.
        int paused = frames.get();
        host.step(500);
        assertEquals(paused, frames.get());
        // Unmuting through RTCModule restarts the frames, so the count passes the snapshot again.
        host.call("RTCModule", "muteLocalView", false);
        assertTrue(host.available("localVideoAvailable", true));
        host.step(500);
        assertTrue(frames.get() > paused);
    }

    @Test
    public void multiStreamMirrorAndFillModeReachTheView() throws Exception {
        host.component("rtc-local-view", "local");
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        assertNotNull(host.waitEvent("firstLocalVideoFrame2", 30000));
        // The "2" mirror and fill calls take an extra 0 argument and still change the tagged view.
        host.call("local", "setLocalViewMirror2", true, 0);
        host.call("local", "setLocalViewFillMode2", "Fit", 0);
        host.step(500);
        assertEquals(true, host.rendering("local", "mirror"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, host.rendering("local", "scalingType"));
        // Muting by tag through RTCModule turns localVideoAvailable2 false.
        host.call("RTCModule", "muteLocalView2", true, "cam");
        assertTrue(host.available("localVideoAvailable2", false));
    }

    @Test
    public void publishedAudioAndVideoAndTheirMutesReachTheOtherHost() throws Exception {
        enterRoom();
        // Bob joins in single-stream mode (""); the 1.5 s sleeps space out his mute changes so
        // each one arrives as its own event. The wait steps hold his script until his own publish,
        // unPublish and exitRoom events. Closing the resource at the end of the block ends bob.
        try (SecondUser bob = SecondUser.inRoom(server, "bob", "",
                SecondUser.call("local", "startLocalPreview"),
                SecondUser.call("local", "startLocalAudio"),
                "{\"wait\":\"publish\"}",
                SecondUser.call("local", "publishLocalVideoWithInfo", "bob camera"),
                SecondUser.sleep(3000),
                SecondUser.call("local", "muteLocalAudio", true), SecondUser.sleep(1500),
                SecondUser.call("RTCModule", "muteLocalAudioWithNotify", false, true), SecondUser.sleep(1500),
                SecondUser.call("local", "muteLocalVideoStream", true), SecondUser.sleep(1500),
                SecondUser.call("RTCModule", "muteLocalVideoStream", false), SecondUser.sleep(1500),
                SecondUser.call("local", "unPublishLocalVideo"),
                SecondUser.call("RTCModule", "stopLocalAudio"),
                "{\"wait\":\"unPublish\"}",
                SecondUser.call("RTCModule", "exitRoom"),
                "{\"wait\":\"exitRoom\"}")) {
            // These six checks follow the order of bob's steps: audio and video come up, audio
            // goes down and up, then video goes down and up.
            assertTrue(host.available("userAudioAvailable", true));
            assertTrue(host.available("userVideoAvailable", true));
            assertTrue(host.available("userAudioAvailable", false));
            assertTrue(host.available("userAudioAvailable", true));
            assertTrue(host.available("userVideoAvailable", false));
            assertTrue(host.available("userVideoAvailable", true));
            // The info passed to publishLocalVideoWithInfo reaches alice as userDefinedStreamInfo.
            assertTrue(host.events.stream().anyMatch(e -> "userDefinedStreamInfo".equals(e.getString("type"))
                    && "bob camera".equals(e.getJSONObject("data").getString("userDefinedInfo"))));
            // userOffline arrives after bob's exitRoom.
            assertNotNull(host.waitEvent("userOffline", 30000));
            // bob.await searches bob's own output lines for the given strings, within 5 s for each
            // check.
            assertNotNull(bob.await(5000, "\"type\":\"localAudioAvailable\"", "true"));
            assertNotNull(bob.await(5000, "\"type\":\"audioRecordStart\""));
            assertNotNull(bob.await(5000, "\"type\":\"publish\""));
            assertNotNull(bob.await(5000, "\"type\":\"audioRecordStop\""));
            assertNotNull(bob.await(5000, "\"type\":\"unPublish\""));
        }
    }

    @Test
    public void multiStreamPublishCarriesItsTagAndInfoAndMutesReachTheOtherHost() throws Exception {
        host.call("RTCModule", "enterRoom2", PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom2", 30000));
        // Bob's first step sets the tag prop "cam" on his local view; the layer array holds one
        // group of six numbers, beginning 640, 480.
        try (SecondUser bob = SecondUser.inRoom(server, "bob", "2",
                "{\"target\":\"local\",\"prop\":\"tag\",\"value\":\"cam\"}",
                SecondUser.call("local", "startLocalPreview2", 0),
                SecondUser.call("local", "publishLocalVideoWithInfo2", "bob camera", 0, new int[]{640, 480, 15, 300, 800, 0}),
                SecondUser.call("local", "startLocalAudio2", "", 0),
                SecondUser.sleep(3000),
                SecondUser.call("local", "muteLocalAudio2", true, true), SecondUser.sleep(1500),
                SecondUser.call("RTCModule", "muteLocalAudio2", false, true, "cam"), SecondUser.sleep(1500),
                SecondUser.call("local", "muteLocalVideoStream2", true), SecondUser.sleep(1500),
                SecondUser.call("RTCModule", "muteLocalVideoStream2", false, "cam"), SecondUser.sleep(1500),
                SecondUser.call("RTCModule", "unPublishLocalVideo2", "cam"),
                SecondUser.call("RTCModule", "stopLocalAudio2", "cam"),
                "{\"wait\":\"unPublish\"}",
                SecondUser.call("RTCModule", "exitRoom2"),
                "{\"wait\":\"exitRoom2\"}")) {
            // Up to 60 s for bob's tagged stream; its info arrives under streamStatus.
            JSONObject added = data(host.waitEvent("remoteStreamsAdd", 60000));
            assertEquals("cam", added.getString("tag"));
            assertEquals("bob camera", added.getJSONObject("streamStatus").getString("info"));
            assertTrue(host.available("userAudioAvailable2", true));
            assertTrue(host.available("userAudioAvailable2", false));
            assertTrue(host.available("userAudioAvailable2", true));
            assertTrue(host.available("userVideoAvailable2", false));
            assertTrue(host.available("userVideoAvailable2", true));
            // Unpublishing by tag removes the stream, and the removal event carries the same tag.
            assertEquals("cam", data(host.waitEvent("remoteStreamsRemove", 30000)).getString("tag"));
            assertNotNull(bob.await(5000, "\"type\":\"publish\"", "cam"));
            assertNotNull(bob.await(5000, "\"type\":\"localAudioAvailable2\"", "cam"));
        }
    }
}
