/*
 * Lists camera device names, and for each name gives its formats and facing and creates capturers;
 * the texture and facing options default to doing nothing.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import java.util.List;

public interface CameraEnumerator {
  String[] getDeviceNames();

  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  CameraCapturer createCapturer(String deviceName, CameraEventsHandler eventsHandler);

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);

  default void setTextureMode(boolean isTextureMode) {}

  default void setIgnoreFacing(boolean ignoreFacing) {}
}
