// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Receives stats reports. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);

    default void onSimpleAudioStatsDelivered(RTCStatsReport report) {
    }
}
