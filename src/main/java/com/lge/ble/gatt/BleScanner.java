/*
 * Runs a Bluetooth LE scan through one of two strategies, picked once in the constructor by API
 * level: the adapter callback API on levels 18 to 20, and BluetoothLeScanner from 21 on. Each
 * strategy's callback drops results whose RSSI is above -15, wraps the rest in ScanData and hands
 * them to a ScanResultTask. That task calls the subclass's onDeviceFound off the main thread and
 * then the strategy's onScanData. Subclasses supply onDeviceFound and the ScanListener start and
 * stop methods, and stopScanning reaches stop only while the scanning flag is true.
 */
package com.lge.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public abstract class BleScanner implements ScanListener {
    private static final String TAG = "d";

    protected BluetoothAdapter adapter;

    /**
     * Read by isScanning and stopScanning; nothing in this class assigns it, so it stays false
     * unless a subclass sets it.
     */
    protected boolean scanning;

    /**
     * Set exactly once by the constructor; startScan, stopScan, flushResults and ScanResultTask
     * all delegate to it.
     */
    private ScanStrategy strategy = null;

    public BleScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;

        // Levels 18 to 20 get KitkatScanner and 21 and above get LollipopScanner; anything below
        // 18 logs and throws, so no instance exists without a strategy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            strategy = new KitkatScanner();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            strategy = new LollipopScanner();
        }else{
            Log.e(TAG, "Not permitted!!! Current API is not supported!!!");
            throw new UnsupportedClassVersionError("This class supports only API level 18 and higher.");
        }
    }

    public void stopScanning() {
        if (isScanning())
            stop();
    }


    protected abstract void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    public boolean isScanning() {
        return scanning;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    protected void flushResults() {
        strategy.flushResults();
    }

    /**
     * Exceptions from the platform scan call are logged and swallowed, so a failed start gives the
     * caller no error signal.
     */
    protected void startScan() {
        try {
            strategy.startScan();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start le scan", e);
        }

    }

    protected void stopScan() {
        try {
            strategy.stopScan();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop le scan", e);
        }
    }

    class LollipopScanner implements ScanStrategy {
        ScanCallback callback = null;
        ScanSettings settings = null;

        public LollipopScanner() {
            callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results stronger than -15 dBm are dropped: -10 is skipped, while -15 and -70
                    // pass on.
                    if (result.getRssi() > -15)
                        return;

                    // Each accepted result gets its own AsyncTask; on these API levels the default
                    // executor runs the tasks one at a time, in arrival order.
                    new ScanResultTask().execute(new ScanData(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
                }
            };
            // A report delay of 0 delivers each result as it arrives instead of batching them, and
            // balanced mode trades scan latency against power.
            settings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

            Log.i(TAG, "Bluetooth Le scan Lollipop version.");
        }

        public void startScan() {
            BluetoothLeScanner bluetoothLeScanner = getAdapter().getBluetoothLeScanner();
            // When the adapter returns no scanner, start, stop and flush all do nothing; null
            // filters mean every advertisement reaches the RSSI check in the callback.
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(null, settings, getCallback());
            }
        }

        public void stopScan() {
            BluetoothLeScanner bluetoothLeScanner = getAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(getCallback());
            }
        }

        public void flushResults() {
            BluetoothLeScanner bluetoothLeScanner = getAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.flushPendingScanResults(getCallback());
            }
        }

        public void onScanData(ScanData scanData) {
            // Do nothing
        }

        public ScanCallback getCallback() {
            return callback;
        }
    }

    class KitkatScanner implements ScanStrategy {
        BluetoothAdapter.LeScanCallback callback = null;

        public KitkatScanner() {
            callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (rssi > -15)
                        return;

                    new ScanResultTask().execute(new ScanData(device, rssi, scanRecord));
                }
            };

            Log.i(TAG, "Bluetooth Le scan Kitkat version.");
        }

        public void startScan() {
            // startLeScan reports success as a boolean; only success is logged, and a false result
            // passes silently.
            if (getAdapter().startLeScan(getCallback())) {
                Log.i(TAG, "Bluetooth Le scan started (Kitkat)");
            }
        }

        public void stopScan() {
            getAdapter().stopLeScan(getCallback());
        }

        public void flushResults() {
            // Do nothing in this version
        }

        public void onScanData(ScanData scanData) {
            // Do nothing
        }

        public BluetoothAdapter.LeScanCallback getCallback() {
            return callback;
        }
    }

    private class ScanData {
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;

        public ScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    private class ScanResultTask extends AsyncTask<ScanData, Void, Void> {
        @Override
        protected Void doInBackground(ScanData... scanDatas) {
            // Only the first ScanData is read, which matches the single argument both callbacks
            // pass.
            ScanData scanData = scanDatas[0];

            // Runs on the task's worker thread, so subclass handlers must not touch views
            // directly.
            onDeviceFound(scanData.device, scanData.rssi, scanData.scanRecord);
            strategy.onScanData(scanData);
            return null;
        }
    }

    interface ScanStrategy {
        void startScan();

        void stopScan();

        void flushResults();

        void onScanData(ScanData scanData);
    }
}
