/*
 * Receives camera lifecycle notifications; each method has an empty default, so implementers
 * override only what they need.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

public interface CameraEventsHandler {
  default void onCameraError(String errorDescription) {}

  default void onCameraFreezed(String errorDescription) {}

  default void onCameraOpening(String cameraName) {}

  default void onFirstFrameAvailable() {}

  default void onCameraDisconnected() {}

  default void onCameraClosed(String cameraName) {}
}
