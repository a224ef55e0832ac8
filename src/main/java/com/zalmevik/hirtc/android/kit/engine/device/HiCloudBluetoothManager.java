/*
 * Tracks the devices connected over the Bluetooth headset profile and routes SCO audio to one of
 * them, reporting the result through BluetoothEvents. start gets the default adapter, asks for the
 * headset profile proxy and registers a receiver for connection and audio state broadcasts. When
 * the proxy arrives, initDevices fills the device list and starts SCO if no device already carries
 * audio. Broadcasts, proxy callbacks and the SCO timeout all post their work to handlerThread,
 * where it updates the shared device list, the attempt counter and the proxy field. Each SCO start
 * arms a 4-second timer that either confirms the link or stops it and tries again.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudThreadHelper;
import com.zalmevik.hirtc.android.kit.SharedRuntime;
import com.zalmevik.hirtc.android.kit.utils.PermissionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * bluetoothAdapter doubles as the started flag. It is non-null only between a successful start and
 * stop, so a second start just logs adapter info, and a stop before start does nothing.
 */
public class HiCloudBluetoothManager {
    private static final String TAG = "HiCloudBluetoothManager";
    /**
     * This is how long the manager waits for SCO audio to connect. startTimer passes the literal
     * 4000 rather than this constant, so both must be changed together.
     */
    private static final int BLUETOOTH_SCO_TIMEOUT_MS = 4000;
    /**
     * startScoAudio refuses once scoConnectionAttempts reaches this value. The count goes back to
     * zero when audio connects or when a different headset connects.
     */
    private static final int MAX_SCO_CONNECTION_ATTEMPTS = 3;
    /**
     * Holds one record per device connected over the headset profile. Order matters:
     * getAvailableDevice, getScoDevice and the timeout retry all take the first matching entry.
     */
    private final List<HiCloudBluetoothDevice> bluetoothDeviceList = new ArrayList();
    private final BluetoothEvents bluetoothEvents;
    private final BroadcastReceiver bluetoothHeadsetReceiver;
    private final BluetoothServiceListener bluetoothServiceListener;
    private final HiCloudThreadHelper handlerThread;
    /**
     * Keeping a single instance lets cancelTimer remove exactly the callback that startTimer
     * posted.
     */
    private final Runnable bluetoothTimeoutRunnable = new Runnable() {
        public void run() {
            HiCloudBluetoothManager.this.bluetoothTimeout();
        }
    };
    /**
     * Example: the first start makes it 1, two timeouts with retries make it 2 and then 3, and a
     * third timeout calls startScoAudio, which returns false without retrying.
     */
    int scoConnectionAttempts;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only when the HEADSET proxy connects and cleared on stop or proxy disconnect.
     * startScoAudio and bluetoothTimeout do nothing useful while it is null.
     */
    private BluetoothHeadset bluetoothHeadset;

    /**
     * Only builds the listener and receiver. No Bluetooth or audio calls happen until start.
     */
    protected HiCloudBluetoothManager(BluetoothEvents bluetoothEvents, HiCloudThreadHelper thread) {
        HiCloudLog.d("HiCloudBluetoothManager", "ctor");
        this.bluetoothEvents = bluetoothEvents;
        this.bluetoothServiceListener = new BluetoothServiceListener();
        this.bluetoothHeadsetReceiver = new BluetoothHeadsetBroadcastReceiver();
        this.handlerThread = thread;
    }

    /**
     * Package-private factory that also logs the calling thread before constructing.
     */
    static HiCloudBluetoothManager create(BluetoothEvents bluetoothEvents, HiCloudThreadHelper thread) {
        HiCloudLog.d("HiCloudBluetoothManager", "create" + HiCloudUtils.getThreadInfo());
        return new HiCloudBluetoothManager(bluetoothEvents, thread);
    }

