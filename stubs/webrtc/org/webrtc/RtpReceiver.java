// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Receives one remote track. While its stream is enabled the connection's media pump counts a packet per
 * frame or audio block; the first one is reported to its observer, and the audio level of the blocks to its
 * audio level observer every interval.
 */
public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    final long ssrc = ThreadLocalRandom.current().nextLong(1, 1L << 32);
    volatile boolean streamEnabled = true;
    private volatile Observer observer;
    private final AudioLevelReporter audioLevelReporter = new AudioLevelReporter();
    long packets;
    long bytes;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void enableStream(boolean enable) {
        streamEnabled = enable;
    }

    public void setAudioLevelObserver(AudioLevelObserver observer, int intervalMs) {
        audioLevelReporter.setObserver(observer, intervalMs);
    }

    /** One packet of byteCount bytes arrived. */
    void onPacket(int byteCount) {
        boolean first;
        synchronized (this) {
            first = packets++ == 0;
            bytes += byteCount;
        }
        Observer current = observer;
        if (first && current != null) {
            current.onFirstPacketReceived(track instanceof VideoTrack
                    ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
        }
    }

    /** An audio block of durationMs with the given peak was played. */
    void onAudioLevel(int peak, int durationMs) {
        audioLevelReporter.onAudioLevel(peak, durationMs);
    }
}
