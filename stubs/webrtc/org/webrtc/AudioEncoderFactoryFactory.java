// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Hands the engine a native audio encoder factory. */
public interface AudioEncoderFactoryFactory {
    long createNativeAudioEncoderFactory();
}
