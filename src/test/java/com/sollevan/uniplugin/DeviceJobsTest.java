/*
 * Robolectric tests for QoS reporting, camera selection and audio outputs, each run against a
 * fresh room server and plugin host. setUp grants camera and microphone permissions and then opens
 * the engine against that server. Most tests enter room1 as alice through enter, then drive
 * RTCModule or an rtc-local-view component. Results are checked through reply for callbacks,
 * through host.waitEvent for events, and through until for state that changes asynchronously.
 * tearDown destroys the engine before it stops the server.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.zalmevik.stub.nativelib.ShadowLogReportNative;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * QoS reports, camera devices and audio devices, through RTCModule as the host
 * joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so no room state carries over from one test to the next.
        server = RoomServer.start(0);
        // The lambda ignores every line handed to it, so the host's output is dropped.
        host = new PluginHost(line -> { });
        // The permissions are granted before openEngine, so later preview and audio calls already
        // run with both of them in place.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.openEngine(server);
    }

    @After
    public void tearDown() throws Exception {
        // The engine goes first, while the server it talks to is still running.
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    /** Enters room1 as alice, single/dual-stream or multi-stream. */
    private void enter(String method) throws Exception {
        // The event awaited has the same type as the method called; waitEvent returns null after
        // 15 s without one, which fails the assertNotNull.
        host.call("RTCModule", method, PluginHost.room("alice"));
        assertNotNull(host.waitEvent(method, 15000));
    }

    /**
     * Returns the value given to the callback named "RTCModule.<method>", waiting up to 5 s; the
     * value can be a JSONArray, a String or a number, so callers cast or compare it as the method
     * requires.
     */
    private Object reply(String method, Object... args) throws Exception {
        host.call("RTCModule", method, args);
        return host.waitCallback("RTCModule." + method, 5000);
    }

    /**
     * Polls by stepping the host 100 ms at a time until the condition holds or the deadline
     * passes. It then asserts once more, so a condition still false at the deadline fails the
     * test; with 15000 ms that is at most about 150 steps.
     */
    private void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            host.step(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void qosReportsAreKeptInTheChosenStoreAndTheNameReachesTheServer() throws Exception {
        enter("enterRoom");
        // With the last flag false, the records go to the ":memory:" store; local audio is started
        // so there is traffic to report.
        host.call("RTCModule", "enableQosReport", "alice-phone", 2, false, true, false);
        host.component("rtc-local-view", "local");
        host.call("local", "startLocalAudio");
        until(() -> !ShadowLogReportNative.records(":memory:").isEmpty(), 15000);

        // The store key for the file-backed case is the external files directory with a trailing
        // separator, and records(files) must match that exact string.
        String files = host.app.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        // The same name and device type, now with the last flag true, so later records land in the
        // files directory.
        host.call("RTCModule", "enableQosReport", "alice-phone", 2, false, true, true);
        // The display name has to reach both the stored records (entries.username) and the
        // signaling client, whose log shows it in the parseUpdateNameResponse line.
        host.call("RTCModule", "updateQosReportInfo", "room1", "alice", "Alice Liddell");
        until(() -> ShadowLogReportNative.records(files).stream().anyMatch(record ->
                "Alice Liddell".equals(record.optJSONObject("entries").optString("username"))), 15000);
        assertTrue(ShadowLog.getLogsForTag("HiCloudSignalingClient").stream().anyMatch(log ->
                log.msg.startsWith("parseUpdateNameResponse") && log.msg.contains("Alice Liddell")));
    }

    @Test
    public void aDeviceTypeOutside1_2_7_12IsRefused() throws Exception {
        enter("enterRoom");
        // Device type 5 is refused: an error event arrives with code ERR_UNSUPPORTED_PARAM and the
        // message invalid device type.
        host.call("RTCModule", "enableQosReport", "alice-watch", 5, false, true, false);
        JSONObject error = host.waitEvent("error", 15000).getJSONObject("data");
        assertEquals("ERR_UNSUPPORTED_PARAM", error.getString("code"));
        assertEquals("invalid device type", error.getString("msg"));
    }

    @Test
    public void theCamerasAreListedAndSwitchingChangesTheCapturingCamera() throws Exception {
        enter("enterRoom");
        // The shadow camera setup lists two devices: id "0" facing back and the second one facing
        // front; "0" is also the current id before any switch.
        JSONArray cameras = (JSONArray) reply("getCameraDevicesList");
        assertEquals(2, cameras.size());
        assertEquals("0", cameras.getJSONObject(0).getString("deviceId"));
        assertEquals(false, cameras.getJSONObject(0).getBoolean("isFront"));
        assertEquals(true, cameras.getJSONObject(1).getBoolean("isFront"));
        assertEquals("0", reply("getCurrentCameraDeviceId"));
        host.component("rtc-local-view", "local");
        host.call("local", "startLocalPreview");
        assertNotNull(host.waitEvent("firstLocalVideoFrame2", 15000));
        // Once the first frame has come, ShadowCamera shows camera 0 as the one opened for the
        // preview.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        host.call("RTCModule", "setCurrentCameraDeviceId", "1");
        // The switch is asynchronous, so the test polls up to 5 s until camera 1 is the last one
        // opened.
        until(() -> ShadowCamera.getLastOpenedCameraId() == 1, 5000);
        assertEquals("1", reply("getCurrentCameraDeviceId"));
    }

    @Test
    public void aTaggedStreamSwitchesItsCameraAndAnIdOutsideTheListIsRefused() throws Exception {
        // Multi-stream mode; the camera calls from here on name the stream by its tag "cam".
        enter("enterRoom2");
        host.component("rtc-local-view", "local");
        host.prop("local", "tag", "cam");
        host.call("local", "startLocalPreview2", 0);
        assertNotNull(host.waitEvent("firstLocalVideoFrame2", 15000));
        // After startLocalPreview2 with argument 0, camera 1 is the open one, so switching the
        // tagged stream to "0" must reopen the other camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        host.call("RTCModule", "setCurrentCameraDeviceId2", "0", "cam");
        until(() -> ShadowCamera.getLastOpenedCameraId() == 0, 5000);
        // "2" is not among the two listed ids, so an error event with the message bad camera
        // deviceId follows.
        host.call("RTCModule", "setCurrentCameraDeviceId2", "2", "cam");
        assertEquals("bad camera deviceId", host.waitEvent("error", 15000).getJSONObject("data").getString("msg"));
    }

    @Test
    public void choosingAnAudioOutputChangesTheCurrentOne() throws Exception {
        // a phone: a speaker and an earpiece
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With telephony on, the available and speaker lists both hold two outputs, and
        // SPEAKER_PHONE is current right after entering.
        enter("enterRoom");
        assertEquals(2, ((JSONArray) reply("getAvailableAudioDevices")).size());
        assertEquals(2, ((JSONArray) reply("getSpeakerDevicesList")).size());
        assertEquals("SPEAKER_PHONE", reply("getCurrentSpeakerDevice"));

        host.call("RTCModule", "setCurrentSpeakerDevice", "EARPIECE");
        // Each change raises audioDeviceChanged carrying the new deviceId, and the getter then
        // reports the same value.
        assertEquals("EARPIECE", host.waitEvent("audioDeviceChanged", 5000).getJSONObject("data").getString("deviceId"));
        assertEquals("EARPIECE", reply("getCurrentSpeakerDevice"));
        // The "2" variant switches back the same way and raises the same event.
        host.call("RTCModule", "setCurrentSpeakerDevice2", "SPEAKER_PHONE");
        assertEquals("SPEAKER_PHONE", host.waitEvent("audioDeviceChanged", 5000).getJSONObject("data").getString("deviceId"));
        assertEquals("SPEAKER_PHONE", reply("getCurrentSpeakerDevice"));
    }

    @Test
    public void withTheSpeakerModuleOffTheOutputsAreLeftAlone() throws Exception {
        // The module is turned off before entering, so the engine finds no outputs to manage.
        host.call("RTCModule", "enableSpeakerModule", false);
        enter("enterRoom");
        assertEquals(0, ((JSONArray) reply("getAvailableAudioDevices")).size());
        // The events list is streamed while holding the host's lock, so the iteration does not
        // interleave with writers that take the same lock.
        synchronized (host) {
            assertTrue(host.events.stream().noneMatch(event -> "audioDeviceChanged".equals(event.getString("type"))));
        }
    }

    @Test
    public void microphoneAndVolumeGettersReplyWithTheEnginesValues() throws Exception {
        // the engine's deprecated calls: -1 outside the single/dual-stream mode, 0 in it. The settings
        // were handled after the multi-stream listener was added: the engine is in that mode.
        assertNotNull(host.waitEvent("parameterAvailable", 5000));
        // Before any room is entered, both getters reply -1.
        assertEquals(-1, reply("getCurrentMicDeviceVolume"));
        assertEquals(-1, reply("getCurrentSpeakerVolume"));
        enter("enterRoom");
        assertEquals(0, reply("getCurrentMicDeviceVolume"));
        assertEquals(0, reply("getCurrentSpeakerVolume"));
        // The microphone list is empty even inside the room.
        assertEquals(0, ((JSONArray) reply("getMicDevicesList")).size());
    }
}
