// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Draws frames as a rectangle in GL; here there are no GL resources to hold or free. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    public GlRectDrawer() {
    }

    public void release() {
    }
}
