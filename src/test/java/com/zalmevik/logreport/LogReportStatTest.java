package com.zalmevik.logreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalmevik.logreport.LogReportStat.LogStatValueName;

import org.junit.Test;

public class LogReportStatTest {

    @Test
    public void diffAndSetGivesTheIncreaseFlooredAtZero() {
        LogReportStat stat = new LogReportStat();
        assertEquals(100, stat.DiffAndSet(LogStatValueName.kValueNameBytesSent, 100));
        assertEquals(60, stat.DiffAndSet(LogStatValueName.kValueNameBytesSent, 160));
        assertEquals(0, stat.DiffAndSet(LogStatValueName.kValueNameBytesSent, 90));
        assertEquals(90, stat.Peek(LogStatValueName.kValueNameBytesSent));
    }

    @Test
    public void avgAndSetDividesByWholeSecondsSinceTheTimestamp() {
        LogReportStat stat = new LogReportStat();
        stat.set(LogStatValueName.kValueNameTimestamp, System.currentTimeMillis() - 3000);
        assertEquals(0, stat.AvgAndSet(LogStatValueName.kValueNameBytesRecv, 1000));
        assertEquals(1000, stat.AvgAndSet(LogStatValueName.kValueNameBytesRecv, 4000));
    }

    @Test
    public void groupKeepsOneStatPerTypeAndThreeVideoLayers() {
        LogReportGroup group = new LogReportGroup();
        LogReportStat audio = group.GetLogStat(LogReportGroup.LogReporGroupType.kLogGroupAudioUp, 0);
        assertSame(audio, group.GetLogStat(LogReportGroup.LogReporGroupType.kLogGroupAudioUp, 2));
        LogReportStat layer1 = group.GetLogStat(LogReportGroup.LogReporGroupType.kLogGroupVideoUp, 1);
        assertSame(layer1, group.GetLogStat(LogReportGroup.LogReporGroupType.kLogGroupVideoUp, 1));
        assertNull(group.GetLogStat(LogReportGroup.LogReporGroupType.kLogGroupVideoUp, 3));
    }
}
