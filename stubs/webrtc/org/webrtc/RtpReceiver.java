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
    private AudioLevelObserver audioLevelObserver;
    private int audioLevelIntervalMs;
    private long msSinceLevelReport;
    private int peakSinceLevelReport;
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

    public synchronized void setAudioLevelObserver(AudioLevelObserver observer, int intervalMs) {
        audioLevelObserver = observer;
        audioLevelIntervalMs = intervalMs;
        msSinceLevelReport = 0;
        peakSinceLevelReport = 0;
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
        AudioLevelObserver report = null;
        int level = 0;
        synchronized (this) {
            if (audioLevelObserver == null || audioLevelIntervalMs <= 0) {
                return;
            }
            peakSinceLevelReport = Math.max(peakSinceLevelReport, peak);
            msSinceLevelReport += durationMs;
            if (msSinceLevelReport >= audioLevelIntervalMs) {
                report = audioLevelObserver;
                level = peakSinceLevelReport;
                msSinceLevelReport = 0;
                peakSinceLevelReport = 0;
            }
        }
        if (report != null) {
            report.onAudioLevelReport(level);
        }
    }
}
