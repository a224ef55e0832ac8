/*
 * Checks the recorder on Robolectric's ShadowAudioRecord: a successful start delivers 10 ms blocks
 * and reports start and stop, and a sample rate AudioRecord refuses reports only an init error.
 * newRecord builds a recorder whose error and state callbacks write lines into events, and whose
 * volume callback queues each block into blocks for the test thread to take.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WebRtcAudioRecordTest {

    /**
     * Lines such as "start true 48000 2" or "initError true", in the order the callbacks fire.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A blocking queue, so the test thread can wait on blocks the recording thread hands over.
     */
    private final BlockingQueue<AudioSamples> blocks = new LinkedBlockingQueue<>();

    private WebRtcAudioRecord newRecord() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        WebRtcAudioRecord record = new WebRtcAudioRecord(audioManager, true,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioFormat.ENCODING_PCM_16BIT, false, false);
        // The samples-ready callback is left empty; blocks are taken from the volume callback
        // instead.
        record.setCallbacks(new AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(boolean isFromMainStream, String errorMessage) {
                events.add("initError " + isFromMainStream);
            }

            @Override
            public void onWebRtcAudioRecordStartError(boolean isFromMainStream, AudioRecordStartErrorCode errorCode,
                                                      String errorMessage) {
                events.add("startError " + isFromMainStream);
            }

            @Override
            public void onWebRtcAudioRecordError(boolean isFromMainStream, String errorMessage) {
                events.add("error " + isFromMainStream);
            }
        }, new AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart(boolean isFromMainStream, int sampleRate, int channel) {
                events.add("start " + isFromMainStream + " " + sampleRate + " " + channel);
            }

            @Override
            public void onWebRtcAudioRecordStop(boolean isFromMainStream) {
                events.add("stop " + isFromMainStream);
            }
        }, new SamplesReadyCallback() {
            @Override
            public void onWebRtcAudioRecordSamplesReady(AudioSamples samples, boolean isHasAudio) {
            }

            @Override
            public void onNotifyLocalAudioVolume(AudioSamples samples, boolean isHasAudio) {
                blocks.add(samples);
            }
        });
        return record;
    }

    @Test
    public void recordingDeliversTenMillisecondBlocksBetweenStartAndStop() throws Exception {
        // The microphone gives samples of 0x0707.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        WebRtcAudioRecord record = newRecord();
        // 48000 Hz, 2 channels, set up before startRecording.
        record.initRecording(48000, 2);

        assertTrue(record.startRecording());
        for (int i = 0; i < 3; i++) {
            AudioSamples block = blocks.poll(5, TimeUnit.SECONDS);
            // A 10 ms block at 48000 Hz stereo 16-bit is 480 frames x 2 channels x 2 bytes = 1920
            // bytes.
            assertEquals(48000 / 100 * 2 * 2, block.getData().capacity());
            assertEquals(7, block.getData().get(0));
        }
        assertTrue(record.stopRecording());

        // Exactly one start and one stop and no error line, in that order.
        assertEquals(Arrays.asList("start true 48000 2", "stop true"), events);
    }

    @Test
    public void aRecorderThatCannotBeBuiltReportsAnInitError() {
        WebRtcAudioRecord record = newRecord();
        // AudioRecord accepts 4000 Hz and up.
        record.initRecording(1000, 1);

        assertFalse(record.startRecording());

        // Only the init error is reported; the failed start adds no startError line.
        assertEquals(Arrays.asList("initError true"), events);
    }
}
