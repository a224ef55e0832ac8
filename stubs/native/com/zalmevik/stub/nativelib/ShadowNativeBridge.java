/*
 * Stand-in for the native library native_bridge (com.zalmevik.hiclient.NativeBridge's natives), which is not in
 * the tree. A Robolectric shadow: keeps the audio output handler that setOutputHandler is given
 * and clears it on stopOutput; getOutputHandler shows it. Pulling playout PCM through the handler is not rebuilt.
 */
package com.zalmevik.stub.nativelib;

import com.zalmevik.hiclient.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    private static volatile long outputHandler;

    @Implementation
    protected static void setOutputHandler(long handler) {
        outputHandler = handler;
    }

    @Implementation
    protected static void stopOutput() {
        outputHandler = 0;
    }

    /** The handler last set and not yet stopped, 0 when none. */
    public static long getOutputHandler() {
        return outputHandler;
    }

    @Resetter
    public static void reset() {
        outputHandler = 0;
    }
}
