package com.zalmevik.hirtc.android.kit.engine.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.NV21Buffer;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

/**
 * One opening of an android.hardware.Camera. It runs on the capture thread, the thread of the
 * surface texture helper: the camera is opened there, so its callbacks come back there too.
 * In texture mode the preview goes to the helper's texture and frames arrive as textures; else
 * they arrive as NV21 byte arrays that go back to the camera once the frame is released.
 * Extra parameters are a JSON object of Camera.Parameters keys and values; extra rotation is a
 * JSON object of camera names and degrees added to the frames' rotation, for example {"1": 180}.
 */
class Camera1Session implements CameraSession {
  private static final String TAG = "Camera1Session";
  private static final int NUMBER_OF_CAPTURE_BUFFERS = 3;

  private final Handler cameraThreadHandler;
  private final Events events;
  private final boolean captureToTexture;
  private final boolean front;
  private final SurfaceTextureHelper surfaceTextureHelper;
  private final String cameraId;
  private final Camera camera;
  private final int frameRotation;
  private final Size captureSize;
  private boolean stopped;

  static void create(CreateSessionCallback callback, Events events, boolean captureToTexture, boolean front,
                     SurfaceTextureHelper surfaceTextureHelper, String cameraId, int width, int height, int fps) {
    HiCloudLog.d(TAG, "Open camera " + cameraId + ", texture:" + captureToTexture);
    events.onCameraOpening();
    final Camera camera;
    final Camera.CameraInfo info = new Camera.CameraInfo();
    try {
      int index = Integer.parseInt(cameraId);
      Camera.getCameraInfo(index, info);
      camera = Camera.open(index);
    } catch (RuntimeException e) {
      callback.onFailure(FailureType.ERROR, "Failed to open camera " + cameraId + ": " + e.getMessage());
      return;
    }
    final Size captureSize;
    try {
      camera.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
      Camera.Parameters parameters = camera.getParameters();
      List<Size> sizes = new ArrayList<>();
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        sizes.add(new Size(size.width, size.height));
      }
      captureSize = CameraSession.getFitPreviewSize(sizes, width, height, fps);
      parameters.setPreviewSize(captureSize.width, captureSize.height);
      int[] fpsRange = getClosestFpsRange(parameters.getSupportedPreviewFpsRange(), fps);
      if (fpsRange != null) {
        parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
            fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
      }
      parameters.setPreviewFormat(ImageFormat.NV21);
      List<String> focusModes = parameters.getSupportedFocusModes();
      if (events.onCameraFocus() && focusModes != null
          && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      applyExtraParameters(parameters, events.onCameraExtraParameters());
      camera.setParameters(parameters);
    } catch (IOException | RuntimeException e) {
      camera.release();
      callback.onFailure(FailureType.ERROR, "Failed to set up camera " + cameraId + ": " + e.getMessage());
      return;
    }
    int rotation = getFrameRotation(info.orientation, front, getExtraRotation(events.onCameraExtraRotation(), cameraId));
    callback.onDone(new Camera1Session(events, captureToTexture, front, surfaceTextureHelper, cameraId, camera,
        rotation, captureSize));
  }

  private Camera1Session(Events events, boolean captureToTexture, boolean front,
                         SurfaceTextureHelper surfaceTextureHelper, String cameraId, Camera camera, int frameRotation,
                         Size captureSize) {
    this.cameraThreadHandler = surfaceTextureHelper.getHandler();
    this.events = events;
    this.captureToTexture = captureToTexture;
    this.front = front;
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.cameraId = cameraId;
    this.camera = camera;
    this.frameRotation = frameRotation;
    this.captureSize = captureSize;
    HiCloudLog.d(TAG, "Start capture " + captureSize + ", rotation:" + frameRotation);

    camera.setErrorCallback((error, errorCamera) -> {
      if (error == Camera.CAMERA_ERROR_EVICTED) {
        events.onCameraDisconnected(this);
      } else {
        events.onCameraError(this, "Camera error: " + error);
      }
    });
    if (captureToTexture) {
      surfaceTextureHelper.setTextureSize(captureSize.width, captureSize.height);
      surfaceTextureHelper.startListening(this::onTextureFrame);
    } else {
      int frameSize = captureSize.width * captureSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
      for (int i = 0; i < NUMBER_OF_CAPTURE_BUFFERS; i++) {
        camera.addCallbackBuffer(new byte[frameSize]);
      }
      camera.setPreviewCallbackWithBuffer((data, previewCamera) -> onPreviewFrame(data));
    }
    camera.startPreview();
  }

  private void onTextureFrame(VideoFrame frame) {
    if (stopped) {
      return;
    }
    // The texture is mirrored for a front camera, so the picture reads as the user sees it.
    VideoFrame.TextureBuffer buffer =
        CameraSession.createTextureBufferWithModifiedTransformMatrix((TextureBufferImpl) frame.getBuffer(), front, 0);
    VideoFrame modified = new VideoFrame(buffer, frameRotation, frame.getTimestampNs());
    events.onFrameCaptured(this, modified);
    modified.release();
  }

