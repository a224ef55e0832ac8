/*
 * Picks and holds the video capturers for a main stream, a sub (screen) stream and any number of
 * multi streams keyed by id, choosing camera, custom-frame, media-file, external or screen
 * capture. Cameras are listed and opened through one enumerator, guarded by enumeratorLock, which
 * is Camera1 at first and is swapped when the "v_camera2" setting changes. The constructor
 * registers this object with the shared configuration for a set of keys: onCheck accepts or
 * rejects a proposed value, and onChanged applies it to the enumerator or to the main camera
 * capturer. The selected camera index is kept per stream, so a capturer rebuilt after an API swap
 * reopens the same device.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.media.projection.MediaProjection;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.CustomVideoCapture;
import com.zalmevik.hirtc.android.kit.ExternalCameraCapture;
import com.zalmevik.hirtc.android.kit.HiCloudCapture;
import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.MediaFileCapture;
import com.zalmevik.hirtc.android.kit.VideoSpatialParameter;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.camera.Camera1Capturer;
import com.zalmevik.hirtc.android.kit.engine.camera.Camera1Enumerator;
import com.zalmevik.hirtc.android.kit.engine.camera.Camera2Capturer;
import com.zalmevik.hirtc.android.kit.engine.camera.Camera2Enumerator;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraCapturer;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEnumerator;
import com.zalmevik.hirtc.android.kit.engine.camera.CameraEventsHandler;
import com.zalmevik.hirtc.android.kit.utils.HiCloudScreenCapture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class HiCloudCameraManager implements HiCloudRTCBase.IDeviceCollection, ChangeCallback {
    private final String TAG = "HiCloudCameraManager";
    /**
     * Starts at 0 and changes only through switchCamera; enableDefaultMainStream reads it to
     * choose the device to open.
     */
    private int currentCameraId;
    /**
     * Camera index chosen for each multi stream id; an id with no entry reads back as -1 through
     * getCurrentMultiCameraId.
     */
    private final Map<String, Integer> multiCurrentIdMap;
    private final CameraEventsHandler cameraEventsHandler;
    private HiCloudCapture mainCapturer = null;
    private HiCloudCapture subCapturer = null;
    /**
     * Guards every read and the replacement of enumerator; the capturer fields and maps are not
     * under this lock.
     */
    private final Object enumeratorLock = new Object();
    /**
     * Camera-side capturers of multi streams, keyed by multi id; the sub map next to it holds
     * their screen capturers.
     */
    private final Map<String, HiCloudCapture> multiStreamMainCapturerMap = new HashMap<>();
    private final Map<String, HiCloudCapture> multiStreamSubCapturerMap = new HashMap<>();
    private CameraEnumerator enumerator = new Camera1Enumerator();

    public HiCloudCameraManager(CameraEventsHandler cameraEventsHandler) {
        multiCurrentIdMap = new HashMap<>();
        this.cameraEventsHandler = cameraEventsHandler;
        // Runs last, so both final fields are assigned before this object is handed to the
        // configuration as a callback.
        watchSetting();
    }

    /**
     * onCheck and onChanged branch on these key names; "multi_scp" and "multi_ccp" match no case
     * in either, so any value for them is accepted and has no effect here.
     */
    private void watchSetting() {
        HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
        configuration.addConfigurationCallback("v_camera2", this);
        configuration.addConfigurationCallback("v_cbb", this);
        configuration.addConfigurationCallback("v_cif", this);
        configuration.addConfigurationCallback("v_ccp", this);
        configuration.addConfigurationCallback("v_scp", this);
        configuration.addConfigurationCallback("multi_scp", this);
        configuration.addConfigurationCallback("multi_ccp", this);
        configuration.addConfigurationCallback("v_rs", this);
        configuration.addConfigurationCallback("v_ccep", this);
        configuration.addConfigurationCallback("v_ccer", this);
        configuration.addConfigurationCallback("v_caf", this);
        configuration.addConfigurationCallback("v_zoom", this);
        configuration.addConfigurationCallback("v_cfl", this);
    }

    public synchronized int getCurrentCameraId() {
        return currentCameraId;
    }

    /**
     * An unknown id gives -1, which getCameraName turns into an empty device name.
     */
    public synchronized int getCurrentMultiCameraId(String multiId) {
        int defaultCameraId = -1;
        Integer index = multiCurrentIdMap.get(multiId);
        return index != null ? index : defaultCameraId;
    }

    private synchronized void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    private synchronized void setCurrentMultiCameraId(int currentCameraId, String multiId) {
        multiCurrentIdMap.put(multiId, currentCameraId);
    }

    /**
     * Returns the first front-facing device, else 0 if any device exists, else -1; for example
     * names [back, front] give 1, [back] gives 0 and no names give -1.
     */
    public int getDefaultCameraIndex() {
        int selectedCamera = -1;
        synchronized (enumeratorLock) {
            String[] deviceNames = enumerator.getDeviceNames();
            if (deviceNames != null && deviceNames.length > 0) {
                selectedCamera = 0;
            }
            if (deviceNames != null) {
                for (int i = 0; i < deviceNames.length; i++) {
                    String deviceName = deviceNames[i];
                    if (enumerator.isFrontFacing(deviceName)) {
                        selectedCamera = i;
                        break;
                    }
                }
            }
        }
        return selectedCamera;
    }

    public HiCloudCapture getCapture(boolean isMain) {
        return isMain ? mainCapturer : subCapturer;
    }

    /**
     * Screen reads the sub map and Camera the main map; any other StreamType leaves the result
     * null.
     */
    public HiCloudCapture getCapture(String multiId, HiCloudRTCBase.StreamType streamType) {
        HiCloudCapture capture = null;
        switch (streamType) {
            case Screen:
                capture = multiStreamSubCapturerMap.get(multiId);
                break;
            case Camera:
                capture = multiStreamMainCapturerMap.get(multiId);
                break;
        }
        return capture;
    }

    /**
     * subCapturer is replaced only when a projection has been granted; without one the previous
     * sub capturer stays as it was.
     */
    public void addSubScreenCapture(HiCloudMediaProjectionManager subScreenManager, MediaProjection.Callback callback) {
        HiCloudLog.d(TAG, "createSubCapture:" + subScreenManager.getMediaProjection());
        if (subScreenManager.getMediaProjection() != null) {
            subCapturer = new HiCloudScreenCapture(subScreenManager.getMediaProjection(), callback, subScreenManager.getDisplayFlag());
        } else {
            HiCloudLog.w(TAG, "createSubCapture without authorization for screen capture");
        }
    }

    /**
     * Same as addSubScreenCapture but stored under multiId, overwriting any screen capturer
     * already kept for that id.
     */
    public void addSubScreenMultiStreamCapture(HiCloudMediaProjectionManager subScreenManager, String multiId, MediaProjection.Callback callback) {
        HiCloudLog.d(TAG, "createSubCapture:" + subScreenManager.getMediaProjection() + ", cb:" + callback);
        if (subScreenManager.getMediaProjection() != null) {
            HiCloudCapture capture = new HiCloudScreenCapture(subScreenManager.getMediaProjection(), callback, subScreenManager.getDisplayFlag());
            multiStreamSubCapturerMap.put(multiId, capture);
        } else {
            HiCloudLog.w(TAG, "createSubCapture without authorization for screen capture");
        }
    }

    /**
     * A CustomVideoCapture already in place is kept, so frames keep going to the same object; any
     * other capturer is replaced.
     */
    public void enableCustomizedMainStream() {
        if (!(mainCapturer instanceof CustomVideoCapture)) {
            mainCapturer = new CustomVideoCapture(false);
            HiCloudLog.d(TAG, "enableCustomizedMainStream: " + mainCapturer);
        } else {
            HiCloudLog.w(TAG, "enableCustomizedMainStream already customized capture");
        }
    }

    /**
     * Builds a camera capturer only when main is not one already, then pushes the current extra
     * parameters, rotation and auto-focus settings, because onChanged applies those only to a
     * camera capturer that already exists. Zoom and flash are not re-applied here.
     */
    public void enableDefaultMainStream() {
        if (!(mainCapturer instanceof CameraCapturer)) {
            int cameraIndex = getCurrentCameraId();
            mainCapturer = createCameraCapturer(cameraIndex);
            HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
            // Must follow the assignment above: each setter acts on mainCapturer only when it is a
            // CameraCapturer.
            setCameraExtraParameters(configuration.getStringParameter("v_ccep"));
            setCameraExtraRotation(configuration.getStringParameter("v_ccer"));
            setCameraAutoFocus(configuration.getBooleanParameter("v_caf"));
            HiCloudLog.d(TAG, "enableDefaultMainStream:" + cameraIndex + ",mainCapturer:" + mainCapturer);
        } else {
            HiCloudLog.w(TAG, "enableDefaultMainStream already camera capture");
        }
    }

    /**
     * Skips any id already in the map, whatever capturer type it holds; a new id uses its stored
     * camera index, or -1 if switchMultiCamera never ran, which opens an empty device name.
     */
    public void enableDefaultMultiStream(String multiId) {
        if (!multiStreamMainCapturerMap.containsKey(multiId)) {
            int cameraIndex = getCurrentMultiCameraId(multiId);
            CameraCapturer multiCapturer = createCameraCapturer(cameraIndex);
            multiStreamMainCapturerMap.put(multiId, multiCapturer);
            HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
            multiCapturer.setExtraParameters(configuration.getStringParameter("v_ccep"));
            multiCapturer.setExtraRotation(configuration.getStringParameter("v_ccer"));
            multiCapturer.setAutoFocus(configuration.getBooleanParameter("v_caf"));
            HiCloudLog.d(TAG, "enableDefaultMultiStream:" + cameraIndex + ",multiCapturer:" + multiCapturer);
        } else {
            HiCloudLog.w(TAG, "enableDefaultMultiStream already camera capture");
        }
    }

    /**
     * Replaces main unconditionally, with no check of the current capturer type.
     */
    public void enableFileMainStream(String filePath, boolean loop) {
        HiCloudLog.d(TAG, "enableFileMainStream:" + filePath);
        mainCapturer = new MediaFileCapture(filePath, loop);
    }

    public void enableExternalCapture(boolean isMain, HiCloudRTCBase.ExternalCameraHandler cameraHandler) {
        HiCloudLog.d(TAG, "enableExternalCapture:" + isMain + ",callback:" + cameraHandler);
        if (isMain) {
            mainCapturer = new ExternalCameraCapture(false, cameraHandler);
        } else {
            subCapturer = new ExternalCameraCapture(true, cameraHandler);
        }
    }

    public void enableCustomizedSubStream() {
        if (!(subCapturer instanceof CustomVideoCapture)) {
            subCapturer = new CustomVideoCapture(true);
            HiCloudLog.d(TAG, "enableCustomizedSubStream: " + subCapturer);
        } else {
            HiCloudLog.w(TAG, "enableCustomizedSubStream already customized capture");
        }
    }

    /**
     * Only drops the reference; nothing here stops or closes the capturer.
     */
    public void releaseCapture(boolean isMain) {
        if (isMain) {
            mainCapturer = null;
        } else {
            subCapturer = null;
        }
    }

    public void releaseMultiCapture() {
        multiStreamMainCapturerMap.clear();
        multiStreamSubCapturerMap.clear();
    }

    /**
     * Indexes outside 0..getCount()-1 are ignored. An accepted index is stored even when main is
     * not a camera, so a later enableDefaultMainStream opens that device.
     */
    public void switchCamera(int targetCameraIndex) {
        if (targetCameraIndex >= 0 && targetCameraIndex < getCount()) {
            setCurrentCameraId(targetCameraIndex);
            if (mainCapturer instanceof CameraCapturer) {
                ((CameraCapturer) mainCapturer).switchCamera(targetCameraIndex, null);
            } else {
                HiCloudLog.w(TAG, "switchCamera: do not support switch camera in customized mode");
            }
        }
    }

    /**
     * Same as switchCamera but per multi id; the index is stored even when no camera capturer
     * exists for that id yet.
     */
    public void switchMultiCamera(int targetCameraIndex, String multiId) {
        if (targetCameraIndex >= 0 && targetCameraIndex < getCount()) {
            setCurrentMultiCameraId(targetCameraIndex, multiId);
            if (multiStreamMainCapturerMap.containsKey(multiId) && (multiStreamMainCapturerMap.get(multiId) instanceof CameraCapturer)) {
                ((CameraCapturer) Objects.requireNonNull(multiStreamMainCapturerMap.get(multiId))).switchCamera(targetCameraIndex, null);
            } else {
                HiCloudLog.w(TAG, "switchMultiCamera: do not support switch camera in customized mode");
            }
        }
    }

    /**
     * Routes the frame to the custom capturer of the chosen stream; if that stream has no
     * CustomVideoCapture the frame is dropped with a warning.
     */
    public void sendCustomVideoData(HiCloudRTCBase.VideoFrame videoFrame, boolean isMain) {
        if ((isMain && mainCapturer instanceof CustomVideoCapture)) {
            ((CustomVideoCapture) mainCapturer).putPacket(videoFrame);
        } else if (!isMain && subCapturer instanceof CustomVideoCapture) {
            ((CustomVideoCapture) subCapturer).putPacket(videoFrame);
        } else {
            HiCloudLog.w(TAG, "no real customer capture");
        }
    }

    /**
     * Name lookup and creation share one lock hold so the enumerator cannot be swapped between
     * them. The lock is reentrant, which matters because onChanged already holds it when it
     * rebuilds capturers.
     */
    private CameraCapturer createCameraCapturer(int cameraIndex) {
        CameraCapturer cameraCapturer;
        synchronized (enumeratorLock) {
            String deviceName = getCameraName(cameraIndex);
            cameraCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);
        }
        return cameraCapturer;
    }

    /**
     * Reads enumerator without taking the lock itself; its caller holds enumeratorLock. An index
     * outside the list (for example -1, or 3 with two devices) yields "".
     */
    private String getCameraName(int cameraIndex) {
        String deviceName = "";
        String[] deviceNames = enumerator.getDeviceNames();
        HiCloudLog.d(TAG, "camera deviceNames:" + (deviceNames != null ? Arrays.toString(deviceNames) : "no deviceNames"));
        if (deviceNames != null && cameraIndex >= 0 && cameraIndex < deviceNames.length) {
            deviceName = deviceNames[cameraIndex];
            HiCloudLog.d(TAG, "Creating camera capturer:" + cameraIndex);
        }
        HiCloudLog.d(TAG, "deviceName:" + deviceName);
        return deviceName;
    }

    /**
     * Drops main only if it came from the API being left: true drops a Camera1Capturer, false
     * drops a Camera2Capturer; other capturers stay.
     */
    private void releaseCameraCapture(boolean useCamera1) {
        HiCloudLog.d(TAG, "releaseCameraCapture api1:" + useCamera1 + ",mainCapturer:" + mainCapturer);
        if ((useCamera1 && mainCapturer instanceof Camera1Capturer) || (!useCamera1 && mainCapturer instanceof Camera2Capturer)) {
            releaseCapture(true);
        }
    }

    /**
     * Iterates over a copy of the keys because entries are removed and re-added during the loop.
     * Removal is needed because enableDefaultMultiStream skips ids still in the map; non-camera
     * entries are left alone.
     */
    private void rebuildMultiStreamCameras() {
        for (String multiId : new ArrayList<>(multiStreamMainCapturerMap.keySet())) {
            if (multiStreamMainCapturerMap.get(multiId) instanceof CameraCapturer) {
                multiStreamMainCapturerMap.remove(multiId);
                enableDefaultMultiStream(multiId);
            }
        }
    }

    /**
     * This setter and the ones below act only on a main camera capturer; multi-stream camera
     * capturers are not updated by later setting changes.
     */
    private void setCameraExtraParameters(String extraParameters) {
        if (mainCapturer instanceof CameraCapturer) {
            ((CameraCapturer) mainCapturer).setExtraParameters(extraParameters);
        }
    }

    private void setCameraExtraRotation(String rotation) {
        if (mainCapturer instanceof CameraCapturer) {
            ((CameraCapturer) mainCapturer).setExtraRotation(rotation);
        }
    }

    private void setCameraAutoFocus(boolean autoFocus) {
        if (mainCapturer instanceof CameraCapturer) {
            ((CameraCapturer) mainCapturer).setAutoFocus(autoFocus);
        }
    }

    /**
     * onCheck limits zoom values to the range 0 to 1.
     */
    private void setCameraZoom(float zoom) {
        if (mainCapturer instanceof CameraCapturer) {
            ((CameraCapturer) mainCapturer).setZoom(zoom);
        }
    }

    private void setFlashLight(boolean flashLight) {
        HiCloudLog.d(TAG, "setFlashLight enable: " + flashLight);
        if (mainCapturer instanceof CameraCapturer) {
            ((CameraCapturer) mainCapturer).setFlashLight(flashLight);
        }
    }

    /**
     * Returns 0 when there is no enumerator or it reports no device names.
     */
    @Override
    public int getCount() {
        synchronized (enumeratorLock) {
            String[] deviceNames = enumerator == null ? null : enumerator.getDeviceNames();
            return deviceNames == null ? 0 : deviceNames.length;
        }
    }

    @Override
    public String getDeviceName(int index) {
        String deviceName = "";
        synchronized (enumeratorLock) {
            // A negative or too-large index leaves the name as "".
            if (enumerator != null && index >= 0) {
                String[] deviceNames = enumerator.getDeviceNames();
                if (deviceNames != null && deviceNames.length > index) {
                    deviceName = deviceNames[index];
                }
            }
        }
        return deviceName;
    }

    @Override
    public String getDeviceID(int index) {
        // The device id is the index itself as text, for example 2 gives "2".
        return String.valueOf(index);
    }

    /**
     * Bounds are checked through getCount first; getDeviceName then takes enumeratorLock again,
     * which the reentrant lock allows.
     */
    @Override
    public boolean isFront(int index) {
        boolean isFront = false;
        if (index >= 0 && index < getCount()) {
            synchronized (enumeratorLock) {
                isFront = enumerator.isFrontFacing(getDeviceName(index));
            }
        } else {
            HiCloudLog.w(TAG, "isFront wrong camera index:" + index);
        }
        HiCloudLog.d(TAG, "isFront:" + isFront);
        return isFront;
    }

    /**
     * Returning false rejects the new value; keys without a case are always accepted.
     */
    @Override
    public boolean onCheck(String key, Object newValue) {
        switch (key) {
            case "v_ccp":
                // Capture parameters must parse and have positive width, height and fps; "v_scp"
                // below only needs to parse.
                VideoSpatialParameter videoParameter = HiCloudConfiguration.parseCaptureParameter((String) newValue);
                if (videoParameter == null || videoParameter.width <= 0 || videoParameter.height <= 0 || videoParameter.fps <= 0) {
                    return false;
                }
                break;
            case "v_ccep":
            // null is accepted; any other value must parse as a JSON object.
            case "v_ccer":
                if (newValue != null) {
                    try {
                        new JSONObject((String) newValue);
                    } catch (Exception exception) {
                        return false;
                    }
                }
                break;
            case "v_scp":
                if (HiCloudConfiguration.parseCaptureParameter((String) newValue) == null) {
                    return false;
                }
                break;
            case "v_rs":
                // Only rotation values 0, 1 and 2 pass.
                int rotate = (int) newValue;
                if ((rotate != 0) && (rotate != 1) && (rotate != 2)) {
                    return false;
                }
                break;
            case "v_caf":
            case "v_cfl":
                if (!(newValue instanceof Boolean)) {
                    return false;
                }
                break;
            case "v_zoom":
                // Zoom must be a Float between 0 and 1 inclusive, so 0.5 passes and 1.2 is
                // rejected.
                if (!(newValue instanceof Float) || (float) newValue < 0 || (float) newValue > 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onChanged(String key, Object oldValue, Object newValue) {
        HiCloudLog.d(TAG, "onChanged:" + key + " " + oldValue + "->" + newValue);
        switch (key) {
            case "v_cbb":
                synchronized (enumeratorLock) {
                    // The flag is inverted: true turns texture mode off.
                    enumerator.setTextureMode(!(boolean) newValue);
                }
                break;
            case "v_cif":
                synchronized (enumeratorLock) {
                    enumerator.setIgnoreFacing((boolean) newValue);
                }
                break;
            case "v_camera2":
                // Camera2 is used only when it is both requested and supported; otherwise Camera1
                // is chosen. Nothing happens if the enumerator is already of the wanted type.
                boolean useCamera2 = (boolean) newValue;
                boolean isCamera2Supported = Camera2Enumerator.isSupported();
                synchronized (enumeratorLock) {
                    if (useCamera2 && isCamera2Supported) {
                        if (!(enumerator instanceof Camera2Enumerator)) {
                            enumerator = new Camera2Enumerator();
                            // Must be read before releaseCameraCapture, which can null
                            // mainCapturer; the restored capturer then comes from the new
                            // enumerator at currentCameraId.
                            boolean restoreMain = mainCapturer instanceof CameraCapturer;
                            releaseCameraCapture(true);
                            // A main camera stream is restored, and every multi-stream camera
                            // capturer is rebuilt on the new API.
                            if (restoreMain) {
                                enableDefaultMainStream();
                            }
                            rebuildMultiStreamCameras();
                        }
                    } else {
                        if (!(enumerator instanceof Camera1Enumerator)) {
                            enumerator = new Camera1Enumerator();
                            // Mirror of the Camera2 branch: false drops a Camera2Capturer before
                            // the main and multi-stream cameras are rebuilt on Camera1.
                            boolean restoreMain = mainCapturer instanceof CameraCapturer;
                            releaseCameraCapture(false);
                            if (restoreMain) {
                                enableDefaultMainStream();
                            }
                            rebuildMultiStreamCameras();
                        }
                    }
                }
                break;
            case "v_ccep":
                // null clears the extra parameters; a value that is not a String is ignored.
                if (newValue == null) {
                    setCameraExtraParameters(null);
                } else if (newValue instanceof String) {
                    setCameraExtraParameters((String) newValue);
                }
                break;
            case "v_ccer":
                if (newValue == null || newValue instanceof String) {
                    setCameraExtraRotation((String) newValue);
                }
                break;
            case "v_caf":
                // Auto-focus, zoom and flash changes reach only the main camera capturer.
                setCameraAutoFocus((boolean) newValue);
                break;
            case "v_zoom":
                setCameraZoom((float) newValue);
                break;
            case "v_cfl":
                setFlashLight((boolean) newValue);
                break;
            default:
                break;
        }
    }
}
