// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A sender's parameters: one encoding per simulcast layer. */
public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;
        public int encoderType;

        Encoding() {
        }

        Encoding(Encoding other) {
            active = other.active;
            maxBitrateBps = other.maxBitrateBps;
            minBitrateBps = other.minBitrateBps;
            maxFramerate = other.maxFramerate;
            scaleResolutionDownBy = other.scaleResolutionDownBy;
            encoderType = other.encoderType;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters copy() {
        RtpParameters copy = new RtpParameters();
        for (Encoding encoding : encodings) {
            copy.encodings.add(new Encoding(encoding));
        }
        return copy;
    }
}
