/*
 * Drives the plug-in's RTCModule through a PluginHost against a RoomServer started fresh for each
 * test, covering room entry and exit, role switches, messages and user-defined stream info. Tests
 * that need a second participant open bob as a SecondUser in try-with-resources. Bob enters, stays
 * for a set time, then calls the matching exit method. Alice enters only after bob's own enter
 * event is seen, so bob can report her join, her messages and her going offline. Family "2" picks
 * the multi-stream methods and events (enterRoom2, userJoin2), family "" the single/dual-stream
 * ones. Every check waits on a host event or a bob line with a timeout.
 */
package com.sollevan.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.sollevan.example.PluginHost;
import com.sollevan.example.SecondUser;
import com.zalmevik.stub.server.RoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Rooms, roles, messages and stream info, through RTCModule as the host joins
 * it, with the other user of the room in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    /**
     * Shared by each test and by bob, so both users reach the same server.
     */
    private RoomServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, so runs do not clash over a fixed one.
        server = RoomServer.start(0);
        // The line consumer discards every line the host hands it.
        host = new PluginHost(line -> { });
        host.openEngine(server);
    }

    @After
    public void tearDown() throws Exception {
        // Runs before server.stop, so the engine is torn down while its server is still up.
        host.call("RTCModule", "destroyEngine");
        server.stop();
    }

    /**
     * The other user: it enters room1 through the "2" family (family "2") or the single/dual-stream
     * family (family "") and stays for the given time.
     */
    private SecondUser bob(String family, long stayMs) throws Exception {
        // Bob's script sleeps stayMs, calls exitRoom plus the family, then waits for that exit
        // event. For example, family "2" gives exitRoom2 and {"wait":"exitRoom2"}. Each caller
        // passes 30000 ms, longer than any single 15 s wait in the tests.
        return SecondUser.inRoom(server, "bob", family, SecondUser.sleep(stayMs),
                SecondUser.call("RTCModule", "exitRoom" + family), "{\"wait\":\"exitRoom" + family + "\"}");
    }

    /** Enters alice through that family once bob is in the room. */
    private void aliceJoins(SecondUser bob, String family) throws Exception {
        // Up to 60 s for bob to be in the room. Alice enters only after that, so bob is present to
        // see her join.
        assertNotNull(bob.await(60000, "\"type\":\"enterRoom" + family + "\""));
        // PluginHost.room builds the enter parameters for user alice.
        host.call("RTCModule", "enterRoom" + family, PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom" + family, 15000));
    }

    /** A local view on the page, with the camera granted as the system would. */
    private void cameraOnThePage() throws Exception {
        // Grants the camera on the Robolectric application, so the plug-in's permission check
        // passes with no dialog. The view gets the ref "local", which later host.call("local",
        // ...) lines target.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.component("rtc-local-view", "local");
    }

    @Test
    public void multiStreamRoomIsEnteredAndLeftInTheOtherUsersSight() throws Exception {
        // Bob is closed when the block ends, whether or not an assertion fails first.
        try (SecondUser bob = bob("2", 30000)) {
            aliceJoins(bob, "2");
            assertNotNull(bob.await(15000, "\"type\":\"userJoin2\"", "alice"));
            host.call("RTCModule", "exitRoom2");
            // An exit the host asked for is expected to report reason 1.
            assertEquals(1, host.waitEvent("exitRoom2", 15000).getJSONObject("data").getIntValue("reason"));
            assertNotNull(bob.await(15000, "\"type\":\"userOffline2\"", "alice"));
        }
    }

    @Test
    public void emptyUserIdGivesAnErrorAndNoJoin() throws Exception {
        // An empty user id must be refused before any join.
        host.call("RTCModule", "enterRoom2", PluginHost.room(""));
        assertEquals("ERR_UNSUPPORTED_PARAM", host.waitEvent("error", 15000).getJSONObject("data").getString("code"));
        // The 3 s wait shows that no enterRoom2 follows the error.
        assertNull(host.waitEvent("enterRoom2", 3000));
    }

    @Test
    public void singleStreamRoomIsEnteredRoleSwitchedAndLeft() throws Exception {
        try (SecondUser bob = bob("", 30000)) {
            aliceJoins(bob, "");
            assertNotNull(bob.await(15000, "\"type\":\"userJoin\"", "alice"));
            // Alice enters as role 0, so 1 is a real change, reported from 0 to 1.
            host.call("RTCModule", "switchRole", 1);
            JSONObject changed = host.waitEvent("roleChanged", 15000).getJSONObject("data");
            assertEquals(0, changed.getIntValue("fromRole"));
            assertEquals(1, changed.getIntValue("toRole"));
            host.call("RTCModule", "exitRoom");
            assertNotNull(host.waitEvent("exitRoom", 15000));
            assertNotNull(bob.await(15000, "\"type\":\"userOffline\"", "alice"));
        }
    }

    @Test
    public void switchRoleWarnsOfAnUnknownRoleAndOfTheSameRole() throws Exception {
        // No second user is needed, since only alice's own warnings are checked.
        host.call("RTCModule", "enterRoom", PluginHost.room("alice"));
        assertNotNull(host.waitEvent("enterRoom", 15000));
        // Role 2 should be refused as a bad parameter. Role 0, the role alice already holds,
        // should be refused as a duplicate. The final 1 s wait shows that neither produced
        // roleChanged.
        host.call("RTCModule", "switchRole", 2);
        assertTrue(warns("WARNING_BAD_PARAMETERS"));
        host.call("RTCModule", "switchRole", 0);
        assertTrue(warns("WARNING_DUPLICATED_SETTING"));
        assertNull(host.waitEvent("roleChanged", 1000));
    }

    /** Whether a warning with that code comes next (both listeners tell of it in this family). */
    private boolean warns(String code) throws InterruptedException {
        // Takes warnings in turn, each wait up to 5 s, and skips other codes. A timed-out wait
        // returns null and ends the loop with false. Skipped warnings are used up.
        for (JSONObject warning; (warning = host.waitEvent("warning", 5000)) != null; ) {
            if (code.equals(warning.getJSONObject("data").getString("code"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMessageReachesTheNamedUserAndAnEmptyListReachesEveryone() throws Exception {
        try (SecondUser bob = bob("2", 30000)) {
            aliceJoins(bob, "2");
            // A named list sends privately (isPrivate true); the empty list on the next call sends
            // to everyone (isPrivate false).
            host.call("RTCModule", "sendMessage", List.of("bob"), "hello bob");
            assertNotNull(bob.await(15000, "\"type\":\"userMessage\"", "\"message\":\"hello bob\"", "\"isPrivate\":true", "alice"));
            host.call("RTCModule", "sendMessage", List.of(), "hello all");
            assertNotNull(bob.await(15000, "\"type\":\"userMessage\"", "\"message\":\"hello all\"", "\"isPrivate\":false"));
        }
    }

    @Test
    public void mainStreamInfoReachesTheOtherUser() throws Exception {
        try (SecondUser bob = bob("", 30000)) {
            cameraOnThePage();
            aliceJoins(bob, "");
            // The preview starts before publishing, which sends "first" as the stream info.
            host.call("local", "startLocalPreview");
            host.call("local", "publishLocalVideoWithInfo", "first");
            assertNotNull(bob.await(15000, "\"type\":\"userDefinedStreamInfo\"", "\"userDefinedInfo\":\"first\""));
            // Only the info changes, to "second"; the second argument is left empty.
            host.call("RTCModule", "updateStreamInfo", "second", "");
            assertNotNull(bob.await(15000, "\"type\":\"userDefinedStreamInfo\"", "\"userDefinedInfo\":\"second\""));
        }
    }

    @Test
    public void taggedStreamInfoReachesTheOtherUser() throws Exception {
        try (SecondUser bob = bob("2", 30000)) {
            cameraOnThePage();
            // The tag "cam" set on the view is the tag bob's events must carry and the one passed
            // to updateStreamInfoV2.
            host.prop("local", "tag", "cam");
            // a single/dual-stream room first: enterRoom2 takes the engine back to multi-stream mode
            host.call("RTCModule", "enterRoom", PluginHost.room("alice"));
            assertNotNull(host.waitEvent("enterRoom", 15000));
            host.call("RTCModule", "exitRoom");
            assertNotNull(host.waitEvent("exitRoom", 15000));
            aliceJoins(bob, "2");
            // Stream 0 of the tagged view is previewed, then published with info "first" and the
            // given int array.
            host.call("local", "startLocalPreview2", 0);
            host.call("local", "publishLocalVideoWithInfo2", "first", 0, new int[] {640, 480, 15, 100000, 800000, 0});
            assertNotNull(bob.await(15000, "\"type\":\"userDefinedStreamInfo2\"", "\"tag\":\"cam\"", "\"userDefinedInfo\":\"first\""));
            // Changes the info of the stream tagged cam, index 0, to "second", which bob must then
            // report.
            host.call("RTCModule", "updateStreamInfoV2", "second", "cam", 0);
            assertNotNull(bob.await(15000, "\"type\":\"userDefinedStreamInfo2\"", "\"tag\":\"cam\"", "\"userDefinedInfo\":\"second\""));
        }
    }
}
