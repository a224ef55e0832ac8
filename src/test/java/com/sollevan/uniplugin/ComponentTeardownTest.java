/*
 * Checks that the view components stop their streams when the host tears them down through destroy
 * or onActivityDestroy. A PluginHost with camera and microphone granted joins a RoomServer as
 * alice, and publishFromALocalView publishes her camera and microphone under the tag cam.
 * assertLocalStreamsStopOn then calls a lifecycle method on the local view and compares only the
 * events recorded after that call. In one test bob runs a script in a separate process that
 * watches alice through a remote view and destroys it, and the test follows his output in script
 * order.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONArray;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Component teardown: the host's destroy and onActivityDestroy on the view components stop
 * their streams. Alice publishes from a local view; bob, in a process of its own, watches her in
 * a remote view.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentTeardownTest {
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = RoomServer.start(0);
        host = new PluginHost(line -> { });
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.openEngine(server);
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    @Test
    public void destroyedViewsStopTheirStreams() throws Exception {
        try (SecondUser bob = SecondUser.inRoom(server, "bob", "2",
                "{\"wait\":\"userVideoAvailable2\",\"timeout\":60000}",
                "{\"create\":\"rtc-remote-view\",\"ref\":\"remote\"}",
                "{\"target\":\"remote\",\"prop\":\"userId\",\"value\":\"alice\"}",
                "{\"target\":\"remote\",\"prop\":\"tag\",\"value\":\"cam\"}",
                "{\"target\":\"remote\",\"method\":\"startRemoteView2\"}",
                "{\"target\":\"remote\",\"method\":\"startRemoteAudio2\"}",
                "{\"wait\":\"firstRemoteVideoFrame2\"}",
                "{\"target\":\"remote\",\"method\":\"destroy\"}",
                "{\"wait\":\"unSubscribe\"}",
                "{\"wait\":\"remoteStreamsRemove\",\"timeout\":60000}")) {
            // Alice publishes only after bob has entered, so his script's wait for her video can
            // see it.
            assertNotNull(bob.await(60000, "\"type\":\"enterRoom2\""));
            publishFromALocalView();

            // The awaits follow bob's script: he subscribes once his remote view starts, then
            // destroys the view, and the destroy leads to an unsubscribe.
            assertNotNull(bob.await(30000, "\"type\":\"subscribe\"", "alice"));
            assertNotNull(bob.await(15000, "> remote.destroy"));
            assertNotNull(bob.await(15000, "\"type\":\"unSubscribe\"", "alice"));

            // Alice's onActivityDestroy unpublishes, which bob sees as her streams being removed,
            // the last step of his script.
            assertLocalStreamsStopOn("onActivityDestroy");
            assertNotNull(bob.await(15000, "\"type\":\"remoteStreamsRemove\"", "alice"));
        }
    }

    @Test
    public void aLocalViewRemovedFromThePageStopsItsStreams() throws Exception {
        publishFromALocalView();
        assertLocalStreamsStopOn("destroy");
    }

    /** Alice enters the room and publishes her camera and microphone from a local view under "cam". */
    private void publishFromALocalView() throws Exception {
        host.call("RTCModule", "enterRoom2", PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom2", 15000));
        host.component("rtc-local-view", "local");
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        host.call("local", "startLocalAudio2", "alice's microphone", 0);
        host.call("local", "publishLocalVideoWithInfo2", "alice's camera", 0, new JSONArray());
        assertNotNull(host.waitEvent("publish", 15000));
    }

    /** The host's lifecycle call on the local view unpublishes "cam" and stops its preview and audio. */
    private void assertLocalStreamsStopOn(String lifecycleCall) throws Exception {
        // Starting from the current size skips the events recorded before the lifecycle call.
        int from = host.events.size();
        host.call("local", lifecycleCall);
        assertEquals("cam", host.waitEvent("unPublish", 15000).getJSONObject("data").getString("tag"));
        // The half second lets the availability events arrive after unPublish.
        host.step(500);
        // stopped sorts the names, so the expected list is in alphabetical order, not the order of
        // the events.
        assertEquals(Arrays.asList("localAudioAvailable2", "localVideoAvailable2"), stopped(from));
    }

    /** The local streams reported stopped under the tag since that event. */
    private List<String> stopped(int from) {
        // The slice and the list's size are read while holding host's lock.
        synchronized (host) {
            return host.events.subList(from, host.events.size()).stream()
                    .filter(event -> event.getString("type").startsWith("local"))
                    .filter(event -> "cam".equals(event.getJSONObject("data").getString("tag"))
                            && !event.getJSONObject("data").getBooleanValue("available"))
                    .map(event -> event.getString("type")).sorted().collect(Collectors.toList());
        }
    }
}
