/*
 * Shared base for the BLE scan strategies. Each raw result from BleScanner becomes a
 * BleDeviceInfo, and results whose name maps to no SpeakerModel are dropped. The rest go into one
 * RssiRegistry, which is static and so shared by every scanner instance. Subclasses decide when to
 * call notifyDevicesFound, which passes the registry's updated devices to the callback.
 */
package com.lge.media.musicflow.route.bleseamless.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lge.ble.gatt.BleScanner;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.DeviceListParcel;
import com.lge.media.musicflow.route.bleseamless.RssiRegistry;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;

public abstract class BaseScanner extends BleScanner {

    protected static final String logTag = "c";

    /**
     * Static, so setScanTimings on any scanner changes the timing of all of them; the defaults are
     * 850 ms of scanning and 400 ms of pause.
     */
    protected static long scanDuration = 850L;
    protected static long scanPause = 400L;

    protected static RssiRegistry deviceStore = new RssiRegistry();

    protected ScanCallback2 scanCallback;

    public BaseScanner(BluetoothAdapter bluetoothAdapter, ScanCallback2 scanCallback) {
        super(bluetoothAdapter);
        this.scanCallback = scanCallback;
    }

    public interface ScanCallback2 {
        void onDevicesFound(DeviceListParcel deviceList);
    }

    @Override
    protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleDeviceInfo deviceInfo = new BleDeviceInfo(device, rssi, scanRecord);

        // Looked up again here because setDeviceType, unlike the constructor, adds the model's
        // RSSI compensation.
        deviceInfo.setDeviceType(SpeakerModel.fromName(deviceInfo.getName()));

        if( deviceInfo.getDeviceType() == null ) {
            // Not device from our supported list. Ignore.
            return;
        }

        deviceStore.updateDevice(deviceInfo);
    }

    protected void notifyDevicesFound() {
        scanCallback.onDevicesFound(new DeviceListParcel(deviceStore.takeUpdatedDevices()));
    }

    public abstract void setScanTimings(long scanDuration, long scanPause);
}
