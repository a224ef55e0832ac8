// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An audio track: while enabled it hands the PCM blocks it plays out to its sinks and counts them. */
public class AudioTrack extends MediaStreamTrack {
    private final List<AudioSink> sinks = new CopyOnWriteArrayList<>();
    long blocks;
    long bytes;
    long samplesPerChannel;
    int sampleRate;
    // Peak of the last block, 0..32767.
    int level;

    AudioTrack(String id) {
        super(id);
    }

    public void addSink(AudioSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(AudioSink sink) {
        sinks.remove(sink);
    }

    /** 16-bit little-endian PCM. */
    void deliver(byte[] data, int sampleRate, int channels) {
        if (disposed || !enabled()) {
            return;
        }
        int peak = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)));
        }
        synchronized (this) {
            blocks++;
            bytes += data.length;
            samplesPerChannel += data.length / 2 / channels;
            this.sampleRate = sampleRate;
            level = Math.min(peak, 32767);
        }
        for (AudioSink sink : sinks) {
            sink.onData(data, 2, sampleRate, channels);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
    }
}
