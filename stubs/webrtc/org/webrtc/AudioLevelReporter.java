// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Tells an audio level observer the peak of the audio blocks of each interval. */
class AudioLevelReporter {
    private AudioLevelObserver observer;
    private int intervalMs;
    private long msSinceReport;
    private int peakSinceReport;

    synchronized void setObserver(AudioLevelObserver observer, int intervalMs) {
        this.observer = observer;
        this.intervalMs = intervalMs;
        msSinceReport = 0;
        peakSinceReport = 0;
    }

    /** An audio block of durationMs with the given peak passed. */
    void onAudioLevel(int peak, int durationMs) {
        AudioLevelObserver report = null;
        int level = 0;
        synchronized (this) {
            if (observer == null || intervalMs <= 0) {
                return;
            }
            peakSinceReport = Math.max(peakSinceReport, peak);
            msSinceReport += durationMs;
            if (msSinceReport >= intervalMs) {
                report = observer;
                level = peakSinceReport;
                msSinceReport = 0;
                peakSinceReport = 0;
            }
        }
        if (report != null) {
            report.onAudioLevelReport(level);
        }
    }
}
