/*
 * Answers the capturer's questions about camera2 devices: which ids exist, what output sizes and
 * frame-rate ranges each one offers, which way each one faces, and whether the whole device set is
 * usable. Each query calls CameraManager directly. Any CameraAccessException or RuntimeException
 * is logged and becomes an empty array, an empty list, null or -1 instead of being thrown. The
 * texture mode and ignore-facing flags are the only mutable state. Camera2Capturer reads them,
 * together with the manager, each time it opens a session, so a change only affects sessions
 * opened afterwards.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;

import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cameras of android.hardware.camera2 through the application context that
 * SharedRuntime holds. A camera's name is its camera2 id. Like Camera1Enumerator it starts from the
 * current "v_cbb" and "v_cif" settings.
 */
public class Camera2Enumerator implements CameraEnumerator {
  private static final String TAG = "Camera2Enumerator";
  private final CameraManager cameraManager;
  /**
   * Both flags are volatile, so a value set on one thread is seen by a later read on another
   * thread, such as when a session opens.
   */
  private volatile boolean textureMode;
  private volatile boolean ignoreFacing;

  public Camera2Enumerator() {
    cameraManager = (CameraManager) SharedRuntime.sharedInstance().getSystemService(Context.CAMERA_SERVICE);
    HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
    // Texture mode starts as the opposite of "v_cbb": it is true when that setting is false.
    textureMode = !configuration.getBooleanParameter("v_cbb");
    ignoreFacing = configuration.getBooleanParameter("v_cif");
  }

  /**
   * True when there are cameras and none of them is a LEGACY device, which only emulates camera2
   * over the old API.
   */
  public static boolean isSupported() {
    try {
      CameraManager manager = (CameraManager) SharedRuntime.sharedInstance().getSystemService(Context.CAMERA_SERVICE);
      String[] ids = manager.getCameraIdList();
      for (String id : ids) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // A camera that reports no level counts as LEGACY, so one such camera makes the whole
        // answer false at once.
        if (level == null || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
          return false;
        }
      }
      // An empty id list gets through the loop untouched; this check is what turns "no cameras"
      // into false.
      return ids.length > 0;
    } catch (CameraAccessException | RuntimeException e) {
      HiCloudLog.w(TAG, "isSupported: " + e);
      return false;
    }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException | RuntimeException e) {
      HiCloudLog.w(TAG, "getDeviceNames: " + e);
      // On failure callers see no cameras instead of an exception.
      return new String[0];
    }
  }

  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    CameraCharacteristics characteristics = getCharacteristics(deviceName);
    if (characteristics == null) {
      return formats;
    }
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    // The sizes listed here are always the SurfaceTexture output sizes, whatever the texture mode
    // is.
    android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    for (int i = 0; sizes != null && i < sizes.length; i++) {
      // With no frame-rate ranges, each size still gets one format, with 0 for both rates.
      if (fpsRanges == null || fpsRanges.length == 0) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(sizes[i].getWidth(), sizes[i].getHeight(), 0, 0));
      }
      // Otherwise each size is paired with every range, as the device reports them; for example, 2
      // sizes and 3 ranges give 6 formats.
      for (int j = 0; fpsRanges != null && j < fpsRanges.length; j++) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(sizes[i].getWidth(), sizes[i].getHeight(),
            fpsRanges[j].getLower(), fpsRanges[j].getUpper()));
      }
    }
    return formats;
  }

  @Override
  public CameraCapturer createCapturer(String deviceName, CameraEventsHandler eventsHandler) {
    return new Camera2Capturer(deviceName, eventsHandler, this);
  }

  /**
   * With ignore facing set, no camera counts as front or back facing.
   */
  @Override
  public boolean isFrontFacing(String deviceName) {
    // When the characteristics can't be read, the facing is -1, which matches neither constant, so
    // the camera is neither front nor back.
    return !ignoreFacing && getLensFacing(deviceName) == CameraMetadata.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return !ignoreFacing && getLensFacing(deviceName) == CameraMetadata.LENS_FACING_BACK;
  }

  @Override
  public void setTextureMode(boolean isTextureMode) {
    // A session that is already running keeps the mode it opened with.
    textureMode = isTextureMode;
  }

  @Override
  public void setIgnoreFacing(boolean ignoreFacing) {
    this.ignoreFacing = ignoreFacing;
  }

  boolean isTextureMode() {
    return textureMode;
  }

  CameraManager getCameraManager() {
    return cameraManager;
  }

  private int getLensFacing(String deviceName) {
    CameraCharacteristics characteristics = getCharacteristics(deviceName);
    Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
    // The result is -1 both when the characteristics are missing and when they have no LENS_FACING
    // entry.
    return facing == null ? -1 : facing;
  }

  private CameraCharacteristics getCharacteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (CameraAccessException | RuntimeException e) {
      HiCloudLog.w(TAG, "getCameraCharacteristics " + deviceName + ": " + e);
      // A null here becomes an empty format list or an unknown facing in the callers.
      return null;
    }
  }
}
