/*
 * Calls the module's permission functions by name through PluginHost and checks what their
 * callbacks received. Every event the host reports is appended to lines, and answer and
 * systemAsked read that log back. host.grant decides whether the host's simulated system grants a
 * request, so each test sets it before the call it should affect.
 */
package uts.sdk.modules.snUtsHicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollevan.example.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The UTS module's permission functions, called as uni-app x calls a UTS module's exported
 * functions, with the callback objects the host builds; the host answers as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class UtsPermissionsTest {
    private static final String UTS = "sn-uts-hicloud";
    private final List<String> lines = new ArrayList<>();
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(lines::add);
    }

    /** What the named callback (function.field) received, as JS sees it, or null when it was not called. */
    private String answer(String name) throws InterruptedException {
        host.waitCallback(UTS + "." + name, 3000);
        String prefix = "< " + UTS + "." + name + " callback ";
        // The last matching line wins, so an earlier callback of the same name in the same test is
        // superseded by a later one; with no match the result is null.
        return lines.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length()))
                .reduce((first, last) -> last).orElse(null);
    }

    private boolean systemAsked(String permissions) {
        // The line must end with exactly this list text, so the order and spacing of the
        // permissions have to match what was requested.
        return lines.stream().anyMatch(line -> line.startsWith("# system") && line.endsWith(permissions));
    }

    @Test
    public void requestAsksTheSystemAndAnswersByItsAnswer() throws Exception {
        host.grant = false;
        host.call(UTS, "requestPermission");
        assertEquals("\"\"", answer("requestPermission.onError"));
        host.grant = true;
        host.call(UTS, "requestPermissionByJs");
        assertEquals("null", answer("requestPermissionByJs.onSuccess"));
        assertTrue(systemAsked("[android.permission.CAMERA, android.permission.RECORD_AUDIO, android.permission.BLUETOOTH_CONNECT]"));
        host.call(UTS, "checkPermissionByJs");
        assertEquals("null", answer("checkPermissionByJs.onSuccess"));
        // Clears the log so the check below sees only the second request; the "# system" line from
        // the earlier request would otherwise make it fail.
        lines.clear();
        host.call(UTS, "requestPermission");
        assertEquals("null", answer("requestPermission.onSuccess"));
        // Once the permissions are granted, requesting again succeeds without asking the system.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("# system")));
    }

    @Test
    public void cameraAloneIsAskedForAndCheckedAlone() throws Exception {
        // Nothing has been granted yet in this test, so the check fails with an empty string.
        host.call(UTS, "checkPermissionCAMERA");
        assertEquals("\"\"", answer("checkPermissionCAMERA.onError"));
        host.grant = false;
        host.call(UTS, "requestPermissionCAMERAByJs");
        assertEquals("\"\"", answer("requestPermissionCAMERAByJs.onError"));
        host.grant = true;
        host.call(UTS, "requestPermissionCAMERA");
        assertEquals("null", answer("requestPermissionCAMERA.onSuccess"));
        assertTrue(systemAsked("[android.permission.CAMERA]"));
        host.call(UTS, "checkPermissionCAMERAByJs");
        assertEquals("null", answer("checkPermissionCAMERAByJs.onSuccess"));
        host.call(UTS, "checkPermission");
        // Only the camera was granted here, so checkPermission still reports an error.
        assertEquals("\"\"", answer("checkPermission.onError"));
    }
}
