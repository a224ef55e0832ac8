/*
 * Captures audio from an android.media.AudioRecord, or from the device's playback when a media
 * projection is enabled, and fans each block out to native, the volume callback and the speech
 * callback. Two owners share one capture: native through startRecording and stopRecording, and the
 * app through openMicrophone and closeMicrophone; each owner's flag keeps the capture alive while
 * the other stops. startCapture builds the AudioRecord, enables the hardware effects and starts
 * the thread; stopCapture ends the thread before it stops and releases the record. Start, stop,
 * open, close and dispose take the object lock, while the capture thread reads the volatile flags
 * instead.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.engine.device.HiCloudMediaProjectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The default microphone: android.media.AudioRecord read on a thread of its own in 10 ms blocks.
 * While native has started recording, each block goes to native, silence while muted. A
 * main-stream block also goes to SamplesReadyCallback.onNotifyLocalAudioVolume, flagged when it
 * is all silence; with speech capture on, a 16 kHz mono copy goes to the speech callback.
 * openMicrophone captures for the volume alone, without native recording.
 */
public class WebRtcAudioRecord extends AudioInput {

    private final boolean useHwAec;
    private final boolean useHwNs;
    /**
     * Volatile because the setter takes no lock; a new value is only used when startCapture builds
     * the next AudioRecord.
     */
    private volatile int audioSource;
    // a_cbb: read straight into the direct buffer instead of through a byte array.
    private volatile boolean captureToBuffer;
    private HiCloudMediaProjectionManager mediaProjectionManager;

    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private Thread audioThread;
    /**
     * Cleared to end the capture loop; it is checked once per block, so the thread exits after its
     * current read returns.
     */
    private volatile boolean keepAlive;
    // Set between native's startRecording and stopRecording.
    private volatile boolean recording;
    /**
     * Set between openMicrophone and closeMicrophone; while it is set, stopRecording keeps the
     * capture running.
     */
    private boolean microphoneOpened;

    // Capture needs nothing of the AudioManager; the parameter is the builder's.
    WebRtcAudioRecord(AudioManager audioManager, boolean isMainStream, int audioSource, int audioFormat,
                      boolean useHwAec, boolean useHwNs) {
        super(isMainStream);
        this.audioSource = audioSource;
        this.audioFormat = audioFormat;
        this.useHwAec = useHwAec;
        this.useHwNs = useHwNs;
    }

    // Takes effect at the next start.
    void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    void setCaptureToBuffer(boolean captureToBuffer) {
        this.captureToBuffer = captureToBuffer;
    }

    // With an enabled projection, capture records the device's playback instead of the microphone.
    synchronized void setMediaProjectionManager(HiCloudMediaProjectionManager mediaProjectionManager) {
        this.mediaProjectionManager = mediaProjectionManager;
    }

    @Override
    boolean isAcousticEchoCancelerSupported() {
        // Each effect needs both the constructor flag and the platform's support; enableEffects
        // uses these same checks.
        return useHwAec && WebRtcAudioEffects.isAcousticEchoCancelerSupported();
    }

    @Override
    boolean isNoiseSuppressorSupported() {
        return useHwNs && WebRtcAudioEffects.isNoiseSuppressorSupported();
    }

