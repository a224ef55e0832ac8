// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.NativeAudioDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Creates connections, sources and tracks. Each factory has one signaling thread, on which its connections
 * call their observers, and one media thread, which pumps the remote tracks' frames and audio blocks.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;
        final String nativeLibraryName;
        final Loggable loggable;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Builder builder) {
            applicationContext = builder.applicationContext;
            fieldTrials = builder.fieldTrials;
            enableInternalTracer = builder.enableInternalTracer;
            nativeLibraryName = builder.nativeLibraryName;
            loggable = builder.loggable;
            loggableSeverity = builder.loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;
            private String nativeLibraryName = "";
            private Loggable loggable;
            private Logging.Severity loggableSeverity = Logging.Severity.LS_NONE;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                this.enableInternalTracer = enable;
                return this;
            }

            public Builder setNativeLibraryName(String name) {
                this.nativeLibraryName = name;
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    public static class Builder {
        private Options options = new Options();
        private List<AudioDeviceModule> audioDeviceModules = new ArrayList<>();
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        /** The modules, by index: RTCConfiguration.audioDeviceModuleIndex picks one. */
        public Builder setAudioDeviceModule(List<AudioDeviceModule> audioDeviceModules) {
            this.audioDeviceModules = new ArrayList<>(audioDeviceModules);
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            this.videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            this.videoDecoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    private static volatile String fieldTrials = "";
    private static volatile boolean tracing;

    final Handler signalingHandler;
    final ScheduledExecutorService mediaExecutor;
    private final HandlerThread signalingThread;
    private final Options options;
    private final List<AudioDeviceModule> audioDeviceModules;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;
    private final Map<Integer, Integer> audioOptions = new ConcurrentHashMap<>();
    private volatile boolean musicMode;

    private PeerConnectionFactory(Builder builder) {
        options = builder.options;
        audioDeviceModules = builder.audioDeviceModules;
        videoEncoderFactory = builder.videoEncoderFactory;
        videoDecoderFactory = builder.videoDecoderFactory;
        signalingThread = new HandlerThread("webrtc-signaling");
        signalingThread.setDaemon(true);
        signalingThread.start();
        signalingHandler = new Handler(signalingThread.getLooper());
        mediaExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "webrtc-media");
            thread.setDaemon(true);
            return thread;
        });
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "created, field trials: " + fieldTrials);
    }

    /**
     * Unlike the library's initialize, which sets up the application context and loads the native
     * library, this stub ignores the context and the library name and loads nothing. It only
     * stores the field trials and the tracer flag and passes the logger on to Logging.
     */
    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
        tracing = options.enableInternalTracer;
        Logging.injectLoggable(options.loggable, options.loggableSeverity);
    }

    public static void initializeFieldTrials(String trials) {
        fieldTrials = trials;
    }

    public static void stopInternalTracingCapture() {
        tracing = false;
    }

    public static void shutdownInternalTracer() {
        tracing = false;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The native module of the audio device module a configuration picks, null when there is none. */
    NativeAudioDevice.Module audioDevice(int index) {
        return index >= 0 && index < audioDeviceModules.size()
                ? NativeAudioDevice.get(audioDeviceModules.get(index).getNativeAudioDeviceModulePointer()) : null;
    }

    /**
     * Always returns a new connection here, whereas the library's factory returns null when the
     * native connection cannot be created.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(this, configuration, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source argument is ignored, so the track is tied to no audio source, unlike the library,
     * which builds the track on the source's native audio source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public void musicModeEnable(boolean enable) {
        musicMode = enable;
    }

    /** Keeps an audio processing option (key 100 AEC level, 101 NS level, 102 receive AGC, 103 AI NS). */
    public void setRtcAudioOption(int key, int value) {
        audioOptions.put(key, value);
    }

    /** No audio is processed here, so no echo feedback is ever detected. */
    public boolean getEfbControlDetectResult() {
        return false;
    }

    public void resetEfbControlState() {
    }

    public void dispose() {
        signalingThread.quitSafely();
        mediaExecutor.shutdownNow();
    }
}
