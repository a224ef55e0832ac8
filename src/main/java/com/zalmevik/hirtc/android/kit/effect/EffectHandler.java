/*
 * Interface for an effect engine: setters for license, matting, face detection, background and
 * beauty, a lifecycle of initEffectSDK, onFrameChanged, destroyEffectSDK and dispose, and
 * processFrame, which turns an input texture into an EffectResult.
 */
package com.zalmevik.hirtc.android.kit.effect;

import android.graphics.Bitmap;

public interface EffectHandler {
    void setLicensePath(String licensePath);

    void setPortraitMattingOn(boolean portrait);

    void setFaceDetectEnable(boolean faceDetect);

    void setPortraitFaceCallback(FaceCallback callback, int frequency);

    void setVirtualBackground(Bitmap bitmap);

    boolean isEnabled();

    void setFaceBeauty(String faceBeautyType, int status, float degree);

    boolean initEffectSDK(int width, int height);

    void destroyEffectSDK();

    void onFrameChanged();

    void dispose();

    /**
     * EffectProcessor passes the original frame on unchanged when this returns null.
     */
    EffectResult processFrame(int frameWidth, int frameHeight, long timestampNs, int textureId, boolean rotateMatrix);
}
