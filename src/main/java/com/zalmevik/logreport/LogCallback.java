/*
 * Receives log output as a numeric type plus message text; LogReportNative.OnLog forwards to it.
 */
package com.zalmevik.logreport;

public interface LogCallback {
    void OnLog(int type, String message);
}
