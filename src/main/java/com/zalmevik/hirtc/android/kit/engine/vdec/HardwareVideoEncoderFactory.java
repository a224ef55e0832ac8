/*
 * Stores, at construction, the settings its encoders are made with: the shared EGL context, and
 * whether Intel VP8 encoding and H.264 High Profile are allowed. All three fields are final, so
 * changing one needs a new factory.
 */
package com.zalmevik.hirtc.android.kit.engine.vdec;

import org.webrtc.EglBase;
import org.webrtc.VideoEncoderFactory;

/**
 * MediaCodec encoders; with an EGL context they take texture frames, without one byte buffers.
 */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private final EglBase.Context sharedContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
