/*
 * Supplies WebRTC with a native audio encoder factory, returning the handle created by the native
 * method as a long.
 */
package com.zalmevik.hirtc.android.kit.engine.adec;

import org.webrtc.AudioEncoderFactoryFactory;

public class HiCloudAudioEncoderFactoryFactory implements AudioEncoderFactoryFactory {

    @Override
    public long createNativeAudioEncoderFactory() {
        return nativeCreateHiCloudAudioEncoderFactory();
    }

    private static native long nativeCreateHiCloudAudioEncoderFactory();
}
