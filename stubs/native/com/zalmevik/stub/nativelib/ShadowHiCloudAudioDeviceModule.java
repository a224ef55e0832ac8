/*
 * Stands in for the audio device module (ADM) of the WebRTC native library (hicloud_webrtc_native):
 * the native of engine.audio.HiCloudAudioDeviceModule. nativeCreateAudioDeviceModule hands native
 * handles back to the proxies, sources and tracks through their private setters, as JNI does, and
 * returns the module's pointer, under which it registers the module with the org.webrtc stand-in's
 * NativeAudioDevice. The connections start and stop capture and playout through it (the static
 * entry points below, keyed by that pointer); the module then drives AudioInput's
 * initRecording/startRecording/stopRecording and AudioOutput's initPlayout/startPlayout/stopPlayout
 * on the source and track the proxies choose. Captured blocks go to the connections that record;
 * playout is pulled as silence, since nothing here decodes remote audio.
 */
package com.zalmevik.stub.nativelib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.webrtc.audio.NativeAudioDevice;

@Implements(className = ShadowHiCloudAudioDeviceModule.AUDIO + "HiCloudAudioDeviceModule", isInAndroidSdk = false)
public class ShadowHiCloudAudioDeviceModule {

    static final String AUDIO = "com.zalmevik.hirtc.android.kit.engine.audio.";

