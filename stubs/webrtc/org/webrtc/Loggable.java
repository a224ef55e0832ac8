// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** A logger injected through PeerConnectionFactory.InitializationOptions. */
public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
