// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A stream id and the video tracks it holds. */
public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
