/*
 * Plays native audio through an android.media.AudioTrack. initPlayout builds the track;
 * startPlayout starts it along with a thread that repeatedly pulls a block from native and writes
 * it blocking; stopPlayout ends that thread before it stops and releases the track. The stream
 * type set by setStreamType decides both the track's audio attributes and which system volume the
 * volume methods read and set. The lifecycle methods take the object lock, while the playout
 * thread reads the volatile keepAlive instead.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.nio.ByteBuffer;

/**
 * The default speaker: android.media.AudioTrack fed on a thread of its own with 10 ms blocks pulled
 * from native, silence while muted. Its buffer holds at least the playout latency.
 */
public class WebRtcAudioTrack extends AudioOutput {

    private static final long THREAD_JOIN_TIMEOUT_MS = 2000;

    private final String TAG = getClass().getSimpleName();

    private final AudioManager audioManager;
    /**
     * Cleared by dispose; each use first reads it into a local, so a clear cannot null it between
     * the check and the call.
     */
    private AudioTrackErrorCallback errorCallback;
    private AudioTrackStateCallback stateCallback;
    // a_pst: 0 voice call, 3 music. Takes effect at the next initPlayout.
    private int streamType = AudioManager.STREAM_VOICE_CALL;

    private AudioTrack audioTrack;
    private Thread audioThread;
    private volatile boolean keepAlive;

    WebRtcAudioTrack(AudioManager audioManager, AudioTrackErrorCallback errorCallback,
                     AudioTrackStateCallback stateCallback) {
        this.audioManager = audioManager;
        this.errorCallback = errorCallback;
        this.stateCallback = stateCallback;
    }

