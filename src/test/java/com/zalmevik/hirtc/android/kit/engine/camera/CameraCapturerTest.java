/*
 * Runs both camera APIs through their enumerators and checks the size of the first frame the
 * observer receives. A capturer is made by the enumerator, then initCapture is given the observer
 * and a change callback, then startCapture asks for 600x400 at 30 fps; these calls go through
 * ReflectionHelpers by name. setUp gives SharedRuntime the app context before anything is created,
 * and tearDown stops and disposes the capturer before destroying SharedRuntime.
 */
package com.zalmevik.hirtc.android.kit.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalmevik.hirtc.android.kit.CaptureChangeCallback;
import com.zalmevik.hirtc.android.kit.HiCloudCapture;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/**
 * A capturer opens the camera the enumerator names and hands frames of the size it chose to its
 * observer, over either camera API in either mode. The device offers 320x240 and 640x480, so a
 * 600x400 request is captured at 640x480.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCapturerTest {
  /**
   * One "WxH" string per captured frame, taken from the frame's buffer.
   */
  private final BlockingQueue<String> frameSizes = new LinkedBlockingQueue<>();
  /**
   * Only onFrameCaptured records anything; start and stop notices are ignored.
   */
  private final CapturerObserver observer = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      frameSizes.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
    }
  };
  /**
   * Kept in a field so tearDown can stop and dispose it even when a test fails.
   */
  private HiCloudCapture capturer;

  @Before
  public void setUp() {
    // Needed before an enumerator creates a capturer; undone by SharedRuntime.destroyInstance in
    // tearDown.
    SharedRuntime.sharedInstance().setAppContext(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    if (capturer != null) {
      // Stop before dispose; a null capturer (a test that failed before creating one) skips both.
      ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "stopCapture");
      ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "dispose");
    }
    SharedRuntime.destroyInstance();
  }

  @Test
  public void camera1ByteBufferModeDeliversFramesOfTheChosenSize() throws Exception {
    assertEquals("640x480", captureFirstFrame(new Camera1Enumerator(), false));
  }

  @Test
  public void camera2TextureModeDeliversFramesOfTheChosenSize() throws Exception {
    assertEquals("640x480", captureFirstFrame(new Camera2Enumerator(), true));
  }

  @Test
  public void camera2ByteBufferModeDeliversFramesOfTheChosenSize() throws Exception {
    assertEquals("640x480", captureFirstFrame(new Camera2Enumerator(), false));
  }

  @Test
  public void aSwitchAfterAStartWithNoCameraNameOpensTheCameraSwitchedTo() throws Exception {
    // An empty camera name is given, so no camera is named at start.
    capturer = new Camera1Enumerator().createCapturer("", null);
    ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "initCapture",
        ClassParameter.from(CapturerObserver.class, observer),
        ClassParameter.from(CaptureChangeCallback.class, (CaptureChangeCallback) (width, height) -> { }));
    ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "startCapture",
        ClassParameter.from(int.class, 600), ClassParameter.from(int.class, 400), ClassParameter.from(int.class, 30));
    ((CameraCapturer) capturer).switchCamera(0, null);
    assertEquals("640x480", frameSizes.poll(5, TimeUnit.SECONDS));
  }

  private String captureFirstFrame(CameraEnumerator enumerator, boolean textureMode) throws InterruptedException {
    // Texture mode is set before createCapturer, so the capturer is built in that mode.
    enumerator.setTextureMode(textureMode);
    capturer = enumerator.createCapturer(enumerator.getDeviceNames()[0], null);
    CaptureChangeCallback changeCallback = (width, height) -> { };
    ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "initCapture",
        ClassParameter.from(CapturerObserver.class, observer),
        ClassParameter.from(CaptureChangeCallback.class, changeCallback));
    ReflectionHelpers.callInstanceMethod(HiCloudCapture.class, capturer, "startCapture",
        ClassParameter.from(int.class, 600), ClassParameter.from(int.class, 400), ClassParameter.from(int.class, 30));
    // Waits up to 5 s for the first frame's size; null means none came.
    String size = frameSizes.poll(5, TimeUnit.SECONDS);
    assertNotNull("no frame delivered", size);
    return size;
  }
}
