/*
 * Stand-in for a camera2 device streaming into the surfaces of its capture session. Robolectric's own
 * ShadowCameraCaptureSessionImpl accepts requests but draws nothing. This shadow extends it: a repeating request
 * draws a blank picture into each of its target surfaces at the request's frame rate (the top of
 * CONTROL_AE_TARGET_FPS_RANGE, else 30), paced by the wall clock, on the request's handler, until the session closes
 * or another repeating request replaces it. A texture's listener hears of the new picture; an ImageReader gets an
 * image of its size (whose planes ShadowCamera2Image gives).
 */
package com.zalmevik.stub.nativelib;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCamera2CaptureSession extends ShadowCameraCaptureSessionImpl {
    private ScheduledFuture<?> frames;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        stopFrames();
        Collection<Surface> requestTargets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        List<Surface> targets = new ArrayList<>(requestTargets);
        Range<Integer> fpsRange = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long intervalMs = 1000L / (fpsRange == null ? 30 : Math.max(1, fpsRange.getUpper()));
        Looper looper = Looper.myLooper();
        Handler frameHandler = handler != null ? handler : new Handler(looper != null ? looper : Looper.getMainLooper());
        frames = ShadowHardwareCamera.FRAME_CLOCK.scheduleAtFixedRate(() -> frameHandler.post(() -> draw(targets)),
                intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected void close() {
        stopFrames();
        super.close();
    }

    private void stopFrames() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
    }

    private void draw(List<Surface> targets) {
        if (frames == null) {
            return;
        }
        for (Surface surface : targets) {
            ShadowSurface shadow = Shadow.extract(surface);
            if (shadow.getSurfaceTexture() != null) {
                ShadowHardwareCamera.newPicture(shadow.getSurfaceTexture());
            } else if (surface.isValid()) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }
    }
}
