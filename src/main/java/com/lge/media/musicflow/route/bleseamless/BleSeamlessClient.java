/*
 * Keeps one process-wide BLE scanner and fans its results out to a list of listeners. start adds a
 * listener and creates the scanner from the default adapter on first use, choosing periodic or
 * continual by the scan type most recently passed in. startPlay and stopPlay then run or halt the
 * scan, and stop tears the scanner down once the last listener has left. The scanner calls back
 * onDevicesFound, which gives each listener its own copy of the batch.
 */
package com.lge.media.musicflow.route.bleseamless;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import com.lge.media.musicflow.route.bleseamless.scan.BaseScanner;
import com.lge.media.musicflow.route.bleseamless.scan.ContinualScanner;
import com.lge.media.musicflow.route.bleseamless.scan.PeriodicScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Seamless play scanning: runs a BLE scanner (scan type 0 = periodic, otherwise continual) and
 * hands every batch of speakers found to the registered listeners.
 */
public class BleSeamlessClient implements BaseScanner.ScanCallback2 {

    /**
     * onBleServiceBound and onScanStopped are optional: each listener overrides the ones it uses.
     */
    public interface BleSeamlessListener {
        default void onBleServiceBound() {
        }
        void onDevicesFound(Collection<BleDeviceInfo> devices);
        default void onScanStopped() {
        }
        Context getApplicationContext();
    }

    private static BleSeamlessClient instance = null;

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners from inside a callback; each
     * loop walks a snapshot, so there is no ConcurrentModificationException.
     */
    private final List<BleSeamlessListener> listeners = new CopyOnWriteArrayList<>();
    private BaseScanner scanner = null;
    /**
     * Read only when bind creates the scanner, so a new value has no effect while a scanner
     * exists; it applies after stop drops the scanner.
     */
    private int scanType = 0;

    public static synchronized BleSeamlessClient getInstance() {
        if (instance == null) {
            instance = new BleSeamlessClient();
        }
        return instance;
    }

    public void start(BleSeamlessListener listener, int scanType) {
        addListener(listener, scanType);
        // Only the listener just added hears onBleServiceBound here, whereas connect tells every
        // listener.
        if (bind()) {
            listener.onBleServiceBound();
        }
    }

    public void stop(BleSeamlessListener listener) {
        removeListener(listener);
        // The scanner survives while any listener remains; once the last one leaves it is stopped
        // and dropped, so the next start builds a fresh one with the current scan type.
        if (listeners.isEmpty() && scanner != null) {
            scanner.stopScanning();
            scanner = null;
        }
    }

    public void addListener(BleSeamlessListener listener, int scanType) {
        // Adding the same listener twice keeps one entry, so it gets each batch once, but the scan
        // type is still overwritten.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        this.scanType = scanType;
    }

    public void removeListener(BleSeamlessListener listener) {
        listeners.remove(listener);
    }

    public void connect() throws RemoteException {
        if (!bind()) {
            throw new RemoteException("No Bluetooth adapter");
        }
        for (BleSeamlessListener listener : listeners) {
            listener.onBleServiceBound();
        }
    }

    public void startPlay() throws RemoteException {
        // startPlay before start or connect has created a scanner fails instead of silently doing
        // nothing.
        if (scanner == null) {
            throw new RemoteException("BleSeamlessService not bound");
        }
        scanner.start();
    }

    public void stopPlay() throws RemoteException {
        // Listeners hear onScanStopped only when a scan was actually running, so a repeated
        // stopPlay notifies no one.
        if (scanner != null && scanner.isScanning()) {
            scanner.stop();
            for (BleSeamlessListener listener : listeners) {
                listener.onScanStopped();
            }
        }
    }

    /**
     * Setup runs its own BLE scan, so seamless scanning stops while it runs.
     */
    public void notifySetupStarted() throws RemoteException {
        stopPlay();
    }

    @Override
    public void onDevicesFound(DeviceListParcel deviceList) {
        for (BleSeamlessListener listener : listeners) {
            // Each listener gets its own ArrayList, so one that changes its collection does not
            // affect the others.
            listener.onDevicesFound(new ArrayList<>(deviceList.getDevices()));
        }
    }

    private boolean bind() {
        if (scanner == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no Bluetooth adapter the scanner stays null and false is returned, so a later
            // call tries again.
            if (adapter == null) {
                return false;
            }
            scanner = scanType == 0 ? new PeriodicScanner(adapter, this) : new ContinualScanner(adapter, this);
        }
        return true;
    }
}
