/*
 * Factory that stream objects use to build WebRTC audio and video sources, tracks, media streams
 * and peer connections; RemoteStream receives one in both constructors and passes it on to its
 * base class.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public interface PeerConnectionFactoryInterface {
    AudioTrack createAudioTrack(String id, AudioSource audioSource);

    VideoTrack createVideoTrack(String id, VideoSource videoSource);

    AudioSource createAudioSource(HiCloudRTCBase.StreamType streamType);

    VideoSource createVideoSource(boolean isScreenCast);

    MediaStream createMediaStream(String id);

    PeerConnection createPeerConnection(PeerConnection.Observer observer, int admIndex);
}
