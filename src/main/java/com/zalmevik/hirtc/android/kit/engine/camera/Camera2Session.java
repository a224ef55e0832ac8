/*
 * Opens a camera2 device in steps that run one after another on the capture thread. open reads the
 * characteristics and fixes the size, frame-rate range, rotation and extra parameters. It then
 * opens the device. DeviceStateCallback builds the single output surface and asks for a capture
 * session. SessionStateCallback starts the repeating request, sets done and hands the session to
 * the create callback. Until done is set, any failure goes to that callback; after it, failures go
 * to events. The stopped flag, set by release, is checked at every step, so a stop during opening
 * closes whatever arrives later. The setters post field changes that rebuild the repeating
 * request.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.JavaI420Buffer;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

/**
 * One opening of a camera2 device. Every callback runs on the capture thread, the thread of the
 * surface texture helper. In texture mode the device draws into the helper's texture; else into an
 * ImageReader whose YUV images are copied into I420 frames. Zoom, flash, focus and the extra
 * parameters (a JSON object of capture request key names and values) go into the repeating request;
 * the extra rotation is read as in Camera1Session.
 */
class Camera2Session implements CameraSession {
  private static final String TAG = "Camera2Session";
  private static final int NUMBER_OF_CAPTURE_BUFFERS = 3;

  private final Handler cameraThreadHandler;
  /**
   * The create callback is used only until done; after that, errors are reported through events.
   */
  private final CreateSessionCallback callback;
  private final Events events;
  private final boolean captureToTexture;
  private final boolean front;
  private final CameraManager cameraManager;
  private final SurfaceTextureHelper surfaceTextureHelper;
  private final String cameraId;
  private CameraCharacteristics characteristics;
  private Size captureSize;
  private Range<Integer> fpsRange;
  private int frameRotation;
  /**
   * This field, zoom and flashLight are read again on every buildRequest, and are written only on
   * the camera thread through changeRequest.
   */
  private String extraParameters;
  private float zoom;
  private boolean flashLight;

  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private ImageReader imageReader;
  private Surface surface;
  /**
   * Done is set once onDone has been called. fail uses it to choose between the create callback
   * and events.
   */
  private boolean done;
  private boolean stopped;

  static void create(CreateSessionCallback callback, Events events, boolean captureToTexture, boolean front,
                     CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper, String cameraId,
                     int width, int height, int fps) {
    // Returns before the camera is open; the result arrives later on the camera thread, through
    // the callback.
    new Camera2Session(callback, events, captureToTexture, front, cameraManager, surfaceTextureHelper, cameraId)
        .open(width, height, fps);
  }

  private Camera2Session(CreateSessionCallback callback, Events events, boolean captureToTexture, boolean front,
                         CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper, String cameraId) {
    this.cameraThreadHandler = surfaceTextureHelper.getHandler();
    this.callback = callback;
    this.events = events;
    this.captureToTexture = captureToTexture;
    this.front = front;
    this.cameraManager = cameraManager;
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.cameraId = cameraId;
  }

