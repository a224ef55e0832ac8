/*
 * Stand-in for the device's built-in speaker and microphone as AudioManager lists them. Robolectric's
 * ShadowAudioManager lists no device unless a test sets some; with none set, this one lists a built-in
 * speaker among the outputs and a built-in microphone among the inputs.
 */
package com.zalmevik.stub.nativelib;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowBuiltinAudioDevices extends ShadowAudioManager {

    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int flags) {
        AudioDeviceInfo[] devices = super.getDevices(flags);
        if (devices.length > 0) {
            return devices;
        }
        List<AudioDeviceInfo> builtIn = new ArrayList<>();
        if ((flags & AudioManager.GET_DEVICES_OUTPUTS) != 0) {
            builtIn.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        }
        if ((flags & AudioManager.GET_DEVICES_INPUTS) != 0) {
            builtIn.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build());
        }
        return builtIn.toArray(new AudioDeviceInfo[0]);
    }
}
