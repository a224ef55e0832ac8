/*
 * Abstract base for microphone capture backends. It keeps the rate and channels set by
 * initRecording, sizes 10 ms buffers from them, and forwards start/stop states and speech samples
 * to optional callbacks. Subclasses implement startRecording and stopRecording. They use the read
 * buffer, the 16 kHz mono speech buffer, the mute flag and the native handle. Callbacks and the
 * native handle are set first, initRecording runs before startRecording, and dispose drops the
 * callbacks.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import android.media.AudioFormat;

import androidx.annotation.Nullable;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * AudioInput is responsible for recording microphones.
 */
public abstract class AudioInput {
    protected final String TAG = getClass().getSimpleName();
    // Default audio data format is PCM 16 bit per sample.
    // Guaranteed to be supported by all devices.
    public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Speech buffers are always 16 kHz mono whatever the capture format: 16000 / 100 gives 160
     * frames, or 320 bytes at 16-bit.
     */
    protected static final int SPEECH_RECOGNIZE_SAMPLE_RATE = 16000;

    protected static final int SPEECH_RECOGNIZE_CHANNEL = 1;
    // Requested size of each recorded buffer provided to the client.
    protected static final int CALLBACK_BUFFER_SIZE_MS = 10;
    // Average number of callbacks per second.
    protected static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
    // We ask for a native buffer size of BUFFER_SIZE_FACTOR * (minimum required
    // buffer size). The extra space is allocated to guard against glitches under
    // high load.
    protected static final int BUFFER_SIZE_FACTOR = 4;


    /**
     * Opaque handle stored through setNativeObject for subclasses.
     */
    protected long nativeObject;

    /**
     * Passed to the state callbacks as is; notifySpeechBufferPrepared passes its negation.
     */
    protected final boolean isMainStream;
    protected int sampleRate;
    protected int channels;
    protected int audioFormat = DEFAULT_AUDIO_FORMAT;
    protected ByteBuffer emptyBytes;

    /**
     * Only toggled here through enableSpeechDataCapture.
     */
    protected boolean enableSpeechCapture = false;
    private ByteBuffer mono16KHzbyteBuffer;

    // 0 表示启动，1 表示停止
    protected static final int AUDIO_RECORD_START = 0;
    protected static final int AUDIO_RECORD_STOP = 1;
    protected static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;

    /**
     * Without an argument the input counts as the main stream.
     */
    public AudioInput() {
        this.isMainStream = true;
    }

    public AudioInput(boolean isMainStream) {
        this.isMainStream = isMainStream;
    }

    /**
     * The callbacks may be null at any time; users copy the field to a local first, so a
     * concurrent dispose cannot null it between check and call.
     */
    @Nullable
    protected AudioRecordErrorCallback errorCallback;
    @Nullable
    protected AudioRecordStateCallback stateCallback;
    @Nullable
    protected SamplesReadyCallback audioSamplesReadyCallback;


    void setCallbacks(@Nullable AudioRecordErrorCallback errorCallback,
                      @Nullable AudioRecordStateCallback stateCallback,
                      @Nullable SamplesReadyCallback audioSamplesReadyCallback) {
        this.errorCallback = errorCallback;
        this.stateCallback = stateCallback;
        this.audioSamplesReadyCallback = audioSamplesReadyCallback;
    }

    void setNativeObject(long nativeObject) {
        this.nativeObject = nativeObject;
    }

    /**
     * Returns frames per 10 ms buffer; at 48000 Hz stereo 16-bit that is 480 frames, and the read
     * buffer is 2 * 2 * 480 = 1920 bytes.
     */
    int initRecording(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Allocated on the first call, after releaseSpeechRecognizeBuffer, or when the read
        // buffer size changes. Its size follows the rate and channels of that call.
        if (emptyBytes == null || emptyBytes.capacity() != getReadBufferSize()) {
            // Direct allocation required for JNI interface.
            emptyBytes = ByteBuffer.allocateDirect(getReadBufferSize());
        }
        HiCloudLog.d(TAG, "initRecording, ar:" + sampleRate + " ch:" + channels);
        return getFramesPerBuffer();
    }

    /**
     * 100 的含义是 10毫秒对应一个Buffer，
     * 所以，1秒周期的采样率 除以 10毫秒
     */
    int getFramesPerBuffer() {
        // Integer division drops any remainder: 48000 gives 480, while 22050 gives 220, not 220.5.
        return sampleRate / BUFFERS_PER_SECOND;
    }

