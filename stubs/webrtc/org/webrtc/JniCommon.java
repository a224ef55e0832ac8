// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import org.webrtc.audio.NativeAudioDevice;

/** Reference helpers for native objects; the only ones here are the audio device modules. */
public class JniCommon {
    public static void nativeReleaseRef(long nativeRef) {
        NativeAudioDevice.release(nativeRef);
    }
}
