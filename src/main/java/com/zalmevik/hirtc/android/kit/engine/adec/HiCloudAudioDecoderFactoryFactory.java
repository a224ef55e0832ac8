/*
 * Supplies WebRTC with a native audio decoder factory, returning the handle created by the native
 * method as a long.
 */
package com.zalmevik.hirtc.android.kit.engine.adec;

import org.webrtc.AudioDecoderFactoryFactory;

public class HiCloudAudioDecoderFactoryFactory implements AudioDecoderFactoryFactory {
    @Override
    public long createNativeAudioDecoderFactory() {
        return nativeCreateHiCloudAudioDecoderFactory();
    }

    private static native long nativeCreateHiCloudAudioDecoderFactory();
}
