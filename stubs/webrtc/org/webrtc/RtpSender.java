// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Sends one track of a kind for a stream id; it keeps its track and parameters, and reports the level of the
 * audio it sends to its audio level observer every interval.
 */
public class RtpSender {
    final String kind;
    final String streamId;
    final long ssrc = ThreadLocalRandom.current().nextLong(1, 1L << 32);
    PeerConnection owner;
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    private final AudioLevelReporter audioLevelReporter = new AudioLevelReporter();

    RtpSender(String kind, String streamId) {
        this.kind = kind;
        this.streamId = streamId;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    /** A copy; changes take effect through setParameters. */
    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    /** Refused when the encoding count differs from the sender's. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = parameters.copy();
        return true;
    }

    /** The offer sets the layer count; encodings that stay keep their values. */
    synchronized void setEncodingCount(int count) {
        while (parameters.encodings.size() < count) {
            parameters.encodings.add(new RtpParameters.Encoding());
        }
        while (parameters.encodings.size() > count) {
            parameters.encodings.remove(parameters.encodings.size() - 1);
        }
    }

    synchronized int encodingCount() {
        return parameters.encodings.size();
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        if (owner != null) {
            owner.syncAudioDevice();
        }
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setAudioLevelObserver(AudioLevelObserver observer, int intervalMs) {
        audioLevelReporter.setObserver(observer, intervalMs);
    }

    /** An audio block of durationMs with the given peak was sent: its level goes to the observer every interval. */
    void onAudioLevel(int peak, int durationMs) {
        audioLevelReporter.onAudioLevel(peak, durationMs);
    }
}
