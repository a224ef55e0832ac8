package com.zalmevik.hirtc.android.kit.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void engineConstructsAndDisposes() {
        IHiCloudRTCEngine engine = IHiCloudRTCEngine.sharedInstance(RuntimeEnvironment.getApplication());
        assertNotNull(engine.getSDKVersion());
        ShadowLooper.idleMainLooper();
        IHiCloudRTCEngine.destroyInstance();
        assertNotSame(engine, IHiCloudRTCEngine.sharedInstance(RuntimeEnvironment.getApplication()));
        IHiCloudRTCEngine.destroyInstance();
    }
}
