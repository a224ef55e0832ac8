/*
 * Callback reporting that a native audio input or output handle was attached or detached.
 */
package com.zalmevik.hirtc.android.kit;

public interface NativeHandlerListener {
    void onNativeHandlerEvent(HANDLER_TYPE type, long handler, boolean attached);
    enum HANDLER_TYPE{
        HANDLER_TYPE_AUDIO_INPUT,
        HANDLER_TYPE_AUDIO_OUTPUT,
    }
}
