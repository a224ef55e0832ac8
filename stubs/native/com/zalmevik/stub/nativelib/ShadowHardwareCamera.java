/*
 * Stand-in for the camera device behind android.hardware.Camera. Robolectric's own ShadowCamera keeps the camera's
 * state and parameters but has no camera unless a test adds one, and never produces a preview frame. This shadow
 * extends it: with no camera added it reports a back camera (0) and a front camera (1), both with orientation 0,
 * and while the preview runs it delivers blank frames of the preview size at the preview frame rate, paced by the
 * wall clock as a device is (not by Robolectric's clock), on the thread that started the preview: a new picture on
 * the preview texture, and a blank NV21 frame in a queued buffer to the preview callback.
 */
package com.zalmevik.stub.nativelib;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(Camera.class)
public class ShadowHardwareCamera extends ShadowCamera {
    static final ScheduledExecutorService FRAME_CLOCK = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraFrameClock");
        thread.setDaemon(true);
        return thread;
    });
    @RealObject
    private Camera camera;
    private SurfaceTexture previewTexture;
    private Camera.PreviewCallback previewCallback;
    private final Deque<byte[]> buffers = new ArrayDeque<>();
    private Handler handler;
    private ScheduledFuture<?> frames;
    private final Runnable nextFrame = this::deliverFrame;

    @Implementation
    protected static int getNumberOfCameras() {
        addDefaultCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        addDefaultCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    private static void addDefaultCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
            addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 0;
        return info;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        previewTexture = surfaceTexture;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewCallback = callback;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        long intervalMs = 1000L / Math.max(1, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
        frames = FRAME_CLOCK.scheduleAtFixedRate(() -> handler.post(nextFrame), intervalMs, intervalMs,
                TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (frames != null) {
            frames.cancel(false);
            frames = null;
            handler.removeCallbacks(nextFrame);
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    private void deliverFrame() {
        if (frames == null) {
            return;
        }
        if (previewTexture != null) {
            newPicture(previewTexture);
        }
        if (previewCallback != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int frameSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            byte[] data = buffers.poll();
            // Without a queued buffer large enough for the frame, the frame is skipped.
            if (data != null && data.length >= frameSize) {
                Arrays.fill(data, 0, size.width * size.height, (byte) 0);
                Arrays.fill(data, size.width * size.height, frameSize, (byte) 128);
                previewCallback.onPreviewFrame(data, camera);
            }
        }
    }

    /** What the device does when it has drawn a picture into a texture: the texture's listener hears of it. */
    static void newPicture(SurfaceTexture surfaceTexture) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
    }
}
