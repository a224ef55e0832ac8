/*
 * Stands in for the natives of engine.audio.CustomAudioSource in the WebRTC native library
 * (hicloud_webrtc_native): the app's PCM reaches the module's capture (ShadowHiCloudAudioDeviceModule)
 * and, with speech capture on, comes back to speechDataPrepared as 10 ms of 16 kHz mono; native
 * mode hands the source its native handler.
 */
package com.zalmevik.stub.nativelib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "CustomAudioSource", isInAndroidSdk = false)
public class ShadowCustomAudioSource {

    @RealObject
    private Object realSource;

    @Implementation
    protected void nativeSetUseNative(long nativeObject, boolean use) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (use && module != null) {
            ShadowHiCloudAudioDeviceModule.call(realSource, "setNativeHandler",
                    module.pointer + ShadowHiCloudAudioDeviceModule.Module.SOURCE_HANDLER);
        }
    }

    @Implementation
    protected void nativeEnableSpeechCapture(long nativeObject, boolean enabled) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module != null) {
            module.speechCapture = enabled;
        }
    }

    @Implementation
    protected void nativeSendCustomData(long nativeObject, byte[] data, int sampleRate, int channel,
                                        int bitDepth, long timeStamp) {
        ShadowHiCloudAudioDeviceModule.Module module = ShadowHiCloudAudioDeviceModule.module(nativeObject);
        if (module == null) {
            return;
        }
        module.captured(ByteBuffer.wrap(data), data.length);
        // 16-bit PCM only; the depth may be given in bytes or in bits.
        if (module.speechCapture && (bitDepth == 2 || bitDepth == 16)) {
            speechCopies(data, sampleRate, channel);
        }
    }

    private void speechCopies(byte[] data, int sampleRate, int channels) {
        ByteBuffer src = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        final int frames = sampleRate / 100;
        final int blockSize = frames * channels * 2;
        for (int offset = 0; blockSize > 0 && offset + blockSize <= data.length; offset += blockSize) {
            ByteBuffer speech = (ByteBuffer) ShadowHiCloudAudioDeviceModule.call(realSource, "getSpeechRecognizeBuffer");
            ByteBuffer dst = speech.duplicate().order(ByteOrder.nativeOrder());
            final int speechFrames = dst.capacity() / 2;
            for (int i = 0; i < speechFrames; i++) {
                int frame = (int) ((long) i * frames / speechFrames);
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += src.getShort(offset + (frame * channels + c) * 2);
                }
                dst.putShort(i * 2, (short) (sum / channels));
            }
            ShadowHiCloudAudioDeviceModule.call(realSource, "speechDataPrepared", speech);
        }
    }
}
