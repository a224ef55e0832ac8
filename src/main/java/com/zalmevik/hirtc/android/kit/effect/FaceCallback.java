package com.zalmevik.hirtc.android.kit.effect;

import android.graphics.RectF;

/**
 * Face detection listener. EffectProcessor adapts the RTC portrait face callback to it.
 */
public interface FaceCallback {
    void onFaceDetect(int faceNum, RectF face);
}
