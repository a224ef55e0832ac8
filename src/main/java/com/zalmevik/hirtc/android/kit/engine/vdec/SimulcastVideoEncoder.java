package com.zalmevik.hirtc.android.kit.engine.vdec;

/**
 * The simulcast encoder lives in the native library; the dump file receives the encoded H.264
 * of the main layer, "" stops dumping.
 */
public class SimulcastVideoEncoder {
    public static native void nativeSetDumpFile(String path);
}
