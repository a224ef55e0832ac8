/*
 * Stand-in for engine.adec.HiCloudAudioEncoderFactoryFactory's native, which lived in the WebRTC native library
 * (not in the tree). A Robolectric shadow (SIGNALING.md 1f): gives a non-zero factory handle, one per call.
 * Named by class name: the class itself compiles only with the org.webrtc stand-in.
 */
package com.zalmevik.stub.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.zalmevik.hirtc.android.kit.engine.adec.HiCloudAudioEncoderFactoryFactory")
public class ShadowHiCloudAudioEncoderFactoryFactory {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long nativeCreateHiCloudAudioEncoderFactory() {
        return nextHandle.getAndIncrement();
    }
}
