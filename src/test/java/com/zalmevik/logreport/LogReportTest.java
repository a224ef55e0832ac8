/*
 * Checks what the log report writes to its in-memory store: each QoS report becomes one record
 * under its event code whose byte count is the increase since that stream's last total. Before
 * each test the store is initialized on PATH_MEMORY; after it, reporting is stopped. Reports are
 * handled on a looper thread named "LogReport", so idle runs its pending tasks before records
 * reads what ShadowLogReportNative stored.
 */
package com.zalmevik.logreport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalmevik.stub.nativelib.ShadowLogReportNative;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    /**
     * The same singleton serves every test, so stopReporting stops it after each one.
     */
    private final LogReportInterface logReport = SingletonLogReport.Get();

    @Before
    public void openStore() {
        logReport.initialize(SingletonLogReport.PATH_MEMORY);
    }

    @After
    public void stopReporting() {
        logReport.stop();
        // Runs the tasks the stop queued, so nothing carries into the next test.
        idle();
    }

    private void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the LogReport thread's looper is idled; other loopers are left alone.
            if ("LogReport".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private void sendUpAudio(String streamId, long bytesSent) {
        // One audio report: stream id and the stream's running total of bytes sent.
        logReport.reportQosUpAudio(Map.of(LogKey.StreamId, streamId, LogKey.BytesSent, String.valueOf(bytesSent)));
    }

    private List<JSONObject> records() {
        // Pending reports would otherwise not yet be in the store.
        idle();
        return ShadowLogReportNative.records(SingletonLogReport.PATH_MEMORY);
    }

    private String bytesSent(JSONObject record) throws Exception {
        return record.getJSONObject("entries").getString(LogKey.BytesSent);
    }

    @Test
    public void aQosReportIsOneDictUnderItsEventCodeCountingPerStream() throws Exception {
        logReport.start();
        logReport.updateRoomId("room1");
        sendUpAudio("s1", 100);
        sendUpAudio("s2", 50);
        // s1 goes 100 then 160 while s2 is counted apart: the records hold 100, 50 and 60.
        sendUpAudio("s1", 160);

        List<JSONObject> records = records();
        assertEquals(3, records.size());
        JSONObject last = records.get(2);
        assertEquals(LogReportConst.EventCode.QOSUP, last.getString("type"));
        assertEquals("s1", last.getJSONObject("entries").getString(LogKey.StreamId));
        // The room id set by updateRoomId is added to each entry as "roomid".
        assertEquals("room1", last.getJSONObject("entries").getString("roomid"));
        assertEquals("50", bytesSent(records.get(1)));
        assertEquals("60", bytesSent(last));
    }

    @Test
    public void videoLayersAreCountedEachOnItsOwn() throws Exception {
        logReport.start();
        // Layer 0 reports 1000 then 1500 and layer 1 reports 2000 then 3000; each layer's increase
        // is its own, 500 and 1000, not a sum.
        for (long total : new long[]{1000, 1500}) {
            logReport.reportQosUpVideo(List.of(
                    Map.of(LogKey.StreamId, "s1", LogKey.LayerIndex, "0", LogKey.BytesSent, String.valueOf(total)),
                    Map.of(LogKey.StreamId, "s1", LogKey.LayerIndex, "1", LogKey.BytesSent, String.valueOf(total * 2))));
        }

        List<JSONObject> records = records();
        assertEquals(4, records.size());
        assertEquals("500", bytesSent(records.get(2)));
        assertEquals("1000", bytesSent(records.get(3)));
        // The number of layers in the report, here 2.
        assertEquals("2", records.get(3).getJSONObject("entries").getString(LogKey.LayerCount));
    }

    @Test
    public void cleanStreamStartsTheStreamFromZeroAndAFallingTotalCountsAsNoIncrease() throws Exception {
        logReport.start();
        sendUpAudio("s1", 100);
        // Clears s1's last total, so the next 160 counts in full.
        logReport.cleanStream("s1");
        sendUpAudio("s1", 160);
        // 90 is below the 160 before it, so the record shows 0 rather than a negative increase.
        sendUpAudio("s1", 90);

        List<JSONObject> records = records();
        assertEquals("160", bytesSent(records.get(1)));
        assertEquals("0", bytesSent(records.get(2)));
    }

    @Test
    public void stopEndsReportingAndTheNextStartCountsFromZero() throws Exception {
        logReport.start();
        sendUpAudio("s1", 100);
        logReport.stop();
        // Sent while stopped, so no record is written for it.
        sendUpAudio("s1", 130);
        logReport.start();
        // After the restart 160 counts from zero, not from 100 or 130; only two records exist in
        // all.
        sendUpAudio("s1", 160);

        List<JSONObject> records = records();
        assertEquals(2, records.size());
        assertEquals("160", bytesSent(records.get(1)));
    }

    @Test
    public void anErrorReportSaysWhetherTheSdkDetectedIt() throws Exception {
        logReport.start();
        // This report ends with true, true and the next with true, false; "detected" follows the
        // last argument as "1" or "0".
        logReport.reportError("s1", "bob", LogReportConst.ErrorType.AUDIO, LogReportConst.ErrorCode.SENDER.key(), "no new packets", "10.0.0.2", true, true);
        logReport.reportError("s1", "-1", LogReportConst.ErrorType.OTHER, LogReportConst.ConErrorCode.PUBLISH_FAIL, "publish failed", "10.0.0.2", true, false);

        List<JSONObject> records = records();
        assertEquals(LogReportConst.EventCode.ERROR, records.get(0).getString("type"));
        assertEquals("1", records.get(0).getJSONObject("entries").getString("detected"));
        assertEquals("0", records.get(1).getJSONObject("entries").getString("detected"));
    }
}
