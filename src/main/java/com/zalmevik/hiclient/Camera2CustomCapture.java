/*
 * Opens a Camera2 device and streams its preview into a caller-supplied Surface, along with an
 * internal YUV ImageReader whose frames are acquired and closed at once. startCapture and
 * stopCapture only post work to a private handler thread, and the Camera2 state callbacks use the
 * same thread. Opening, session setup and teardown therefore run one after another in posting
 * order, and the camera fields are touched from that thread. The nested Camera2Capture adapts this
 * to HiCloudRTCBase.ExternalCameraHandler. It starts capture on the first onStarted that brings a
 * SurfaceTexture, stops it on onStopped, and on onReleased also quits the capture thread.
 */
package com.zalmevik.hiclient;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Camera2CustomCapture {

    private static final String TAG = "Camera2CustomCapture";
    /**
     * Defaults until openCamera2 replaces them with the largest supported YUV size whose sides are
     * both at most 1920. They are written on the capture thread.
     */
    public int width = 1920, height = 1080;
    /**
     * Also serves as an open-attempt marker: onOpened compares it with the reader it was started
     * with to detect a stop or reopen in between.
     */
    private ImageReader mImageReader;
    private CameraCharacteristics mChars;
    /**
     * When this is null, onConfigured leaves the ImageReader surface out of the repeating request,
     * even though the session was configured with it.
     */
    private SurfaceTexture mSurfaceTexture;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;

    /**
     * Each instance starts its own HandlerThread. Its looper runs all camera work until onReleased
     * posts quitSafely.
     */
    public Camera2CustomCapture() {
        HiCloudLog.i(TAG, "Camera2CustomCapture");
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    private final Handler mHandler;

    /**
     * Returns at once and opens the camera later on the capture thread, so a stopCapture posted
     * afterwards runs after the open step.
     */
    public void startCapture(Context context, int cameraId, Surface surface) {
        HiCloudLog.i(TAG, "startCapture:" + surface);
        mHandler.post(() -> openCamera2(context, cameraId, surface));
    }

    /**
     * Queries the id list twice, once for the log and once to return it. Any throwable, such as a
     * missing camera service, yields null.
     */
    public static String[] getCameraIdList(Context context) {
        try {
            CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            HiCloudLog.i(TAG, "getCameraIdList:" + Arrays.toString(mCameraManager.getCameraIdList()));
            return mCameraManager.getCameraIdList();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the first listed id as an int and falls back to 0 when the list is null or empty. A
     * non-numeric first id makes parseInt throw, and nothing here catches it.
     */
    public static int getCameraId(Context context) {
        String[] cameraIdList = getCameraIdList(context);
        if(cameraIdList != null && cameraIdList.length > 0){
            return Integer.parseInt(cameraIdList[0]);
        }
        return  0;
    }

    /**
     * Teardown is posted so it runs after any open already queued. Session, device, reader,
     * surface texture and image thread are released in that order, each guarded separately so one
     * failure still lets the later ones clear.
     */
    public void stopCapture() {
        HiCloudLog.i(TAG, "stopCapture");
        mHandler.post(() -> {
            HiCloudLog.i(TAG, "stopCapture h");
            try {
                if (mCaptureSession != null) {
                    // abortCaptures discards pending and repeating requests before close. If
                    // either throws, the finally block still drops the session reference.
                    mCaptureSession.abortCaptures();
                    mCaptureSession.close();
                    HiCloudLog.i(TAG, "stopCapture abortCaptures");
                }
            } catch (Exception e) {
                HiCloudLog.e(TAG, "stopCapture e:" + e);
            } finally {
                mCaptureSession = null;
            }
            try {
                if (mCameraDevice != null) {
                    mCameraDevice.close();
                    HiCloudLog.i(TAG, "stopCapture cameraDevice close");
                }
            } catch (Exception e) {
                HiCloudLog.e(TAG, "stopCapture e:" + e);
            } finally {
                mCameraDevice = null;
            }

            // Nulling the reader also makes a late onOpened from an earlier open see a mismatch
            // and close that device.
            mChars = null;
            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = null;
            mCaptureSession = null;
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                HiCloudLog.i(TAG, "stopCapture release surfaceTexture");
                mSurfaceTexture = null;
            }

            try {
                if (mImageHandler != null) {
                    // Ends the image-reader thread after its queued frames. The next open
                    // recreates it through getImageReaderHandler.
                    mImageHandler.getLooper().quitSafely();
                    mImageHandler = null;
                }
            } catch (Exception e) {
                HiCloudLog.e(TAG, "stopCapture imageHandler e:" + e);
            }

        });
    }

    /**
     * Skips only when both a device and a configured session exist. If the device is open but its
     * session is not yet configured, it opens again and replaces the reader.
     */
    private void openCamera2(Context context, int cameraId, Surface surface) {
        if (mCameraDevice != null && mCaptureSession != null) {
            return;
        }
        final String id = String.valueOf(cameraId);
        try {
            CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Kept so createCameraPreviewSession can read the sensor orientation.
            mChars = mCameraManager.getCameraCharacteristics(id);
            int format = getFormat();
            Size[] outputSizes =
                    mChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            .getOutputSizes(format);
            List<Size> sizeList = new ArrayList<>(Arrays.asList(outputSizes));
            // Sorts by pixel area, largest first: 1920x1080 (2073600) comes before 1280x720
            // (921600).
            Collections.sort(sizeList,
                    (o1, o2) -> o2.getWidth() * o2.getHeight() - o1.getWidth() * o1.getHeight());
            int[] caps = mChars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            HiCloudLog.w(TAG, "openCamera2:" + cameraId + ", sizeList:" + sizeList + ", caps:" + Arrays.toString(caps));
            for (Iterator<Size> iterator = sizeList.iterator(); iterator.hasNext(); ) {
                Size next = iterator.next();
                // Drops any size with a side above 1920, so 3840x2160 and 1080x2400 go, leaving
                // the largest remaining size first. If none remain, get(0) throws, the catch below
                // logs it, and no camera is opened.
                if (next.getWidth() > 1920 || next.getHeight() > 1920) {
                    iterator.remove();
                }
            }
            Size size = sizeList.get(0);
            width = size.getWidth();
            height = size.getHeight();
            // Up to three images may be held at once. The listener takes the latest and closes it
            // immediately, so the queue never fills and stalls the stream.
            mImageReader = ImageReader.newInstance(width, height, format, 3);
            HiCloudLog.w(TAG, "openCamera2 imageReader:" + width + "x" + height + "," + format);
            mImageReader.setOnImageAvailableListener(
                    imageReader -> {
                        // acquireLatestImage discards older queued frames. Closing returns the
                        // buffer without reading any pixels.
                        Image image = imageReader.acquireLatestImage();
                        if (image == null) {
                            return;
                        }
                        image.close();
                    },
                    getImageReaderHandler());
            // Snapshot of this attempt's reader, captured for the staleness check in onOpened.
            final ImageReader reader = mImageReader;
            mCameraManager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice mCameraDevice) {
                    HiCloudLog.i(TAG,
                            "CameraDevice onOpened:" + id + ", " + mCameraDevice + ", tex:" +
                                    surface + ", f:" + getFormat());
                    // A stop or a newer open replaced the reader before this device opened. The
                    // device is closed and not stored, so it cannot leak.
                    if (Camera2CustomCapture.this.mImageReader != reader) {
                        mCameraDevice.close();
                        return;
                    }
                    Camera2CustomCapture.this.mCameraDevice = mCameraDevice;
                    createCameraPreviewSession(surface);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    HiCloudLog.i(TAG, "CameraDevice onDisconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    HiCloudLog.e(TAG, "CameraDevice onError:" + error);
                }
            }, getCameraHandler());

        } catch (Exception e) {
            HiCloudLog.e(TAG, "initCameraPreview e:" + e);
        }

    }

    private void createCameraPreviewSession(Surface surface) {
        try {
            // SENSOR_ORIENTATION is in degrees, so dividing by 90 gives quarter turns: 270 becomes
            // 3. The value is only logged.
            int rotation = mChars.get(CameraCharacteristics.SENSOR_ORIENTATION) / 90;
            HiCloudLog.i(TAG, "camera handle, orientation:" + rotation);
            // Both surfaces must be configured in the session for either to be used as a request
            // target later.
            List<Surface> surfaceList = Arrays.asList(surface, mImageReader.getSurface());
            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    HiCloudLog.i(TAG, "onConfigured session:" + session);
                    // Stored here, on the camera thread. Both stopCapture and the early return in
                    // openCamera2 read it.
                    mCaptureSession = session;
                    try {
                        boolean isRGBFrameMode = mSurfaceTexture != null;
                        CaptureRequest.Builder builder =
                                mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        if (isRGBFrameMode) {
                            builder.addTarget(mImageReader.getSurface());
                        }
                        // No per-frame capture callback is given. The request repeats until
                        // stopCapture aborts or closes the session.
                        mCaptureSession.setRepeatingRequest(builder.build(), null, getCameraHandler());
                    } catch (Exception e) {
                        HiCloudLog.e(TAG, "createCaptureSession e:" + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    HiCloudLog.i(TAG, "onConfigureFailed session:" + session);
                }
            }, getCameraHandler());
        } catch (Exception e) {
            HiCloudLog.e(TAG, "createCameraPreviewSession e:" + e);
        }
    }

    /**
     * Camera callbacks share the thread used for open and stop, which keeps all device and session
     * updates serialized.
     */
    private Handler getCameraHandler() {
        return mHandler;
    }

    private Handler mImageHandler;

    /**
     * Lazily starts a second thread on first open and reuses it until stopCapture quits it. It is
     * only called from the capture thread, so creation does not race.
     */
    private Handler getImageReaderHandler() {
        if (mImageHandler != null) {
            return mImageHandler;
        }

        HandlerThread thread = new HandlerThread(TAG + "IR");
        thread.start();
        mImageHandler = new Handler(thread.getLooper());
        return mImageHandler;
    }

    /**
     * The same format drives both the size query and the reader, so the chosen size is one the
     * camera supports for YUV output.
     */
    private int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    public static class Camera2Capture implements HiCloudRTCBase.ExternalCameraHandler {

        private static final String TAG = "Camera2Capture";
        /**
         * Becomes true only once a surface was handed to startCapture.
         */
        private boolean isStarted;
        private final int mCameraId;
        private Camera2CustomCapture mCapture;
        private final Context context;

        public Camera2Capture(Context context) {
            this.context = context;
            // Resolves the camera once at construction, falling back to 0 when no cameras are
            // listed.
            mCameraId = getCameraId(context);
        }

        public Camera2Capture(Context context, int cameraId) {
            this.context = context;
            mCameraId = cameraId;
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        public boolean onSurfaceMode() {
            return true;
        }

        @Override
        public boolean onStarted(int width, int height, int rotation, SurfaceTexture surfaceTexture) {
            HiCloudLog.i(TAG, "onStarted:" + width + "x" + height);
            // Repeat calls while started do nothing. A null texture starts nothing and leaves
            // isStarted false, so a later call can retry. The result is true in every case.
            if (!isStarted) {
                if (mCapture == null) {
                    mCapture = new Camera2CustomCapture();
                }
                Camera2CustomCapture noCap = mCapture;
                if (surfaceTexture != null) {
                    // The width, height and rotation arguments are only logged; openCamera2 picks
                    // the capture size itself.
                    noCap.startCapture(context, mCameraId, new Surface(surfaceTexture));
                    isStarted = true;
                }
            }
            return true;
        }

        @Override
        public void onStopped() {
            // Keeps mCapture and its thread, so a later onStarted reuses the same instance.
            isStarted = false;
            if (mCapture != null) {
                mCapture.stopCapture();
            }
        }

        @Override
        public void onReleased() {
            isStarted = false;
            if (mCapture != null) {
                mCapture.stopCapture();
                // Quit behind the stop, so the stop still runs on the capture thread.
                mCapture.mHandler.post(mCapture.mHandler.getLooper()::quitSafely);
                // The next onStarted builds a fresh instance with a new capture thread.
                mCapture = null;
            }
        }

        @Override
        public boolean onMirror() {
            return false;
        }

        @Override
        public HiCloudRTCBase.VideoFrame onFrame() {
            // Always null; this handler supplies frames only through the surface path.
            return null;
        }

    }
}
