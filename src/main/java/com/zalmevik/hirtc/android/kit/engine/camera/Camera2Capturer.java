package com.zalmevik.hirtc.android.kit.engine.camera;

import org.webrtc.SurfaceTextureHelper;

/**
 * A camera capturer over android.hardware.camera2. Each session takes the enumerator's texture mode
 * and facing as they are when the session opens.
 */
public class Camera2Capturer extends CameraCapturer {
  private final Camera2Enumerator enumerator;

  public Camera2Capturer(String cameraName, CameraEventsHandler eventsHandler, Camera2Enumerator enumerator) {
    super(cameraName, eventsHandler, enumerator);
    this.enumerator = enumerator;
  }

  @Override
  protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                     CameraSession.Events events, SurfaceTextureHelper surfaceTextureHelper,
                                     String cameraName, int width, int height, int fps) {
    Camera2Session.create(createSessionCallback, events, enumerator.isTextureMode(),
        enumerator.isFrontFacing(cameraName), enumerator.getCameraManager(), surfaceTextureHelper, cameraName,
        width, height, fps);
  }
}
