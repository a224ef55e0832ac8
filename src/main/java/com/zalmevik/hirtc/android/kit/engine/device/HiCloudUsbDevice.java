/*
 * Detects USB cameras, microphones and audio outputs and reports when they are attached or removed
 * to a callback. The constructor registers a broadcast receiver for USB device and accessory
 * attach and detach actions through the shared runtime; dispose unregisters it and drops the
 * callback. The receiver and the active scan both classify a device by its interfaces and
 * endpoints, map the result to a DeviceType and call onUsbChanged with the device id and whether
 * it was added. Both paths lock on this instance, so their reports never interleave.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase.DeviceType;

import java.util.HashMap;

/**
 * Usb Peripheral Management
 */
public class HiCloudUsbDevice {
    private final String TAG = "HiCloudUsbDevice";
    /**
     * Receives every report; dispose sets it to null.
     */
    private UsbChangedCallback mUsbChangedCallback;
    private final USBReceiver usbReceiver;

    public HiCloudUsbDevice(UsbChangedCallback callback){
        this.mUsbChangedCallback = callback;
        // The receiver must exist before registerReceiver hands it to the shared runtime, and
        // dispose later unregisters this same instance.
        usbReceiver = new USBReceiver();
        registerReceiver();
    }

    public void dispose(){
        SharedRuntime.sharedInstance().unregisterReceiver(usbReceiver);
        mUsbChangedCallback = null;
    }

    /**
     * Active scan of media peripherals
     */
    public void getUsbMediaDevice(){
        UsbManager usbManager = (UsbManager) SharedRuntime.sharedInstance().getSystemService(Context.USB_SERVICE);
        if(usbManager == null){
            HiCloudLog.w(TAG,"no usb service");
            return;
        }
        synchronized (this) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if(deviceList != null) {
                for (UsbDevice usbDevice : deviceList.values()) {
                    // Only devices with a camera or audio interface are reported, each as an
                    // attach event, so devices already plugged in are announced as if just
                    // connected, and one already reported by the receiver is reported again.
                    if(isUsbCamera(usbDevice) || isUsbMic(usbDevice) || isUsbAudioOutput(usbDevice)) {
                        injectUsbMediaDeviceEvent(usbDevice, UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    }
                }
            }
        }
    }


    /** is USB CAMERA */
    private boolean isUsbCamera(UsbDevice usbDevice){
        // With no interfaces, a device counts as a camera only when its class is MISC and its
        // subclass is 2; otherwise any interface of class VIDEO is enough.
        if(usbDevice.getInterfaceCount() <= 0) {
            //No default interface, does not meet the standards
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC
                    && usbDevice.getDeviceSubclass() == 2) {
                HiCloudLog.d(TAG, "isUsbCamera for misc comm");
                return true;
            }
        }else {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                if (usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    HiCloudLog.d(TAG, "isUsbCamera for video in");
                    return true;
                }
            }
        }
        return false;
    }

    /** is USB MIC */
    private boolean isUsbMic(UsbDevice usbDevice) {
        boolean isUsbMic = false;
        outerloop:
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if(usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO){
                //0x01
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint end = usbInterface.getEndpoint(j);
                    HiCloudLog.d(TAG,"isUsbMic end:" + end + "," + "direction:" + end.getDirection());
                    if(end.getDirection() == UsbConstants.USB_DIR_IN){
                        //0x80
                        isUsbMic = true;
                        break outerloop;
                    }
                }
            }
        }
        HiCloudLog.d(TAG,"isUsbMic:" + isUsbMic + " for " + usbDevice);
        return isUsbMic;
    }

    /** is USB Audio OUTPUT AKA headphone */
    private boolean isUsbAudioOutput(UsbDevice usbDevice) {
        boolean isUsbAudioOutput = false;
        outerloop:
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if(usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO){
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint end = usbInterface.getEndpoint(j);
                    HiCloudLog.d(TAG,"isUsbAudioOutput end:" + end + "," + "direction:" + end.getDirection());
                    if(end.getDirection() == UsbConstants.USB_DIR_OUT){
                        isUsbAudioOutput = true;
                        break outerloop;
                    }
                }
            }
        }
        HiCloudLog.d(TAG,"isUsbAudioOutput:" + isUsbAudioOutput + " for " + usbDevice);
        return isUsbAudioOutput;
    }

    /**
     * Register broadcast receivers to listen for USB peripherals
     */
    private void registerReceiver() {
        // Device and accessory attach and detach actions all arrive at USBReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        SharedRuntime.sharedInstance().registerReceiver(usbReceiver, intentFilter);
    }

    /**
     * Report a USB media device change to the callback
     */
    private void injectUsbMediaDeviceEvent(UsbDevice usbDevice,String action){
        // Every test runs again here even when the scan already matched, so a device is classified
        // the same way whether it comes from a scan or a broadcast.
        boolean isCamera = isUsbCamera(usbDevice);
        boolean isMic = isUsbMic(usbDevice);
        boolean isSpeaker = isUsbAudioOutput(usbDevice);
        DeviceType deviceType;
        // A camera outranks speaker output: a webcam with an IN audio endpoint gives CameraMic
        // even if it also has output. Without a camera, a headset with IN and OUT endpoints gives
        // SpeakerMic, and a device with neither gives Unknown.
        if (isCamera) {
            if (isMic) {
                deviceType = DeviceType.CameraMic;
            }else {
                deviceType = DeviceType.Camera;
            }
        }else {
            if (isMic && isSpeaker) {
                deviceType = DeviceType.SpeakerMic;
            }else if (isMic) {
                deviceType = DeviceType.Mic;
            }else if (isSpeaker) {
                deviceType = DeviceType.Speaker;
            }else {
                deviceType = DeviceType.Unknown;
            }
        }

        // Attach actions report isAdd true and detach actions report false; any other action is
        // ignored. Unknown devices are still reported.
        switch (action){
            case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                mUsbChangedCallback.onUsbChanged(usbDevice.getDeviceId(),true,deviceType);
                break;
            case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                mUsbChangedCallback.onUsbChanged(usbDevice.getDeviceId(),false,deviceType);
                break;
        }
    }

    /**
     * id is the value of UsbDevice.getDeviceId() for the device in the event.
     */
    public interface UsbChangedCallback {
        void onUsbChanged(int id,boolean isAdd,DeviceType deviceType);
    }

    private class USBReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the outer instance so a broadcast report cannot run in the middle of a scan
            // started by getUsbMediaDevice.
            synchronized (HiCloudUsbDevice.this) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Intents that carry no device extra are logged and dropped without calling the
                // callback.
                if (usbDevice == null) {
                    HiCloudLog.w(TAG,"onReceive usb event but no UsbDevice info!!!");
                    return;
                }
                injectUsbMediaDeviceEvent(usbDevice,intent.getAction());
            }
        }
    }
}