    void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Size of the AudioTrack buffer for the current latency, at least the system minimum. 0 when
     * the system refuses the format.
     */
    int getOutputBufferSize(int sampleRate, int channels) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig(channels),
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            return 0;
        }
        // Latency counts in milliseconds: at 48000 Hz stereo with 2 bytes per sample and a latency
        // of 100, this gives 2 * 2 * 48 * 100 = 19200 bytes. The rate is cut to whole samples per
        // millisecond, so 44100 Hz counts as 44.
        int latencySize = channels * (BITS_PER_SAMPLE / 8) * (sampleRate / 1000) * getLatency();
        return Math.max(minBufferSize, latencySize);
    }

    @Override
    synchronized boolean initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
        super.initPlayout(sampleRate, channels, bufferSizeFactor);
        // A repeated initPlayout drops the previous track first, so only one track is ever held.
        releaseAudioTrack();
        // The factor scales the size after the minimum is taken; a factor of 0 gives 0, and init
        // fails.
        int bufferSize = (int) (getOutputBufferSize(sampleRate, channels) * bufferSizeFactor);
        if (bufferSize <= 0) {
            reportInitError("AudioTrack.getMinBufferSize failed for " + sampleRate + " Hz");
            return false;
        }
        try {
            // Session id generation asks the system for a new audio session for this track.
            audioTrack = new AudioTrack(
                    new AudioAttributes.Builder().setLegacyStreamType(streamType).build(),
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig(channels))
                            .build(),
                    bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            reportInitError("AudioTrack ctor error: " + e.getMessage());
            return false;
        }
        // A constructed track can still be uninitialized; it is then released and init fails.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            reportInitError("AudioTrack not initialized");
            releaseAudioTrack();
            return false;
        }
        return true;
    }

    @Override
    synchronized boolean startPlayout() {
        HiCloudLog.d(TAG, "startPlayout");
        // A running thread means playout has already started, so the call only reports success.
        if (audioThread != null) {
            return true;
        }
        // startPlayout needs a track from a successful initPlayout; each failure below releases
        // that track, so a new initPlayout is needed before retrying.
        if (audioTrack == null) {
            reportStartError(AudioTrackStartErrorCode.AUDIO_TRACK_START_STATE_MISMATCH, "playout not initialized");
            return false;
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            reportStartError(AudioTrackStartErrorCode.AUDIO_TRACK_START_EXCEPTION,
                    "AudioTrack.play failed: " + e.getMessage());
            releaseAudioTrack();
            return false;
        }
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            reportStartError(AudioTrackStartErrorCode.AUDIO_TRACK_START_STATE_MISMATCH,
                    "AudioTrack.play failed, state " + audioTrack.getPlayState());
            releaseAudioTrack();
            return false;
        }
        final AudioTrack track = audioTrack;
        // The silence buffer's capacity sets the block size the thread writes; both references are
        // captured so the thread keeps them after the fields change.
        final ByteBuffer silence = emptyBytes;
        keepAlive = true;
        audioThread = new Thread(() -> playout(track, silence), TAG);
        audioThread.start();
        AudioTrackStateCallback callback = stateCallback;
        if (callback != null) {
            callback.onWebRtcAudioTrackStart();
        }
        return true;
    }

    @Override
    synchronized boolean stopPlayout() {
        HiCloudLog.d(TAG, "stopPlayout");
        // Without a thread, only a track left by initPlayout is released, and no stop callback is
        // sent.
        if (audioThread == null) {
            releaseAudioTrack();
            return true;
        }
        // The thread is ended before the track is stopped; the join gives up after
        // THREAD_JOIN_TIMEOUT_MS.
        keepAlive = false;
        try {
            audioThread.join(THREAD_JOIN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioThread = null;
        try {
            // A failing stop is only logged; the track is released either way.
            audioTrack.stop();
        } catch (IllegalStateException e) {
            HiCloudLog.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
        }
        releaseAudioTrack();
        AudioTrackStateCallback callback = stateCallback;
        if (callback != null) {
            callback.onWebRtcAudioTrackStop();
        }
        return true;
    }

    void dispose() {
        HiCloudLog.d(TAG, "dispose");
        // Stops first, so the stop callback can still be sent before the callbacks are dropped.
        stopPlayout();
        errorCallback = null;
        stateCallback = null;
    }

    @Override
    int GetPlayoutUnderrunCount() {
        AudioTrack track = audioTrack;
        // -1 when no track exists, whether before initPlayout or after stopPlayout.
        return track == null ? -1 : track.getUnderrunCount();
    }

    @Override
    int getStreamMaxVolume() {
        return audioManager.getStreamMaxVolume(streamType);
    }

    @Override
    boolean setStreamVolume(int volume) {
        // Devices with fixed volume refuse the change; flags of 0 set the level without showing
        // volume UI or playing a sound.
        if (audioManager.isVolumeFixed()) {
            return false;
        }
        audioManager.setStreamVolume(streamType, volume, 0);
        return true;
    }

    @Override
    int getStreamVolume() {
        return audioManager.getStreamVolume(streamType);
    }

    private static int channelConfig(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void playout(AudioTrack track, ByteBuffer silence) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        HiCloudLog.d(TAG, "playout thread" + WebRtcAudioUtils.getThreadInfo());
        final int size = silence.capacity();
        final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        while (keepAlive) {
            buffer.clear();
            // Native fills the block only while it is attached.
            if (nativeAudioTrack != 0) {
                nativeGetPlayoutData(nativeAudioTrack, buffer);
            }
            ByteBuffer block = speakerMute ? silence : buffer;
            // write reads from the buffer's position, so the position is reset to send the whole
            // block, silence included.
            block.position(0);
            // WRITE_BLOCKING waits for room in the track's buffer, which paces the loop at the
            // playout rate.
            int written = track.write(block, size, AudioTrack.WRITE_BLOCKING);
            // Any short write is reported, but only a negative error code ends the thread.
            if (written != size) {
                HiCloudLog.e(TAG, "AudioTrack.write failed: " + written);
                AudioTrackErrorCallback callback = errorCallback;
                if (callback != null) {
                    callback.onWebRtcAudioTrackError("AudioTrack.write failed: " + written);
                }
                if (written < 0) {
                    break;
                }
            }
        }
    }

    private void reportInitError(String message) {
        HiCloudLog.e(TAG, message);
        AudioTrackErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onWebRtcAudioTrackInitError(message);
        }
    }

    private void reportStartError(AudioTrackStartErrorCode code, String message) {
        HiCloudLog.e(TAG, message);
        AudioTrackErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onWebRtcAudioTrackStartError(code, message);
        }
    }

    // Fills the buffer with one block of playout PCM from native.
    private native void nativeGetPlayoutData(long nativeAudioTrack, ByteBuffer byteBuffer);
}
