package com.zalmevik.hirtc.android.kit.engine.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

/**
 * This class is used to create HiCloudAudioDeviceModule.
 */
public class AudioDeviceModuleBuilder {

    private final String TAG = "AudioDeviceModuleBuilder";

    private final int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecordErrorCallback audioRecordErrorCallback;
    private AudioTrackErrorCallback audioTrackErrorCallback;
    private SamplesReadyCallback samplesReadyCallback;
    private AudioTrackStateCallback audioTrackStateCallback;
    private AudioRecordStateCallback audioRecordStateCallback;
    private boolean useHardwareAcousticEchoCanceler;
    private boolean useHardwareNoiseSuppressor;
    private boolean useStereoInput;
    private boolean useStereoOutput;
    private final AudioManager audioManager;
    private final int inputSampleRate;
    private final int outputSampleRate;
    private boolean isMainStream;

    /**
     * Private constructor; an instance of this class should only be instantiated through AudioDeviceModuleBuilder.builder().
     */
    private AudioDeviceModuleBuilder() {
        // By default, hardware AEC and NS are used whenever the device reports support.
        this.useHardwareAcousticEchoCanceler = isBuiltInAcousticEchoCancelerSupported();
        this.useHardwareNoiseSuppressor = isBuiltInNoiseSuppressorSupported();
        this.audioManager = (AudioManager) SharedRuntime.sharedInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        // Input and output rates come from the same query, so they start out equal.
        this.inputSampleRate = WebRtcAudioManager.getSampleRate(audioManager);
        this.outputSampleRate = WebRtcAudioManager.getSampleRate(audioManager);
    }

    /**
     * Creates an AudioDeviceModuleBuilder.
     */
    public static AudioDeviceModuleBuilder builder() {
        return new AudioDeviceModuleBuilder();
    }

    /**
     * Set the AudioTrackErrorCallback to receive error callbacks from the AudioTrack backend.
     */
    public AudioDeviceModuleBuilder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
        this.audioTrackErrorCallback = callback;
        return this;
    }

    /**
     * Set the AudioRecordErrorCallback to receive error callbacks from the AudioRecord backend.
     */
    public AudioDeviceModuleBuilder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
        this.audioRecordErrorCallback = callback;
        return this;
    }

    /**
     * Set the SamplesReadyCallback to receive a carbon copy of all recorded audio.
     */
    public AudioDeviceModuleBuilder setSamplesReadyCallback(SamplesReadyCallback callback) {
        this.samplesReadyCallback = callback;
        return this;
    }

    /**
     * Set a callback to listen to state changes of the AudioTrack backend.
     */
    public AudioDeviceModuleBuilder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
        this.audioTrackStateCallback = callback;
        return this;
    }


    /**
     * Set a callback to listen to state changes of the AudioRecord backend.
     */
    public AudioDeviceModuleBuilder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
        this.audioRecordStateCallback = callback;
        return this;
    }

    /**
     * Control if the NS (noise suppressor) should be enabled or not in the audio
     * stack. Default is using HW NS if available.
     */
    public AudioDeviceModuleBuilder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
        // Asking for hardware NS on a device without it logs an error and stores false instead.
        if (useHardwareNoiseSuppressor && !isBuiltInNoiseSuppressorSupported()) {
            HiCloudLog.e(TAG, "HW NS not supported");
            useHardwareNoiseSuppressor = false;
        }
        this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
        return this;
    }

    /**
     * Control if the AEC (echo canceler) should be enabled or not in the audio
     * stack. Default is using HW AEC if available.
     */
    public AudioDeviceModuleBuilder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
        // Asking for hardware AEC on a device without it logs an error and stores false instead.
        if (useHardwareAcousticEchoCanceler && !isBuiltInAcousticEchoCancelerSupported()) {
            HiCloudLog.e(TAG, "HW AEC not supported");
            useHardwareAcousticEchoCanceler = false;
        }
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
        return this;
    }

    /**
     * Control if the input audio should be sent in stereo or not.
     */
    public AudioDeviceModuleBuilder setUseStereoInput(boolean useStereoInput) {
        this.useStereoInput = useStereoInput;
        return this;
    }

    /**
     * Control if the output audio should be played in stereo or not.
     */
    public AudioDeviceModuleBuilder setUseStereoOutput(boolean useStereoOutput) {
        this.useStereoOutput = useStereoOutput;
        return this;
    }

    /**
     * Defaults to false when never set. The value is passed to both the custom source and the
     * recorder.
     */
    public AudioDeviceModuleBuilder setIsMainStream(boolean isMainStream) {
        this.isMainStream = isMainStream;
        return this;
    }

    /**
     * Construct an AudioDeviceModule based on the supplied arguments.
     */
    public HiCloudAudioDeviceModule createAudioDeviceModule() {
        HiCloudLog.d(TAG, "createAudioDeviceModule, inputSampleRate = " + inputSampleRate);
        // These branches only log. The effective flags reach the audio stack through the
        // WebRtcAudioRecord constructor.
        if (useHardwareNoiseSuppressor) {
            HiCloudLog.d(TAG, "HW NS will be used.");
        } else {
            if (isBuiltInNoiseSuppressorSupported()) {
                HiCloudLog.d(TAG, "Overriding default behavior; now using WebRTC NS!");
            }
            HiCloudLog.d(TAG, "HW NS will not be used.");
        }
        if (useHardwareAcousticEchoCanceler) {
            HiCloudLog.d(TAG, "HW AEC will be used.");
        } else {
            if (isBuiltInAcousticEchoCancelerSupported()) {
                HiCloudLog.d(TAG, "Overriding default behavior; now using WebRTC AEC!");
            }
            HiCloudLog.d(TAG, "HW AEC will not be used.");
        }

        // The input proxy wraps both a custom source and the platform recorder. Both get the same
        // three callbacks.
        CustomAudioSource customAudioSource = new CustomAudioSource(false, isMainStream);
        customAudioSource.setCallbacks(
                this.audioRecordErrorCallback,
                this.audioRecordStateCallback,
                this.samplesReadyCallback);

        // Only the platform recorder receives the hardware AEC and NS choices.
        WebRtcAudioRecord recorder = new WebRtcAudioRecord(
                audioManager, isMainStream, audioSource, audioFormat,
                useHardwareAcousticEchoCanceler, useHardwareNoiseSuppressor);
        recorder.setCallbacks(
                audioRecordErrorCallback,
                audioRecordStateCallback,
                samplesReadyCallback);

        AudioInputProxy audioInput =
                new AudioInputProxy(inputSampleRate, useStereoInput, customAudioSource, recorder);

        AudioTrackCustom renderCustom = new AudioTrackCustom(false);

        // The track error and state callbacks go only to the platform player, not to the custom
        // renderer.
        WebRtcAudioTrack player = new WebRtcAudioTrack(
                audioManager,
                audioTrackErrorCallback,
                audioTrackStateCallback
        );

        AudioOutputProxy audioOutput =
                new AudioOutputProxy(outputSampleRate, useStereoOutput, renderCustom, player);

        return new HiCloudAudioDeviceModule(audioInput, audioOutput);

    }

    /**
     * Static, so support can be checked before a builder exists.
     */
    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return WebRtcAudioEffects.isAcousticEchoCancelerSupported();
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return WebRtcAudioEffects.isNoiseSuppressorSupported();
    }

}
