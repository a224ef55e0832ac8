package com.zalmevik.hirtc.android.kit.engine.audio;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.NativeHandlerListener;

import java.nio.ByteBuffer;

/**
 * Playout sink for custom playback. It has no AudioTrack of its own: data is pulled through
 * getPlayoutData or handled natively via the handler event.
 */
class AudioTrackCustom extends AudioOutput {

    private final String TAG = getClass().getSimpleName();

    private boolean useNative;
    private NativeHandlerListener listener;
    private long nativeHandler;
    private int volume;

    AudioTrackCustom(boolean useNative) {

        // nativeAudioTrack is still 0 during construction, so only the flag is stored here.
        setUseNative(useNative);

        HiCloudLog.d(TAG, "ctor" + WebRtcAudioUtils.getThreadInfo());
    }

    public void setUseNative(boolean use) {
        HiCloudLog.d(TAG, "setUseNative:" + use);
        useNative = use;
        if (nativeAudioTrack != 0L) {
            nativeSetUseNative(nativeAudioTrack, use);
        }
    }

    /************************************************************************
     * Interface to support reading audio data from external source
     ***********************************************************************/
    /**
     * call jni to read audio data from external source for playing.
     * @param byteBuffer buffer to take out playback data
     */
    public void getPlayoutData(ByteBuffer byteBuffer) {

        // With no native track attached, the buffer is left untouched.
        if (nativeAudioTrack != 0) {
            nativeGetPlayoutData(nativeAudioTrack, byteBuffer);
        }
    }

    /**
     * SDK interface to receive native handler of audio playout
     */
    public void setNativeHandlerListener(NativeHandlerListener l) {

        // The listener is kept only in native mode. Otherwise the call is ignored, and any
        // listener stored earlier stays.
        if (isUseNative()) {
            listener = l;
        }
    }

    @Override
    protected void setNativeAudioTrack(long handler) {
        super.setNativeAudioTrack(handler);
    }

    /**
     * Initializes playing output, override to handle more.
     * @param sampleRate playout sample rate
     * @param channels playout channels
     * @param bufferSizeFactor buffer scale
     */
    @Override
    protected boolean initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
        super.initPlayout(sampleRate, channels, bufferSizeFactor);
        return true;
    }

    /**
     * Starts playing output, override to handle more.
     */
    @Override
    protected boolean startPlayout() {
        HiCloudLog.d(TAG, "startPlayout:" + listener);
        // Start sends true and stop sends false with the same handler. nativeHandler is 0 if JNI
        // never called setNativeHandler.
        if (isUseNative() && (listener != null)) {
            listener.onNativeHandlerEvent(NativeHandlerListener.HANDLER_TYPE.HANDLER_TYPE_AUDIO_OUTPUT,
                    nativeHandler, true);
        }
        return true;
    }

    /**
     * Stops playing output, override to handle more.
     */
    @Override
    protected boolean stopPlayout() {
        HiCloudLog.d(TAG, "stopPlayout:" + listener);
        if (isUseNative() && (listener != null)) {
            listener.onNativeHandlerEvent(NativeHandlerListener.HANDLER_TYPE.HANDLER_TYPE_AUDIO_OUTPUT,
                    nativeHandler, false);
        }
        return true;
    }

    @Override
    protected int GetPlayoutUnderrunCount() {
        // Underruns are not tracked here, so this is always 0.
        return 0;
    }

    /**
     * Customized volume control support, HERE DUMMY ONLY
     */
    @Override
    protected int getStreamMaxVolume() {
        HiCloudLog.d(TAG, "getStreamMaxVolume");
        return 100;
    }

    /**
     * Customized volume control support, HERE DUMMY ONLY
     */
    @Override
    protected boolean setStreamVolume(int level) {
        // The level is only stored and returned by getStreamVolume; it is not applied to the audio
        // or checked against the max of 100.
        HiCloudLog.d(TAG, "setStreamVolume(" + level + ")");
        volume = level;
        return true;
    }

    /**
     * Customized volume control support, HERE DUMMY ONLY
     */
    @Override
    protected int getStreamVolume() {
        HiCloudLog.d(TAG, "getStreamVolume");
        return volume;
    }

    /********************************************** callback from jni ***********************************************/
    private boolean isUseNative() {
        return useNative;
    }

    /**
     * Called from JNI.
     */
    private void setNativeHandler(long obj) {
        nativeHandler = obj;
        HiCloudLog.d(TAG, "setNativeHandler:" + obj);
    }

    private native void nativeSetUseNative(long nativeObject, boolean use);
    private native void nativeGetPlayoutData(long nativeObject, ByteBuffer byteBuffer);
}
