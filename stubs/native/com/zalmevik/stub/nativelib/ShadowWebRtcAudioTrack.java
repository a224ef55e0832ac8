/*
 * Stands in for the native of engine.audio.WebRtcAudioTrack in the WebRTC native library
 * (hicloud_webrtc_native): playout is pulled from the module (ShadowHiCloudAudioDeviceModule).
 */
package com.zalmevik.stub.nativelib;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "WebRtcAudioTrack", isInAndroidSdk = false)
public class ShadowWebRtcAudioTrack {

    @Implementation
    protected void nativeGetPlayoutData(long nativeAudioTrack, ByteBuffer byteBuffer) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeAudioTrack);
        if (module != null) {
            module.playout(byteBuffer);
        }
    }
}
