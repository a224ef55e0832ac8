/*
 * Callbacks reporting a rendered frame's size and rotation changes, and view resizes.
 */
package com.zalmevik.hirtc.android.kit;

public interface RenderEvents {

    void onFrameRendered(final int oldWidth,final int oldHeight,final int oldRotation,final int newWidth,final int newHeight, final int newRotation);

    void onViewChanged(final int width,final int height);

}
