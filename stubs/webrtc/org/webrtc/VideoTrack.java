// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track: while enabled it passes each frame to its sinks and counts the frames, the I420 bytes and
 * the last size it passed.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;
    long frames;
    long bytes;
    int width;
    int height;
    long firstFrameTimeMs;
    long lastFrameTimeMs;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    boolean hasSinks() {
        return !sinks.isEmpty();
    }

    void deliver(VideoFrame frame) {
        if (disposed || !enabled()) {
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (frames++ == 0) {
                firstFrameTimeMs = now;
            }
            lastFrameTimeMs = now;
            width = frame.getBuffer().getWidth();
            height = frame.getBuffer().getHeight();
            bytes += (long) width * height * 3 / 2;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    /** Frames per second over the time frames have been passed. */
    synchronized double framesPerSecond() {
        long spanMs = lastFrameTimeMs - firstFrameTimeMs;
        return frames < 2 || spanMs <= 0 ? 0 : (frames - 1) * 1000.0 / spanMs;
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
    }
}
