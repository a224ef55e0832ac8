// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Receives the PCM blocks a remote audio track plays out. */
public interface AudioSink {
    void onData(byte[] data, int bytesPerSample, int sampleRate, int channels);
}
