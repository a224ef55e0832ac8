/*
 * Callbacks for decoded cursor messages: a scaled cursor image and a scaled cursor position.
 */
package com.zalmevik.hirtc.android.kit.engine.dataMessage;

public interface DataChannelObserver {
    void onScaledCursor(HiCloudRTCRemotingTypes.HiCloudRTCScaledCursor cursor);

    void onScaledPosition(HiCloudRTCRemotingTypes.HiCloudRTCScaledPosition position);

}