  private void onPreviewFrame(byte[] data) {
    if (stopped) {
      return;
    }
    // The array goes back to the camera once every user has released the frame.
    NV21Buffer buffer = new NV21Buffer(data, captureSize.width, captureSize.height,
        () -> cameraThreadHandler.post(() -> {
          if (!stopped) {
            camera.addCallbackBuffer(data);
          }
        }));
    VideoFrame frame = new VideoFrame(buffer, frameRotation, System.nanoTime());
    events.onFrameCaptured(this, frame);
    frame.release();
  }

  @Override
  public void stop() {
    if (stopped) {
      return;
    }
    HiCloudLog.d(TAG, "Stop camera " + cameraId);
    stopped = true;
    if (captureToTexture) {
      surfaceTextureHelper.stopListening();
    }
    camera.stopPreview();
    camera.release();
    events.onCameraClosed(this);
  }

  @Override
  public String getCameraId() {
    return cameraId;
  }

  @Override
  public void setParameters(String parameters) {
    changeParameters(cameraParameters -> applyExtraParameters(cameraParameters, parameters));
  }

  /**
   * zoomValue runs from 0 (no zoom) to 1 (the camera's largest zoom).
   */
  @Override
  public void setZoom(float zoomValue) {
    changeParameters(parameters -> {
      if (parameters.isZoomSupported()) {
        parameters.setZoom(Math.round(zoomValue * parameters.getMaxZoom()));
      } else {
        HiCloudLog.w(TAG, "Zoom not supported by camera " + cameraId);
      }
    });
  }

  @Override
  public void setFlashLight(boolean enableFlashLight) {
    String mode = enableFlashLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    changeParameters(parameters -> {
      List<String> modes = parameters.getSupportedFlashModes();
      if (modes != null && modes.contains(mode)) {
        parameters.setFlashMode(mode);
      } else {
        HiCloudLog.w(TAG, "Flash mode " + mode + " not supported by camera " + cameraId);
      }
    });
  }

  private interface ParametersChange {
    void apply(Camera.Parameters parameters);
  }

  // Callers may be on any thread; the camera is only touched on its own.
  private void changeParameters(ParametersChange change) {
    cameraThreadHandler.post(() -> {
      if (stopped) {
        return;
      }
      try {
        Camera.Parameters parameters = camera.getParameters();
        change.apply(parameters);
        camera.setParameters(parameters);
      } catch (RuntimeException e) {
        HiCloudLog.w(TAG, "Camera " + cameraId + " refused parameters: " + e.getMessage());
      }
    });
  }

  private static void applyExtraParameters(Camera.Parameters parameters, String extraParameters) {
    if (TextUtils.isEmpty(extraParameters)) {
      return;
    }
    try {
      JSONObject json = new JSONObject(extraParameters);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        parameters.set(key, json.get(key).toString());
      }
    } catch (JSONException e) {
      HiCloudLog.w(TAG, "Wrong extra parameters " + extraParameters + ": " + e.getMessage());
    }
  }

  // The range whose top is nearest to fps, the widest of those; ranges are in frames per 1000 s.
  private static int[] getClosestFpsRange(List<int[]> ranges, int fps) {
    int[] closest = null;
    for (int i = 0; ranges != null && i < ranges.size(); i++) {
      int[] range = ranges.get(i);
      if (closest == null || fpsRangeDistance(range, fps) < fpsRangeDistance(closest, fps)) {
        closest = range;
      }
    }
    return closest;
  }

  private static int fpsRangeDistance(int[] range, int fps) {
    int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
    return Math.abs(max - fps * 1000) * 1000 + min;
  }

  /**
   * The rotation that turns a frame upright: the sensor's orientation, plus the display's rotation
   * for a front camera or less it for any other, plus the extra degrees.
   */
  static int getFrameRotation(int sensorOrientation, boolean front, int extraRotation) {
    int deviceOrientation = CameraSession.getDeviceOrientation();
    int rotation = sensorOrientation + (front ? deviceOrientation : 360 - deviceOrientation) + extraRotation;
    return (rotation % 360 + 360) % 360;
  }

  /**
   * The degrees the extra rotation JSON gives for this camera, 0 when it names none.
   */
  static int getExtraRotation(String extraRotation, String cameraId) {
    if (TextUtils.isEmpty(extraRotation)) {
      return 0;
    }
    try {
      return new JSONObject(extraRotation).optInt(cameraId, 0);
    } catch (JSONException e) {
      HiCloudLog.w(TAG, "Wrong extra rotation " + extraRotation + ": " + e.getMessage());
      return 0;
    }
  }
}
