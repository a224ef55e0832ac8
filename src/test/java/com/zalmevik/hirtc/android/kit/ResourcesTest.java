package com.zalmevik.hirtc.android.kit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void firstCommitIdsReadTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Insufficient permissions", context.getString(R.string.rights_insufficient));
        assertEquals("temp_video_layout", context.getResources()
                .getResourceEntryName(com.sollevan.uniplugin.R.layout.temp_video_layout));
    }
}