    public void start() {
        // When called off the handler thread, start re-posts itself, so its body runs only where
        // isCurrent() is true, in order with the posted callbacks.
        if (!this.handlerThread.isCurrent()) {
            this.handlerThread.postRunnable(() -> {
                this.start();
            });
        } else {
            HiCloudLog.d("HiCloudBluetoothManager", "start");
            // Without Bluetooth permission, start only logs. bluetoothAdapter stays null, so a
            // later start can try again.
            if (!PermissionUtil.hasBTPermission()) {
                HiCloudLog.w("HiCloudBluetoothManager", "Process (pid=" + android.os.Process.myPid() + ") lacks BLUETOOTH permission");
            } else if (this.bluetoothAdapter != null) {
                HiCloudLog.w("HiCloudBluetoothManager", "BT is already started");
                this.logBluetoothAdapterInfo(this.bluetoothAdapter);
            } else {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (this.bluetoothAdapter == null) {
                    HiCloudLog.w("HiCloudBluetoothManager", "Device does not support Bluetooth");
                } else {
                    AudioManager audioManager = this.getAudioManager();
                    // If SCO is unavailable off-call, start gives up below API level 35 and resets
                    // the adapter to null. At 35 and above it only logs and carries on.
                    if (!audioManager.isBluetoothScoAvailableOffCall()) {
                        HiCloudLog.e("HiCloudBluetoothManager", "Bluetooth SCO audio is not available off call");
                        if (Build.VERSION.SDK_INT < 35) {
                            HiCloudLog.e("HiCloudBluetoothManager", "Bluetooth SCO audio invalid");
                            this.bluetoothAdapter = null;
                            return;
                        }
                    }

                    // Profile 1 is the HEADSET profile. A false return aborts start. Success means
                    // onServiceConnected will later deliver the proxy on the handler thread.
                    if (!this.getBluetoothProfileProxy(this.bluetoothServiceListener, 1)) {
                        HiCloudLog.e("HiCloudBluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                        this.bluetoothAdapter = null;
                    } else {
                        // These two actions feed the CONNECTION_STATE_CHANGED and
                        // AUDIO_STATE_CHANGED branches of BluetoothHeadsetBroadcastReceiver.
                        IntentFilter bluetoothHeadsetFilter = new IntentFilter();
                        bluetoothHeadsetFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                        bluetoothHeadsetFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                        SharedRuntime.sharedInstance().registerReceiver(this.bluetoothHeadsetReceiver, bluetoothHeadsetFilter);
                        // stateToString maps 0 to 3 to profile connection names, which fits the
                        // value returned here.
                        HiCloudLog.d("HiCloudBluetoothManager", "started headset state: " + this.stateToString(this.bluetoothAdapter.getProfileConnectionState(1)));
                    }
                }
            }
        }
    }

    public void stop() {
        if (!this.handlerThread.isCurrent()) {
            this.handlerThread.postRunnable(this::stop);
        } else {
            // The device list is logged before teardown and again once cleared.
            HiCloudLog.d("HiCloudBluetoothManager", "stop: BT state=" + this.bluetoothDeviceList);
            // A null adapter means start never fully succeeded, so the receiver and proxy it would
            // register are skipped here too.
            if (this.bluetoothAdapter != null) {
                // SCO must stop before the list is cleared, because stopScoAudio finds the device
                // to stop by searching that list.
                this.stopScoAudio();
                SharedRuntime.sharedInstance().unregisterReceiver(this.bluetoothHeadsetReceiver);
                if (this.bluetoothHeadset != null) {
                    this.bluetoothAdapter.closeProfileProxy(1, this.bluetoothHeadset);
                    this.bluetoothHeadset = null;
                }

                // Nulling the adapter marks the manager as stopped. An onServiceConnected still
                // queued then ignores its proxy.
                this.bluetoothAdapter = null;
                this.bluetoothDeviceList.clear();
                HiCloudLog.d("HiCloudBluetoothManager", "stop done: BT state=" + this.bluetoothDeviceList);
            }
        }
    }

    /**
     * Returns the live internal list, not a copy, so callers see later additions and removals.
     */
    public List<HiCloudBluetoothDevice> getBluetoothList() {
        return this.bluetoothDeviceList;
    }

    /**
     * On success, the device is marked connecting, SCO is started and routed, the counter is
     * bumped and the timeout armed. The AUDIO_STATE_CHANGED broadcast or bluetoothTimeout later
     * settles the outcome.
     */
    public boolean startScoAudio(HiCloudBluetoothDevice deviceToStart) {
        HiCloudLog.d("HiCloudBluetoothManager", "startScoAudio, attempts: " + this.scoConnectionAttempts + ", SCO is on: " + this.isScoOn());
        // The attempt cap is checked before the proxy, so a capped manager refuses even when a
        // headset is present.
        if (this.scoConnectionAttempts >= MAX_SCO_CONNECTION_ATTEMPTS) {
            HiCloudLog.e("HiCloudBluetoothManager", "BT SCO connection fails - no more attempts");
            return false;
        } else if (this.bluetoothHeadset == null) {
            HiCloudLog.e("HiCloudBluetoothManager", "BT SCO connection fails - no headset available");
            return false;
        } else {
            // With no device given, the headset's active device is tried first. It only counts if
            // it is also in bluetoothDeviceList.
            if (deviceToStart == null) {
                deviceToStart = this.getActiveDevice();
            }

            // As a fallback with admin permission, the first listed device is taken and made
            // active through the hidden setActiveDevice. A failed or false result is only logged
            // and that device is still used.
            if (deviceToStart == null && PermissionUtil.hasBTAdminPermission()) {
                deviceToStart = this.getAvailableDevice();
                if (deviceToStart != null) {
                    try {
                        Method method = BluetoothHeadset.class.getMethod("setActiveDevice", BluetoothDevice.class);
                        method.setAccessible(true);
                        boolean result = (Boolean) method.invoke(this.bluetoothHeadset, deviceToStart.getDevice());
                        HiCloudLog.w("HiCloudBluetoothManager", "setActiveDevice:" + result);
                    } catch (Exception e) {
                        HiCloudLog.w("HiCloudBluetoothManager", "setActiveDevice exception:" + e);
                    }
                } else {
                    HiCloudLog.w("HiCloudBluetoothManager", "no available bluetooth device!!!");
                }
            }

            // If no device was found, nothing is started, yet the method still returns true.
            if (deviceToStart == null) {
                HiCloudLog.w("HiCloudBluetoothManager", "no active bluetooth device to start");
            } else {
                try {
                    // The device is marked connecting before SCO starts so that getScoDevice, and
                    // so stopScoAudio, can find it even if the link never comes up.
                    deviceToStart.startScoConnecting();
                    AudioManager audioManager = this.getAudioManager();
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    // The counter only grows after the audio calls return without throwing. If
                    // they throw, the device stays marked connecting and no timer is armed.
                    ++this.scoConnectionAttempts;
                    this.startTimer();
                    HiCloudLog.d("HiCloudBluetoothManager", "startScoAudio done: SCO is on: " + this.isScoOn());
                } catch (Exception e) {
                    HiCloudLog.w("HiCloudBluetoothManager", "startScoAudio exception: " + e);
                }
            }

            // Any path past the cap and proxy checks returns true, including "no device" and a
            // caught exception.
            return true;
        }
    }

    /**
     * Acts only on the first listed device marked connecting or connected. The pending timeout is
     * cancelled only when such a device exists.
     */
    public void stopScoAudio() {
        HiCloudLog.d("HiCloudBluetoothManager", "stopScoAudio: SCO is on: " + this.isScoOn());
        HiCloudBluetoothDevice deviceToStop = this.getScoDevice();
        if (deviceToStop == null) {
            HiCloudLog.w("HiCloudBluetoothManager", "no bluetoothDevice to stop");
        } else {
            this.cancelTimer();
            AudioManager audioManager = this.getAudioManager();
            audioManager.stopBluetoothSco();
            // SCO is stopped and unrouted before the device record is marked as no longer
            // connecting.
            audioManager.setBluetoothScoOn(false);
            deviceToStop.stopScoConnecting();
            HiCloudLog.d("HiCloudBluetoothManager", "stopScoAudio done: SCO is on: " + this.isScoOn());
        }

    }

    /**
     * Returns null when the reflective call fails, when no device is active, or when the active
     * device has no record in the list.
     */
    private HiCloudBluetoothDevice getActiveDevice() {
        HiCloudBluetoothDevice device = null;

        try {
            // BluetoothHeadset.getActiveDevice is a hidden API, reached via reflection
            Method method = BluetoothHeadset.class.getMethod("getActiveDevice");
            method.setAccessible(true);
            BluetoothDevice activeDevice = (BluetoothDevice) method.invoke(this.bluetoothHeadset);
            Iterator iterator = this.bluetoothDeviceList.iterator();

            while (iterator.hasNext()) {
                HiCloudBluetoothDevice hiCloudDevice = (HiCloudBluetoothDevice) iterator.next();
                // equals is called on the listed device, so a null active device simply matches
                // nothing.
                if (hiCloudDevice.getDevice().equals(activeDevice)) {
                    device = hiCloudDevice;
                    break;
                }
            }
        } catch (Exception e) {
            HiCloudLog.e("HiCloudBluetoothManager", "getActiveDevice exception:" + e);
        }

        HiCloudLog.d("HiCloudBluetoothManager", "getActiveDevice return:" + device);
        return device;
    }

    /**
     * Takes the first entry in list order, or null when the list is empty.
     */
    private HiCloudBluetoothDevice getAvailableDevice() {
        HiCloudBluetoothDevice hiCloudDevice = null;
        if (this.bluetoothDeviceList.size() > 0) {
            hiCloudDevice = (HiCloudBluetoothDevice) this.bluetoothDeviceList.get(0);
        }

        HiCloudLog.d("HiCloudBluetoothManager", "getAvailableDevice return:" + hiCloudDevice);
        return hiCloudDevice;
    }

    /**
     * Connecting and connected count alike, so a start that is still pending is reported as the
     * SCO device.
     */
    private HiCloudBluetoothDevice getScoDevice() {
        HiCloudBluetoothDevice hiCloudDevice = null;
        Iterator iterator = this.bluetoothDeviceList.iterator();

        while (iterator.hasNext()) {
            HiCloudBluetoothDevice device = (HiCloudBluetoothDevice) iterator.next();
            if (device.isScoConnecting() || device.isScoConnected()) {
                hiCloudDevice = device;
                break;
            }
        }

        HiCloudLog.d("HiCloudBluetoothManager", "getScoDevice return:" + hiCloudDevice);
        return hiCloudDevice;
    }

    /**
     * Matches by BluetoothDevice equality. Null is returned when the broadcast names a device the
     * list does not hold.
     */
    private HiCloudBluetoothDevice findHiCloudBluetoothDevice(BluetoothDevice device) {
        HiCloudLog.d("HiCloudBluetoothManager", "findHiCloudBluetoothDevice:" + device + ",size:" + this.bluetoothDeviceList.size());
        HiCloudBluetoothDevice hiCloudDevice = null;
        Iterator iterator = this.bluetoothDeviceList.iterator();

        while (iterator.hasNext()) {
            HiCloudBluetoothDevice bluetoothDevice = (HiCloudBluetoothDevice) iterator.next();
            if (bluetoothDevice.getDevice().equals(device)) {
                hiCloudDevice = bluetoothDevice;
                break;
            }
        }

        HiCloudLog.d("HiCloudBluetoothManager", "findHiCloudBluetoothDevice return:" + hiCloudDevice);
        return hiCloudDevice;
    }

    /**
     * Looked up from the shared application context on each call. "audio" is the audio service
     * name.
     */
    protected AudioManager getAudioManager() {
        return (AudioManager) SharedRuntime.sharedInstance().getAppContext().getSystemService("audio");
    }

    /**
     * Subclasses can override this to change how the proxy is requested. It needs bluetoothAdapter
     * to be set, as start ensures.
     */
    protected boolean getBluetoothProfileProxy(BluetoothProfile.ServiceListener listener, int profile) {
        Context context = SharedRuntime.sharedInstance().getAppContext();
        return this.bluetoothAdapter.getProfileProxy(context, listener, profile);
    }

    protected void logBluetoothAdapterInfo(BluetoothAdapter localAdapter) {
        HiCloudLog.d("HiCloudBluetoothManager", "BluetoothAdapter: enabled=" + localAdapter.isEnabled() + ", state=" + this.stateToString(localAdapter.getState()) + ", name=" + localAdapter.getName() + ", address=" + localAdapter.getAddress());

        // Anything thrown while reading paired devices is logged and swallowed, so this diagnostic
        // never aborts start.
        try {
            Set<BluetoothDevice> pairedDevices = localAdapter.getBondedDevices();
            if (!pairedDevices.isEmpty()) {
                HiCloudLog.d("HiCloudBluetoothManager", "paired devices:");
                Iterator iterator = pairedDevices.iterator();

                while (iterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice) iterator.next();
                    HiCloudLog.d("HiCloudBluetoothManager", " name=" + device.getName() + ", address=" + device.getAddress());
                }
            }
        } catch (Throwable e) {
            HiCloudLog.d("HiCloudBluetoothManager", "logBluetoothAdapterInfo failed:" + e);
        }

    }

