// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The native audio device modules that AudioDeviceModule.getNativeAudioDeviceModulePointer points
 * at. The native library that creates a module registers it under its pointer; connections start
 * and stop its capture and playout, each start paired with one stop.
 */
public final class NativeAudioDevice {
    public interface Module {
        boolean startRecording();

        void stopRecording();

        boolean startPlayout();

        void stopPlayout();

        void release();

        /** The sink gets each block the module captures, until removed. */
        void addCaptureSink(CaptureSink sink);

        void removeCaptureSink(CaptureSink sink);
    }

    /** Where a connection that sends audio takes the module's capture: 16-bit PCM blocks. */
    public interface CaptureSink {
        void onCaptured(byte[] pcm, int sampleRate, int channels);
    }

    private static final Map<Long, Module> MODULES = new ConcurrentHashMap<>();

    private NativeAudioDevice() {
    }

    public static void register(long pointer, Module module) {
        MODULES.put(pointer, module);
    }

    /** The module behind a pointer, null when none is registered. */
    public static Module get(long pointer) {
        return MODULES.get(pointer);
    }

    public static void release(long pointer) {
        Module module = MODULES.remove(pointer);
        if (module != null) {
            module.release();
        }
    }
}
