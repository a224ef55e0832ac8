package com.zalmevik.hirtc.android.kit.engine.vdec;

import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import org.webrtc.VideoEncoderFactory;

import java.util.Arrays;

/**
 * Encoder factory of the peer connection factory: simulcast of up to three layers over the
 * hardware factory, or over the app's external encoders of a stream (index 0 main, 1 sub) when
 * they are set.
 */
public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {
    public static final int SIMULCAST_LAYER_SUPPORT_MAX = 3;

    private HardwareVideoEncoderFactory hardwareEncoderFactory;
    private final HiCloudRTCBase.ExternalEncoderHandler[][] externalEncoders =
            new HiCloudRTCBase.ExternalEncoderHandler[2][];
    private final boolean[] externalCapture = new boolean[2];

    /**
     * Replaces the hardware factory; encoders created later use the new one.
     */
    public synchronized void setHardwareEncoderFactory(HardwareVideoEncoderFactory factory) {
        hardwareEncoderFactory = factory;
    }

    /**
     * One encoder per simulcast layer, at most SIMULCAST_LAYER_SUPPORT_MAX. enable tells whether
     * the stream's frames come from the app's external capture.
     */
    public synchronized void addExternalEncoder(boolean isMainStream, boolean enable,
                                                HiCloudRTCBase.ExternalEncoderHandler[] encoders) {
        int index = isMainStream ? 0 : 1;
        externalEncoders[index] = Arrays.copyOf(encoders, Math.min(encoders.length, SIMULCAST_LAYER_SUPPORT_MAX));
        externalCapture[index] = enable;
    }

    public synchronized void removeExternalEncoders(boolean isMainStream) {
        int index = isMainStream ? 0 : 1;
        externalEncoders[index] = null;
        externalCapture[index] = false;
    }

    public synchronized void removeExternalEncoders() {
        removeExternalEncoders(true);
        removeExternalEncoders(false);
    }
}
