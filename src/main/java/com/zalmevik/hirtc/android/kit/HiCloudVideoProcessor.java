/*
 * Head of the capture pipeline. While capture is running, it takes each captured frame from WebRTC
 * and hands it to processFrameAndPassDown, and processFrame sends it to the optional post-process
 * sink and then to the video sink. Processors added or removed from other threads are only queued.
 * processProcessors applies those queues on the capturing thread before each frame and at
 * processStart, so the receiver chain changes only at those points.
 */
package com.zalmevik.hirtc.android.kit;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public class HiCloudVideoProcessor extends PipedVideoProcessor implements VideoProcessor{

    private static final String TAG = "HiCloudVideoProcessor";
    /**
     * Set from the result passed to onCapturerStarted and cleared on stop; frames that arrive
     * while it is false are dropped.
     */
    private volatile boolean started = false;
    private VideoSink videoSink = null;
    /** The app's post-process callback: it gets each frame the processors have done with. */
    private volatile VideoSink postProcessSink = null;

    /**
     * Each list has its own lock. An instance already queued, judged by equals, is not queued
     * twice.
     */
    private final List<PipedVideoProcessor> removedProcessors = new ArrayList<>();
    private final List<PipedVideoProcessor> addedProcessors = new ArrayList<>();

    HiCloudVideoProcessor() {
        super(false);
    }

    public void addWorkingProcessor(PipedVideoProcessor receiver) {
        HiCloudLog.d(TAG,"addWorkingProcessor:"+receiver);

        synchronized (addedProcessors) {
            if (!addedProcessors.contains(receiver)) {
                addedProcessors.add(receiver);
            } else {
                HiCloudLog.w(TAG,"addWorkingProcessor duplicated:"+receiver);
            }
        }
    }

    public void removeWorkingProcessor(PipedVideoProcessor receiver) {
        HiCloudLog.d(TAG,"removeWorkingProcessor:"+receiver);

        synchronized (removedProcessors) {
            if (!removedProcessors.contains(receiver)) {
                removedProcessors.add(receiver);
            } else {
                HiCloudLog.w(TAG,"removeWorkingProcessor duplicated:"+receiver);
            }
        }
    }

    @Override
    public void setSink(VideoSink sink) {
        synchronized (this) {
            videoSink = sink;
        }
    }

    public void setPostProcessSink(VideoSink sink) {
        postProcessSink = sink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        HiCloudLog.d(TAG,"onCapturerStarted:"+success);
        started = success;

        onStarted();
    }

    @Override
    public void onCapturerStopped() {
        HiCloudLog.d(TAG,"onCapturerStopped");
        started = false;

        onStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        if (started) {
            // Pending changes are applied first, so this frame already sees the new chain; the
            // call also runs onStarted for every captured frame.
            processProcessors(true);

            processFrameAndPassDown(videoFrame, getFrameReceiver() != null);
        }
    }

    @Override
    public void processStart() {
        processProcessors(false);
    }

    @Override
    public void processStop() {

    }

    @Override
    public VideoFrame processFrame(VideoFrame videoFrame) {
        VideoSink postProcess = postProcessSink;
        if (postProcess != null) {
            postProcess.onFrame(videoFrame);
        }
        VideoSink sink = getVideoSink();
        if (sink != null) {
            sink.onFrame(videoFrame);
        }

        // The frame goes only to the two sinks; null is returned because no new frame is made
        // here.
        return null;
    }

    private void processProcessors(boolean bStarted) {
        synchronized (removedProcessors) {
            // Removals run before additions, and removal goes by sequence number, so a processor
            // queued in both lists is first removed and then set again.
            for (PipedVideoProcessor receiver : removedProcessors) {
                removeFrameReceiver(receiver.getSequence());
            }
            removedProcessors.clear();
        }

        synchronized (addedProcessors) {
            for (PipedVideoProcessor receiver : addedProcessors) {
                setFrameReceiver(receiver);
            }
            addedProcessors.clear();
        }

        if (bStarted) {
            onStarted();
        }
    }

    private VideoSink getVideoSink() {
        synchronized (this) {
            return videoSink;
        }
    }

    @Override
    public int getSequence() {
        return 0;
    }
}
