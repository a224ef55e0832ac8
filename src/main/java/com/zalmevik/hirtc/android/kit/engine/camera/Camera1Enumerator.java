package com.zalmevik.hirtc.android.kit.engine.camera;

import android.hardware.Camera;

import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cameras of android.hardware.Camera. A camera's name is its index as text, for example
 * "1". A new enumerator starts from the current "v_cbb" and "v_cif" settings; later changes arrive
 * through setTextureMode and setIgnoreFacing and apply to sessions opened after them.
 */
public class Camera1Enumerator implements CameraEnumerator {
  private static final String TAG = "Camera1Enumerator";
  private volatile boolean textureMode;
  private volatile boolean ignoreFacing;

  public Camera1Enumerator() {
    HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
    // "v_cbb" asks for byte buffers, so its default false means texture mode.
    textureMode = !configuration.getBooleanParameter("v_cbb");
    ignoreFacing = configuration.getBooleanParameter("v_cif");
  }

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      names[i] = String.valueOf(i);
    }
    return names;
  }

  /**
   * Opens the camera to read its parameters, so it gives nothing while another user holds it.
   */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    Camera camera = null;
    try {
      camera = Camera.open(Integer.parseInt(deviceName));
      Camera.Parameters parameters = camera.getParameters();
      List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        if (fpsRanges == null || fpsRanges.isEmpty()) {
          formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, 0, 0));
        }
        for (int i = 0; fpsRanges != null && i < fpsRanges.size(); i++) {
          int[] range = fpsRanges.get(i);
          formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
              range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000));
        }
      }
    } catch (RuntimeException e) {
      HiCloudLog.w(TAG, "getSupportedFormats " + deviceName + ": " + e);
    } finally {
      if (camera != null) {
        camera.release();
      }
    }
    return formats;
  }

  @Override
  public CameraCapturer createCapturer(String deviceName, CameraEventsHandler eventsHandler) {
    return new Camera1Capturer(deviceName, eventsHandler, this);
  }

  /**
   * With ignore facing set, no camera counts as front or back facing: the sessions then neither
   * mirror nor turn a camera's frames the way its facing would ask.
   */
  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = getCameraInfo(deviceName);
    return !ignoreFacing && info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Camera.CameraInfo info = getCameraInfo(deviceName);
    return !ignoreFacing && info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  @Override
  public void setTextureMode(boolean isTextureMode) {
    textureMode = isTextureMode;
  }

  @Override
  public void setIgnoreFacing(boolean ignoreFacing) {
    this.ignoreFacing = ignoreFacing;
  }

  boolean isTextureMode() {
    return textureMode;
  }

  private static Camera.CameraInfo getCameraInfo(String deviceName) {
    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(Integer.parseInt(deviceName), info);
      return info;
    } catch (RuntimeException e) {
      HiCloudLog.w(TAG, "getCameraInfo " + deviceName + ": " + e);
      return null;
    }
  }
}
