// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Video decoder factory the peer connection factory is built with (no media is coded here). */
public interface VideoDecoderFactory {
}
