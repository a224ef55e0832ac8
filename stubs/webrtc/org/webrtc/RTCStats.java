// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.Map;

/** One stats object of a report: its type and members. */
public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    public String getType() {
        return type;
    }
}
