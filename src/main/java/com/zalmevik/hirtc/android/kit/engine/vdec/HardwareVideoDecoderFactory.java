package com.zalmevik.hirtc.android.kit.engine.vdec;

import org.webrtc.EglBase;
import org.webrtc.VideoDecoderFactory;

/**
 * MediaCodec decoders; with an EGL context they output textures, without one byte buffers.
 */
public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context sharedContext;

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
