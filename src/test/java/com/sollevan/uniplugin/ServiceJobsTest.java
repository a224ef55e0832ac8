/*
 * Checks screen capture and the meeting foreground service started through RTCModule, with the
 * engine opened without a room server. PluginHost answers consent and permission requests as its
 * grant field says, and runs the services the plug-in starts. A test calls a method, waits for its
 * callback or an event, and advances time with host.step. It then reads the service's last
 * foreground notification through Robolectric shadows with text. Setting grant to false makes the
 * answers refusals, after which the callbacks give false and no service is found.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Screen sharing and the meeting service, through RTCModule as the host joins it: the
 * host answers the consent and permission requests and runs the services the plug-in starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(line -> { });
        host.openEngine(null);
    }

    @After
    public void tearDown() throws Exception {
        host.call("RTCModule", "destroyEngine");
    }

    /**
     * Gives null once the service has left the foreground; otherwise gives the extra under key
     * from its last foreground notification.
     */
    private static String text(Service service, String key) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(service).isForegroundStopped() ? null : notification.extras.getString(key);
    }

    @Test
    public void consentedScreenIsCapturedUnderItsTag() throws Exception {
        // The view's tag and the tag passed to startScreenCapture2 are both "share", and the first
        // frame must report it.
        host.component("rtc-local-view", "screen");
        host.prop("screen", "tag", "share");
        host.call("RTCModule", "startScreenCapture2", "share");
        // With consent granted, the callback is a map whose type is "start".
        assertEquals("start", ((Map<?, ?>) host.waitCallback("RTCModule.startScreenCapture2", 5000)).get("type"));
        // The capture service must be running and showing a titled notification.
        assertNotNull(text(host.service(ScreenCaptureService.class), Notification.EXTRA_TITLE));
        host.call("screen", "startLocalPreview2", 1);
        JSONObject frame = host.waitEvent("firstLocalVideoFrame2", 15000).getJSONObject("data");
        assertEquals("share", frame.getString("tag"));
        assertEquals(1920, frame.getIntValue("width"));
    }

    @Test
    public void consentedScreenIsSharedAsTheSubStream() throws Exception {
        // Only this test needs a room; its server is stopped in finally even if an assertion
        // fails.
        RoomServer server = RoomServer.start(0);
        try {
            // The server's address goes in under n_rs before entering, so alice enters on this
            // server.
            host.call("RTCModule", "setParameter", "n_rs", server.getAddress());
            host.call("RTCModule", "setParameter", "n_sr", "false");
            host.call("RTCModule", "enterRoom", PluginHost.room("alice"));
            assertNotNull(host.waitEvent("enterRoom", 15000));
            host.component("rtc-local-view", "local");
            host.call("RTCModule", "startScreenCapture");
            assertEquals("start", ((Map<?, ?>) host.waitCallback("RTCModule.startScreenCapture", 5000)).get("type"));
            // The screen is viewed as the sub stream, and its first frame must be 1080 high.
            host.call("local", "startLocalSubview");
            assertEquals(1080, host.waitEvent("firstLocalSubVideoFrame", 15000).getJSONObject("data").getIntValue("height"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedConsentAnswersFalseWithAToast() throws Exception {
        // From here the host refuses every consent request.
        host.grant = false;
        host.call("RTCModule", "startScreenCapture2", "share");
        assertEquals(false, host.waitCallback("RTCModule.startScreenCapture2", 5000));
        // The refusal is also shown to the user as this toast.
        assertEquals("screen capture not authorized by user", ShadowToast.getTextOfLatestToast());
        // No capture service may be left running after a refusal.
        assertNull(host.service(ScreenCaptureService.class));
    }

    @Test
    public void captureServiceWithoutConsentOnlyShowsItsNotification() throws Exception {
        // Started with no consent asked; the 200 ms step lets the main looper create the service.
        host.call("RTCModule", "startForegroundService");
        host.step(200);
        assertEquals("录制中", text(host.service(ScreenCaptureService.class), Notification.EXTRA_TEXT));
    }

    @Test
    public void meetingServiceRunsInTheForegroundWithTitleAndContentUntilStopped() throws Exception {
        // Title and content come from this JSON object and must show in the notification.
        host.call("RTCModule", "startMeetForegroundService",
                JSON.parseObject("{\"title\":\"Weekly sync\",\"content\":\"Alice is in the meeting\"}"));
        assertEquals(true, host.waitCallback("RTCModule.startMeetForegroundService", 5000));
        host.step(200);
        Service service = host.service(RTCMeetService.class);
        assertEquals("Weekly sync", text(service, Notification.EXTRA_TITLE));
        assertEquals("Alice is in the meeting", text(service, Notification.EXTRA_TEXT));
        host.call("RTCModule", "stopMeetForegroundService");
        // Time to stop the service; afterwards the host finds none.
        host.step(200);
        assertNull(host.service(RTCMeetService.class));
    }

    @Test
    public void refusedPermissionsAnswerFalseAndStartNoMeetingService() throws Exception {
        host.grant = false;
        // Only a title is given, but refused permissions stop the start before any service exists.
        host.call("RTCModule", "startMeetForegroundService", JSON.parseObject("{\"title\":\"Weekly sync\"}"));
        assertEquals(false, host.waitCallback("RTCModule.startMeetForegroundService", 5000));
        host.step(200);
        assertNull(host.service(RTCMeetService.class));
    }
}
