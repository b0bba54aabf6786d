/*
 * Runs BLE scanning in separate windows: it scans for scanDuration, stops and reports the found
 * devices, pauses for scanPause, then scans again while a scan is still requested. Timing is
 * driven by handler callbacks that wake at most one second apart and compare the clock with
 * scanEndTime or nextScanTime, which lets setScanTimings shorten a wait already in progress. start
 * only records the request and starts the chain if none is alive. stop only clears the request, so
 * the current window still runs to its end and reports before the chain ends.
 */
package com.lge.media.musicflow.route.bleseamless.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

public class PeriodicScanner extends BaseScanner {

    public static final String logTag3 = "b";

    /**
     * Wall-clock times in milliseconds, taken from Date.getTime().
     */
    private long scanStartTime, scanEndTime, nextScanTime, lastStopTime;

    private boolean pausedBetweenScans; // true once a scan window has ended and the next one is pending

    /**
     * True while a chain of handler callbacks is alive; it keeps requestScan from starting a
     * second chain.
     */
    private boolean scheduled = false;
    /**
     * The caller's intent; isScanning reports this value, not whether the radio is on.
     */
    private boolean scanRequested = false;

    /**
     * Bound to the Looper of the thread that constructs the scanner.
     */
    private Handler handler = new Handler();

    public PeriodicScanner(BluetoothAdapter bluetoothAdapter, ScanCallback2 scanCallback) {
        super(bluetoothAdapter, scanCallback);
        Log.i(logTag3, "Periodic scan type initiated.");
    }

    /**
     * Starts a scan window when enabled, otherwise stops scanning.
     */
    private void setScanningEnabled(boolean enabled) {
        scheduled = true;

        if( getAdapter() == null ){
            Log.e( logTag3, "No bluetooth adapter." );
            return;
        }

        if (enabled) {
            // Example: a pause with 2500 ms left is waited out in steps of 1000, 1000 and 500 ms.
            final long msToWait = nextScanTime - (new Date()).getTime();
            if (msToWait > 0) {
                Log.d(logTag3, "Waiting to start next scan for " + msToWait + " msec.");
                // Re-evaluate every second
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScanningEnabled(true);
                    }
                }, (msToWait>1000)?1000:msToWait);
                return;
            }

            if (!scanning || pausedBetweenScans) {
                // With the adapter off, scanning stays false; the window still times out, and
                // endScanWindow then retries after a pause.
                if( getAdapter().isEnabled() ) {
                    scanning = true;
                    pausedBetweenScans = false;
                    // If the request was cancelled during the pause, the window counts as started
                    // without starting the radio, and the chain ends when the window expires.
                    if (scanRequested) {
                        startScan();
                        Log.d(logTag3, "Scan started");
                    }
                    scanStartTime = (new Date()).getTime();
                }
            }

            // Set even when a window is already running, so each call gives a full scanDuration
            // from now.
            scanEndTime = (new Date()).getTime() + scanDuration;

            waitForScanEnd();

        } else {

            if (scanning) {
                stopScan();
            }
            // Only the radio is stopped here; scanRequested and scheduled keep their values.
            scanning = false;

            lastStopTime = (new Date()).getTime();
        }
    }

    private synchronized void requestScan() {

        scanRequested = true;

        if (!scheduled) {
            setScanningEnabled(true);
        }
    }

    private synchronized void cancelScanRequest() {

        scanRequested = false;
    }

    private void waitForScanEnd() {
        long msToWait = scanEndTime - (new Date()).getTime();
        if (msToWait > 0) {
            // Re-evaluate every second
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForScanEnd();
                }
            }, (msToWait>1000)?1000:msToWait);
            return;
        }

        // Time's up, stop scanning and notify devices found.
        endScanWindow();
    }

    /**
     * Stop scanning and wait for next if scanning was requested
     * (isScanning() will return true).
     */
    private void endScanWindow() {

        // A window that never started (e.g. adapter off) is not ended; the chain waits and retries,
        // or ends if the request was cancelled.
        if (!scanning) {
            if (scanRequested) {
                nextScanTime = (new Date()).getTime() + scanPause;
                setScanningEnabled(true);
            } else {
                scheduled = false;
            }
            return;
        }

        // Notify First
        notifyDevicesFound();

        if( getAdapter() != null && getAdapter().isEnabled() ) {
            stopScan();

            Log.d(logTag3, "Scan stopped.");

            lastStopTime = (new Date()).getTime();
        }
        pausedBetweenScans = true;

        // With a pause of 0, the call below starts the next window at once.
        final long msToWait = scanPause;
        nextScanTime = (new Date()).getTime() + msToWait;

        if (scanRequested) {
            setScanningEnabled(true);
        } else {
            scheduled = false;
            // Drops any remaining callbacks so that no stale timer starts another window.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void stopScanning() {
        super.stopScanning();
        // Pending callbacks are cleared before the stop so that none of them starts a new window.
        handler.removeCallbacksAndMessages(null);
        setScanningEnabled(false);
    }

    /**
     * Adjust scanning timings during run.
     * @param duration - duration value in milliseconds
     * @param pause    - pause value in milliseconds
     */
    @Override
    public void setScanTimings(long duration, long pause) {
        // These are static fields, so other scanners' timings change too.
        scanDuration = duration;
        scanPause = pause;

        long now = (new Date()).getTime();

        // A pending pause or window can only be shortened: stopped at 1000 with a pause of 400,
        // the next scan is due at 1400; at 1100, a new pause of 200 moves it to 1200, while a new
        // pause of 800 leaves it at 1400.
        if (nextScanTime > now) {
            long nextScanTimeNew = lastStopTime + pause;
            if (nextScanTimeNew < nextScanTime) {
                nextScanTime = nextScanTimeNew;
            }
        }

        if (scanEndTime > now) {
            long scanEndTimeNew = scanStartTime + duration;
            if (scanEndTimeNew < scanEndTime) {
                scanEndTime = scanEndTimeNew;
            }
        }
    }

    @Override
    public boolean isScanning() {
        return scanRequested;
    }

    @Override
    public void start() {
        if (!scanRequested) {
            requestScan();
            Log.d(logTag3, "=== Ble Scan Service: >>>>> START SCANNING");
        }
    }

    @Override
    public void stop() {
        if (scanRequested) {
            cancelScanRequest();
            Log.d(logTag3, "=== Ble Scan Service: <<<<< STOP SCANNING");
        }
    }

}
