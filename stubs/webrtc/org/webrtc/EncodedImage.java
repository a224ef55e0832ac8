// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** One encoded video frame. */
public class EncodedImage {
    public ByteBuffer buffer;
}
