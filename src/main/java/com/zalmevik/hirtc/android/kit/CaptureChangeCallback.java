/*
 * Single-method listener told the new width and height when a capture's resolution changes.
 */
package com.zalmevik.hirtc.android.kit;

public interface CaptureChangeCallback {
    void onResolutionChanged(int width, int height);
}
