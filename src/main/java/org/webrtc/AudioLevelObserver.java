package org.webrtc;

/**
 * Interface for observing Audio Level.
 */
public interface AudioLevelObserver
{
    /**
     * Receives each reported audio level as an int.
     */
    void onAudioLevelReport(int audioLevel);
}