  private void open(int width, int height, int fps) {
    HiCloudLog.d(TAG, "Open camera " + cameraId + ", texture:" + captureToTexture);
    events.onCameraOpening();
    try {
      characteristics = cameraManager.getCameraCharacteristics(cameraId);
    } catch (CameraAccessException | RuntimeException e) {
      fail(FailureType.ERROR, "Failed to read camera " + cameraId + ": " + e.getMessage());
      return;
    }
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    // The size list follows the output: SurfaceTexture sizes for texture mode, YUV_420_888 sizes
    // for the ImageReader.
    android.util.Size[] outputSizes = map == null ? null
        : captureToTexture ? map.getOutputSizes(SurfaceTexture.class) : map.getOutputSizes(ImageFormat.YUV_420_888);
    if (outputSizes == null || outputSizes.length == 0) {
      fail(FailureType.ERROR, "No capture sizes for camera " + cameraId);
      return;
    }
    List<Size> sizes = new ArrayList<>();
    for (android.util.Size size : outputSizes) {
      sizes.add(new Size(size.getWidth(), size.getHeight()));
    }
    captureSize = CameraSession.getFitPreviewSize(sizes, width, height, fps);
    // The range may be null when the device lists none; buildRequest then leaves the template's
    // own range.
    fpsRange = getClosestFpsRange(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES), fps);
    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    // A missing sensor orientation counts as 0. The rotation is computed once, here, with the
    // device orientation of this moment, and is kept for the whole session.
    frameRotation = Camera1Session.getFrameRotation(sensorOrientation == null ? 0 : sensorOrientation, front,
        Camera1Session.getExtraRotation(events.onCameraExtraRotation(), cameraId));
    // The extra parameters are read once at open; setParameters replaces them later.
    extraParameters = events.onCameraExtraParameters();
    try {
      // Passing the camera thread's handler makes every device callback run on the same thread as
      // the rest of this state.
      cameraManager.openCamera(cameraId, new DeviceStateCallback(), cameraThreadHandler);
    } catch (CameraAccessException | RuntimeException e) {
      fail(FailureType.ERROR, "Failed to open camera " + cameraId + ": " + e.getMessage());
    }
  }

  private class DeviceStateCallback extends CameraDevice.StateCallback {
    @Override
    public void onOpened(CameraDevice camera) {
      // The device is stored first, so a later release or fail can close it.
      cameraDevice = camera;
      // A stop came while the device was opening: it is closed at once and nothing more is
      // reported.
      if (stopped) {
        camera.close();
        return;
      }
      if (captureToTexture) {
        surfaceTextureHelper.setTextureSize(captureSize.width, captureSize.height);
        surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
      } else {
        imageReader = ImageReader.newInstance(captureSize.width, captureSize.height, ImageFormat.YUV_420_888,
            NUMBER_OF_CAPTURE_BUFFERS);
        imageReader.setOnImageAvailableListener(Camera2Session.this::onImageAvailable, cameraThreadHandler);
        surface = imageReader.getSurface();
      }
      try {
        // There is only one output surface; buildRequest adds the same surface as the request's
        // target.
        camera.createCaptureSession(Collections.singletonList(surface), new SessionStateCallback(),
            cameraThreadHandler);
      } catch (CameraAccessException | RuntimeException e) {
        fail(FailureType.ERROR, "Failed to create capture session: " + e.getMessage());
      }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      cameraDevice = camera;
      // After done a disconnect is reported as an event; before it, the opening fails with the
      // DISCONNECTED type.
      if (done) {
        events.onCameraDisconnected(Camera2Session.this);
      } else {
        fail(FailureType.DISCONNECTED, "Camera " + cameraId + " disconnected while opening");
      }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
      cameraDevice = camera;
      if (done) {
        events.onCameraError(Camera2Session.this, "Camera device error: " + error);
      } else {
        fail(FailureType.ERROR, "Camera device error while opening: " + error);
      }
    }
  }

  private class SessionStateCallback extends CameraCaptureSession.StateCallback {
    @Override
    public void onConfigured(CameraCaptureSession session) {
      if (stopped) {
        session.close();
        return;
      }
      // Stored before the request starts, so release can close it and changeRequest can rebuild on
      // it.
      captureSession = session;
      try {
        session.setRepeatingRequest(buildRequest(), null, cameraThreadHandler);
      } catch (CameraAccessException | RuntimeException e) {
        fail(FailureType.ERROR, "Failed to start capture: " + e.getMessage());
        return;
      }
      if (captureToTexture) {
        // In texture mode, listening starts only after the repeating request has been accepted.
        surfaceTextureHelper.startListening(Camera2Session.this::onTextureFrame);
      }
      HiCloudLog.d(TAG, "Start capture " + captureSize + ", rotation:" + frameRotation);
      // Set before onDone, so any failure from here on goes to events.onCameraError.
      done = true;
      callback.onDone(Camera2Session.this);
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
      session.close();
      fail(FailureType.ERROR, "Failed to configure capture session");
    }
  }

  private CaptureRequest buildRequest() throws CameraAccessException {
    // Each build starts again from the template, so every setting is applied afresh from the
    // current fields.
    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
    if (fpsRange != null) {
      builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
    }
    int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    boolean continuousFocus = false;
    for (int i = 0; focusModes != null && i < focusModes.length; i++) {
      // The focus key is set only when continuous video focus is supported; the focus event then
      // picks continuous video or off.
      continuousFocus |= focusModes[i] == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    }
    if (continuousFocus) {
      builder.set(CaptureRequest.CONTROL_AF_MODE, events.onCameraFocus()
          ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_OFF);
    }
    if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
      // The flash key is set only when the device has a flash; flashLight false gives
      // FLASH_MODE_OFF.
      builder.set(CaptureRequest.FLASH_MODE, flashLight ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
    }
    Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    if (zoom > 0 && activeArray != null && maxZoom != null && maxZoom > 1) {
      // zoom runs from 0 to 1 over the device's digital zoom, cropping around the centre.
      float ratio = 1 + zoom * (maxZoom - 1);
      // For example, an active array of 4000x3000 at (0,0), maxZoom 4 and zoom 0.5 give ratio 2.5
      // and a 1600x1200 crop with left 1200 and top 900, so the region is (1200,900,2800,2100);
      // zoom 0 sets no crop at all.
      int cropWidth = Math.round(activeArray.width() / ratio);
      int cropHeight = Math.round(activeArray.height() / ratio);
      int left = activeArray.left + (activeArray.width() - cropWidth) / 2;
      int top = activeArray.top + (activeArray.height() - cropHeight) / 2;
      builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
    }
    // Applied after the other keys, so a matching key in the JSON overrides the focus, flash,
    // frame-rate or crop set above.
    applyExtraParameters(builder);
    builder.addTarget(surface);
    return builder.build();
  }

  @SuppressWarnings("unchecked")
  private void applyExtraParameters(CaptureRequest.Builder builder) {
    if (TextUtils.isEmpty(extraParameters)) {
      return;
    }
    try {
      JSONObject json = new JSONObject(extraParameters);
      // Only keys the device lists as available request keys are looked up; other names in the
      // JSON are ignored.
      for (CaptureRequest.Key<?> key : characteristics.getAvailableCaptureRequestKeys()) {
        if (json.has(key.getName())) {
          try {
            // The JSON value goes in as it was parsed; if one key is refused, that is logged and
            // the loop goes on with the rest.
            builder.set((CaptureRequest.Key<Object>) key, json.get(key.getName()));
          } catch (RuntimeException e) {
            HiCloudLog.w(TAG, "Extra parameter " + key.getName() + " refused: " + e.getMessage());
          }
        }
      }
    } catch (JSONException | RuntimeException e) {
      // Bad JSON is logged, and the request goes ahead without any extras.
      HiCloudLog.w(TAG, "Wrong extra parameters " + extraParameters + ": " + e.getMessage());
    }
  }

  // Posted to the camera thread, where the repeating request is built again with the change.
  private void changeRequest(Runnable change) {
    cameraThreadHandler.post(() -> {
      // The change runs even when stopped or not yet configured, so the field still holds the
      // value; for example, a zoom set while opening is applied by the request built in
      // onConfigured.
      change.run();
      if (stopped || captureSession == null) {
        return;
      }
      try {
        captureSession.setRepeatingRequest(buildRequest(), null, cameraThreadHandler);
      } catch (CameraAccessException | RuntimeException e) {
        HiCloudLog.w(TAG, "Failed to update capture request: " + e.getMessage());
      }
    });
  }

  private void onTextureFrame(VideoFrame frame) {
    if (stopped) {
      return;
    }
    VideoFrame.TextureBuffer buffer =
        CameraSession.createTextureBufferWithModifiedTransformMatrix((TextureBufferImpl) frame.getBuffer(), front, 0);
    VideoFrame modified = new VideoFrame(buffer, frameRotation, frame.getTimestampNs());
    events.onFrameCaptured(this, modified);
    modified.release();
  }

  private void onImageAvailable(ImageReader reader) {
    // acquireLatestImage drops older queued images, so only the newest one is converted.
    Image image = reader.acquireLatestImage();
    if (image == null) {
      return;
    }
    try {
      // The check sits inside the try, so the image is still closed when the session has stopped.
      if (stopped) {
        return;
      }
      // The timestamp is the time the image arrived on this thread, not the sensor's timestamp.
      VideoFrame frame = new VideoFrame(toI420(image), frameRotation, System.nanoTime());
      events.onFrameCaptured(this, frame);
      frame.release();
    } finally {
      // Closing gives the image back to the reader; without it the reader runs out of its three
      // images.
      image.close();
    }
  }

  // Copies the three planes of a YUV_420_888 image, whatever their row and pixel strides.
  private static JavaI420Buffer toI420(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    Image.Plane[] planes = image.getPlanes();
    copyPlane(planes[0], width, height, buffer.getDataY(), buffer.getStrideY());
    // The chroma planes are half size, rounded up: for example, 641x481 gives 321x241.
    copyPlane(planes[1], (width + 1) / 2, (height + 1) / 2, buffer.getDataU(), buffer.getStrideU());
    copyPlane(planes[2], (width + 1) / 2, (height + 1) / 2, buffer.getDataV(), buffer.getStrideV());
    return buffer;
  }

  private static void copyPlane(Image.Plane plane, int width, int height, ByteBuffer dst, int dstStride) {
    ByteBuffer src = plane.getBuffer();
    int pixelStride = plane.getPixelStride();
    int rowStride = plane.getRowStride();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        // Absolute get and put leave the buffer positions untouched. For example, row 1 col 3 with
        // rowStride 672 and pixelStride 2 reads source byte 678.
        dst.put(row * dstStride + col, src.get(row * rowStride + col * pixelStride));
      }
    }
  }

  private void fail(FailureType failureType, String error) {
    HiCloudLog.w(TAG, error);
    // Release comes first, so stopped is already set when the failure is reported.
    release();
    if (done) {
      events.onCameraError(this, error);
    } else {
      callback.onFailure(failureType, error);
    }
  }

  private void release() {
    // Set first, so any callback that runs afterwards returns early.
    stopped = true;
    if (captureToTexture) {
      surfaceTextureHelper.stopListening();
    }
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    // The reader's surface goes with the reader; only a surface made from the texture is released
    // directly.
    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
    } else if (surface != null) {
      surface.release();
    }
    surface = null;
  }

  @Override
  public void stop() {
    // A second stop does nothing. This also holds after a fail, which has already set stopped, so
    // onCameraClosed is not reported after a failure.
    if (stopped) {
      return;
    }
    HiCloudLog.d(TAG, "Stop camera " + cameraId);
    release();
    events.onCameraClosed(this);
  }

  @Override
  public String getCameraId() {
    return cameraId;
  }

  @Override
  public void setParameters(String parameters) {
    // The new JSON replaces the old one completely; keys missing from it go back to the template's
    // values at the next build.
    changeRequest(() -> extraParameters = parameters);
  }

  /**
   * zoomValue runs from 0 (no zoom) to 1 (the camera's largest digital zoom).
   */
  @Override
  public void setZoom(float zoomValue) {
    // Values outside 0 to 1 are not clamped: zero or less sets no crop.
    changeRequest(() -> zoom = zoomValue);
  }

  @Override
  public void setFlashLight(boolean enableFlashLight) {
    changeRequest(() -> flashLight = enableFlashLight);
  }

  // The range whose top is nearest to fps, the widest of those.
  private static Range<Integer> getClosestFpsRange(Range<Integer>[] ranges, int fps) {
    Range<Integer> closest = null;
    for (int i = 0; ranges != null && i < ranges.length; i++) {
      // The comparison is strict, so of two ranges at equal distance the earlier one in the array
      // is kept.
      if (closest == null || fpsRangeDistance(ranges[i], fps) < fpsRangeDistance(closest, fps)) {
        closest = ranges[i];
      }
    }
    return closest;
  }

  private static int fpsRangeDistance(Range<Integer> range, int fps) {
    // The upper bound outweighs the lower: for fps 30, [15,30] scores 15 and [30,30] scores 30, so
    // the wider range wins; for fps 24, [15,24] scores 15 and [24,30] scores 6024.
    return Math.abs(range.getUpper() - fps) * 1000 + range.getLower();
  }
}
