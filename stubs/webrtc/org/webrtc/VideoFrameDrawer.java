// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.graphics.Matrix;

/** Draws frames into the bound GL frame buffer; without GL nothing is drawn. */
public class VideoFrameDrawer {
    public VideoFrameDrawer() {
    }

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix) {
    }

    public void release() {
    }
}
