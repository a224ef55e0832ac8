/*
 * Stands in for the natives of engine.audio.AudioInputProxy in the WebRTC native library
 * (hicloud_webrtc_native): a change of parameters or of source restarts a running capture with
 * the new ones (ShadowHiCloudAudioDeviceModule).
 */
package com.zalmevik.stub.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "AudioInputProxy", isInAndroidSdk = false)
public class ShadowAudioInputProxy {

    @Implementation
    protected void nativeSetCustomAudioSource(long nativeObject, boolean use) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module != null) {
            module.restartRecording(use);
        }
    }

    @Implementation
    protected void nativeSetParameters(long nativeObject, int sampleRate, int channel, int bufferSize) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module != null) {
            module.restartRecording(module.recordingSource == module.customSource);
        }
    }
}
