package com.zalmevik.hirtc.android.kit.engine.camera;

// Camera switch handler - one of these functions are invoked with the result of switchCamera().
public interface CameraSwitchHandler {
  /**
   * isFrontCamera comes from CameraEnumerator.isFrontFacing for the newly opened camera.
   */
  void onCameraSwitchDone(boolean isFrontCamera);
  void onCameraSwitchError(String errorDescription);
}
