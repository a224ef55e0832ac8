// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture with a frame buffer around it; without GL the ids are plain unique numbers. */
public class GlTextureFrameBuffer {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final int pixelFormat;
    private int frameBufferId;
    private int textureId;

    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Creates the ids on first use; there is no storage to resize. */
    public void setSize(int width, int height) {
        if (textureId == 0) {
            textureId = nextId.getAndIncrement();
            frameBufferId = nextId.getAndIncrement();
        }
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        textureId = 0;
        frameBufferId = 0;
    }
}
