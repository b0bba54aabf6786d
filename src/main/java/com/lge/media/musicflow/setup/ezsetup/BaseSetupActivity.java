/*
 * Base activity for setup screens that passes system Bluetooth adapter state changes and Wi-Fi
 * network state changes on to registered StateListener objects. The broadcast receiver is
 * registered in onStart and unregistered in onStop, so listeners hear about changes only while the
 * activity is started. The receiver picks the event type from the intent action and calls
 * notifyBluetoothState or notifyNetworkState, which walk the shared listener list in registration
 * order. BaseSetupFragment adds itself as a listener in its own onStart and removes itself in
 * onStop.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lge.media.musicflow.MediaBaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSetupActivity extends MediaBaseActivity {
    public interface StateListener {
        void onBluetoothStateChanged(int prevState, int newState);

        void onNetworkStateChanged(NetworkInfo.State newState);
    }

    /**
     * Kept in registration order. addListener stores each listener at most once, so a listener
     * added twice still gets one call per event.
     */
    private List<StateListener> listeners = new ArrayList<>();

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents with no action are ignored. Actions other than the two in the onStart filter
            // fall through both branches.
            if (action != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Both extras fall back to -1 when absent, so a listener can receive -1 for
                    // either state.
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    Log.d("MediaActivity", "=== BT state changed: " + prevState + " ---> " + newState);

                    notifyBluetoothState(prevState, newState);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State newState = networkInfo.getState();

                    Log.d("MediaActivity", "=== Network state changed: " + newState);

                    notifyNetworkState(newState);
                }
            }
        }
    };

    protected void notifyBluetoothState(int prevState, int newState) {
        for (StateListener listener : listeners) {
            listener.onBluetoothStateChanged(prevState, newState);
        }
    }

    protected void notifyNetworkState(NetworkInfo.State newState) {
        for (StateListener listener : listeners) {
            listener.onNetworkStateChanged(newState);
        }
    }

    public void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // One filter carries both actions, so a single receiver handles Bluetooth and Wi-Fi events
        // and needs only one register/unregister pair.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(stateReceiver);
    }
}
