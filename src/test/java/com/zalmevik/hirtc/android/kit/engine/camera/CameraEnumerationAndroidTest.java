/*
 * Checks size selection over 320x240, 640x480, 1280x720 and 1920x1080: getClosestSupportedSize may
 * pick a smaller size when it is nearest, while getClosestHigherSupportedSize picks the smallest
 * size at least as large in both dimensions and falls back to the nearest when none is.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.webrtc.Size;

public class CameraEnumerationAndroidTest {
  private static final List<Size> SIZES = Arrays.asList(
      new Size(320, 240), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));

  @Test
  public void closestSizeIsTheNearestEvenWhenSmaller() {
    assertEquals("1280x720", CameraEnumerationAndroid.getClosestSupportedSize(SIZES, 1200, 700).toString());
    // 700x500 is nearer 640x480 than 1280x720, so the smaller size is chosen.
    assertEquals("640x480", CameraEnumerationAndroid.getClosestSupportedSize(SIZES, 700, 500).toString());
  }

  @Test
  public void closestHigherSizeIsTheNearestNotSmaller() {
    assertEquals("1280x720", CameraEnumerationAndroid.getClosestHigherSupportedSize(SIZES, 700, 500).toString());
    // 721 rows exceed 720, so 1280x720 is not large enough and 1920x1080 is next.
    assertEquals("1920x1080", CameraEnumerationAndroid.getClosestHigherSupportedSize(SIZES, 1280, 721).toString());
  }

  @Test
  public void closestHigherSizeFallsBackToTheNearestWhenNoneIsLargeEnough() {
    // Nothing reaches 2560x1440, so the fallback picks 1920x1080, the nearest.
    assertEquals("1920x1080", CameraEnumerationAndroid.getClosestHigherSupportedSize(SIZES, 2560, 1440).toString());
  }
}
