/*
 * Keeps the BLE scan running without stopping between cycles and uses a handler to act on a fixed
 * period. After start, one message repeatedly flushes the scanner's results and another repeatedly
 * reports the found devices. Both repeat every scanDuration plus scanPause, with each report
 * coming scanPause after a flush. stop ends the scan and removes any pending messages.
 */
package com.lge.media.musicflow.route.bleseamless.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ContinualScanner extends BaseScanner {

    public static final String logTag2 = "a";

    /**
     * Created with the Looper of the constructing thread, so that thread must have one, and every
     * message is handled there.
     */
    private ScanHandler scanHandler = new ScanHandler(this);

    public ContinualScanner(BluetoothAdapter bluetoothAdapter, ScanCallback2 scanCallback) {
        super(bluetoothAdapter, scanCallback);
        Log.i(logTag2, "Continual scan type initiated.");
    }

    @Override
    public void setScanTimings(long duration, long pause) {
        // Writes the shared static timings; the repeating messages use the new values the next
        // time they reschedule.
        scanDuration = duration;
        scanPause = pause;
    }

    @Override
    public void start() {
        if (!scanning) {
            BluetoothAdapter bluetoothAdapter = getAdapter();
            // With the adapter off nothing starts and scanning stays false, so a later start can
            // try again.
            if (bluetoothAdapter.isEnabled()) {
                startScan();
                scanning = true;
                scanHandler.scheduleScanMessages();
                Log.d(logTag2, "=== Ble Scan Service: >>>>> START SCANNING");
            }
        }
    }

    @Override
    public void stop() {
        if (scanning) {
            stopScan();
            scanning = false;
            Log.d(logTag2, "=== Ble Scan Service: <<<<< STOP SCANNING");
        }
        // Runs even when not scanning, so any leftover scheduled messages are still cleared.
        scanHandler.cancelScanMessages();
    }

    // Message 1 flushes scan results, message 2 reports the found devices; each repeats on its own.
    static class ScanHandler extends Handler {
        /**
         * Weak, so pending messages do not keep a discarded scanner alive; once it is collected,
         * the chain stops at its next message.
         */
        private WeakReference<ContinualScanner> scannerRef;

        public ScanHandler(ContinualScanner scanner) {
            scannerRef = new WeakReference<>(scanner);
        }

        public void scheduleScanMessages() {
            // With the defaults, flushes happen at 850, 2100 and 3350 ms and reports at 1250, 2500
            // and 3750 ms.
            sendEmptyMessageDelayed(1, scanDuration);
            sendEmptyMessageDelayed(2, scanDuration+scanPause);
        }

        public void cancelScanMessages() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            ContinualScanner scanner = scannerRef.get();
            if(scanner == null)
                return;

            int nextMsg;
            switch (msg.what) {
                case 1:
                    scanner.flushResults();
                    nextMsg = 1;
                    break;
                case 2:
                    scanner.notifyDevicesFound();
                    nextMsg = 2;
                    break;
                default:
                    // Unknown message codes are not rescheduled.
                    return;
            }
            sendEmptyMessageDelayed(nextMsg, scanDuration+scanPause);
        }
    }

}
