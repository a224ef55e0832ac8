/*
 * Stands in for the native of engine.audio.AudioOutputProxy in the WebRTC native library
 * (hicloud_webrtc_native): a change of track moves a running playout to the new one
 * (ShadowHiCloudAudioDeviceModule).
 */
package com.zalmevik.stub.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "AudioOutputProxy", isInAndroidSdk = false)
public class ShadowAudioOutputProxy {

    @Implementation
    protected void nativeSetCustomAudioTrack(long nativeObject, boolean use) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module != null) {
            module.restartPlayout(use);
        }
    }
}
