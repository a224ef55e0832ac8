package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.sollevan.uniplugin.component.RTCRemoteViewComponent;
import com.zalmevik.hirtc.android.kit.engine.HiCloudSurfaceView;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remote views, remote audio, remote mute and unsubscribing (J10-J12), through RTCModule and
 * RTCRemoteViewComponent as the host joins them. The other user of the room, in a process of its
 * own, publishes a camera stream of two layers (640x480 and 320x240) with audio and stays.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaJobsTest {
    private static RoomServer server;
    private static SecondUser bob;
    private PluginHost host;

    @BeforeClass
    public static void publisher() throws Exception {
        server = RoomServer.start(0);
        bob = new SecondUser(
                "{\"target\":\"sn-uts-hicloud\",\"method\":\"requestPermissionByJs\"}",
                "{\"target\":\"RTCModule\",\"method\":\"setCallback\"}",
                "{\"target\":\"RTCModule\",\"method\":\"createEngine\",\"args\":[{\"debug\":false}]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter2\",\"args\":[\"n_rs\",\"" + server.getAddress() + "\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter2\",\"args\":[\"n_sr\",\"false\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"enterRoom2\",\"args\":[" + enter("bob") + "]}",
                "{\"wait\":\"enterRoom2\",\"timeout\":30000}",
                "{\"create\":\"rtc-local-view\",\"ref\":\"local\"}",
                "{\"target\":\"local\",\"method\":\"startLocalPreview2\",\"args\":[0]}",
                "{\"target\":\"local\",\"method\":\"publishLocalVideoWithInfo2\",\"args\":[\"bob camera\",0,"
                        + "[640,480,15,300,800,0,320,240,15,100,300,0]]}",
                "{\"target\":\"local\",\"method\":\"startLocalAudio2\",\"args\":[\"\",0]}",
                "{\"sleep\":600000}");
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
        host.call("RTCModule", "setCallback");
        host.call("RTCModule", "createEngine", JSON.parseObject("{\"debug\":true}"));
        host.call("RTCModule", "setParameter", "n_rs", server.getAddress());
        host.call("RTCModule", "setParameter", "n_sr", "false");
    }

    /** Leaves the room first: the server keeps one session per user, and the next test joins as alice again. */
    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "exitRoom");
        host.waitEvent("exitRoom2", 15000);
        host.call("RTCModule", "destroyEngine");
    }

    private static String enter(String userId) {
        return "{\"serviceId\":\"app1\",\"serviceKey\":\"key1\",\"roomId\":\"room1\",\"userId\":\"" + userId
                + "\",\"role\":0,\"nickName\":\"" + userId + "\"}";
    }

    private static JSONObject data(JSONObject event) {
        assertNotNull(event);
        return event.getJSONObject("data");
    }

    /** Enters the room in the family given ("" or "2") and puts a remote view of bob on the page. */
    private void enterAndViewBob(String two) throws Exception {
        host.call("RTCModule", "enterRoom" + two, JSON.parseObject(enter("alice")));
        assertNotNull(host.waitEvent("enterRoom" + two, 30000));
        assertNotNull(host.waitEvent("userStreamsStatus" + two, 30000));
        host.component("rtc-remote-view", "remote");
        host.prop("remote", "userId", "bob");
    }

    /** Waits for the next event of that type whose "available" is the one given. */
    private boolean until(String type, boolean available) throws InterruptedException {
        for (JSONObject event; (event = host.waitEvent(type, 30000)) != null; ) {
            if (data(event).getBooleanValue("available") == available) {
                return true;
            }
        }
        return false;
    }

    /** The frames the component's video view renders from now on (a view bound anew drops its listeners). */
    private AtomicInteger frames(String ref) {
        AtomicInteger frames = new AtomicInteger();
        view(ref).addFrameListener(frame -> frames.incrementAndGet(), 0.05f);
        return frames;
    }

    private HiCloudSurfaceView view(String ref) {
        return ((RTCRemoteViewComponent) host.target(ref)).getHostView().findViewById(R.id.video);
    }

    private Object rendering(String ref, String setting) throws Exception {
        Field renderer = HiCloudSurfaceView.class.getDeclaredField("eglRenderer");
        renderer.setAccessible(true);
        Field field = EglRenderer.class.getDeclaredField(setting);
        field.setAccessible(true);
        return field.get(renderer.get(view(ref)));
    }

    @Test
    public void remoteViewShowsTheSubscribedStreamAndStopUnsubscribes() throws Exception {
        enterAndViewBob("");
        host.call("remote", "startRemoteView");
        assertEquals("bob", data(host.waitEvent("subscribe", 30000)).getString("userId"));
        JSONObject first = data(host.waitEvent("firstRemoteVideoFrame", 30000));
        assertEquals(640, first.getIntValue("width"));
        assertEquals(480, first.getIntValue("height"));
        AtomicInteger frames = frames("remote");
        host.call("remote", "setRemoteViewFillMode", "Fit");
        host.step(500);
        assertTrue(frames.get() > 0);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendering("remote", "scalingType"));
        host.call("RTCModule", "stopRemoteView", "bob");
        assertEquals("bob", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
    }

    @Test
    public void layerChangeReachesTheServerAndMirrorTheView() throws Exception {
        enterAndViewBob("2");
        host.call("remote", "startRemoteView2");
        assertNotNull(host.waitEvent("firstRemoteVideoFrame2", 30000));
        host.call("remote", "updateRemoteViewLayer2", 1);
        host.call("remote", "setRemoteViewMirror2", true);
        host.step(1000);
        assertTrue(ShadowLog.getLogsForTag("HiCloudSignalingClient").stream().anyMatch(log ->
                log.msg.contains("\"name\":\"updateSubLayer\"") && log.msg.contains("\"type\":\"response\"")
                        && log.msg.contains("\"code\":0")));
        assertEquals(true, rendering("remote", "mirror"));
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
        assertTrue(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
        host.call("remote", "stopRemoteAudio");
        assertNotNull(host.waitEvent("unSubscribe", 30000));
    }

    @Test
    public void remoteMuteStopsTheTracksFramesAndCloseUnsubscribes() throws Exception {
        enterAndViewBob("");
        host.call("remote", "startRemoteView");
        assertNotNull(host.waitEvent("firstRemoteVideoFrame", 30000));
        AtomicInteger frames = frames("remote");
        host.call("remote", "muteRemoteVideo", true);
        host.step(500);
        int muted = frames.get();
        host.step(500);
        assertEquals(muted, frames.get());
        host.call("RTCModule", "muteRemoteVideo", "bob", false);
        host.step(500);
        assertTrue(frames.get() > muted);
        host.call("RTCModule", "closeAndUnSubscribeAllStreams", "bob");
        assertEquals("bob", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
    }

    @Test
    public void subStreamViewAndSubAudioFollowTheSubStreamBesideTheMainOne() throws Exception {
        try (SecondUser carol = new SecondUser(
                "{\"target\":\"sn-uts-hicloud\",\"method\":\"requestPermissionByJs\"}",
                "{\"target\":\"RTCModule\",\"method\":\"setCallback\"}",
                "{\"target\":\"RTCModule\",\"method\":\"createEngine\",\"args\":[{\"debug\":false}]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter\",\"args\":[\"n_rs\",\"" + server.getAddress() + "\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"setParameter\",\"args\":[\"n_sr\",\"false\"]}",
                "{\"target\":\"RTCModule\",\"method\":\"enterRoom\",\"args\":[" + enter("carol") + "]}",
                "{\"wait\":\"enterRoom\",\"timeout\":30000}",
                "{\"create\":\"rtc-local-view\",\"ref\":\"local\"}",
                "{\"target\":\"local\",\"method\":\"startLocalAudio\"}",
                "{\"wait\":\"userJoin\",\"timeout\":60000}",
                "{\"target\":\"RTCModule\",\"method\":\"enableSubCustomVideoCapture\",\"args\":[true]}",
                "{\"target\":\"RTCModule\",\"method\":\"startLocalSubviewWithInfo\",\"args\":[\"slides\"]}",
                "{\"target\":\"local\",\"method\":\"startLocalSubAudio\"}",
                "{\"sleep\":60000}")) {
            assertNotNull(carol.await(60000, "\"type\":\"publish\""));
            enterAndViewBob("");
            assertTrue(until("userSubStreamVideoAvailable", true));
            host.prop("remote", "userId", "carol");
            host.component("rtc-remote-view", "slides");
            host.call("remote", "startRemoteAudio");
            assertTrue(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
            host.call("remote", "startRemoteSubStreamView", "slides");
            assertEquals(1920, data(host.waitEvent("firstSubStreamVideoFrame", 30000)).getIntValue("width"));
            AtomicInteger frames = frames("slides");
            host.call("remote", "setRemoteSubStreamViewFillMode", "Fit");
            host.step(500);
            assertTrue(frames.get() > 0);
            assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendering("slides", "scalingType"));
            host.call("remote", "stopRemoteSubStreamView");
            assertEquals("carol", data(host.waitEvent("unSubscribe", 30000)).getString("userId"));
            host.call("remote", "startRemoteSubAudio");
            assertFalse(data(host.waitEvent("firstRemoteAudioFrame", 30000)).getBooleanValue("isMain"));
            host.call("remote", "stopRemoteSubAudio");
            host.call("remote", "stopRemoteAudio");
            assertNotNull(host.waitEvent("unSubscribe", 30000));
            assertNotNull(host.waitEvent("unSubscribe", 30000));
        }
    }
}