    /**
     * Reports the current SCO device, which may be null, together with the whole live list to the
     * listener.
     */
    private void updateAudioDeviceState() {
        HiCloudLog.d("HiCloudBluetoothManager", "updateAudioDeviceState");
        HiCloudBluetoothDevice hiCloudBluetoothDevice = this.getScoDevice();
        this.bluetoothEvents.onBluetoothDevice(hiCloudBluetoothDevice, this.bluetoothDeviceList);
    }

    private void startTimer() {
        HiCloudLog.d("HiCloudBluetoothManager", "startTimer");
        // Each call posts another copy of the same runnable. cancelTimer removes it by identity.
        this.handlerThread.postRunnableDelayed(this.bluetoothTimeoutRunnable, 4000);
    }

    private void cancelTimer() {
        HiCloudLog.d("HiCloudBluetoothManager", "cancelTimer");
        this.handlerThread.removeCallback(this.bluetoothTimeoutRunnable);
    }

    /**
     * Runs when no AUDIO_CONNECTED arrived within the wait. It asks the proxy directly which
     * listed device carries audio, and then either confirms that device or stops SCO and retries.
     */
    private void bluetoothTimeout() {
        // After a proxy disconnect or stop, the headset is null and the timeout does nothing.
        if (this.bluetoothHeadset != null) {
            HiCloudLog.d("HiCloudBluetoothManager", "bluetoothTimeout: BT state=" + this.bluetoothDeviceList + ", attempts: " + this.scoConnectionAttempts + ", SCO is on: " + this.isScoOn());
            HiCloudBluetoothDevice hiCloudBluetoothDevice = null;
            HiCloudBluetoothDevice firstUnconnected = null;
            Iterator iterator = this.bluetoothDeviceList.iterator();

            while (iterator.hasNext()) {
                HiCloudBluetoothDevice bluetoothDevice = (HiCloudBluetoothDevice) iterator.next();
                BluetoothDevice current = bluetoothDevice.getDevice();
                if (this.bluetoothHeadset.isAudioConnected(current)) {
                    HiCloudLog.d("HiCloudBluetoothManager", "SCO connected with " + current.getName());
                    hiCloudBluetoothDevice = bluetoothDevice;
                    break;
                }

                HiCloudLog.d("HiCloudBluetoothManager", "SCO is not connected with " + current.getName());
                // Every entry before a connected one is unconnected, so when none is connected
                // this holds the first listed device, not always the one just tried.
                if (firstUnconnected == null) {
                    firstUnconnected = bluetoothDevice;
                }
            }

            if (hiCloudBluetoothDevice != null) {
                hiCloudBluetoothDevice.setScoConnected();
                // A confirmed link resets the counter so that future reconnects get a full three
                // attempts.
                this.scoConnectionAttempts = 0;
                this.updateAudioDeviceState();
            } else {
                HiCloudLog.w("HiCloudBluetoothManager", "BT failed to connect after timeout");
                // A failed start is torn down before retrying. If startScoAudio hits the cap, no
                // update is sent from here.
                this.stopScoAudio();
                if (firstUnconnected != null) {
                    this.startScoAudio(firstUnconnected);
                } else {
                    // With an empty list there is nothing to retry, so listeners are told the
                    // current state, whose SCO device is null.
                    this.updateAudioDeviceState();
                }
            }

            HiCloudLog.d("HiCloudBluetoothManager", "bluetoothTimeout done: BT state=" + this.bluetoothDeviceList);
        }

    }

