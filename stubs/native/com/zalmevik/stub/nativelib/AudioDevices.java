/*
 * Stands in for the device's microphone and speaker, on Robolectric's AudioRecord and AudioTrack
 * shadows, which give and take PCM at once: here the microphone gives silence and the speaker takes
 * each write, both in the time the audio lasts, so capture and playout threads run in real time.
 * The audio device module installs them; a test that wants other microphone data sets its own
 * ShadowAudioRecord source after that.
 */
package com.zalmevik.stub.nativelib;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public final class AudioDevices {

    private static final ThreadLocal<RealTime> SPEAKER_CLOCK = ThreadLocal.withInitial(RealTime::new);
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER =
            (track, data, format) -> SPEAKER_CLOCK.get().advance(data.length, format);

    private AudioDevices() {
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(Microphone::new);
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
    }

    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final RealTime clock = new RealTime();
        private final AudioFormat format;

        Microphone(AudioRecord record) {
            format = record.getFormat();
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            Arrays.fill(data, offset, offset + size, (byte) 0);
            clock.advance(size, format);
            return size;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            int count = Math.min(size, buffer.remaining());
            for (int i = 0; i < count; i++) {
                buffer.put(buffer.position() + i, (byte) 0);
            }
            clock.advance(count, format);
            return count;
        }
    }

    /**
     * Holds its thread until the audio handed through it so far has had time to play.
     */
    private static final class RealTime {
        private static final long RESYNC_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
        private long start;
        private long audioNanos;

        void advance(int bytes, AudioFormat format) {
            long now = System.nanoTime();
            // A clock left behind (first use, or a pause) starts over from now.
            if (audioNanos == 0 || now - start - audioNanos > RESYNC_NANOS) {
                start = now;
                audioNanos = 0;
            }
            long frames = bytes / Math.max(1, format.getFrameSizeInBytes());
            audioNanos += TimeUnit.SECONDS.toNanos(frames) / Math.max(1, format.getSampleRate());
            long wait = start + audioNanos - now;
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            }
        }
    }
}
