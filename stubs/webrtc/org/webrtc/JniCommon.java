// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Reference helpers for native objects. The stand-in holds no native objects. */
public class JniCommon {
    public static void nativeReleaseRef(long nativeRef) {
    }
}
