/*
 * Plays video files from disk as a capture source, looping over one file or cycling through
 * several. The constructor and addCapturedFile collect file paths, and startInternal opens the
 * next path with a MediaExtractor, picks its first video track and starts the decoder with this
 * object as its callback. Decoder callbacks then drive the flow: onInputData copies the next
 * sample into a codec buffer, onOutputData sends decoded frames to captureFrame, and onDecodeDone
 * either restarts capture on the next file or seeks back to the start. The extractor, loop counter
 * and duration are shared by all of these callbacks, and stopFileCapture resets them so the next
 * start can open a file.
 */
package com.zalmevik.hirtc.android.kit;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.engine.vdec.SimulcastVideoEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;

public class MediaFileCapture extends HiCloudCapture implements HiCloudDecoder.DecoderCallback {
    /**
     * Stays null while no file is open; splitFile only opens a file when this is null, so it must
     * be released and nulled before the next file can start.
     */
    private MediaExtractor extractor = null;
    /**
     * Number of completed passes over the current file, used to offset timestamps; reset to zero
     * on stop.
     */
    private long loopTimes = 0;
    /**
     * Track duration in microseconds, or 0 when the format has no duration key, in which case each
     * loop starts again from the same timestamps.
     */
    private long totalDuration=0;
    private boolean testDump;
    /**
     * Always true; it is passed to the decoder's constructor.
     */
    private final boolean surfaceMode = true;
    private final HiCloudDecoder decoder ;
    /**
     * Index of the path onFileRequest hands out next.
     */
    private int currentPosition = 0;
    /**
     * Absolute paths of every regular file found under the paths added so far.
     */
    private final List<String> captureFiles;

    /**
     * The path may be a single file or a directory; a path that does not exist leaves the list
     * empty, so a later start finds no file and fails.
     */
    public MediaFileCapture(String fileName,boolean dump) {
        this.decoder = new HiCloudDecoder(surfaceMode);
        this.captureFiles = new ArrayList<>();
        this.testDump = dump;
        File file =  new File(fileName);
        if(file.exists()) {
            traverseFiles(file);
        }

        HiCloudLog.d(TAG, "MediaFileCapture:"+fileName+",dump:"+dump);
    }

