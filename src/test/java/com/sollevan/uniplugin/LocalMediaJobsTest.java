package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.sollevan.uniplugin.component.RTCLocalViewComponent;
import com.zalmevik.hirtc.android.kit.engine.HiCloudSurfaceView;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local preview, local audio, publishing and local mute and render options (J6-J9), through
 * RTCModule and RTCLocalViewComponent as the host joins them; the other user of the room, in a
 * process of its own, publishes and mutes while this host watches.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        host = new PluginHost(line -> { });
        host.call("sn-uts-hicloud", "requestPermissionByJs");
        host.waitCallback("sn-uts-hicloud.requestPermissionByJs.onSuccess", 5000);
        host.call("RTCModule", "setCallback");
        host.call("RTCModule", "createEngine", JSON.parseObject("{\"debug\":true}"));
        host.call("RTCModule", "setParameter", "n_rs", server.getAddress());
        host.call("RTCModule", "setParameter", "n_sr", "false");
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    private static String enter(String userId) {
        return "{\"serviceId\":\"app1\",\"serviceKey\":\"key1\",\"roomId\":\"room1\",\"userId\":\"" + userId
                + "\",\"role\":0,\"nickName\":\"" + userId + "\"}";
    }

    private static JSONObject data(JSONObject event) {
        assertNotNull(event);
        return event.getJSONObject("data");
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

    /** The frames the component's video view renders from now on (a view bound to a stream anew drops its listeners). */
    private AtomicInteger frames(String ref) {
        AtomicInteger frames = new AtomicInteger();
        view(ref).addFrameListener(frame -> frames.incrementAndGet(), 0.05f);
        return frames;
    }

    private HiCloudSurfaceView view(String ref) {
        return ((RTCLocalViewComponent) host.target(ref)).getHostView().findViewById(R.id.video);
    }

    private Object rendering(String ref, String setting) throws Exception {
        Field renderer = HiCloudSurfaceView.class.getDeclaredField("eglRenderer");
        renderer.setAccessible(true);
        Field field = EglRenderer.class.getDeclaredField(setting);
        field.setAccessible(true);
        return field.get(renderer.get(view(ref)));
    }

    private void enterRoom() throws Exception {
        host.call("RTCModule", "enterRoom", JSON.parseObject(enter("alice")));
        assertNotNull(host.waitEvent("enterRoom", 30000));
    }

    /** The other user: enters the room after this host, then runs the given calls on its local view. */
    private SecondUser bob(String two, String... calls) throws Exception {
        List<String> script = new ArrayList<>(Arrays.asList(
                "{\"target\":\"sn-uts-hicloud\",\"method\":\"requestPermissionByJs\"}",
                "{\"target\":\"RTCModule\",\"method\":\"setCallback\"}",
                "{\"target\":\"RTCModule\",\"method\":\"createEngine\",\"args\":[{\"debug\":false}]}",
                call("RTCModule", "setParameter" + two, "n_rs", server.getAddress()),
                call("RTCModule", "setParameter" + two, "n_sr", "false"),
                "{\"target\":\"RTCModule\",\"method\":\"enterRoom" + two + "\",\"args\":[" + enter("bob") + "]}",
                "{\"wait\":\"enterRoom" + two + "\",\"timeout\":30000}",
                "{\"create\":\"rtc-local-view\",\"ref\":\"local\"}"));
        script.addAll(Arrays.asList(calls));
        return new SecondUser(script.toArray(new String[0]));
    }

    private static String call(String target, String method, Object... args) {
        return "{\"target\":\"" + target + "\",\"method\":\"" + method + "\",\"args\":" + JSON.toJSONString(args) + "}";
    }

    private static String sleep(int ms) {
        return "{\"sleep\":" + ms + "}";
    }

    @Test
    public void previewFramesReachTheViewAndStopClosesTheCamera() throws Exception {
        enterRoom();
        host.component("rtc-local-view", "local");
        host.call("local", "startLocalPreview");
        assertTrue(until("localVideoAvailable", true));
        JSONObject first = data(host.waitEvent("firstLocalVideoFrame", 30000));
        assertEquals(640, first.getIntValue("width"));
        assertEquals(480, first.getIntValue("height"));
        AtomicInteger frames = frames("local");
        host.step(500);
        assertTrue(frames.get() > 0);
        host.call("RTCModule", "stopLocalPreview");
        assertTrue(until("localVideoAvailable", false));
        assertEquals("Close", data(host.waitEvent("deviceChange", 30000)).getString("state"));
    }

    @Test
    public void multiStreamPreviewRunsUnderTheViewsTag() throws Exception {
        host.component("rtc-local-view", "local");
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        assertTrue(until("localVideoAvailable2", true));
        assertEquals("cam", data(host.waitEvent("firstLocalVideoFrame2", 30000)).getString("tag"));
        host.call("RTCModule", "stopLocalPreview2", "cam");
        assertTrue(until("localVideoAvailable2", false));
    }

    @Test
    public void subViewStartsAndStopsOnTheSubCapture() throws Exception {
        enterRoom();
        host.call("RTCModule", "enableSubCustomVideoCapture", true);
        host.component("rtc-local-view", "sub");
        host.call("sub", "startLocalSubviewWithInfo", "slides");
        assertTrue(until("localSubVideoAvailable", true));
        host.call("sub", "setLocalSubViewFillMode", "Fit");
        host.step(500);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendering("sub", "scalingType"));
        host.call("RTCModule", "stopLocalSubview");
        assertTrue(until("localSubVideoAvailable", false));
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
        assertEquals(true, rendering("local", "mirror"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendering("local", "scalingType"));
        host.call("RTCModule", "setLocalViewMirror", false);
        host.step(500);
        assertEquals(false, rendering("local", "mirror"));

        AtomicInteger frames = frames("local");
        host.call("local", "muteLocalView", true);
        assertTrue(until("localVideoAvailable", false));
        int paused = frames.get();
        host.step(500);
        assertEquals(paused, frames.get());
        host.call("RTCModule", "muteLocalView", false);
        assertTrue(until("localVideoAvailable", true));
        host.step(500);
        assertTrue(frames.get() > paused);
    }

    @Test
    public void multiStreamMirrorAndFillModeReachTheView() throws Exception {
        host.component("rtc-local-view", "local");
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        assertNotNull(host.waitEvent("firstLocalVideoFrame2", 30000));
        host.call("local", "setLocalViewMirror2", true, 0);
        host.call("local", "setLocalViewFillMode2", "Fit", 0);
        host.step(500);
        assertEquals(true, rendering("local", "mirror"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, rendering("local", "scalingType"));
        host.call("RTCModule", "muteLocalView2", true, "cam");
        assertTrue(until("localVideoAvailable2", false));
    }

    @Test
    public void publishedAudioAndVideoAndTheirMutesReachTheOtherHost() throws Exception {
        enterRoom();
        try (SecondUser bob = bob("",
                call("local", "startLocalPreview"),
                call("local", "startLocalAudio"),
                "{\"wait\":\"publish\"}",
                call("local", "publishLocalVideoWithInfo", "bob camera"),
                sleep(3000),
                call("local", "muteLocalAudio", true), sleep(1500),
                call("RTCModule", "muteLocalAudioWithNotify", false, true), sleep(1500),
                call("local", "muteLocalVideoStream", true), sleep(1500),
                call("RTCModule", "muteLocalVideoStream", false), sleep(1500),
                call("local", "unPublishLocalVideo"),
                call("RTCModule", "stopLocalAudio"),
                "{\"wait\":\"unPublish\"}",
                call("RTCModule", "exitRoom"),
                "{\"wait\":\"exitRoom\"}")) {
            assertTrue(until("userAudioAvailable", true));
            assertTrue(until("userVideoAvailable", true));
            assertTrue(until("userAudioAvailable", false));
            assertTrue(until("userAudioAvailable", true));
            assertTrue(until("userVideoAvailable", false));
            assertTrue(until("userVideoAvailable", true));
            assertTrue(host.events.stream().anyMatch(e -> "userDefinedStreamInfo".equals(e.getString("type"))
                    && "bob camera".equals(e.getJSONObject("data").getString("userDefinedInfo"))));
            assertNotNull(host.waitEvent("userOffline", 30000));
            assertNotNull(bob.await(5000, "\"type\":\"localAudioAvailable\"", "true"));
            assertNotNull(bob.await(5000, "\"type\":\"audioRecordStart\""));
            assertNotNull(bob.await(5000, "\"type\":\"publish\""));
            assertNotNull(bob.await(5000, "\"type\":\"audioRecordStop\""));
            assertNotNull(bob.await(5000, "\"type\":\"unPublish\""));
        }
    }

    @Test
    public void multiStreamPublishCarriesItsTagAndInfoAndMutesReachTheOtherHost() throws Exception {
        host.call("RTCModule", "enterRoom2", JSON.parseObject(enter("alice")));
        assertNotNull(host.waitEvent("enterRoom2", 30000));
        try (SecondUser bob = bob("2",
                "{\"target\":\"local\",\"prop\":\"tag\",\"value\":\"cam\"}",
                call("local", "startLocalPreview2", 0),
                call("local", "publishLocalVideoWithInfo2", "bob camera", 0, new int[]{640, 480, 15, 300, 800, 0}),
                call("local", "startLocalAudio2", "", 0),
                sleep(3000),
                call("local", "muteLocalAudio2", true, true), sleep(1500),
                call("RTCModule", "muteLocalAudio2", false, true, "cam"), sleep(1500),
                call("local", "muteLocalVideoStream2", true), sleep(1500),
                call("RTCModule", "muteLocalVideoStream2", false, "cam"), sleep(1500),
                call("RTCModule", "unPublishLocalVideo2", "cam"),
                call("RTCModule", "stopLocalAudio2", "cam"),
                "{\"wait\":\"unPublish\"}",
                call("RTCModule", "exitRoom2"),
                "{\"wait\":\"exitRoom2\"}")) {
            JSONObject added = data(host.waitEvent("remoteStreamsAdd", 60000));
            assertEquals("cam", added.getString("tag"));
            assertEquals("bob camera", added.getJSONObject("streamStatus").getString("info"));
            assertTrue(until("userAudioAvailable2", true));
            assertTrue(until("userAudioAvailable2", false));
            assertTrue(until("userAudioAvailable2", true));
            assertTrue(until("userVideoAvailable2", false));
            assertTrue(until("userVideoAvailable2", true));
            assertEquals("cam", data(host.waitEvent("remoteStreamsRemove", 30000)).getString("tag"));
            assertNotNull(bob.await(5000, "\"type\":\"publish\"", "cam"));
            assertNotNull(bob.await(5000, "\"type\":\"localAudioAvailable2\"", "cam"));
        }
    }
}
