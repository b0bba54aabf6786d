/*
 * Runs one timed Bluetooth LE scan for speakers and passes the results to the setup flow. onStart
 * reads the search duration and RSSI limit from preferences. It then either starts a BleScanner at
 * once, or first turns the adapter off and on and lets onBluetoothStateChanged start the scan when
 * the adapter is back on. A delayed handler task stops the scan after the search duration and
 * sorts the found devices into three lists; if none is directly connectable, it moves the activity
 * to another step instead. Losing Bluetooth or the network also stops the scan and goes back, and
 * stopping the fragment stops the scan.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;
import com.lge.media.musicflow.setup.ezsetup2.BleScanner;
import com.lge.media.musicflow.util.SectionLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleScanFragment extends SetupStepFragment {
    @SuppressWarnings("unused")
    public static final String  TAG = BleScanFragment.class.getSimpleName();
    // Search Condition
    private BluetoothAdapter    bluetoothAdapter;
    /**
     * Devices at or below this raw RSSI are ignored; onStart reloads it from preferences.
     */
    private int                 rssiLowerLimit = -100;
    /**
     * Milliseconds from onStart until the scan is stopped and its results processed; onStart
     * reloads it from preferences.
     */
    private long                searchDuration = 10000;
    // Discovered Speakers
    private Map<String, BleDeviceInfo>  devices = new ConcurrentHashMap<>();
    private BleScanner                  scanner = null;
    /**
     * Built on the thread that creates the fragment, so the scan-stop task runs on that thread's
     * looper.
     */
    private Handler                     handler = new Handler();
    private SectionLogger               logger  = new SectionLogger(TAG, "--");
    /**
     * Comes from the fragment argument; when false the adapter is never restarted, whatever the
     * preference says.
     */
    private boolean                     tryRestartBt = true;
    /**
     * True from the adapter disable in onStart until onBluetoothStateChanged sees STATE_ON; it
     * selects which branch of that callback runs.
     */
    private AtomicBoolean               restarting = new AtomicBoolean(false);

    /**
     * The flag goes into the arguments bundle and is read back in onCreate.
     */
    public static BleScanFragment newInstance(boolean tryRestartBt) {
        Bundle args = new Bundle();
        args.putBoolean("arg_try_bt_restart", tryRestartBt);

        BleScanFragment fragment = new BleScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both steps run on the handler. stopScan clears all pending handler work, so an earlier
     * stopScan from onStop or a Bluetooth or network change cancels this task, and the results are
     * then never processed.
     */
    private void scheduleScanStop(long delay) {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        processScanResults();
                    }
                },
                delay);
    }

    private boolean shouldRestartBt() {
        return mPreferences.getBoolean(".ezsetup.restart.bt_adapter", false);
    }

    /**
     * Left empty, so no Wi-Fi state is checked during this step.
     */
    @Override
    protected void checkWifiAndPrompt() {
        // not checking wifi status
    }

    private BleScanner createScanner() {
        return new BleScanner(
                bluetoothAdapter,
                devices,
                null
        );
    }

    /**
     * Each call builds a fresh scanner; onStart calls stopScan first, so an earlier one is not
     * left running.
     */
    private void startScan() {
        logger.log("Start Bluetooth LE scan");
        scanner = createScanner();
        scanner.start();
    }

    private void stopScan() {
        // This runs even without a scanner, so a pending scan-stop task is cancelled in every
        // case.
        handler.removeCallbacksAndMessages(null);
        if(scanner == null) {
            return;
        }

        if(scanner.isScanning()) {
            logger.log("Stop Bluetooth LE scan");
            scanner.stop();
        }
        // Dropping the reference lets the next startScan create a new scanner, and makes repeated
        // calls return early.
        scanner = null;
    }

    private void processScanResults() {
        ArrayList<BleDeviceInfo>
                directDevices       = new ArrayList<>(),
                pairingDevices      = new ArrayList<>(),
                linemapDevices      = new ArrayList<>();;
        int     bleConnectedCount   = 0,
                bleBroadcastCount   = 0,
                linemapCount        = 0;
        for(BleDeviceInfo device: devices.values()) {
            // The test is strict: with the limit at -100, a reading of -99 is kept and -100 is
            // dropped.
            if(device.getRawRssi() > rssiLowerLimit) {
                // Devices for which findRouteForDevice returns a route are skipped.
                if(findRouteForDevice(device) != null) {
                    continue;
                }

                device.setDeviceType(
                        SpeakerModel.fromName(device.getName())
                );
                // TODO:: check if the list item is Linemap one
                int deviceClass = SetupDevice.classifyDevice(device);
                // BLE_CONNECTED goes to the direct list, BLE_BROADCAST to the pairing list and
                // OTHER to the third list; a class with no case here joins no list.
                switch (deviceClass) {
                    case SetupDevice.DEVICE_CLASS_BLE_CONNECTED:
                        bleConnectedCount++;
                        directDevices.add(device);
                        break;
                    case SetupDevice.DEVICE_CLASS_BLE_BROADCAST:
                        bleBroadcastCount++;
                        pairingDevices.add(device);
                        break;
                    case SetupDevice.DEVICE_CLASS_OTHER:
                        linemapCount++;
                        linemapDevices.add(device);
                        break;
                }
            }
        }

        // The counts are given in order: direct, pairing, third list. They are always logged, and
        // also shown as a toast in developer mode.
        String scanResultMessage = String.format("B: %d, BN: %d, L: %d",
                bleConnectedCount,
                bleBroadcastCount,
                linemapCount
        );

        logger.printSection(scanResultMessage);
        if(mPreferences.getBoolean(".developer.enabled", false)) {
            toastMessage(scanResultMessage, Toast.LENGTH_LONG);
        }

        // If there are any BLE devices in the range, update list
        if(bleConnectedCount > 0) {
            // All three lists are passed on together, so pairing and third-list devices reach the
            // next step only when at least one direct device was found.
            updateDeviceLists(directDevices, pairingDevices, linemapDevices);
        } else {
            // No directly connectable speaker found
            updateActivityStep(701);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBluetoothStateChanged(int prevState, int newState) {
        // While restarting, OFF after TURNING_OFF re-enables the adapter, and any move to ON ends
        // the restart and starts the scan.
        if(restarting.get()) {
            // Restart sequence
            if(prevState == BluetoothAdapter.STATE_TURNING_OFF &&
                    newState == BluetoothAdapter.STATE_OFF) {
                logger.logWithLevel("BluetoothAdapter disabled.", 1);
                bluetoothAdapter.enable();
                logger.logWithLevel("Enabling BluetoothAdapter...", 1);
            } else if(newState == BluetoothAdapter.STATE_ON) {
                restarting.set(false);
                logger.logWithLevel("BluetoothAdapter enabled.", 1);
                startScan();
            }
        } else {
            // Outside a restart, the scan stops as soon as the adapter starts turning off, and the
            // step is left once the adapter is fully off.
            if(prevState == BluetoothAdapter.STATE_ON &&
                    newState == BluetoothAdapter.STATE_TURNING_OFF) {
                // Bluetooth adapter turned off, and APP should stop scanning the devices
                stopScan();
            } else if(prevState == BluetoothAdapter.STATE_TURNING_OFF &&
                    newState == BluetoothAdapter.STATE_OFF) {
                // Bluetooth off, no reason to continue
                if(mActivityReference.get() != null) {
                    mActivityReference.get().onBackPressed();
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo.State networkState) {
        if(networkState == NetworkInfo.State.DISCONNECTED) {
            stopScan();
            if(mActivityReference.get() != null) {
                mActivityReference.get().onBackPressed();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Bundle args = getArguments();
        if(args != null) {
            // A missing key keeps the default true, and so does a missing bundle, through the
            // field's initial value.
            this.tryRestartBt = args.getBoolean("arg_try_bt_restart", true);
        }
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loading, container, false);

        TextView dialogContentText = (TextView) v.findViewById(R.id.dialog_content_text);
        if(mPreferences.getBoolean(".developer.enabled", false)) {
            // Converts milliseconds to whole seconds for display: the default 10000 shows 10 sec,
            // and 12500 would show 12.
            double searchSeconds = (double)mPreferences.getLong(".ezsetup.search_duration", 10000);
            searchSeconds *= 0.001;
            // These are the same preferences that onStart reads, so the text matches the values
            // the scan will use.
            int rssiLimit = mPreferences.getInt(".ezsetup.rssi_lower_limit", -100);
            dialogContentText.setText(
                    String.format(
                            "[DEV MODE]\nSearching for speakers for %d sec\nwhose RSSI signal is greater than %d dBm.",
                            (int)searchSeconds,
                            rssiLimit
                    )
            );
        } else {
            dialogContentText.setText(R.string.new_setup_prepare_setup);
        }
        setAccessibilityFocus(dialogContentText);

        return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDetach() {
        super.onDetach();

        // restore the Bluetooth
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // If the restart sequence or anything else left the adapter off, it is turned back on
            // when the fragment detaches.
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void onPause() {
        getFragmentManager().popBackStack();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // acquire user modification of scan variables
        searchDuration = mPreferences.getLong(".ezsetup.search_duration", 10000);
        rssiLowerLimit = mPreferences.getInt(".ezsetup.rssi_lower_limit", -100);
        // Stop Scan
        stopScan();

        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // start scan
            if(tryRestartBt && shouldRestartBt()) {
                logger.log("Try to restart Bluetooth adapter.");
                if(mPreferences.getBoolean(".developer.enabled", false)) {
                    toastMessage("Restart BT adapter");
                }
                // Set before disable, so the state callbacks that follow run the restart branch
                // and not the normal branch, which would leave the step on STATE_OFF.
                restarting.set(true);
                bluetoothAdapter.disable();
            } else {
                startScan();
            }

            // Scheduled on both branches, so during a restart the countdown starts before scanning
            // does, and the restart time comes out of the search duration.
            scheduleScanStop(searchDuration);
        } else {
            // Bluetooth not enabled
            logger.log("Bluetooth Adapter not enabled");
            // Without an enabled adapter, no scan starts and no timer is set.
            if(mActivityReference.get() != null) {
                mActivityReference.get().onBackPressed();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // This also cancels the scan-stop task, so returning to the fragment runs onStart's full
        // scan again.
        stopScan();
    }
}
