// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video source. Its capturer observer hands state and frames to the video processor when one is set, and
 * the processor's output (or, without one, the captured frames) goes to the source's tracks.
 */
public class VideoSource extends MediaSource {
    final boolean isScreencast;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onFrameCaptured(frame);
            } else {
                deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public void setVideoProcessor(VideoProcessor processor) {
        VideoProcessor old = videoProcessor;
        if (old != null) {
            old.setSink(null);
        }
        videoProcessor = processor;
        if (processor != null) {
            processor.setSink(this::deliver);
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    private void deliver(VideoFrame frame) {
        if (disposed) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }

    @Override
    public void dispose() {
        setVideoProcessor(null);
        super.dispose();
    }
}
