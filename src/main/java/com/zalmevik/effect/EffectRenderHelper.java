/*
 * Implements the effect handler interface without applying any effect: each method does nothing or
 * returns false or null, so initialization reports failure and isEnabled reports off.
 */
package com.zalmevik.effect;

import android.graphics.Bitmap;

import com.zalmevik.hirtc.android.kit.effect.EffectHandler;
import com.zalmevik.hirtc.android.kit.effect.EffectResult;
import com.zalmevik.hirtc.android.kit.effect.FaceCallback;

public class EffectRenderHelper implements EffectHandler {
    @Override
    public boolean initEffectSDK(int frameWidth, int frameHeight) {
        return false;
    }

    @Override
    public void destroyEffectSDK() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public EffectResult processFrame(int frameWidth, int frameHeight, long timestampNs, int textureId, boolean rotateMatrix) {
        // Returns null for every frame, so a caller gets no processed texture or result from this
        // handler.
        return null;
    }

    @Override
    public void onFrameChanged() {

    }

    @Override
    public void setLicensePath(String path) {

    }

    @Override
    public void setFaceDetectEnable(boolean enable) {

    }

    @Override
    public void setPortraitMattingOn(boolean open) {

    }

    @Override
    public void setPortraitFaceCallback(FaceCallback callback, int frequency) {

    }

    @Override
    public void setVirtualBackground(Bitmap bitmap) {

    }

    @Override
    public void setFaceBeauty(String beautyType, int status, float intensity) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
