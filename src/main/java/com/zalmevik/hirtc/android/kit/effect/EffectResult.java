package com.zalmevik.hirtc.android.kit.effect;

/**
 * Output of one handler call: the texture holding the processed frame and whether matting was
 * applied.
 */
public class EffectResult {
    public final int outputTexture;
    /**
     * Passed to TextureBufferImpl as 1 or 0.
     */
    public final boolean isMatting;

    public EffectResult(int outputTexture, boolean isMatting) {
        this.outputTexture = outputTexture;
        this.isMatting = isMatting;
    }
}
