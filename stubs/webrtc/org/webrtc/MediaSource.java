// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Base of the audio and video sources. */
public class MediaSource {
    volatile boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
