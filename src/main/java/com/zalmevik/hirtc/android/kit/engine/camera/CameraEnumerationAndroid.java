package com.zalmevik.hirtc.android.kit.engine.camera;

import java.util.List;

import org.webrtc.Size;

/**
 * What a camera can capture, and the choice of a capture size among the sizes it supports.
 */
public class CameraEnumerationAndroid {
  /**
   * One supported capture size with its frame rate range in frames per second.
   */
  public static class CaptureFormat {
    public final int width;
    public final int height;
    public final int minFramerate;
    public final int maxFramerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.minFramerate = minFramerate;
      this.maxFramerate = maxFramerate;
    }

    @Override
    public String toString() {
      return width + "x" + height + "@[" + minFramerate + ":" + maxFramerate + "]";
    }
  }

  /**
   * The size nearest to width x height: the smallest sum of the width and height differences.
   * The first of equally near sizes wins.
   */
  static Size getClosestSupportedSize(List<Size> supportedSizes, int width, int height) {
    Size closest = null;
    for (Size size : supportedSizes) {
      if (closest == null || distance(size, width, height) < distance(closest, width, height)) {
        closest = size;
      }
    }
    return closest;
  }

  /**
   * The nearest size that is at least width x height, so the picture only has to be scaled down.
   * When no size is that large, the nearest size of all.
   */
  static Size getClosestHigherSupportedSize(List<Size> supportedSizes, int width, int height) {
    Size closest = null;
    for (Size size : supportedSizes) {
      if (size.width >= width && size.height >= height
          && (closest == null || distance(size, width, height) < distance(closest, width, height))) {
        closest = size;
      }
    }
    return closest != null ? closest : getClosestSupportedSize(supportedSizes, width, height);
  }

  private static int distance(Size size, int width, int height) {
    return Math.abs(size.width - width) + Math.abs(size.height - height);
  }
}
