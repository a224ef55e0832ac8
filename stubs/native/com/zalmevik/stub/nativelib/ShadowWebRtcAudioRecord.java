/*
 * Stands in for the native of engine.audio.WebRtcAudioRecord in the WebRTC native library
 * (hicloud_webrtc_native): each recorded block reaches the module (ShadowHiCloudAudioDeviceModule).
 */
package com.zalmevik.stub.nativelib;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "WebRtcAudioRecord", isInAndroidSdk = false)
public class ShadowWebRtcAudioRecord {

    @Implementation
    protected void nativeDataIsRecorded(long nativeObject, ByteBuffer data, int size) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module != null) {
            module.captured(data, size);
        }
    }
}
