/*
 * Callback contract for per-stream events, each keyed by stream ID. It covers local SDP and ICE
 * candidates, connection, disconnection and ICE timeout notices, and peer connection closure and
 * errors. It also reports first-packet timings, frame resolution changes with rotation and elapsed
 * time, simple audio volume stats, and recorder start and stop results.
 */
package com.zalmevik.hirtc.android.kit;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface BaseStreamEvents {
    void onLocalDescription(String streamId, SessionDescription sdp, boolean restart);

    void onIceCandidate(IceCandidate candidate, String streamId);

    void onConnected(String streamId);

    void onDisconnected(String streamId);
    void onIceDisconnected(String streamId);
    void onIceTimeout(String streamId);

    void onPeerConnectionClosed(String streamId);

    void onPeerConnectionError(String streamId);

    void onFrameResolutionChanged(String streamId, boolean isLocal, HiCloudRTCBase.StreamType type, boolean isFirstFrame, int width, int height, int rotation, long elapsed);

    void onSimpleAudioStats(String streamId, int volume);

    void onReceiveFirstAudioPacket(String streamId, long elapsed);

    void onReceiveFirstVideoPacket(String streamId, long elapsed);

    void onRecorderStarted(String streamId, boolean success);

    void onRecorderStopped(String streamId, boolean success);
}
