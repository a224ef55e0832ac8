/*
 * Stand-in for the native half of vdec.SimulcastVideoEncoder, which lived in the WebRTC library and is not in the
 * tree. A Robolectric shadow: takes the dump file path it is given ("" stops dumping) and writes nothing there, as
 * nothing is encoded by the org.webrtc stand-in.
 */
package com.zalmevik.stub.nativelib;

import com.zalmevik.hirtc.android.kit.engine.vdec.SimulcastVideoEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SimulcastVideoEncoder.class)
public class ShadowSimulcastVideoEncoder {
    @Implementation
    protected static void nativeSetDumpFile(String path) {
    }
}