    // Every handle given out, the module's pointer included, leads to its module.
    private static final Map<Long, Module> MODULES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x10000);

    @Implementation
    protected static long nativeCreateAudioDeviceModule(@ClassName(AUDIO + "AudioInputProxy") Object input,
                                                        @ClassName(AUDIO + "AudioOutputProxy") Object output) {
        long pointer = NEXT.getAndAdd(16);
        Module module = new Module(pointer, input, output);
        for (long handle = pointer; handle < pointer + 9; handle++) {
            MODULES.put(handle, module);
        }
        call(input, "setNativeObject", pointer + 1);
        call(output, "setNativeObject", pointer + 2);
        call(module.customSource, "setNativeObject", pointer + 3);
        call(module.defaultSource, "setNativeObject", pointer + 4);
        call(module.customTrack, "setNativeAudioTrack", pointer + 5);
        call(module.defaultTrack, "setNativeAudioTrack", pointer + 6);
        // The custom source keeps its handler only in native mode; setUseNative hands it again.
        call(module.customSource, "setNativeHandler", pointer + Module.SOURCE_HANDLER);
        call(module.customTrack, "setNativeHandler", pointer + Module.TRACK_HANDLER);
        AudioDevices.install();
        NativeAudioDevice.register(pointer, new NativeAudioDevice.Module() {
            @Override
            public boolean startRecording() {
                return ShadowHiCloudAudioDeviceModule.startRecording(pointer);
            }

            @Override
            public void stopRecording() {
                ShadowHiCloudAudioDeviceModule.stopRecording(pointer);
            }

            @Override
            public boolean startPlayout() {
                return ShadowHiCloudAudioDeviceModule.startPlayout(pointer);
            }

            @Override
            public void stopPlayout() {
                ShadowHiCloudAudioDeviceModule.stopPlayout(pointer);
            }

            @Override
            public void release() {
                releaseRef(pointer);
            }

            @Override
            public void addCaptureSink(NativeAudioDevice.CaptureSink sink) {
                module.captureSinks.add(sink);
            }

            @Override
            public void removeCaptureSink(NativeAudioDevice.CaptureSink sink) {
                module.captureSinks.remove(sink);
            }
        });
        return pointer;
    }

    /**
     * One more user (a connection that sends audio) of capture: the first one starts it on the
     * source the input proxy chooses, at its rate and channels. False, and no user counted, when
     * the module is unknown or the source fails to start.
     */
    public static boolean startRecording(long adm) {
        Module module = MODULES.get(adm);
        if (module == null) {
            return false;
        }
        synchronized (module) {
            if (module.recordingSource == null
                    && !module.startRecording((Boolean) call(module.input, "isCustomedSource"))) {
                return false;
            }
            module.recordingUsers++;
            return true;
        }
    }

    /**
     * One user less; the last one stops capture.
     */
    public static void stopRecording(long adm) {
        Module module = MODULES.get(adm);
        if (module != null) {
            synchronized (module) {
                module.recordingUsers = Math.max(0, module.recordingUsers - 1);
                if (module.recordingUsers == 0) {
                    module.stopRecording();
                }
            }
        }
    }

    /**
     * One more user (a connection that receives audio) of playout: the first one starts it on the
     * track the output proxy chooses, at its rate and channels.
     */
    public static boolean startPlayout(long adm) {
        Module module = MODULES.get(adm);
        if (module == null) {
            return false;
        }
        synchronized (module) {
            if (module.playingTrack == null
                    && !module.startPlayout((Boolean) call(module.output, "isCustomedTrack"))) {
                return false;
            }
            module.playoutUsers++;
            return true;
        }
    }

    /**
     * One user less; the last one stops playout.
     */
    public static void stopPlayout(long adm) {
        Module module = MODULES.get(adm);
        if (module != null) {
            synchronized (module) {
                module.playoutUsers = Math.max(0, module.playoutUsers - 1);
                if (module.playoutUsers == 0) {
                    module.stopPlayout();
                }
            }
        }
    }

    /**
     * Stops capture and playout whatever their users, and forgets the module and its handles.
     */
    public static void releaseRef(long adm) {
        Module module = MODULES.get(adm);
        if (module != null) {
            synchronized (module) {
                module.recordingUsers = 0;
                module.playoutUsers = 0;
                module.stopRecording();
                module.stopPlayout();
            }
            MODULES.values().removeIf(m -> m == module);
        }
    }

    @Resetter
    public static void reset() {
        MODULES.clear();
    }

    static Module module(long handle) {
        return MODULES.get(handle);
    }

    /**
     * Calls a method of the object by name, private ones included, as JNI would.
     */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(name + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + target.getClass());
    }

    /**
     * The native state of one module.
     */
    static final class Module {
        static final long SOURCE_HANDLER = 7;
        static final long TRACK_HANDLER = 8;
        final long pointer;
        final Object input;
        final Object output;
        final Object customSource;
        final Object defaultSource;
        final Object customTrack;
        final Object defaultTrack;
        Object recordingSource;
        Object playingTrack;
        int recordingUsers;
        int playoutUsers;
        volatile boolean speechCapture;
        final List<NativeAudioDevice.CaptureSink> captureSinks = new CopyOnWriteArrayList<>();
        int captureRate;
        int captureChannels;

        Module(long pointer, Object input, Object output) {
            this.pointer = pointer;
            this.input = input;
            this.output = output;
            customSource = call(input, "getCustomedSource");
            defaultSource = call(input, "getDefaultSource");
            customTrack = call(output, "getCustomedTrack");
            defaultTrack = call(output, "getDefaultTrack");
        }

        boolean startRecording(boolean custom) {
            Object source = custom ? customSource : defaultSource;
            captureRate = (Integer) call(input, "getInputSampleRate");
            captureChannels = (Integer) call(input, "getInputChannel");
            int frames = (Integer) call(source, "initRecording", captureRate, captureChannels);
            if (frames <= 0 || !(Boolean) call(source, "startRecording")) {
                return false;
            }
            recordingSource = source;
            return true;
        }

        void stopRecording() {
            if (recordingSource != null) {
                call(recordingSource, "stopRecording");
                recordingSource = null;
            }
        }

        // After a change of source or parameters, capture goes on with the new ones.
        synchronized void restartRecording(boolean custom) {
            if (recordingSource != null) {
                stopRecording();
                startRecording(custom);
            }
        }

        boolean startPlayout(boolean custom) {
            Object track = custom ? customTrack : defaultTrack;
            if (!(Boolean) call(track, "initPlayout",
                    call(output, "getOutputSampleRate"), call(output, "getOutputChannel"), 1.0)
                    || !(Boolean) call(track, "startPlayout")) {
                return false;
            }
            playingTrack = track;
            return true;
        }

        void stopPlayout() {
            if (playingTrack != null) {
                call(playingTrack, "stopPlayout");
                playingTrack = null;
            }
        }

        synchronized void restartPlayout(boolean custom) {
            if (playingTrack != null) {
                stopPlayout();
                startPlayout(custom);
            }
        }

        // One block of 16-bit PCM reached the module.
        void captured(ByteBuffer data, int size) {
            byte[] pcm = new byte[size];
            data.duplicate().get(pcm);
            for (NativeAudioDevice.CaptureSink sink : captureSinks) {
                sink.onCaptured(pcm, captureRate, captureChannels);
            }
        }

        // The mix of remote audio: silence, as nothing is decoded.
        void playout(ByteBuffer buffer) {
            for (int i = buffer.position(); i < buffer.limit(); i++) {
                buffer.put(i, (byte) 0);
            }
        }
    }
}
