/*
 * Wraps an Android Bluetooth device with a SCO audio state that callers move through by calling
 * the four transition methods, each logging the old and new state. No transition is checked, so
 * any state can follow any other. Equality and hashing depend only on the wrapped device, so
 * wrappers can serve as set or map keys while their state changes.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.bluetooth.BluetoothDevice;

import com.zalmevik.hirtc.android.kit.HiCloudLog;

public class HiCloudBluetoothDevice {
    private static final String TAG = "HiCloudBluetoothDevice";

    enum State {
        HEADSET_AVAILABLE,
        SCO_DISCONNECTING,
        SCO_CONNECTING,
        SCO_CONNECTED,
    }

    private final BluetoothDevice device;
    /**
     * Starts as HEADSET_AVAILABLE and changes only through the four transition methods below.
     */
    private State bluetoothState = State.HEADSET_AVAILABLE;

    protected HiCloudBluetoothDevice(BluetoothDevice device) {
        HiCloudLog.d(TAG,  "ctor");
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void startScoConnecting() {
        HiCloudLog.d(TAG,  "startScoConnecting state:"+this.bluetoothState+" -> "+State.SCO_CONNECTING);
        this.bluetoothState = State.SCO_CONNECTING;
    }

    /**
     * After this call both isScoConnecting and isScoConnected return false, which is also true
     * after setDeviceAvailable.
     */
    public void stopScoConnecting() {
        HiCloudLog.d(TAG,  "stopScoConnecting state:"+this.bluetoothState+" -> "+State.SCO_DISCONNECTING);
        this.bluetoothState = State.SCO_DISCONNECTING;
    }

    public void setScoConnected() {
        HiCloudLog.d(TAG,  "setScoConnected state:"+this.bluetoothState+" -> "+State.SCO_CONNECTED);
        this.bluetoothState = State.SCO_CONNECTED;
    }

    public void setDeviceAvailable() {
        HiCloudLog.d(TAG,  "setDeviceAvailable state:"+this.bluetoothState+" -> "+State.HEADSET_AVAILABLE);
        this.bluetoothState = State.HEADSET_AVAILABLE;
    }

    public boolean isScoConnecting() {
        return this.bluetoothState == State.SCO_CONNECTING;
    }

    public boolean isScoConnected() {
        return this.bluetoothState == State.SCO_CONNECTED;
    }

    public State getState() {
        return this.bluetoothState;
    }

    /**
     * State is ignored here, so two wrappers of one device compare equal even when one is
     * SCO_CONNECTED and the other HEADSET_AVAILABLE; hashCode agrees by hashing the same device.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof HiCloudBluetoothDevice) {
            return device.equals(((HiCloudBluetoothDevice) other).getDevice());

        }
        return false;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
