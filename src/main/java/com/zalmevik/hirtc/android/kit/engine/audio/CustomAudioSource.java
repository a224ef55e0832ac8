/*
 * Accepts audio frames pushed by the application and hands them to a native peer, in place of a
 * hardware microphone. In native mode the native side supplies audio and Java frames are rejected
 * through the error callback. Otherwise putPacket sends frames only while started is set. Delivery
 * happens on the caller's thread or, when NEW_THREAD_DELIVERY is true, through a bounded queue
 * drained by a dedicated thread. startRecording and stopRecording toggle started, raise recording
 * state callbacks 0 and 1, and, in native mode, tell the listener to begin or end using
 * nativeHandler.
 */
package com.zalmevik.hirtc.android.kit.engine.audio;

import android.os.Process;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.NativeHandlerListener;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.ThreadUtils;

public class CustomAudioSource extends AudioInput {

    private final String TAG = getClass().getSimpleName();
    /**
     * Chooses between direct delivery on the putPacket caller's thread and queued delivery on a
     * separate thread.
     */
    private boolean NEW_THREAD_DELIVERY = false;

    private boolean useNative;
    /**
     * Volatile because putPacket callers, the delivery thread and stopRecording read and write it
     * from different threads.
     */
    private volatile boolean started = false;

    private NativeHandlerListener listener;
    private long nativeHandler;

    private Thread audioThread;
    /**
     * Holds at most 10 frames; once full, put blocks the feeding thread until the delivery thread
     * takes one.
     */
    private final LinkedBlockingQueue<HiCloudRTCBase.AudioFrame> frameQueue = new LinkedBlockingQueue<>(10);

    CustomAudioSource(boolean useNative, boolean isFromMainStream) {

        super(isFromMainStream);
        audioThread = null;

        setUseNative(useNative);
    }

    public void setUseNative(boolean use) {
        useNative = use;
        if (nativeObject != 0L) {
            nativeSetUseNative(nativeObject, use);
        }
    }

    public void setNativeHandlerListener(NativeHandlerListener l) {

        // The listener is only kept in native mode; in Java-feed mode the call has no effect.
        if (useNative) {
            listener = l;
        }
    }

    // SDK interface to put audio data
    public void putPacket(HiCloudRTCBase.AudioFrame frame) {

        if (useNative) {
            if (errorCallback != null) {
                errorCallback.onWebRtcAudioRecordError(isMainStream, "native audio mode, do not feed data on java side");
            }
        } else {
            // Frames arriving before startRecording or after stopRecording are silently dropped.
            if (started()) {
                if (NEW_THREAD_DELIVERY) {

                    try {
                        frameQueue.put(frame);
                    } catch (InterruptedException e) {
                        HiCloudLog.w(TAG, "putPacket exception:" + e);
                    }
                } else {
                    deliverAudioData((frame));
                }
            }
        }
    }

    public boolean started() {
        return started;
    }

    private void deliverAudioData(HiCloudRTCBase.AudioFrame frame) {

        // Null frames, null data or empty arrays are skipped, so native code never receives a
        // zero-length packet.
        if (frame != null && frame.data != null && frame.data.length > 0) {
            nativeSendCustomData(nativeObject,
                    frame.data,
                    frame.sampleRate,
                    frame.channel,
                    frame.bitDepth,
                    frame.timestamp);
        }
    }

    @Override
    void setNativeObject(long obj) {
        super.setNativeObject(obj);
        HiCloudLog.d(TAG, "setNativeObject:"+obj);
    }
    /***********************************************************************************************
     * override baseclass function to handle real business logic
     **********************************************************************************************/
    @Override
    public boolean startRecording() {

        HiCloudLog.d(TAG, "startRecording, useNative:" + useNative);
        if (useNative && (listener != null)) {
            listener.onNativeHandlerEvent(NativeHandlerListener.HANDLER_TYPE.HANDLER_TYPE_AUDIO_INPUT,
                    nativeHandler, true);
        }

        // Re-sends the stored speech-capture flag, so a setting made before the native peer was
        // bound reaches native at start.
        if (nativeObject != 0L) {
            nativeEnableSpeechCapture(nativeObject, enableSpeechCapture);
        }

        if (NEW_THREAD_DELIVERY) {
            // In threaded mode started is set by the new thread itself, so frames put before it
            // runs are dropped by putPacket.
            audioThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // 0: recording started
                doAudioRecordStateCallback(0);

                started = true;
                // The loop ends when stopRecording clears started, or when interrupt breaks a
                // blocking take; either way callback 1 fires on this thread.
                while (started) {

                    HiCloudRTCBase.AudioFrame frame;
                    try {
                        frame = frameQueue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    deliverAudioData(frame);
                }

                // 1: recording stopped
                doAudioRecordStateCallback(1);
            }, TAG);
            audioThread.start();
            HiCloudLog.d(TAG, "startRecording done with new thread");
        } else {
            // Guarding on started keeps a repeated start from sending callback 0 twice.
            if (!started) {
                started = true;
                doAudioRecordStateCallback(0);
            }
            HiCloudLog.d(TAG, "startRecording done");
        }
        return true;
    }

    @Override
    public boolean stopRecording() {

        HiCloudLog.d(TAG, "stopRecording");
        // A stop without a prior start sends no callbacks and no listener event.
        if (started) {
            started = false;

            if (useNative && (listener != null)) {
                listener.onNativeHandlerEvent(NativeHandlerListener.HANDLER_TYPE.HANDLER_TYPE_AUDIO_INPUT,
                        nativeHandler, false);
            }
            // In threaded mode the delivery thread sends callback 1 itself as it exits, so it is
            // not repeated here.
            if (!NEW_THREAD_DELIVERY) {
                doAudioRecordStateCallback(1);
            }
        }

        if (audioThread != null) {
            // The interrupt wakes a take that is blocked on an empty queue; the join then ensures
            // the thread, and its callback 1, has finished before stopRecording returns.
            audioThread.interrupt();
            ThreadUtils.joinUninterruptibly(audioThread);
            HiCloudLog.d(TAG, "Join audioThread successfully");
            audioThread = null;
        }
        // Dropping queued frames keeps a later start from delivering stale audio.
        frameQueue.clear();
        releaseSpeechRecognizeBuffer();

        return true;
    }

    /********************************************** callback from jni ***********************************************/
    private boolean isUseNative() {
        return useNative;
    }

    private void setNativeHandler(long obj) {
        // Outside native mode the handle is ignored and nativeHandler keeps its previous value.
        if (isUseNative()) {
            nativeHandler = obj;
            HiCloudLog.d(TAG, "setNativeHandler:" + obj);
        }
    }

    private void speechDataPrepared(final ByteBuffer frame) {
        // Null buffers are ignored rather than forwarded to speech listeners.
        if (frame != null) {
            notifySpeechBufferPrepared(frame);
        }
    }

    /**
     * Enable speech data capture
     * @param enabled - true/false to enable/disable the speech recognize data
     */
    @Override
    public void enableSpeechDataCapture(boolean enabled) {
        // The base class records the flag first; if no native peer exists yet, startRecording
        // applies it later.
        super.enableSpeechDataCapture(enabled);
        if (nativeObject != 0L) {
            nativeEnableSpeechCapture(nativeObject, enabled);
        }
    }

    private native void nativeSetUseNative(long nativeObject, boolean use);
    private native void nativeSendCustomData(long nativeObject, byte[] data, int sampleRate,
                                             int channel, int bitDepth, long timeStamp);

    private native void nativeEnableSpeechCapture(long nativeObject, boolean enabled);
}
