// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** Plane copies between buffers with different strides. */
public class YuvHelper {
    /** Copies width x height bytes, rows starting at each buffer's position; positions are left as they are. */
    public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        ByteBuffer from = src.duplicate();
        ByteBuffer to = dst.duplicate();
        for (int row = 0; row < height; row++) {
            int start = src.position() + row * srcStride;
            from.clear();
            from.position(start);
            from.limit(start + width);
            to.position(dst.position() + row * dstStride);
            to.put(from);
        }
    }
}
