/*
 * Stand-in for engine.HiCloudUtils' natives, which lived in the WebRTC native library (not in the tree).
 * A Robolectric shadow: clock ticks per second as Linux gives them (100); the build time and
 * commit are the project's BuildConfig values.
 */
package com.zalmevik.stub.nativelib;

import com.zalmevik.hirtc.android.kit.BuildConfig;
import com.zalmevik.hirtc.android.kit.engine.HiCloudUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiCloudUtils.class)
public class ShadowHiCloudUtils {
    private static final int CLOCK_TICKS_PER_SECOND = 100;

    @Implementation
    protected static int nativeGetTicks() {
        return CLOCK_TICKS_PER_SECOND;
    }

    @Implementation
    protected static String nativeGetBuildTime() {
        return BuildConfig.BUILD_TIME;
    }

    @Implementation
    protected static String nativeGetBuildCommit() {
        return BuildConfig.BUILD_COMMIT;
    }
}
