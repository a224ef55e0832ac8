/*
 * Base class for one stage in a ring of video processors ordered by getSequence. A Manager stage
 * (sequence 0) heads the ring, and the last stage links back to it. Frames enter through
 * onProcessed, go through processFrame and are passed to the next stage. Start and stop travel
 * along the ring and halt when they reach the Manager. Each stage can run its work on its own
 * thread; the nextProcessor link is guarded by the stage's own monitor.
 */
package com.zalmevik.hirtc.android.kit;

import org.webrtc.VideoFrame;

public abstract class PipedVideoProcessor {
    /**
     * Uses the subclass name, so log lines and the thread name show the concrete stage.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Null when no thread was requested; all work then runs on the calling thread.
     */
    private HiCloudThreadHelper processThread ;
    private PipedVideoProcessor nextProcessor;
    /**
     * Makes processStart run once per start and stop cycle.
     */
    private boolean started;

    public PipedVideoProcessor(boolean needThread) {
        HiCloudLog.d(TAG,"constructor:"+needThread);
        if(needThread) {
            this.processThread = new HiCloudThreadHelper(TAG);
        }
    }

    /**
     * Posts to the stage's thread unless the caller is already on it, so calls made from that
     * thread run at once.
     */
    protected void executeRunnable(Runnable runnable){
        if(this.processThread!=null && !this.processThread.isCurrent()){
            this.processThread.postRunnable(runnable);
        }else{
            runnable.run();
        }
    }

    /////////////////////////////////// implemented methods ///////////////////////////////////////////////////////////////

    void setFrameReceiver(PipedVideoProcessor processor){
        HiCloudLog.d(TAG,"setFrameReceiver:"+processor+",nextProcessor:"+nextProcessor);
        synchronized (this) {
            if(processor!=null) {
                if (this.nextProcessor == null) {
                    this.nextProcessor = processor;
                    if (getSequence() == ProcessorSequence.Manager) {
                        processor.setFrameReceiver(this);
                    }
                } else if (processor.getSequence() != this.nextProcessor.getSequence() && processor.getFrameReceiver() == null) {
                    if (processor.getSequence() > this.nextProcessor.getSequence()) {
                        // insert after the current next processor
                        processor.setFrameReceiver(this.nextProcessor.getFrameReceiver());
                        this.nextProcessor.clearNextProcessor();
                        this.nextProcessor.setFrameReceiver(processor);
                    } else { // insert before the current next processor
                        processor.setFrameReceiver(this.nextProcessor);
                        this.nextProcessor = processor;
                    }
                } else {
                    HiCloudLog.d(TAG, "setFrameReceiver already set, sequence:" + processor.getSequence());
                }
            }
        }
    }

    /**
     * Walks the ring to find the stage with this sequence. In Manager, Effect, WaterMark, removing
     * 1 points the Manager at WaterMark; when the removed stage led back to the Manager, the link
     * becomes null. The removed stage is unlinked before it is stopped, so its stop does not
     * spread to the stages after it.
     */
    void removeFrameReceiver(int sequence){
        HiCloudLog.d(TAG,"removeFrameReceiver:"+sequence);
        synchronized (this) {
            if(this.nextProcessor!=null) {
                if (this.nextProcessor.getSequence() == sequence) {
                    // found it
                    PipedVideoProcessor nextProcessors = this.nextProcessor.getFrameReceiver();
                    HiCloudLog.d(TAG,"nextProcessor next:"+StringUtil.simplify(nextProcessors)+",this:"+StringUtil.simplify(this));
                    this.nextProcessor.clearNextProcessor();
                    this.nextProcessor.onStopped();
                    if (nextProcessors.getSequence() != this.getSequence()) {
                        // 后面还有东西
                        this.nextProcessor = nextProcessors;
                    } else { // 没东西了
                        this.nextProcessor = null;
                    }
                } else if (this.nextProcessor.getSequence() != ProcessorSequence.Manager) {
                    // The walk ends back at the head when the processor is not in the ring.
                    this.nextProcessor.removeFrameReceiver(sequence);
                }
            }
        }
    }

