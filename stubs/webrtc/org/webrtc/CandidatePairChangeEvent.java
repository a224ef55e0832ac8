// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** The selected candidate pair changed; local is this side's candidate. */
public final class CandidatePairChangeEvent {
    public final IceCandidate local;

    CandidatePairChangeEvent(IceCandidate local) {
        this.local = local;
    }
}