    int getReadBufferSize() {
        return channels * getBytesPerSample(audioFormat) * getFramesPerBuffer();
    }

    /**
     * Allocated once and reused until releaseSpeechRecognizeBuffer; its size depends only on
     * audioFormat, not on the capture rate.
     */
    public ByteBuffer getSpeechRecognizeBuffer() {
        if (mono16KHzbyteBuffer == null) {
            final int framePerBuffer = SPEECH_RECOGNIZE_SAMPLE_RATE / BUFFERS_PER_SECOND;
            int byteBufferSize = framePerBuffer * SPEECH_RECOGNIZE_CHANNEL * getBytesPerSample(audioFormat);
            mono16KHzbyteBuffer = ByteBuffer.allocateDirect(byteBufferSize);
        }
        return mono16KHzbyteBuffer;
    }

    public void releaseSpeechRecognizeBuffer() {
        // The cast to Buffer makes the call bind to Buffer.clear, which exists on every Java
        // runtime. Nulling emptyBytes as well makes the next initRecording allocate a fresh read
        // buffer.
        if (mono16KHzbyteBuffer != null) {
            ((Buffer) mono16KHzbyteBuffer).clear();
            mono16KHzbyteBuffer = null;
        }
        emptyBytes = null;
    }

    void enableSpeechDataCapture(boolean enable) {
        HiCloudLog.d(TAG, "enableSpeechDataCapture:" + enable);
        this.enableSpeechCapture = enable;
    }

    void setMicrophoneMute(boolean mute) {
        this.microphoneMute = mute;
    }

    /**
     * Volatile so a value written by setMicrophoneMute is seen by other threads without locking.
     */
    protected volatile boolean microphoneMute;


    /**
     * IEC 61937 data is carried in 16-bit words, hence 2 bytes; any unlisted format throws instead
     * of returning a wrong size.
     */
    static int getBytesPerSample(int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_DEFAULT:
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            case AudioFormat.ENCODING_IEC61937:
                return 2;
            default:
                throw new IllegalArgumentException("Bad audio format " + audioFormat);
        }
    }

    abstract boolean startRecording();

    abstract boolean stopRecording();

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * The base class reports no built-in effect; a subclass may override this.
     */
    boolean isAcousticEchoCancelerSupported() {
        return false;
    }

    boolean isNoiseSuppressorSupported() {
        return false;
    }


    /**
     * Only 0 and 1 reach the callback; other values are logged as errors, and nothing happens when
     * no callback is set.
     */
    protected void doAudioRecordStateCallback(int audioState) {
        HiCloudLog.d(TAG, "doAudioRecordStateCallback: " + audioStateToString(audioState));
        AudioRecordStateCallback callback = this.stateCallback;
        if (callback != null) {
            if (audioState == AUDIO_RECORD_START) {
                callback.onWebRtcAudioRecordStart(isMainStream, sampleRate, channels);
            } else if (audioState == AUDIO_RECORD_STOP) {
                callback.onWebRtcAudioRecordStop(isMainStream);
            } else {
                HiCloudLog.e(TAG, "Invalid audio state");
            }
        }
    }

    private static String audioStateToString(int state) {
        switch (state) {
            case 0:
                return "START";
            case 1:
                return "STOP";
            default:
                return "INVALID";
        }
    }

    /**
     * Describes the buffer as 16 kHz mono samples in the current audioFormat before handing it to
     * the callback.
     */
    protected void notifySpeechBufferPrepared(ByteBuffer buffer) {
        SamplesReadyCallback callback = this.audioSamplesReadyCallback;
        if (callback != null) {
            final AudioSamples audioSamples = new AudioSamples(
                    audioFormat,
                    SPEECH_RECOGNIZE_CHANNEL,
                    SPEECH_RECOGNIZE_SAMPLE_RATE,
                    buffer,
                    getBytesPerSample(audioFormat)
            );

            callback.onWebRtcAudioRecordSamplesReady(audioSamples, !isMainStream);
        }
    }

    /**
     * Drops only the callbacks; recording is not stopped here and the buffers are kept.
     */
    public void dispose() {
        HiCloudLog.d(TAG, "dispose");
        errorCallback = null;
        stateCallback = null;
        audioSamplesReadyCallback = null;
    }
}