    /**
     * Size of the AudioRecord buffer: BUFFER_SIZE_FACTOR times the system minimum, at least one
     * 10 ms block. 0 when the system refuses the format.
     */
    int getInputBufferSize(int sampleRate, int channels) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig(channels), audioFormat);
        if (minBufferSize <= 0) {
            return 0;
        }
        // Example: a 10 ms block of 16-bit stereo at 48000 Hz is 2 * 2 * 480 = 1920 bytes, which
        // is the floor whenever the scaled system minimum is smaller.
        int blockSize = channels * getBytesPerSample(audioFormat) * (sampleRate / BUFFERS_PER_SECOND);
        return Math.max(BUFFER_SIZE_FACTOR * minBufferSize, blockSize);
    }

    @Override
    synchronized boolean startRecording() {
        HiCloudLog.d(TAG, "startRecording, ar:" + sampleRate + " ch:" + channels);
        // Repeated calls while native records change nothing and report success.
        if (recording) {
            return true;
        }
        // A capture opened by openMicrophone is restarted with the rate and channels native set.
        stopCapture();
        if (!startCapture()) {
            return false;
        }
        // Set only once capture is running; the thread forwards to native from the first block
        // that sees this flag set.
        recording = true;
        doAudioRecordStateCallback(AUDIO_RECORD_START);
        return true;
    }

    @Override
    synchronized boolean stopRecording() {
        HiCloudLog.d(TAG, "stopRecording");
        if (recording) {
            recording = false;
            doAudioRecordStateCallback(AUDIO_RECORD_STOP);
        }
        // A microphone opened by the app keeps the capture, and with it the volume callback,
        // running after native stops.
        if (!microphoneOpened) {
            stopCapture();
        }
        releaseSpeechRecognizeBuffer();
        return true;
    }

    synchronized void openMicrophone(int sampleRate, int channels) {
        HiCloudLog.d(TAG, "openMicrophone, ar:" + sampleRate + " ch:" + channels);
        microphoneOpened = true;
        // When a capture already runs for native, only the flag is set, and the capture keeps
        // native's rate and channels.
        if (audioThread == null) {
            initRecording(sampleRate, channels);
            startCapture();
        }
    }

    synchronized void closeMicrophone() {
        HiCloudLog.d(TAG, "closeMicrophone");
        microphoneOpened = false;
        // While native records, the capture stays up and only the app's claim is dropped.
        if (!recording) {
            stopCapture();
        }
    }

    @Override
    public void dispose() {
        // Both claims are cleared so that stopCapture runs whatever state the object was in;
        // super.dispose runs after the lock is released.
        synchronized (this) {
            recording = false;
            microphoneOpened = false;
            stopCapture();
        }
        super.dispose();
    }

    private static int channelConfig(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

    private boolean startCapture() {
        // Each failure below is reported through the error callback and returns false without
        // starting a thread.
        final int bufferSize = getInputBufferSize(sampleRate, channels);
        if (bufferSize <= 0) {
            reportInitError("AudioRecord.getMinBufferSize failed for " + sampleRate + " Hz");
            return false;
        }
        try {
            audioRecord = createAudioRecord(bufferSize);
        } catch (IllegalArgumentException | UnsupportedOperationException | SecurityException e) {
            reportInitError("AudioRecord ctor error: " + e.getMessage());
            return false;
        }
        // An AudioRecord can be constructed yet be unusable, so its state is checked before
        // startRecording.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            reportInitError("AudioRecord not initialized, source " + audioSource);
            releaseAudioRecord();
            return false;
        }
        // The effects are bound to this record's session and are released with it in
        // releaseAudioRecord.
        enableEffects(audioRecord.getAudioSessionId());
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            reportStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION,
                    "AudioRecord.startRecording failed: " + e.getMessage());
            releaseAudioRecord();
            return false;
        }
        // startRecording can return without throwing yet leave the record stopped, so the state is
        // checked again.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            reportStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                    "AudioRecord.startRecording failed, state " + audioRecord.getRecordingState());
            releaseAudioRecord();
            return false;
        }
        final int blockSize = getReadBufferSize();
        // A direct buffer starts zero-filled, so emptyBytes is a block of silence; it is
        // reallocated only when the block size changes.
        if (emptyBytes == null || emptyBytes.capacity() != blockSize) {
            emptyBytes = ByteBuffer.allocateDirect(blockSize);
        }
        // The thread gets its own references, so stopCapture nulling the fields does not reach a
        // loop that is still finishing its last read.
        final AudioRecord record = audioRecord;
        final ByteBuffer silence = emptyBytes;
        keepAlive = true;
        audioThread = new Thread(() -> capture(record, silence), TAG);
        audioThread.start();
        return true;
    }

    private AudioRecord createAudioRecord(int bufferSize) {
        HiCloudMediaProjectionManager projection = mediaProjectionManager;
        // Playback capture needs Android 10 (API 29); on older releases, or with no enabled
        // projection, the microphone source is used. Only the media, game and unknown usages are
        // captured.
        if (projection != null && projection.enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection.getMediaProjection())
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            return new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(config)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig(channels))
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .build();
        }
        return new AudioRecord(audioSource, sampleRate, channelConfig(channels), audioFormat, bufferSize);
    }

    private void enableEffects(int sessionId) {
        if (isAcousticEchoCancelerSupported()) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            // create returns null when the effect cannot be made for this session, and capture
            // then runs without it.
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        if (isNoiseSuppressorSupported()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
    }

    private void stopCapture() {
        if (audioThread != null) {
            // The thread is ended before the record is stopped and released; the join waits at
            // most AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS and then goes on.
            keepAlive = false;
            try {
                audioThread.join(AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
        if (audioRecord != null) {
            try {
                // A failing stop is only logged; the record is released either way.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                HiCloudLog.e(TAG, "AudioRecord.stop failed: " + e.getMessage());
            }
            releaseAudioRecord();
        }
    }

    private void releaseAudioRecord() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        // Callers reach this only with audioRecord set.
        audioRecord.release();
        audioRecord = null;
    }

    private void capture(AudioRecord record, ByteBuffer silence) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        HiCloudLog.d(TAG, "capture thread" + WebRtcAudioUtils.getThreadInfo());
        final int size = silence.capacity();
        final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        final byte[] array = new byte[size];
        while (keepAlive) {
            buffer.clear();
            int read;
            // captureToBuffer is read for each block, so switching it applies from the next read.
            if (captureToBuffer) {
                read = record.read(buffer, size);
            } else {
                read = record.read(array, 0, size);
                // Copies the bytes read into the direct buffer, which is what native and the
                // callbacks receive.
                buffer.put(array);
            }
            // A short read skips the block, while a negative code is an error that is reported and
            // ends the loop.
            if (read != size) {
                HiCloudLog.e(TAG, "AudioRecord.read failed: " + read);
                if (read < 0) {
                    AudioRecordErrorCallback callback = errorCallback;
                    if (callback != null) {
                        callback.onWebRtcAudioRecordError(isMainStream, "AudioRecord.read failed: " + read);
                    }
                    break;
                }
                continue;
            }
            buffer.rewind();
            // Muting replaces the block sent to native and to the speech callback with silence,
            // yet the volume callback still gets the real samples.
            ByteBuffer block = microphoneMute ? silence : buffer;
            // Blocks reach native only between startRecording and stopRecording, and only while a
            // native object is attached.
            if (recording && nativeObject != 0) {
                nativeDataIsRecorded(nativeObject, block, size);
            }
            SamplesReadyCallback callback = audioSamplesReadyCallback;
            if (callback != null && isMainStream) {
                callback.onNotifyLocalAudioVolume(new AudioSamples(audioFormat, channels, sampleRate,
                        buffer, getBytesPerSample(audioFormat)), isSilent(buffer));
            }
            // toSpeechBuffer reads 16-bit samples, so other encodings never feed the speech
            // callback.
            if (enableSpeechCapture && audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                notifySpeechBufferPrepared(toSpeechBuffer(block));
            }
        }
    }

    private static boolean isSilent(ByteBuffer block) {
        // Checks every byte up to capacity, which is the full block because the buffer is reused
        // at one size.
        for (int i = 0; i < block.capacity(); i++) {
            if (block.get(i) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mixes the block down to mono and picks the samples of 16 kHz into the speech buffer.
     */
    private ByteBuffer toSpeechBuffer(ByteBuffer block) {
        // Absolute gets and puts leave both buffers' positions untouched; samples are read and
        // written in native byte order.
        ByteBuffer src = block.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer speech = getSpeechRecognizeBuffer();
        ByteBuffer dst = speech.duplicate().order(ByteOrder.nativeOrder());
        final int frames = getFramesPerBuffer();
        final int speechFrames = dst.capacity() / 2;
        for (int i = 0; i < speechFrames; i++) {
            // Picks the nearest earlier input frame with no filtering: with 480 frames a block and
            // 160 speech samples, sample 1 takes frame 3 and sample 159 takes frame 477.
            int frame = (int) ((long) i * frames / speechFrames);
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                // Sums in an int, so adding 16-bit channels cannot overflow before the division
                // averages them.
                sum += src.getShort((frame * channels + c) * 2);
            }
            dst.putShort(i * 2, (short) (sum / channels));
        }
        return speech;
    }

    private void reportInitError(String message) {
        HiCloudLog.e(TAG, message);
        AudioRecordErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onWebRtcAudioRecordInitError(isMainStream, message);
        }
    }

    private void reportStartError(AudioRecordStartErrorCode code, String message) {
        HiCloudLog.e(TAG, message);
        AudioRecordErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onWebRtcAudioRecordStartError(isMainStream, code, message);
        }
    }

    // Hands one block of recorded PCM to native.
    private native void nativeDataIsRecorded(long nativeObject, ByteBuffer data, int size);
}
