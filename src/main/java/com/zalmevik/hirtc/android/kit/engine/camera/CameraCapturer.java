/*
 * Opens and drives one camera session at a time through the subclass's createCameraSession, and
 * forwards that session's frames to captureFrame. A start makes up to three attempts, 500 ms
 * apart, and each attempt arms a timeout that reports an error. createSessionCallback settles the
 * opening, and cameraSessionEventsHandler drops events from any session that is no longer current.
 * A camera switch stops the current session and opens the chosen device. If an opening is already
 * under way, the switch is deferred (PENDING) and carried out in onDone.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.HiCloudCapture;
import com.zalmevik.hirtc.android.kit.HiCloudLog;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public abstract class CameraCapturer extends HiCloudCapture {
  /**
   * Added to the retry delay when the timeout runnable is scheduled, so a retry after 500 gets
   * 10500.
   */
  private final static int OPEN_CAMERA_TIMEOUT = 10000;
  // Delay before retrying to open the camera after a failed attempt.
  private final static int OPEN_CAMERA_DELAY_MS = 500;
  /**
   * Attempts per startInternal; a camera switch allows only one attempt.
   */
  private final static int MAX_OPEN_CAMERA_ATTEMPTS = 3;

  private final CameraEnumerator cameraEnumerator;
  private final CameraEventsHandler eventsHandler;

  // Track the active camera device in use
  private String cameraName;
  /**
   * Target index of a deferred switch, read in onDone; -1 otherwise.
   */
  private int cameraId;

  // Current camera session - or null if no session is active.
  private CameraSession currentSession;
  /**
   * The next three values are given to sessions on request through the Events callbacks, not
   * pushed to them.
   */
  private String extraParameters;
  private String extraRotation;
  private boolean autoFocus;

  // Number of camera open attempts remaining, used for the retry mechanism.
  private int openAttemptsRemaining;
  enum SwitchState {
    IDLE, // No switch requested.
    PENDING, // Waiting for previous capture session to open.
    IN_PROGRESS, // Waiting for new switched capture session to start.
  }
  private SwitchState switchState;
  private CameraSwitchHandler switchEventsHandler;

  // Set while a camera session is being opened.
  private boolean sessionOpening;
  /**
   * Reset for every new session, so onFirstFrameAvailable fires once per session.
   */
  private boolean firstFrameObserved;

  // Receives the result of the camera session creation.
  private final CameraSession.CreateSessionCallback createSessionCallback = new CameraSession.CreateSessionCallback() {
    @Override
    public void onDone(CameraSession session) {
      HiCloudLog.d(TAG, "Create session done. Switch state: " + switchState);
      removeRunnable(openCameraTimeoutRunnable);
      // stopInternal cleared sessionOpening while this session was opening, so the late session is
      // closed and dropped.
      if (!sessionOpening) {
        session.stop();
        return;
      }
      started = true;
      sessionOpening = false;
      currentSession = session;
      firstFrameObserved = false;

      if (switchState == SwitchState.IN_PROGRESS) {
        switchState = SwitchState.IDLE;
        if (switchEventsHandler != null) {
          switchEventsHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
          switchEventsHandler = null;
        }
      } else if (switchState == SwitchState.PENDING) {
        switchState = SwitchState.IDLE;
        // Performs the switch that was deferred while this session opened, with the stored index
        // and handler.
        switchCameraInternal(cameraId, switchEventsHandler);
      }
    }

    @Override
    public void onFailure(CameraSession.FailureType failureType, String error) {
      started = false;
      removeRunnable(openCameraTimeoutRunnable);

      // Example: a start sets 3, so failures leave 2 and 1 and each retries after 500 ms; the
      // third failure reaches 0 and is reported. After a switch, which sets 1, the first failure
      // is reported.
      openAttemptsRemaining--;
      if (openAttemptsRemaining <= 0) {
        HiCloudLog.w(TAG, "Opening camera failed, passing: " + error);
        sessionOpening = false;

        // A failed switch is reported to its handler before the general error or disconnect event.
        if (switchState != SwitchState.IDLE) {
          if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchError(error);
            switchEventsHandler = null;
          }
          switchState = SwitchState.IDLE;
        }

        if (failureType == CameraSession.FailureType.DISCONNECTED) {
          eventsHandler.onCameraDisconnected();
        } else {
          eventsHandler.onCameraError(error);
        }
      } else {
        HiCloudLog.w(TAG, "Opening camera failed, retry: " + error);
        createSessionInternal(OPEN_CAMERA_DELAY_MS);
      }
    }
  };

  private final CameraSession.Events cameraSessionEventsHandler = new CameraSession.Events() {
    @Override
    public void onCameraOpening() {
      // Ignored while a session is already current.
      if (currentSession != null) {
        HiCloudLog.w(TAG, "onCameraOpening while session was open.");
        return;
      }
      eventsHandler.onCameraOpening(cameraName);
    }

    @Override
    public String onCameraExtraParameters() {
      return extraParameters;
    }

    @Override
    public String onCameraExtraRotation() {
      return extraRotation;
    }

    @Override
    public boolean onCameraFocus() {
      return autoFocus;
    }

    @Override
    public void onCameraError(CameraSession session, String error) {
      // Forwarded even when it comes from a stale session, but only the current session is
      // stopped.
      eventsHandler.onCameraError(error);
      if (session != currentSession) {
        sessionOpening = false;
        HiCloudLog.w(TAG, "onCameraError from another session: " + error);
        return;
      }
      stopInternal();
    }

    @Override
    public void onCameraDisconnected(CameraSession session) {
      if (session != currentSession) {
        HiCloudLog.w(TAG, "onCameraDisconnected from another session.");
        return;
      }
      eventsHandler.onCameraDisconnected();
      stopInternal();
    }

    @Override
    public void onCameraClosed(CameraSession session) {
      // Accepted when no session is current, for example after stopInternal has nulled it.
      if (session != currentSession && currentSession != null) {
        HiCloudLog.d(TAG, "onCameraClosed from another session.");
        return;
      }
      eventsHandler.onCameraClosed(session.getCameraId());
    }

    @Override
    public void onFrameCaptured(CameraSession session, VideoFrame videoFrame) {
      if (session != currentSession) {
        HiCloudLog.w(TAG, "onFrameCaptured from another session.");
        return;
      }
      if (!firstFrameObserved) {
        eventsHandler.onFirstFrameAvailable();
        firstFrameObserved = true;
      }
      inputFrame();
      captureFrame(videoFrame);
    }
  };

  /**
   * Only reports the error; it is cancelled by onDone or onFailure.
   */
  private final Runnable openCameraTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      eventsHandler.onCameraError("Camera failed to start within timeout.");
    }
  };

  public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler,
                        CameraEnumerator cameraEnumerator) {
    switchState = SwitchState.IDLE;
    autoFocus = true;
    cameraId = -1;

    // A null handler becomes an empty implementation, so calls need no null checks.
    this.eventsHandler = eventsHandler == null ? new CameraEventsHandler() {
    } : eventsHandler;
    this.cameraEnumerator = cameraEnumerator;
    this.cameraName = cameraName;
  }

  @Override
  protected void startInternal() {
    // Repeated starts are ignored while opening or open.
    if (sessionOpening || currentSession != null) {
      HiCloudLog.w(TAG, "Session already open");
      return;
    }

    sessionOpening = true;
    openAttemptsRemaining = MAX_OPEN_CAMERA_ATTEMPTS;
    createSessionInternal(0);
  }

  @Override
  protected void stopInternal() {
    if (currentSession != null) {
      HiCloudLog.d(TAG, "Stop capture: Nulling session");
      currentSession.stop();
      currentSession = null;
    } else {
      HiCloudLog.d(TAG, "Stop capture: No session open");
    }
    // Clearing this makes an opening still in flight stop its session in onDone.
    sessionOpening = false;
  }

  private void createSessionWidthLog() {
    HiCloudLog.d(TAG, "createCameraSession " + width + "x" + height + "@" + fps);
    createCameraSession(createSessionCallback, cameraSessionEventsHandler, getSurfaceTextureHelper(),
            cameraName, width, height, fps);
    HiCloudLog.d(TAG, "createCameraSession done");
  }

  /**
   * An empty cameraName fails at once with no retry. A zero delay opens on the calling thread;
   * otherwise the open is posted.
   */
  private void createSessionInternal(int delayMs) {
    if (TextUtils.isEmpty(cameraName)) {
      sessionOpening = false;
      eventsHandler.onCameraError("no available camera to open");
    } else {
      executeOnCaptureThread(openCameraTimeoutRunnable, delayMs + OPEN_CAMERA_TIMEOUT);
      if (delayMs <= 0) {
        createSessionWidthLog();
      } else {
        executeOnCaptureThread(this::createSessionWidthLog, delayMs);
      }
    }
  }

  public void switchCamera(final int cameraId, final CameraSwitchHandler switchEventsHandler) {
    HiCloudLog.d(TAG, "switchCamera");
    // Runs on the capture thread so that it shares state with the session callbacks.
    executeOnCaptureThread(() -> {
      switchCameraInternal(cameraId, switchEventsHandler);
    }, true, false);
  }

  public void setExtraParameters(String extraParameters) {
    this.extraParameters = extraParameters;
    // The stored value is used by later sessions, and the current session is updated on the
    // capture thread.
    executeOnCaptureThread(() -> {
      CameraSession session = currentSession;
      if (session != null) {
        session.setParameters(extraParameters);
      }
    });
  }

  /**
   * Read only when a session asks, so an open session is unaffected.
   */
  public void setExtraRotation(String extraRotation) {
    this.extraRotation = extraRotation;
  }

  public void setAutoFocus(boolean autoFocus) {
    this.autoFocus = autoFocus;
  }

  public void setZoom(float zoomValue) {
    // Reads currentSession from the caller's thread; with no session the call only logs.
    CameraSession session = currentSession;
    if (session != null) {
      session.setZoom(zoomValue);
    }
    else {
      HiCloudLog.d(TAG, "currentSession is null, zoomValue:" + zoomValue);
    }
  }

  public void setFlashLight(boolean enableFlashLight) {
    CameraSession session = currentSession;
    if (session != null) {
      session.setFlashLight(enableFlashLight);
    }
    else {
      HiCloudLog.d(TAG, "currentSession is null, enableFlashLight:" + enableFlashLight);
    }
  }

  private void reportCameraSwitchError(
          String error, CameraSwitchHandler switchEventsHandler) {
    HiCloudLog.e(TAG, error);
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchError(error);
    }
  }

  private void switchCameraInternal(final int cameraId, final CameraSwitchHandler switchEventsHandler) {
    HiCloudLog.d(TAG, "switchCamera internal, width:" + width + ", height:" + height);

    final String[] deviceNames = cameraEnumerator.getDeviceNames();

    // Example: with two devices, only indexes 0 and 1 are accepted.
    if (cameraId < 0 || cameraId >= deviceNames.length) {
      String error =
              "No camera to switch to." + "(camera numbers:" + deviceNames.length + " switched cameraId:"
                      + cameraId + ")";
      reportCameraSwitchError(error, switchEventsHandler);
      return;
    }
    // Zero size means capture has not started, so only the device for the next start changes.
    if (width == 0 || height == 0) { // not capturing yet: only remember the camera to open
      HiCloudLog.d(TAG, "switchCamera internal without start");
      cameraName = deviceNames[cameraId];
      this.cameraId = -1;
      return;
    }

    // A second switch is rejected while one is pending or in progress.
    if (switchState != SwitchState.IDLE) {
      reportCameraSwitchError("Camera switch already in progress.", switchEventsHandler);
      return;
    }
    this.switchEventsHandler = switchEventsHandler;
    // The switch is deferred until onDone of the session that is opening.
    if (sessionOpening) {
      this.cameraId = cameraId;
      switchState = SwitchState.PENDING;
      return;
    }
    switchState = SwitchState.IN_PROGRESS;
    HiCloudLog.d(TAG, "switchCamera: Stopping session");
    // The old session stops before the new one opens, so both are never open.
    stopInternal();
    cameraName = deviceNames[cameraId];
    this.cameraId = -1;
    sessionOpening = true;
    openAttemptsRemaining = 1;
    createSessionInternal(0);
    HiCloudLog.d(TAG, "switchCamera done");
  }

  /**
   * Implementations must report exactly once through createSessionCallback and deliver session
   * events to events.
   */
  protected abstract void createCameraSession(
          CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events,
          SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int fps);

  @Override
  protected void disposeInternal() {
  }

  @Override
  public boolean isScreenCast() {
    return false;
  }
}
