package com.zalmevik.hirtc.android.kit.engine.camera;

import org.webrtc.SurfaceTextureHelper;

/**
 * A camera capturer over android.hardware.Camera. Each session takes the enumerator's texture mode
 * and facing as they are when the session opens.
 */
public class Camera1Capturer extends CameraCapturer {
  private final Camera1Enumerator enumerator;

  public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, Camera1Enumerator enumerator) {
    super(cameraName, eventsHandler, enumerator);
    this.enumerator = enumerator;
  }

  @Override
  protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                     CameraSession.Events events, SurfaceTextureHelper surfaceTextureHelper,
                                     String cameraName, int width, int height, int fps) {
    Camera1Session.create(createSessionCallback, events, enumerator.isTextureMode(),
        enumerator.isFrontFacing(cameraName), surfaceTextureHelper, cameraName, width, height, fps);
  }
}
