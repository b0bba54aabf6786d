/*
 * Scans for Bluetooth LE devices and keeps only those whose advertised name maps to a SpeakerModel
 * in group 1. It records them in a map keyed by Bluetooth address that the caller supplies and
 * therefore shares with this scanner. Each hit creates or refreshes an entry under a lock on that
 * map, then reports it to the listener with a flag saying whether it was new. start clears the map
 * before scanning.
 */
package com.lge.media.musicflow.setup.ezsetup2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;

import java.util.Map;

public class BleScanner extends com.lge.ble.gatt.BleScanner {
    public interface DeviceListener {
        public void onDeviceFound(BleDeviceInfo deviceInfo, boolean newDevice);
    }

    /**
     * Supplied by the caller; every access here locks on the map itself, so the caller can
     * coordinate by locking the same object.
     */
    private Map<String, BleDeviceInfo> devices;
    private DeviceListener listener = null;

    public BleScanner(BluetoothAdapter bluetoothAdapter, Map<String, BleDeviceInfo> devices, DeviceListener listener) {
        super(bluetoothAdapter);
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    protected void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        String name = bluetoothDevice.getName();
        // Nameless devices are dropped before the SpeakerModel lookup.
        if (name != null && !name.isEmpty()) {
            SpeakerModel speaker = SpeakerModel.fromName(name);
            if (speaker != null) {
                int group = speaker.getGroup();
                if (group == 1) {
                    boolean newDevice = false;
                    BleDeviceInfo device = null;
                    // Lookup and insert happen under one lock, so a device seen twice is added
                    // only once and reported as new only once.
                    synchronized (devices) {
                        device = devices.get(bluetoothDevice.getAddress());
                        if (device == null) {
                            // This is a new device
                            device = new BleDeviceInfo(bluetoothDevice, rssi, scanRecord);
                            device.setDeviceType(speaker);
                            devices.put(bluetoothDevice.getAddress(), device);
                            newDevice = true;
                        } else {
                            // This an old device
                            device.setRawRssi(rssi);
                            device.setScanRecord(scanRecord);
                        }
                    }

                    // Called outside the lock, with the entry just stored or updated.
                    if (listener != null) {
                        listener.onDeviceFound(device, newDevice);
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        // Calling start while already scanning keeps the existing results instead of clearing
        // them.
        if (!isScanning()) {
            devices.clear();
            startScan();
            scanning = true;
        }
    }

    @Override
    public void stop() {
        if (isScanning()) {
            stopScan();
        }
        // The flag is cleared even when no scan was running.
        scanning = false;
    }
}
