// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Converts texture frames to I420 in GL; here there are no GL resources to hold or free. */
public final class YuvConverter {
    public YuvConverter() {
    }

    public void release() {
    }
}
