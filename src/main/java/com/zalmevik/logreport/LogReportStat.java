/*
 * Keeps one long value per stat name and derives deltas and per-second rates from successive
 * samples. DiffAndSet and AvgAndSet both compare against the stored value and then overwrite it.
 * AvgAndSet also reads the kValueNameTimestamp entry, which only set can write.
 */
package com.zalmevik.logreport;

import java.util.HashMap;

public class LogReportStat {
    public enum LogStatValueName {
        kValueNameTimestamp,
        kValueNameFramesSent,
        kValueNameBytesSent,
        kValueNamePktsSent,
        kValueNamePktsLost,
        kValueNameBytesRecv,
        kValueNamePktsRecv,
        kValueNameFrameDrop,
        kValueNameFIR,
        kValueNamePLI,
        kValueNameNack,
        kValueNameReportTime,
        kValueNameLastTime,
        kValueNameMuteState,
        kValueNameStuckCount,
        kValueNameStuckDuration,
        kValueNameStuckCountResult,
        kValueNameStuckDurationResult,
        kValueNameStuckRateHighTime,
        kValueNameStuckRateHighDuration,
        kValueNameStuckRateLowTime,
        kValueNameStuckRateLowDuration,
        kValueNameStuckRateStatus,
        kValueNamePlayDuration,
        kValueNameWeakTime,
        kValueNameWeakDuration,
    }

    /**
     * An absent name means no value has been stored yet; Peek reports it as 0.
     */
    private HashMap<LogStatValueName, Long> hashMap;

    public LogReportStat() {
        hashMap = new HashMap<>();
    }

    public long Peek(LogStatValueName name) {
        return peek(name, 0L);
    }

    public long peek(LogStatValueName name, long defaultValue) {
        if (hashMap.containsKey(name)) {
            return hashMap.get(name);
        }
        return defaultValue;
    }

    public void set(LogStatValueName name, long value) {
        hashMap.put(name, value);
    }

    /**
     * Returns the growth since the stored value. For example, stored 100 and new 150 gives 50. A
     * drop, such as a counter reset, gives 0, and the first call returns the value itself. The new
     * value is stored in every case.
     */
    public long DiffAndSet(LogStatValueName name, long value) {
        long diff = value;
        if (hashMap.containsKey(name)) {
            diff = Math.max(value - hashMap.get(name), 0L);
        }
        hashMap.put(name, value);
        return diff;
    }

    /**
     * Returns the growth per second: the difference is divided by the whole seconds since the
     * stored timestamp, at least 1. For example, stored 1000, new 4000 and a timestamp 3.5 s old
     * give 3000 / 3 = 1000. The first call returns 0. The timestamp must be in milliseconds;
     * without one the divisor is 1.
     */
    public long AvgAndSet(LogStatValueName name, long value) {
        long diff = 0L;

        if (hashMap.containsKey(name)) {
            long time_diff = 1L;
            if (hashMap.containsKey(LogStatValueName.kValueNameTimestamp)) {
                time_diff = Math.max((System.currentTimeMillis() - hashMap.get(LogStatValueName.kValueNameTimestamp)) / 1000, 1L);
            }
            diff = Math.max((value - hashMap.get(name)) / time_diff, 0L);
        }
        hashMap.put(name, value);
        return diff;
    }
}
