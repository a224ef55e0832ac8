/*
 * Keeps a list of the audio output routes present on the device (built-in speaker, earpiece, wired
 * or USB headset and Bluetooth entries) and switches the active route by toggling speakerphone and
 * Bluetooth SCO on the system AudioManager. Most public calls pass their work through
 * workingThread.postRunnableIfNeeded; the route list itself is changed under the instance monitor
 * so the synchronized getters can read it from other threads. startMonitor builds the list and
 * picks a first route, then headset-plug broadcasts and Bluetooth callbacks add or remove entries
 * and fall back to another route when the one in use goes away. The first time each is touched in
 * a session, the speakerphone flag, mic mute and audio mode are saved so that stopMonitor can put
 * them back. Each change of selection or loss of a device is reported through the
 * AudioManagerEvents callback.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudThreadHelper;
import com.zalmevik.hirtc.android.kit.SharedRuntime;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HiCloudAudioManager implements HiCloudRTCBase.IDeviceCollection, HiCloudBluetoothManager.BluetoothEvents {
    /**
     * Listener for route changes; calls arrive on whatever thread runs the code that produced
     * them, which for posted work is workingThread.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(final HiCloudRTCBase.AudioDeviceEx selectAudioDevice);

        /**
         * newAudioDevice is null when the lost device was not the one in use, so no switch took
         * place.
         */
        void onAudioDeviceDisconnected(final HiCloudRTCBase.AudioDevice audioDevice, final HiCloudRTCBase.AudioDevice newAudioDevice);
    }

    private enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED
    }

    private final String TAG = "HiCloudAudioManager";

    /**
     * Process-wide singleton created lazily by sharedInstance and dropped by destroyInstance.
     */
    private static HiCloudAudioManager hiCloudAudioManager;

    final HiCloudThreadHelper workingThread;

    private AudioManagerState amState;

    /**
     * -2 marks that no mode has been saved yet; changeMode saves once, and restoreSettings writes
     * it back and resets the marker.
     */
    private int savedAudioMode = -2;
    /**
     * null means not yet saved for this session; set by backupSpeakerOn and cleared by
     * restoreSettings.
     */
    private Boolean savedIsSpeakerPhoneOn = null;
    private Boolean savedIsMicrophoneMute = null;

    private BroadcastReceiver wiredHeadsetReceiver;
    private boolean hasWiredHeadset;
    /**
     * When false, startMonitor does nothing; it is set through enableModule.
     */
    private boolean enable = true;
    private HiCloudRTCBase.AudioDeviceEx defaultAudioDevice;
    private HiCloudRTCBase.AudioDeviceEx selectedAudioDevice;
    /**
     * Routes currently offered, guarded by this object's monitor for changes and for the
     * synchronized getters.
     */
    private final List<HiCloudRTCBase.AudioDeviceEx> audioDevices = new ArrayList<>();
    /**
     * Route types removed by setSpeakerDeviceOffSite; initAudioDevice checks only speaker and
     * earpiece against it when it rebuilds the list.
     */
    private final List<HiCloudRTCBase.AudioDevice> offSiteDevices = new ArrayList<>();

    private AudioManagerEvents audioManagerEvents;
    private AudioManager audioManager;
    private final HiCloudBluetoothManager bluetoothManager;

    /**
     * The workingThread argument is used only by the call that creates the instance; later calls
     * get the existing one back whatever thread they pass.
     */
    public static HiCloudAudioManager sharedInstance(HiCloudThreadHelper workingThread) {
        synchronized (HiCloudAudioManager.class) {
            if (hiCloudAudioManager == null) {
                hiCloudAudioManager = new HiCloudAudioManager(workingThread);
            }
            return hiCloudAudioManager;
        }
    }

    /**
     * Clears the callback and disables the module before dropping the reference, so a later
     * sharedInstance call builds a fresh instance.
     */
    public static void destroyInstance() {
        synchronized (HiCloudAudioManager.class) {
            if (hiCloudAudioManager != null) {
                hiCloudAudioManager.setAudioDeviceEventCallback(null);
                hiCloudAudioManager.enableModule(false);
                hiCloudAudioManager = null;
            }
        }
    }

    public void setAudioDeviceEventCallback(AudioManagerEvents audioManagerEvents) {
        workingThread.postRunnableIfNeeded(() -> {
            this.audioManagerEvents = audioManagerEvents;
        });
    }

    private void feedbackDeviceChangedOnThread(final HiCloudRTCBase.AudioDeviceEx selectedAudioDevice) {
        if (audioManagerEvents == null)
            return;
        audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice);
    }

    private void feedbackDeviceDisconnectOnThread(final HiCloudRTCBase.AudioDevice oldAudioDevice, final HiCloudRTCBase.AudioDevice audioDevice) {
        if (audioManagerEvents == null)
            return;
        audioManagerEvents.onAudioDeviceDisconnected(oldAudioDevice, audioDevice);
    }

    @Override
    public synchronized int getCount() {
        return audioDevices.size();
    }

    @Override
    public synchronized String getDeviceName(int i) {
        if (audioDevices.size() > i) {
            HiCloudRTCBase.AudioDeviceEx audioDevice = audioDevices.get(i);
            if (audioDevice != null)
                return audioDevice.getDeviceName();
        }
        return null;
    }

    @Override
    public synchronized String getDeviceID(int i) {
        if (audioDevices.size() > i) {
            HiCloudRTCBase.AudioDeviceEx audioDevice = audioDevices.get(i);
            if (audioDevice != null)
                return audioDevice.toString();
        }
        return null;
    }

    @Override
    public void enableModule(boolean enable) {
        enableMonitor(enable);
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {
        private static final int STATE_UNPLUGGED = 0;
        private static final int STATE_PLUGGED = 1;
        private static final int HAS_NO_MIC = 0;
        private static final int HAS_MIC = 1;

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Read here, inside onReceive, because the receiver's broadcast state holds only while
            // onReceive runs, and the posted lambda runs later on workingThread.
            boolean initialStickyBroadcast = isInitialStickyBroadcast();
            workingThread.postRunnable(() -> {
                int state = intent.getIntExtra("state", STATE_UNPLUGGED);
                int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
                String name = intent.getStringExtra("name");

                HiCloudLog.d(TAG, "WiredHeadsetReceiver.onReceive" + HiCloudUtils.getThreadInfo() + ": "
                        + "a=" + intent.getAction() + ", s="
                        + (state == STATE_UNPLUGGED ? "unplugged" : "plugged") + ", m="
                        + (microphone == HAS_MIC ? "mic" : "no mic") + ", n=" + name
                        + ", sb=" + initialStickyBroadcast);

                // Registering for this sticky action delivers the last plug state at once; that
                // first delivery is skipped when it matches what the constructor found. Example:
                // hasWiredHeadset is true and the sticky intent says plugged, so nothing happens;
                // if it says unplugged, the unplug path runs.
                if (!initialStickyBroadcast || hasWiredHeadset != (state == STATE_PLUGGED)) {
                    hasWiredHeadset = (state == STATE_PLUGGED);
                    if (hasWiredHeadset) {
                        HiCloudRTCBase.AudioDeviceEx deviceEx = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.WIRED_HEADSET);
                        // Avoids a second wired entry when the list already has one, for example
                        // from initAudioDevice.
                        if (!isAvailableDevice(deviceEx)) {
                            synchronized (HiCloudAudioManager.this) {
                                audioDevices.add(deviceEx);
                            }
                        }

                        if (selectedAudioDevice != null)
                            HiCloudLog.i(TAG, "change to wired headset from:" + selectedAudioDevice.deviceType);

                        // Plugging in a headset always moves playback to it.
                        updateAudioDeviceState(deviceEx);
                    } else {
                        removeWiredHeadSet();
                        // If the headset was not the active route, the selection stays as it is
                        // and only the loss is reported, with no replacement.
                        if (selectedAudioDevice == null || selectedAudioDevice.deviceType != HiCloudRTCBase.AudioDevice.WIRED_HEADSET) {
                            HiCloudLog.d(TAG, "on wired headset unplugged, not using, ignore");
                            feedbackDeviceDisconnectOnThread(HiCloudRTCBase.AudioDevice.WIRED_HEADSET, null);
                        } else {
                            // Prefers Bluetooth, then earpiece; getSuitableDevice then falls back
                            // to the default route.
                            HiCloudRTCBase.AudioDeviceEx fallback = getSuitableDevice(HiCloudRTCBase.AudioDevice.BLUETOOTH, HiCloudRTCBase.AudioDevice.EARPIECE);
                            HiCloudLog.i(TAG, "on wired headset unplugged, fallback:" + fallback);
                            updateAudioDeviceState(fallback);
                            feedbackDeviceDisconnectOnThread(HiCloudRTCBase.AudioDevice.WIRED_HEADSET, fallback.deviceType);
                        }
                    }
                }
            });
        }
    }

    /**
     * Private so that instances come only from sharedInstance.
     */
    private HiCloudAudioManager(HiCloudThreadHelper workingThread) {
        HiCloudLog.d(TAG, "ctor");

        audioManager = (AudioManager) SharedRuntime.sharedInstance().getSystemService(Context.AUDIO_SERVICE);

        bluetoothManager = HiCloudBluetoothManager.create(this, workingThread);

        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        amState = AudioManagerState.UNINITIALIZED;

        // Seeds the plug state before any broadcast arrives, so the initial sticky broadcast can
        // be compared against it.
        hasWiredHeadset = hasWiredHeadset();
        // The default route is the speaker if one is built in, otherwise the earpiece if the
        // device has telephony, otherwise NONE.
        if (hasSpeakerPhone())
            defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.SPEAKER_PHONE);
        else if (hasEarpiece())
            defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.EARPIECE);
        else defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.NONE);

        HiCloudLog.d(TAG, "defaultAudioDevice: " + defaultAudioDevice);
        HiCloudUtils.logDeviceInfo(TAG);

        this.workingThread = workingThread;
    }

    /**
     * mode 0 selects MODE_IN_COMMUNICATION and any other value MODE_NORMAL; for example
     * changeMode(1) sets MODE_NORMAL. Ignored until startMonitor has run.
     */
    public void changeMode(final int mode) {
        workingThread.postRunnableIfNeeded(() -> {
            if (amState == AudioManagerState.UNINITIALIZED)
                return;

            int newMode = (mode == 0) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
            if (audioManager != null) {
                int oldMode = audioManager.getMode();

                // Only the mode seen before the first change in a session is kept, so repeated
                // calls cannot overwrite the value to restore.
                if (savedAudioMode == -2)
                    savedAudioMode = oldMode;

                if (oldMode != newMode) {
                    HiCloudLog.d(TAG, "changeMode:" + oldMode + "->" + newMode);
                    audioManager.setMode(newMode);
                }
            }
        });
    }

    /**
     * Saves the mute state only once per session (while the saved value is null) and then unmutes;
     * later calls do nothing until restoreSettings clears the saved value.
     */
    public void startMicrophone() {
        workingThread.postRunnableIfNeeded(() -> {
            if (amState == AudioManagerState.UNINITIALIZED)
                return;

            if (audioManager != null && savedIsMicrophoneMute == null) {
                HiCloudLog.d(TAG, "startMicrophone");
                savedIsMicrophoneMute = audioManager.isMicrophoneMute();
                setMicrophoneMute(false);
            }
        });
    }

    /**
     * Acts only when backupSpeakerOn has just saved the state. Because initAudioDevice also saves
     * it during startMonitor, this re-applies routing only when no backup is held at that moment.
     */
    public void applyPlaybackDevice() {
        workingThread.postRunnableIfNeeded(() -> {
            if (amState == AudioManagerState.UNINITIALIZED)
                return;

            if (backupSpeakerOn()) {
                if (selectedAudioDevice != null)
                    setAudioDeviceInternal(selectedAudioDevice);
                else
                    initAudioDevice();
            }
        });
    }

    /**
     * Returns true only on the call that actually saved the speakerphone flag, and false when a
     * value is already held or there is no AudioManager.
     */
    private boolean backupSpeakerOn() {
        boolean rv = false;
        if (audioManager != null && savedIsSpeakerPhoneOn == null) {
            HiCloudLog.d(TAG, "backupSpeakerOn");
            savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
            rv = true;
        }
        return rv;
    }

    private void enableMonitor(boolean enable) {
        HiCloudLog.d(TAG, "enableMonitor:" + enable);
        workingThread.postRunnableIfNeeded(() -> {
            this.enable = enable;
        });
    }

    /**
     * Sets the state to INITIALIZED before initAudioDevice, because setAudioDeviceInternal and the
     * other guarded calls check it. The device list is built before Bluetooth and the headset
     * receiver start, so their callbacks find a list to change.
     */
    public void startMonitor() {
        HiCloudLog.d(TAG, "start");
        workingThread.postRunnableIfNeeded(() -> {
            if (enable && amState == AudioManagerState.UNINITIALIZED) {
                HiCloudLog.d(TAG, "AudioManager starts...");

                amState = AudioManagerState.INITIALIZED;

                initAudioDevice();

                bluetoothManager.start();

                SharedRuntime.sharedInstance().registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

                HiCloudLog.d(TAG, "AudioManager started");
            }
        });
    }

    /**
     * Restores each saved value and resets its marker, so the next session saves fresh ones.
     */
    private void restoreSettings() {
        workingThread.postRunnableIfNeeded(() -> {
            if (amState == AudioManagerState.UNINITIALIZED)
                return;

            HiCloudLog.d(TAG, "restoreSettings:" + savedIsSpeakerPhoneOn + " " + savedIsMicrophoneMute + " " + savedAudioMode);

            if (savedIsSpeakerPhoneOn != null) {
                setSpeakerphoneOn(savedIsSpeakerPhoneOn);
                savedIsSpeakerPhoneOn = null;
            }

            if (savedIsMicrophoneMute != null) {
                setMicrophoneMute(savedIsMicrophoneMute);
                savedIsMicrophoneMute = null;
            }

            if (savedAudioMode != -2) {
                audioManager.setMode(savedAudioMode);
                savedAudioMode = -2;
            }
        });
    }

    /**
     * Undoes startMonitor in reverse order: unregisters the headset receiver, stops Bluetooth,
     * then restores the saved settings.
     */
    public void stopMonitor() {
        workingThread.postRunnableIfNeeded(() -> {
            if (amState == AudioManagerState.UNINITIALIZED) {
                HiCloudLog.w(TAG, "stopMonitor in incorrect state: " + amState);
                return;
            }
            HiCloudLog.d(TAG, "stopMonitor");
            SharedRuntime.sharedInstance().unregisterReceiver(wiredHeadsetReceiver);

            bluetoothManager.stop();

            restoreSettings();

            amState = AudioManagerState.UNINITIALIZED;

            HiCloudLog.d(TAG, "AudioManager stopped");
        });
    }

    /**
     * Checks only the speakerphone flag: SPEAKER_PHONE counts as applied when speakerphone is on,
     * and every other type when it is off. Example: speakerphone on with EARPIECE selected gives
     * false, so callers apply the route again.
     */
    private boolean isDeviceConsistentWithSetting(final HiCloudRTCBase.AudioDevice audioDevice) {
        boolean inUse = audioManager.isSpeakerphoneOn();
        switch (audioDevice) {
            case SPEAKER_PHONE:
                break;
            case NONE:
            case WIRED_HEADSET:
            case EARPIECE:
            case BLUETOOTH:
            default:
                inUse = !inUse;
        }
        HiCloudLog.d(TAG, "isDeviceConsistentWithSetting(device=" + audioDevice + ")" + inUse);
        return inUse;
    }

    private void setAudioDeviceInternal(HiCloudRTCBase.AudioDeviceEx audioDeviceEx) {
        HiCloudLog.d(TAG, "setAudioDeviceInternal(device=" + audioDeviceEx + ")");

        // Requests for routes not in the list are dropped, and the current selection is kept.
        if (!isAvailableDevice(audioDeviceEx)) {
            HiCloudLog.w(TAG, "setAudioDeviceInternal Invalid audio device selection:" + audioDeviceEx + ", available devices:" + audioDevices);
            return;
        }

        // Skips the work only when the route is already selected and the speakerphone flag agrees
        // with it.
        if (audioDeviceEx.equals(selectedAudioDevice) && isDeviceConsistentWithSetting(audioDeviceEx.deviceType))
            return;

        synchronized (this) {
            switch (audioDeviceEx.deviceType) {
                case SPEAKER_PHONE:
                case EARPIECE:
                case WIRED_HEADSET:
                    // Non-Bluetooth routes first end any SCO link; only SPEAKER_PHONE turns the
                    // speakerphone on.
                    bluetoothManager.stopScoAudio();
                    setSpeakerphoneOn(audioDeviceEx.deviceType == HiCloudRTCBase.AudioDevice.SPEAKER_PHONE);
                    break;
                case BLUETOOTH:
                    bluetoothManager.startScoAudio(null);
                    setSpeakerphoneOn(false);
                    break;
                // A NONE or unknown type still becomes the selection after the warning, with no
                // change to the routing.
                default:
                    HiCloudLog.w(TAG, "Invalid audio device selection");
                    break;
            }
            selectedAudioDevice = audioDeviceEx;
        }
    }

    /**
     * Matches by AudioDeviceEx.equals, so for Bluetooth the result depends on how that class
     * compares name and address. null is never available.
     */
    private boolean isAvailableDevice(HiCloudRTCBase.AudioDeviceEx audioDevice) {
        if (audioDevice != null) {
            for (HiCloudRTCBase.AudioDeviceEx deviceEx : audioDevices) {
                if (deviceEx.equals(audioDevice))
                    return true;
            }
        }
        return false;
    }

    /**
     * Picks the first preferred type that has a listed entry, then the default route, then the
     * first listed entry or a NONE entry. Example: with (BLUETOOTH, EARPIECE) and only speaker and
     * earpiece listed, the earpiece entry is returned.
     */
    private HiCloudRTCBase.AudioDeviceEx getSuitableDevice(HiCloudRTCBase.AudioDevice... preferred) {
        HiCloudRTCBase.AudioDeviceEx fallback = null;
        for (HiCloudRTCBase.AudioDevice audioDevice : preferred) {
            fallback = getAudioDeviceEx(audioDevice);
            if (fallback != null)
                break;
        }

        if (fallback == null)
            fallback = defaultAudioDevice;

        if (fallback == null)
            fallback = getAvailableDevice();

        return fallback;
    }

    /**
     * Returns the first entry of the given type; with several Bluetooth devices, that is the one
     * added first.
     */
    private HiCloudRTCBase.AudioDeviceEx getAudioDeviceEx(HiCloudRTCBase.AudioDevice audioDevice) {
        if (audioDevice != null) {
            for (HiCloudRTCBase.AudioDeviceEx ex : audioDevices) {
                if (ex.deviceType == audioDevice) {
                    return ex;
                }
            }
        }
        return null;
    }

    private HiCloudRTCBase.AudioDeviceEx getAvailableDevice() {
        if (audioDevices.size() > 0)
            return audioDevices.get(0);
        return new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.NONE);
    }

    /**
     * Only SPEAKER_PHONE and EARPIECE are accepted; EARPIECE becomes SPEAKER_PHONE when there is
     * no telephony, and other types leave the default as it was. This changes only the default and
     * not the current route.
     */
    public void setDefaultAudioDevice(HiCloudRTCBase.AudioDevice audioDevice) {
        workingThread.postRunnableIfNeeded(() -> {
            switch (audioDevice) {
                case SPEAKER_PHONE:
                    defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(audioDevice);
                    break;
                case EARPIECE:
                    if (hasEarpiece()) {
                        defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(audioDevice);
                    } else {
                        defaultAudioDevice = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.SPEAKER_PHONE);
                    }
                    break;
                case NONE:
                case WIRED_HEADSET:
                case BLUETOOTH:
                default:
                    HiCloudLog.e(TAG, "Invalid default audio device selection");
            }
            HiCloudLog.d(TAG, "setDefaultAudioDevice(device=" + defaultAudioDevice + ")");
        });
    }

    public void selectAudioDevice(String deviceID) {
        workingThread.postRunnableIfNeeded(() -> {
            // An unknown or empty ID gives null, which isAvailableDevice rejects.
            HiCloudRTCBase.AudioDeviceEx audioDeviceEx = getAudioDeviceEx(deviceID);
            if (!isAvailableDevice(audioDeviceEx)) {
                HiCloudLog.e(TAG, "Can not select " + audioDeviceEx + " from available " + audioDevices);
            } else {
                HiCloudRTCBase.AudioDeviceEx selected = getSelectedAudioDevice();

                if (!audioDeviceEx.equals(selected)) {
                    updateAudioDeviceState(audioDeviceEx);
                } else
                    HiCloudLog.w(TAG, "already select the audio device: " + audioDeviceEx);
            }
        });
    }

    /**
     * Records the type once and removes its current entries. The current selection is left alone
     * even if it is of that type.
     */
    public void setSpeakerDeviceOffSite(HiCloudRTCBase.AudioDevice audioDevice) {
        workingThread.postRunnableIfNeeded(() -> {
            HiCloudLog.d(TAG, "setSpeakerDeviceOffSite:" + audioDevice + ",contains:" + offSiteDevices.contains(audioDevice));
            if (!offSiteDevices.contains(audioDevice)) {
                offSiteDevices.add(audioDevice);
                removeAudioDevice(audioDevice);
            }
        });
    }

    /**
     * Synchronized so callers on other threads see the latest selection made on workingThread.
     */
    public HiCloudRTCBase.AudioDeviceEx getSelectedAudioDevice() {
        synchronized (this) {
            return selectedAudioDevice;
        }
    }

    /**
     * This returns a copy of the internal list, taken under the lock, so later changes made on
     * the working thread are not seen by the caller.
     */
    public List<HiCloudRTCBase.AudioDeviceEx> getAvailableAudioDevice() {
        synchronized (this) {
            return new ArrayList<>(audioDevices);
        }
    }

    /**
     * Sends the current selection to the callback; it may be null before startMonitor has run.
     */
    public void getDeviceInfo() {
        workingThread.postRunnableIfNeeded(() -> {
            feedbackDeviceChangedOnThread(getSelectedAudioDevice());
        });
    }

    private HiCloudRTCBase.AudioDeviceEx getAudioDeviceEx(String deviceID) {
        if (!TextUtils.isEmpty(deviceID)) {
            for (HiCloudRTCBase.AudioDeviceEx ex : audioDevices)
                if (TextUtils.equals(ex.toString(), deviceID))
                    return ex;
        }
        return null;
    }

    /**
     * Compares with the current state first, so setSpeakerphoneOn is only called when the value
     * actually changes.
     */
    private void setSpeakerphoneOn(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on)
            return;

        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Same compare-first approach as setSpeakerphoneOn, for the mic mute flag.
     */
    private void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on)
            return;

        audioManager.setMicrophoneMute(on);
    }

    /**
     * Uses the telephony feature to decide whether an earpiece exists.
     */
    private boolean hasEarpiece() {
        return SharedRuntime.sharedInstance().getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean hasMicrophone() {
        return SharedRuntime.sharedInstance().getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Counts a wired headset or any USB audio device that can play sound as a wired headset.
     */
    private boolean hasWiredHeadset() {
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : audioDevices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                HiCloudLog.d(TAG, "hasWiredHeadset: found wired headset");
                return true;
            } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE && device.isSink()) {
                HiCloudLog.d(TAG, "hasWiredHeadset: found USB audio device");
                return true;
            }
        }
        return false;
    }

    private boolean hasSpeakerPhone() {
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : audioDevices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                HiCloudLog.d(TAG, "hasSpeakerPhone");
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the speaker state, rebuilds the list from the built-in routes and the last known plug
     * state, and selects the wired headset if present, otherwise the default route. Bluetooth
     * entries are cleared here and come back only through onBluetoothDevice. If the default route
     * was marked off-site, setAudioDeviceInternal rejects it and the previous selection stays.
     */
    private void initAudioDevice() {
        HiCloudLog.d(TAG, "initAudioDevice: wired headset=" + hasWiredHeadset);

        backupSpeakerOn();
        HiCloudRTCBase.AudioDeviceEx fallbackDevice = defaultAudioDevice;

        synchronized (this) {
            audioDevices.clear();

            if (hasSpeakerPhone() && !offSiteDevices.contains(HiCloudRTCBase.AudioDevice.SPEAKER_PHONE)) {
                audioDevices.add(new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.SPEAKER_PHONE));
            }

            if (hasEarpiece() && !offSiteDevices.contains(HiCloudRTCBase.AudioDevice.EARPIECE)) {
                audioDevices.add(new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.EARPIECE));
            }

            if (hasWiredHeadset) {
                fallbackDevice = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.WIRED_HEADSET);
                audioDevices.add(fallbackDevice);
            }
        }

        setAudioDeviceInternal(fallbackDevice);

        HiCloudLog.d(TAG, "New device status: available=" + audioDevices + ", selected=" + fallbackDevice);

        // Reports what setAudioDeviceInternal actually selected, which can differ from
        // fallbackDevice when that was rejected.
        feedbackDeviceChangedOnThread(getSelectedAudioDevice());
    }

    private void removeWiredHeadSet() {
        removeAudioDevice(HiCloudRTCBase.AudioDevice.WIRED_HEADSET);
    }

    /**
     * Removes every entry of that type, so for Bluetooth all listed devices go at once.
     */
    private void removeAudioDevice(HiCloudRTCBase.AudioDevice audioDevice) {
        synchronized (this) {
            Iterator<HiCloudRTCBase.AudioDeviceEx> iterator = audioDevices.iterator();
            while (iterator.hasNext()) {
                HiCloudRTCBase.AudioDeviceEx next = iterator.next();
                if (next.deviceType == audioDevice)
                    iterator.remove();
            }
        }
    }

    /**
     * Devices not in the list are ignored without a callback. If selected is null, the equals
     * check is already true, so selected.deviceType is never read. An available device always
     * triggers a callback with the resulting selection, even when nothing changed.
     */
    public void updateAudioDeviceState(HiCloudRTCBase.AudioDeviceEx device) {
        HiCloudLog.d(TAG, "--- updateAudioDeviceState:" + device + ", " + (hasWiredHeadset ? "has" : "no") + " wired, available:" + audioDevices + ", selected:" + selectedAudioDevice);
        if (isAvailableDevice(device)) {
            HiCloudRTCBase.AudioDeviceEx selected = getSelectedAudioDevice();
            if (!device.equals(selected) || !isDeviceConsistentWithSetting(selected.deviceType)) {
                setAudioDeviceInternal(device);
                HiCloudLog.d(TAG, "updateAudioDeviceState changed:" + device);
            } else
                HiCloudLog.d(TAG, "updateAudioDeviceState no select devices changed");
            feedbackDeviceChangedOnThread(getSelectedAudioDevice());
        }
        HiCloudLog.d(TAG, "--- updateAudioDeviceState done");
    }

    @Override
    public void onBluetoothDevice(HiCloudBluetoothDevice selectedDevice, List<HiCloudBluetoothDevice> availableDevices) {
        workingThread.postRunnable(() -> {
            HiCloudLog.d(TAG, "onBluetoothDevice, selectedDevice:" + selectedDevice + ",availableDevices:" + availableDevices);
            // The Bluetooth entries are rebuilt from scratch on each report, one entry per device,
            // carrying its name and address.
            removeAudioDevice(HiCloudRTCBase.AudioDevice.BLUETOOTH);

            HiCloudRTCBase.AudioDeviceEx selected = null;
            if (availableDevices.size() > 0) {
                for (HiCloudBluetoothDevice device : availableDevices) {
                    HiCloudRTCBase.AudioDeviceEx deviceEx = new HiCloudRTCBase.AudioDeviceEx(HiCloudRTCBase.AudioDevice.BLUETOOTH);
                    deviceEx.setDeviceName(device.getDevice().getName());
                    deviceEx.setDeviceAddress(device.getDevice().getAddress());
                    synchronized (this) {
                        audioDevices.add(deviceEx);
                    }
                    if (device.equals(selectedDevice)) {
                        selected = deviceEx;
                    }
                }
            }

            // When no listed device matches the reported selection and Bluetooth was in use,
            // routing falls back to the wired headset, then the earpiece, then the default route.
            if (selected == null) {
                if (selectedAudioDevice != null && selectedAudioDevice.deviceType == HiCloudRTCBase.AudioDevice.BLUETOOTH) {
                    HiCloudRTCBase.AudioDeviceEx fallback = getSuitableDevice(HiCloudRTCBase.AudioDevice.WIRED_HEADSET, HiCloudRTCBase.AudioDevice.EARPIECE);
                    HiCloudLog.i(TAG, "onBluetoothDevice unplugged, fallback:" + fallback);
                    updateAudioDeviceState(fallback);
                    feedbackDeviceDisconnectOnThread(HiCloudRTCBase.AudioDevice.BLUETOOTH, fallback.deviceType);
                } else {
                    HiCloudLog.d(TAG, "onBluetoothDevice unplugged, not using, ignore");
                    feedbackDeviceDisconnectOnThread(HiCloudRTCBase.AudioDevice.BLUETOOTH, null);
                }
            } else {
                // Assigns the selection directly rather than through setAudioDeviceInternal, so no
                // SCO or speakerphone call is made here.
                selectedAudioDevice = selected;
                feedbackDeviceChangedOnThread(selected);
            }
        });
    }

    @Override
    public void beforeBluetoothInit() {
        setSpeakerphoneOn(false);
    }
}
