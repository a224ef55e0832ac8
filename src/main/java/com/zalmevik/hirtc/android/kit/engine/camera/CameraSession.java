package com.zalmevik.hirtc.android.kit.engine.camera;

import android.graphics.Matrix;

import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.Utils;

import java.util.List;

import org.webrtc.Size;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

interface CameraSession {

  interface CreateSessionCallback {
    void onDone(CameraSession session);
    void onFailure(FailureType failureType, String error);
  }

  enum FailureType { ERROR, DISCONNECTED }

  interface Events {
    // Callback invoked when camera is opening.
    void onCameraOpening();

    // extra camera parameters
    String onCameraExtraParameters();

    // extra camera rotation
    String onCameraExtraRotation();

    // whether need to enable auto focus
    boolean onCameraFocus();

    // Callback invoked when camera has an error.
    void onCameraError(CameraSession session, String error);

    // Callback invoked when camera is disconnected.
    void onCameraDisconnected(CameraSession session);

    // Callback invoked when camera is closed.
    void onCameraClosed(CameraSession session);

    // Callback invoked when a frame has been captured.
    void onFrameCaptured(CameraSession session, VideoFrame frame);
  }

  // Stops the capture.
  void stop();

  // Gets the id of the camera being used for the session.
  String getCameraId();

  static int getDeviceOrientation() {
    // Turns the display rotation step into degrees, so a step of 1 gives 90.
    return Utils.getDisplayRotation() * 90;
  }

  // Builds a texture buffer whose transform matrix is optionally mirrored and
  // rotated around the center; width and height stay as they are.
  static VideoFrame.TextureBuffer createTextureBufferWithModifiedTransformMatrix(
          TextureBufferImpl buffer, boolean mirror, int rotation) {
    final Matrix transformMatrix = new Matrix();
    // Pre-operations run on coordinates in reverse order: shift the center to the origin, rotate,
    // mirror horizontally, then shift back. Both therefore happen around (0.5, 0.5).
    transformMatrix.preTranslate(0.5f, 0.5f);
    if (mirror) {
      transformMatrix.preScale(-1f, 1f);
    }
    transformMatrix.preRotate(rotation);
    transformMatrix.preTranslate(-0.5f, -0.5f);
    return buffer.applyTransformMatrix(transformMatrix, buffer.getWidth(), buffer.getHeight());
  }

  // Strategy 1 or 2 picks the closest size not smaller than requested; 2 also
  // records the chosen capture format when it differs from the request.
  static Size getFitPreviewSize(List<Size> sizes, int width, int height, int fps) {
    Size closestSupportedSize;
    HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
    int resolutionStrategy = configuration.getIntegerParameter("v_rs");
    // Any other "v_rs" value falls back to getClosestSupportedSize.
    if (resolutionStrategy == 1 || resolutionStrategy == 2)
    {
      closestSupportedSize = CameraEnumerationAndroid.getClosestHigherSupportedSize(sizes, width, height);
      if (resolutionStrategy == 2) {
        if (closestSupportedSize.width != width || closestSupportedSize.height != height) {
          String ccpString = String.format("%dx%d@%dfps", closestSupportedSize.width, closestSupportedSize.height, fps);
          // Stored as width x height @ fps, for example "1280x720@30fps", only when the chosen
          // size differs from the one asked for.
          configuration.setParameter("v_ccp", ccpString, null);
        }
      }
    }
    else {
      closestSupportedSize = CameraEnumerationAndroid.getClosestSupportedSize(sizes, width, height);
    }
    return closestSupportedSize;
  }

  void setParameters(String parameters);

  void setZoom(float zoomValue);

  void setFlashLight(boolean enableFlashLight);
}
