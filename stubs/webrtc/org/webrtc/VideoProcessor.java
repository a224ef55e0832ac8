// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Sits between a capturer and its video source; processed frames go to the sink. */
public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
