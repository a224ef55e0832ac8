/*
 * Stand-in for the camera2 devices of android.hardware.camera2.CameraManager. Robolectric's own ShadowCameraManager
 * opens cameras and configures capture sessions, but has no camera unless a test adds one. This shadow extends it:
 * with no camera added it reports a back camera "0" and a front camera "1", as ShadowHardwareCamera does for the
 * old API: FULL hardware level, orientation 0, 320x240 and 640x480 outputs for textures and YUV_420_888, frame
 * rate ranges 15-15 and 10-30. Their frames come from ShadowCamera2CaptureSession.
 */
package com.zalmevik.stub.nativelib;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@Implements(CameraManager.class)
public class ShadowCamera2Manager extends ShadowCameraManager {
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        addDefaultCameras();
        return super.getCameraIdList();
    }

    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        addDefaultCameras();
        return super.getCameraCharacteristics(cameraId);
    }

    private void addDefaultCameras() {
        try {
            if (super.getCameraIdList().length == 0) {
                addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
                addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 15), new Range<>(10, 30)});
        StreamConfigurationMapBuilder outputs = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(320, 240), new Size(640, 480)}) {
            outputs.addOutputSize(size).addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build());
        return characteristics;
    }
}
