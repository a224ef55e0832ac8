/*
 * Stand-in for the native half of vdec.SimulcastVideoEncoder, which lived in the WebRTC library and is not in the
 * tree. A Robolectric shadow: keeps the dump file path it is given ("" stops dumping). Nothing is encoded by the
 * org.webrtc stand-in, so nothing is written there.
 */
package com.zalmevik.stub.nativelib;

import com.zalmevik.hirtc.android.kit.engine.vdec.SimulcastVideoEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SimulcastVideoEncoder.class)
public class ShadowSimulcastVideoEncoder {
    private static volatile String dumpFile = "";

    @Implementation
    protected static void nativeSetDumpFile(String path) {
        dumpFile = path;
    }
}
