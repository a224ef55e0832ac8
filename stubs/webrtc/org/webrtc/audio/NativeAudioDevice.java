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