    public PipedVideoProcessor getFrameReceiver(){
        synchronized (this) {
            return nextProcessor;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void onStarted(){
        // Runs processStart if this stage is not started yet, then starts the stages after it up
        // to the Manager.
        executeRunnable(this::processStartAndPassDown);
    }

    /**
     * Frames are retained before posting because the caller may release its reference as soon as
     * this returns.
     */
    public void onProcessed(final VideoFrame frame){
        frame.retain(); // ref+1，保证以下链条上没用完时一直持有
        executeRunnable(()->{
            processFrameAndPassDown(frame,false);
            frame.release(); // ref-1 , 为0时回收
        });
    }

    /**
     * Stops the stages after this one first, then unlinks this stage and runs its own processStop.
     */
    public void onStopped(){
        executeRunnable(this::processStopAndPassDown);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void processStartAndPassDown(){
        if(!this.started) {
            this.processStart();
            this.started=true;
        }
        final PipedVideoProcessor nextProcessor = this.getFrameReceiver();
        if(nextProcessor!=null && nextProcessor.getSequence()!=ProcessorSequence.Manager) {
            nextProcessor.onStarted();
        }
    }

    private void processStopAndPassDown(){
        final PipedVideoProcessor nextProcessor = this.getFrameReceiver();
        if(nextProcessor!=null && nextProcessor.getSequence()!=ProcessorSequence.Manager) {
            nextProcessor.onStopped();
        }

        // After unlinking, a stopped chain has to be rebuilt with setFrameReceiver before frames
        // can flow again.
        this.clearNextProcessor();

        this.processStop();

        this.started=false;
    }

    private void clearNextProcessor(){
        HiCloudLog.d(TAG, "clearNextProcessor");
        synchronized (this) {
            this.nextProcessor = null;
        }
    }

    /**
     * When processFrame returns a new frame, that frame is released after passing it on; the next
     * stage keeps its own reference through onProcessed. The incoming frame is left for
     * onProcessed to release. A null result passes nothing on, and only stages other than the
     * Manager log it.
     */
    protected void processFrameAndPassDown(final VideoFrame frame, boolean returnDirectly){
        VideoFrame videoFrame;
        if(returnDirectly){
            videoFrame = frame;
        }else{
            videoFrame = processFrame(frame);
        }

        if(videoFrame!=null) {
            passFrameDown(videoFrame);
            if (videoFrame != frame) {
                videoFrame.release();
            }
        }else if(this.getSequence() != ProcessorSequence.Manager){
            HiCloudLog.w(TAG, "processFrameAndPassDown no processed frame");
        }
    }

    private void passFrameDown(final VideoFrame frame){
        final PipedVideoProcessor nextProcessor = this.getFrameReceiver();
        if(nextProcessor!=null) {
            nextProcessor.onProcessed(frame);
        }
    }

    /**
     * Disposal and quitting the thread run on the stage's own thread; after that processThread is
     * null, so later work runs on the caller thread.
     */
    public void release(){
        HiCloudLog.d(TAG, "release");
        executeRunnable(()->{
            this.dispose();
            if(processThread!=null) {
                processThread.quitRunnableThread();
                processThread = null;
            }
        });
    }

    @Override
    public String toString() {
        return StringUtil.simplify(super.toString());
    }

    /**
     * Does nothing but log; subclasses override it to free their resources.
     */
    public void dispose(){
        HiCloudLog.d(TAG, "dummy dispose");
    }

    abstract public void processStart( );
    abstract public void processStop( );
    abstract public VideoFrame processFrame(final VideoFrame frame);

    /**
     * Should return a ProcessorSequence value, which decides where the stage sits in the ring.
     */
    abstract public int getSequence();

}