    /**
     * Returns false when no file could be opened or no track has a mime type containing "video";
     * only the first such track is used.
     */
    private boolean startFileCapture( ) {
        List<MediaFormat> formats = splitFile();
        if(formats!=null && formats.size()>0) {
            MediaFormat format=null;
            for(MediaFormat element:formats){
                String mime = element.getString(MediaFormat.KEY_MIME);
                HiCloudLog.i(TAG, "mime:"+mime);
                if(!TextUtils.isEmpty(mime) && mime.contains("video")){
                    format = element;
                    break;
                }
            }

            if(format!=null){
                if(format.containsKey(MediaFormat.KEY_DURATION)) {
                    totalDuration = format.getLong(MediaFormat.KEY_DURATION);
                }

                int captureWidth  = format.getInteger(MediaFormat.KEY_WIDTH);
                int captureHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                HiCloudLog.i(TAG, "resolution:" + captureWidth + "x" + captureHeight + ",totalDuration:" + totalDuration);
                // The track index is taken from the format's position in the list, and selecting
                // it makes readSampleData return only this track's samples.
                extractor.selectTrack(formats.indexOf(format));
                Surface surface=null;
                // Without a surface texture the decoder is started with a null surface and no
                // frame listener is registered.
                SurfaceTexture texture = getSurfaceTexture();
                if(texture!=null) {
                    surface = new Surface(texture);
                    startListen(this::captureFrame);
                }
                this.decoder.startDecoder(format, surface, this);
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the next path from onFileRequest and returns the non-null format of each track; the
     * list is empty when there is no path, an extractor is already open, or the file cannot be
     * opened.
     */
    private List<MediaFormat> splitFile(){
        List<MediaFormat> mediaFormats = new ArrayList<>();
        String filePath = onFileRequest();
        if(!TextUtils.isEmpty(filePath) && extractor==null) {
            HiCloudLog.d(TAG, "startCapture:" + filePath);
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(filePath);
                HiCloudLog.i(TAG, "track count:" + extractor.getTrackCount());
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    final MediaFormat format = extractor.getTrackFormat(i);
                    if(format!=null){
                        mediaFormats.add(format);
                    }
                }

                // The dump name swaps the extension for ".264", so "clip.mp4" becomes "clip.264";
                // a path with no dot, or a dot only at index 0, is not dumped.
                int last = filePath.lastIndexOf(".");
                if(testDump && last>0){
                    String dumpName = filePath.substring(0,last)+".264";
                    HiCloudLog.d(TAG, "start dump:" + dumpName);
                    SimulcastVideoEncoder.nativeSetDumpFile(dumpName);
                }
            } catch (IOException e) {
                HiCloudLog.e(TAG, "can not open file:" + filePath + ",exception:" + e);
            }
        }else{
            HiCloudLog.w(TAG, "no available file or wrong state");
        }
        return mediaFormats;
    }

    /**
     * The decoder is stopped before the extractor is released and nulled, because onInputData
     * reads from the extractor.
     */
    private void stopFileCapture(){
        stopListen();
        this.decoder.stopDecoder();
        this.loopTimes = 0;
        this.totalDuration = 0;
        if(this.extractor!=null){
            this.extractor.release();
            this.extractor=null;
        }
    }

    @Override
    protected void startInternal() {
        if(!this.decoder.isStarted()) {
            if (!this.startFileCapture()) {
                HiCloudLog.w(TAG, "startInternal failed");
            }
        }else{
            HiCloudLog.w(TAG,"startCapture already started");
        }
    }

    @Override
    protected void stopInternal() {
        HiCloudLog.d(TAG,"stopInternal");
        this.stopFileCapture();
        HiCloudLog.d(TAG,"stopInternal done");
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        executeOnCallerThread(()->{
            stopCapture();
            createSurfaceTextureHelper();
            //noinspection resource
            startCapture(width,height,framerate);
        },false);
    }

    @Override
    public void onInputData(final ByteBuffer inputBuffer, final MediaCodec.BufferInfo info) {
        if(inputBuffer==null || info==null){
            HiCloudLog.e(TAG, "onInputData bad parameters, inputBuffer:"+inputBuffer+",info:"+info);
            return;
        }

        // offset by the completed loops so timestamps keep increasing
        info.presentationTimeUs =  extractor.getSampleTime() + loopTimes * totalDuration;
        info.size = this.extractor.readSampleData(inputBuffer,0);
        extractor.advance();
        this.inputFrame();
    }

    @Override
    public void onOutputData(VideoFrame.Buffer outputBuffer, long presentationTimesUs) {
        executeOnCaptureThread(()->{
            final VideoFrame frame = new VideoFrame(outputBuffer,0,presentationTimesUs);
            captureFrame(frame);
            frame.release();
        });
    }

    @Override
    public void onFormatChanged(int width, int height) {
        setTextureSize(width,height);
    }

    @Override
    public boolean onDecodeDone() {
        boolean switched = this.onFileSwitch();
        boolean finished = !switched;
        if(this.onFileRepeated()){
            this.testDump = false;
            SimulcastVideoEncoder.nativeSetDumpFile("");
            HiCloudLog.d(TAG, "need not dump any more");
        }

        if(!switched) {
            loopTimes++;
            HiCloudLog.d(TAG, "onDecodeDone to loop:"+loopTimes);
            // Mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC, so playback resumes from the sync
            // frame at or before time 0.
            this.extractor.seekTo(0,0);
        }

        return finished;
    }

    @Override
    public void onCodecError() {
        stopFileCapture();
    }

    @Override
    public boolean isScreenCast() {
        return false;
    }

    @Override
    protected void disposeInternal() {

    }

    /////////////////////////////////////////////file control////////////////////////////////////

    public void addCapturedFile(String fileName){
        File file =  new File(fileName);
        if(file.exists()) {
            traverseFiles(file);
        }
    }

    /**
     * Empties the list and rewinds, so the next request returns null until files are added again.
     */
    public void removeCapturedFile(){
        this.captureFiles.clear();
        this.currentPosition = 0;
    }

    /**
     * Depth-first walk that adds every regular file, whatever its type; entries within a directory
     * come in whatever order listFiles returns them.
     */
    private void traverseFiles(File root){
        if(root.isDirectory()) {
            File[] subFile = root.listFiles();
            if(subFile!=null && subFile.length>0 ){
                for (File file : subFile) {
                    traverseFiles(file);

                }
            }
        }else{
            captureFiles.add(root.getAbsolutePath());
            HiCloudLog.d(TAG, "transverseFiles added:"+root.getAbsolutePath());
        }
    }

    /**
     * Round-robin over the list that returns null only when the list is empty. With 3 files and
     * position 3 it wraps to 0, returns the first path and leaves position at 1.
     */
    public String onFileRequest() {
        if(this.captureFiles.size()<=this.currentPosition){
            this.currentPosition = 0;
        }

        String fileName=null;
        if(this.captureFiles.size()>this.currentPosition){
            fileName = this.captureFiles.get(this.currentPosition);
            this.currentPosition++;
        }

        return fileName;
    }

    /**
     * Switches only when there is more than one file, restarting capture with the current width,
     * height and fps.
     */
    public boolean onFileSwitch() {
        if(this.captureFiles.size()>1){
            this.changeCaptureFormat(width,height,fps);
            return true;
        }

        return false;
    }

    /**
     * True right after the last path in the list has been handed out.
     */
    public boolean onFileRepeated() {
        return this.captureFiles.size() == this.currentPosition;
    }


}
