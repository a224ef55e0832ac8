/*
 * Stands in for the natives of engine.audio.AudioTrackCustom in the WebRTC native library
 * (hicloud_webrtc_native): native mode hands the track its native handler
 * (ShadowHiCloudAudioDeviceModule).
 */
package com.zalmevik.stub.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "AudioTrackCustom", isInAndroidSdk = false)
public class ShadowAudioTrackCustom {

    @RealObject
    private Object realTrack;

    @Implementation
    protected void nativeSetUseNative(long nativeObject, boolean use) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (use && module != null) {
            ShadowHiCloudAudioDeviceModule.call(realTrack, "setNativeHandler",
                    module.pointer + ShadowHiCloudAudioDeviceModule.Module.TRACK_HANDLER);
        }
    }
}
