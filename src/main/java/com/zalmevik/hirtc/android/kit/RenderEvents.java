package com.zalmevik.hirtc.android.kit;

/**
 * Renderer callbacks: one per rendered frame and one when the view size changes.
 */
public interface RenderEvents {

    void onFrameRendered(final int width,final int height,final int frameWidth,final int frameHeight,final int rotationDegree, final int xfxWidth);

    void onViewChanged(final int width,final int height);

}
