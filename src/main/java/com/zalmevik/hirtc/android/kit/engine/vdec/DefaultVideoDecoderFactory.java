package com.zalmevik.hirtc.android.kit.engine.vdec;

import org.webrtc.VideoDecoderFactory;

/**
 * Decoder factory of the peer connection factory: software decoders, preferring the hardware
 * factory when one is set (v_hwd).
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private HardwareVideoDecoderFactory hardwareVideoDecoderFactory;

    /**
     * null leaves software decoding only.
     */
    public synchronized void setHardwareVideoDecoderFactory(HardwareVideoDecoderFactory factory) {
        hardwareVideoDecoderFactory = factory;
    }
}