    private boolean isScoOn() {
        return this.getAudioManager().isBluetoothScoOn();
    }

    /**
     * Two Android value ranges share one decoder: 0 to 3 for profile connection states and 10 to
     * 13 for adapter power states. Anything else prints INVALID.
     */
    private String stateToString(int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "DISCONNECTING";
            default:
                switch (state) {
                    case 10:
                        return "OFF";
                    case 11:
                        return "TURNING_ON";
                    case 12:
                        return "ON";
                    case 13:
                        return "TURNING_OFF";
                    default:
                        return "INVALID";
                }
        }
    }

    /**
     * Covers the headset audio states 10 to 12 used by AUDIO_STATE_CHANGED.
     */
    private String audioStateString(int state) {
        switch (state) {
            case 10:
                return "AUDIO_DISCONNECTED";
            case 11:
                return "AUDIO_CONNECTING";
            case 12:
                return "AUDIO_CONNECTED";
            default:
                return "INVALID";
        }
    }

    /**
     * Called once the proxy arrives. It seeds the list from the headset's connected devices and,
     * if none already carries audio, starts SCO on its own.
     */
    private void initDevices() {
        if (this.bluetoothHeadset != null) {
            HiCloudLog.d("HiCloudBluetoothManager", "initDevices");
            List<BluetoothDevice> devices = this.bluetoothHeadset.getConnectedDevices();
            if (devices.isEmpty()) {
                // With no connected headset, any old records are dropped and no event is sent.
                this.bluetoothDeviceList.clear();
                HiCloudLog.d("HiCloudBluetoothManager", "initDevices No connected bluetooth headset");
            } else {
                HiCloudLog.d("HiCloudBluetoothManager", "initDevices devices.size:" + devices.size() + ",devices:" + devices);
                Iterator iterator = devices.iterator();

                HiCloudBluetoothDevice hiCloudDevice;
                boolean audioConnected;
                BluetoothDevice device;
                // The update clause appends each record after its body runs, so every connected
                // device is added, already marked if it carries audio.
                for (audioConnected = false; iterator.hasNext(); this.bluetoothDeviceList.add(hiCloudDevice)) {
                    device = (BluetoothDevice) iterator.next();
                    hiCloudDevice = new HiCloudBluetoothDevice(device);
                    if (this.bluetoothHeadset.isAudioConnected(device)) {
                        hiCloudDevice.setScoConnected();
                        audioConnected = true;
                    }
                }

                // beforeBluetoothInit is sent only on this auto-start path. When a device already
                // has audio, the listener gets an update instead.
                if (!audioConnected) {
                    this.bluetoothEvents.beforeBluetoothInit();
                    this.startScoAudio(null);
                } else {
                    this.updateAudioDeviceState();
                }
            }

            HiCloudLog.d("HiCloudBluetoothManager", "initDevices done");
        }

    }

    /**
     * Returns false, so the branches that reset attempts and call startScoAudio(null) are not
     * taken. Disconnects fall through to updateAudioDeviceState.
     */
    private boolean shouldSwitchAnotherDevice() {
        return false;
    }

    /**
     * Both callbacks are invoked from code running on handlerThread.
     */
    public interface BluetoothEvents {
        /**
         * The first argument is the device found by getScoDevice and may be null. The list is the
         * manager's live list.
         */
        void onBluetoothDevice(HiCloudBluetoothDevice hiCloudBluetoothDevice, List<HiCloudBluetoothDevice> bluetoothDeviceList);

        void beforeBluetoothInit();
    }

    private class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Read before posting, because the receiver only knows about the current broadcast
            // while onReceive runs.
            boolean initialStickyBroadcast = this.isInitialStickyBroadcast();
            HiCloudBluetoothManager.this.handlerThread.postRunnable(() -> {
                String action = intent.getAction();
                if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                    // A missing state extra defaults to 0, which is handled as a disconnect.
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    HiCloudBluetoothDevice hiCloudDevice = HiCloudBluetoothManager.this.findHiCloudBluetoothDevice(device);
                    HiCloudLog.d("HiCloudBluetoothManager", "onReceive:ACTION_CONNECTION_STATE_CHANGED, state:" + HiCloudBluetoothManager.this.stateToString(previousState) + " -> " + HiCloudBluetoothManager.this.stateToString(state) + ", sb=" + initialStickyBroadcast + ", changed device:" + device);
                    boolean deviceDisconnected;
                    // On CONNECTED, an unknown device is recorded. SCO moves to it unless it is
                    // already the SCO device, with the attempt count reset first.
                    if (state == 2) {
                        if (hiCloudDevice == null) {
                            hiCloudDevice = new HiCloudBluetoothDevice(device);
                            HiCloudBluetoothManager.this.bluetoothDeviceList.add(hiCloudDevice);
                        }

                        HiCloudBluetoothDevice scoDevice = HiCloudBluetoothManager.this.getScoDevice();
                        if (scoDevice != hiCloudDevice) {
                            HiCloudBluetoothManager.this.scoConnectionAttempts = 0;
                            if (scoDevice != null) {
                                HiCloudBluetoothManager.this.stopScoAudio();
                            }

                            HiCloudBluetoothManager.this.startScoAudio(hiCloudDevice);
                        }
                    } else if (state != 1 && state != 3) {
                        if (state == 0) {
                            if (hiCloudDevice != null) {
                                deviceDisconnected = false;
                                // Only a device that was carrying or starting SCO triggers
                                // stopScoAudio. A plain headset disconnect just removes its
                                // record.
                                if (hiCloudDevice.isScoConnected() || hiCloudDevice.isScoConnecting()) {
                                    deviceDisconnected = true;
                                    HiCloudBluetoothManager.this.stopScoAudio();
                                } else {
                                    HiCloudLog.w("HiCloudBluetoothManager", "non-sco bluetooth device disconnected");
                                }

                                // The record is removed after stopScoAudio, which needed it in the
                                // list to find it.
                                HiCloudBluetoothManager.this.bluetoothDeviceList.remove(hiCloudDevice);
                                if (deviceDisconnected && HiCloudBluetoothManager.this.shouldSwitchAnotherDevice()) {
                                    HiCloudLog.d("HiCloudBluetoothManager", "try to connect another device for device disconnected");
                                    HiCloudBluetoothManager.this.scoConnectionAttempts = 0;
                                    HiCloudBluetoothManager.this.startScoAudio(null);
                                } else {
                                    HiCloudBluetoothManager.this.updateAudioDeviceState();
                                }
                            } else {
                                HiCloudLog.d("HiCloudBluetoothManager", "no specific bluetooth device disconnected, ignore!!!");
                            }
                        }
                    }
                } else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
                    // Here the defaults are 10, so a missing state reads as audio disconnected.
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 10);
                    int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 10);
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    HiCloudBluetoothDevice hiCloudDevice = HiCloudBluetoothManager.this.findHiCloudBluetoothDevice(device);
                    HiCloudLog.d("HiCloudBluetoothManager", "onReceive:ACTION_AUDIO_STATE_CHANGED, state:" + HiCloudBluetoothManager.this.audioStateString(previousState) + " -> " + HiCloudBluetoothManager.this.audioStateString(state) + ", sb=" + initialStickyBroadcast);
                    if (state == 12) {
                        // The timer is cancelled before the lookup, so even an unrecorded device
                        // stops the pending retry.
                        HiCloudBluetoothManager.this.cancelTimer();
                        if (hiCloudDevice != null) {
                            HiCloudLog.d("HiCloudBluetoothManager", "+++ Bluetooth audio SCO is now connected");
                            hiCloudDevice.setScoConnected();
                            HiCloudBluetoothManager.this.updateAudioDeviceState();
                        } else {
                            HiCloudLog.w("HiCloudBluetoothManager", "no HiCloudBluetoothDevice record");
                        }

                        // The reset happens whether or not the device had a record.
                        HiCloudBluetoothManager.this.scoConnectionAttempts = 0;
                    } else if (state == 11) {
                        HiCloudLog.d("HiCloudBluetoothManager", "+++ Bluetooth audio SCO is now connecting...");
                    } else if (state == 10) {
                        HiCloudLog.d("HiCloudBluetoothManager", "+++ Bluetooth audio SCO is now disconnected");
                        // A sticky AUDIO_DISCONNECTED delivered at registration is ignored so it
                        // does not mark devices available.
                        if (initialStickyBroadcast) {
                            HiCloudLog.d("HiCloudBluetoothManager", "Ignore STATE_AUDIO_DISCONNECTED initial sticky broadcast.");
                            return;
                        }

                        if (hiCloudDevice != null) {
                            AudioManager audioManager = HiCloudBluetoothManager.this.getAudioManager();
                            HiCloudLog.d("HiCloudBluetoothManager", "Bluetooth device state:" + hiCloudDevice.getState() + " " + (audioManager == null ? "null" : audioManager.isBluetoothScoOn()));
                            // A device still marked connected whose previous state was also
                            // disconnected is treated as a failed link, and SCO is restarted on it
                            // within the attempt cap.
                            if (hiCloudDevice.isScoConnected() && previousState == 10) {
                                HiCloudLog.i("HiCloudBluetoothManager", "Bluetooth audio device keep disconnecting, restart");
                                HiCloudBluetoothManager.this.startScoAudio(hiCloudDevice);
                            } else {
                                // Otherwise the device goes back to available and listeners are
                                // told. getScoDevice then skips it.
                                hiCloudDevice.setDeviceAvailable();
                                HiCloudBluetoothManager.this.updateAudioDeviceState();
                            }
                        }

                        if (HiCloudBluetoothManager.this.shouldSwitchAnotherDevice()) {
                            HiCloudLog.d("HiCloudBluetoothManager", "try to connect another device for sco audio disconnect");
                            HiCloudBluetoothManager.this.scoConnectionAttempts = 0;
                            HiCloudBluetoothManager.this.startScoAudio(null);
                        }
                    }
                }

                HiCloudLog.d("HiCloudBluetoothManager", "onReceive done");
            });
        }
    }

    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            HiCloudBluetoothManager.this.handlerThread.postRunnable(() -> {
                // Only profile 1, HEADSET, is handled, and all work runs on handlerThread.
                if (profile == 1) {
                    // A stop that ran before this callback leaves the adapter null, so the proxy
                    // is not stored.
                    if (HiCloudBluetoothManager.this.bluetoothAdapter == null) {
                        HiCloudLog.d("HiCloudBluetoothManager", "onServiceConnected: bluetooth is stopped");
                    } else {
                        HiCloudLog.d("HiCloudBluetoothManager", "BluetoothServiceListener.onServiceConnected: BT state=" + HiCloudBluetoothManager.this.bluetoothDeviceList);
                        HiCloudBluetoothManager.this.bluetoothHeadset = (BluetoothHeadset) proxy;
                        HiCloudBluetoothManager.this.initDevices();
                        HiCloudLog.d("HiCloudBluetoothManager", "onServiceConnected done: BT state=" + HiCloudBluetoothManager.this.bluetoothDeviceList);
                    }
                }
            });
        }

        public void onServiceDisconnected(int profile) {
            HiCloudBluetoothManager.this.handlerThread.postRunnable(() -> {
                if (profile == 1) {
                    // Stopping SCO first uses the list, which is cleared right after. Listeners
                    // then get an update with a null device and an empty list.
                    HiCloudBluetoothManager.this.stopScoAudio();
                    HiCloudBluetoothManager.this.bluetoothHeadset = null;
                    HiCloudBluetoothManager.this.bluetoothDeviceList.clear();
                    HiCloudBluetoothManager.this.updateAudioDeviceState();
                    HiCloudLog.d("HiCloudBluetoothManager", "onServiceDisconnected");
                }

            });
        }
    }
}
