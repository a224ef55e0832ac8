/*
 * Robolectric tests of engine creation and destruction, of the event callback and of parameter
 * checks. Each test builds its own plugin host, and tearDown always destroys the engine, even when
 * the test already did. Only the last test starts a room server; the others open the engine with
 * null instead. Results arrive as callbacks, as events read through errorCode or waitEvent, as log
 * lines, and as the presence of the microphone capture thread, each found by polling with
 * host.step.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.zalmevik.hirtc.android.kit.engine.IHiCloudRTCEngine;
import com.zalmevik.stub.server.RoomServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's lifecycle, the event channel and the settings, through RTCModule as
 * the host joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(line -> { });
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
    }

    /**
     * Waits up to 5 s for an event of the given type and returns its data.code, or null when none
     * came, so a missing event fails the caller's assertEquals with a null actual value.
     */
    private String errorCode(String type) throws InterruptedException {
        JSONObject event = host.waitEvent(type, 5000);
        return event == null ? null : event.getJSONObject("data").getString("code");
    }

    /**
     * Microphone capture counts as running while any live thread is named WebRtcAudioRecord.
     */
    private static boolean microphoneCapturing() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("WebRtcAudioRecord"));
    }

    @Test
    public void engineLivesFromCreateToDestroyAndFillsItsLogDirectory() throws Exception {
        // The log is deleted first, so the later check only passes on lines written during this
        // run.
        File log = new File(host.app.getExternalFilesDir(null), "uni-hisdklog/rtc0.log");
        log.delete();
        host.call("RTCModule", "isInitEngine");
        assertEquals(false, host.waitCallback("RTCModule.isInitEngine", 1000));
        // Opened without a room server; no test in this class that uses null enters a room.
        host.openEngine(null);
        host.call("RTCModule", "isInitEngine");
        assertEquals(true, host.waitCallback("RTCModule.isInitEngine", 1000));
        host.call("RTCModule", "getSDKVersion");
        // The plugin must report the same version as the engine singleton for this application.
        assertEquals(IHiCloudRTCEngine.sharedInstance(host.app).getSDKVersion(),
                host.waitCallback("RTCModule.getSDKVersion", 1000));
        host.call("RTCModule", "destroyEngine");
        host.call("RTCModule", "isInitEngine");
        assertEquals(false, host.waitCallback("RTCModule.isInitEngine", 1000));

        // the engine's last lines reach the file when it goes
        for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("|HiCloudService|dispose\r\n")); i++) {
            // At most 100 steps of 50 ms, about 5 s, for the dispose line to appear after
            // destroyEngine.
            host.step(50);
        }
        assertTrue(Files.readString(log.toPath()).contains("|HiCloudService|dispose\r\n"));
    }

    @Test
    public void eventsComeAsTypeAndDataOnTheKeptCallbackUntilItIsRemoved() throws Exception {
        List<Object> kept = new ArrayList<>();
        // The module instance is fetched so the test can put its own callback in place of the
        // host's.
        RTCModule module = (RTCModule) host.target("RTCModule");
        module.setCallback(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Events have to use invokeAndKeepAlive; a plain invoke would end the callback on
                // the JS side, so here it fails the test.
                throw new AssertionError("an event ended the callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Each payload is converted to fastjson's JSON form, so the list can be compared
                // with a parsed array.
                kept.add(JSON.toJSON(data));
            }
        });
        host.call("RTCModule", "createEngine", JSON.parseObject("{}"));
        // Two accepted settings give two parameterAvailable events, each carrying the key as msg.
        host.call("RTCModule", "setParameter", "v_pc", "H264");
        host.call("RTCModule", "setParameter", "v_pc", "VP8");
        for (int i = 0; i < 100 && kept.size() < 2; i++) {
            host.step(50);
        }
        assertEquals(JSON.parseArray("[{\"type\":\"parameterAvailable\",\"data\":{\"msg\":\"v_pc\"}},"
                + "{\"type\":\"parameterAvailable\",\"data\":{\"msg\":\"v_pc\"}}]"), kept);

        // After removal, a further accepted setting delivers nothing: after 1.5 s the list still
        // holds the two earlier events.
        module.removeCallback();
        host.call("RTCModule", "setParameter", "v_pc", "H264");
        host.step(1500);
        assertEquals(2, kept.size());
    }

    @Test
    public void aStringSettingIsTakenAndAStringForANumberIsRefused() throws Exception {
        host.openEngine(null);
        host.call("RTCModule", "setParameter", "v_pc", "H264");
        assertEquals("v_pc", host.waitEvent("parameterAvailable", 5000).getJSONObject("data").getString("msg"));
        // The "2" variant refuses the string "1" for a key that takes a number.
        host.call("RTCModule", "setParameter2", "a_aec_l", "1");
        assertEquals("ERR_UNSUPPORTED_PARAM", errorCode("error"));
    }

    /** Values that would only fail later, on the connection thread or outside a room, come back as events. */
    @Test
    public void refusalsOutsideARoomReachJsAsEvents() throws Exception {
        host.openEngine(null);
        // Codec AV1 is refused for v_pc, and so is "true" for a_agc; neither one raises
        // parameterAvailable within the following second.
        host.call("RTCModule", "setParameter", "v_pc", "AV1");
        assertEquals("ERR_UNSUPPORTED_PARAM", errorCode("error"));
        host.call("RTCModule", "setParameter", "a_agc", "true");
        assertEquals("ERR_UNSUPPORTED_PARAM", errorCode("error"));
        assertNull(host.waitEvent("parameterAvailable", 1000));
        host.call("RTCModule", "enableLocalAudioDetect", true);
        // Local audio detection needs a room, so outside one it raises a warning event, not an
        // error.
        assertEquals("WARNING_ROOM_DISCONNECT", errorCode("warning"));
    }

    @Test
    public void insideARoomOnlyDynamicKeysChangeAndVideoOptionAndAudioDetectTakeEffect() throws Exception {
        // The server is started here and stopped in finally, after destroyEngine; tearDown then
        // calls destroyEngine a second time.
        RoomServer server = RoomServer.start(0);
        try {
            host.openEngine(server);
            host.call("RTCModule", "enterRoom2", PluginHost.room("alice"));
            assertNotNull(host.waitEvent("enterRoom2", 15000));

            // Inside the room v_pc can no longer change, while v_ccep, set to a JSON string, is
            // still accepted.
            host.call("RTCModule", "setParameter2", "v_pc", "VP8");
            assertEquals("ERR_NOT_ALLOWED_DYNAMIC_PARAM", errorCode("error"));
            host.call("RTCModule", "setParameter2", "v_ccep", "{\"iso\":\"100\"}");
            assertEquals("v_ccep", host.waitEvent("parameterAvailable", 5000).getJSONObject("data").getString("msg"));

            // the server's answer to updateRoom sets the room's mode
            host.call("RTCModule", "setVideoOption", 1);
            boolean answered = false;
            // Polls the HiCloudService log for up to about 5 s until the exact clarity-mode line
            // appears.
            for (int i = 0; i < 100 && !answered; i++) {
                host.step(50);
                answered = ShadowLog.getLogsForTag("HiCloudService").stream()
                        .anyMatch(l -> l.msg.equals("setVideoClarityMode: 1,set:false"));
            }
            assertTrue(answered);

            host.call("RTCModule", "enableLocalAudioDetect", true);
            // Turning detection on starts the capture thread, and turning it off ends it; each
            // wait is up to 100 steps of 50 ms.
            for (int i = 0; i < 100 && !microphoneCapturing(); i++) {
                host.step(50);
            }
            assertTrue(microphoneCapturing());
            host.call("RTCModule", "enableLocalAudioDetect", false);
            for (int i = 0; i < 100 && microphoneCapturing(); i++) {
                host.step(50);
            }
            assertFalse(microphoneCapturing());
        } finally {
            host.call("RTCModule", "destroyEngine");
            server.stop();
        }
    }
}
