/*
 * Tracks the Bluetooth A2DP audio connection as one shared instance and passes connect, disconnect
 * and failed-connect events to registered ConnectionListener objects. The first addListener asks
 * the adapter for the A2DP profile proxy and registers stateReceiver. The proxy arrives later
 * through profileListener, so connectDevice can only reach the profile once that callback has
 * stored it. connectDevice records its target in connectingDevice and calls the proxy's connect
 * method by reflection. stateReceiver then matches connection-state broadcasts against
 * connectingDevice and previousDevice to choose which listener callback fires, and removing the
 * last listener unregisters the receiver and closes the proxy.
 */
package com.lge.media.musicflow.route.bleseamless;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class A2dpManager {
    private static final String TAG = "b";
    protected static A2dpManager instance;
    // Objects managed currently
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by profileListener once the profile service binds, and cleared on service
     * disconnect or when the last listener is removed; while it is null, connect requests fail and
     * updateConnectedDevice finds no device.
     */
    private BluetoothA2dp a2dpProxy;

    protected List<ConnectionListener> listeners;
    /**
     * Recomputed from the proxy by updateConnectedDevice; null when no proxy is bound or no listed
     * device reports STATE_CONNECTED.
     */
    protected BluetoothDevice connectedDevice;
    /**
     * Target of the most recent connectDevice call, kept until a broadcast for the same address
     * reports connected or disconnected.
     */
    protected BluetoothDevice connectingDevice;
    /**
     * Cleared by connectDevice; a STATE_DISCONNECTED broadcast whose address matches it fires
     * onDeviceDisconnected and clears it again.
     */
    protected BluetoothDevice previousDevice;
    /**
     * Keeps stateReceiver from being registered or unregistered twice, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    protected A2dpManager() {
        listeners = new ArrayList();
        connectedDevice = null;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectingDevice = null;
        previousDevice = null;
        receiverRegistered = false;
        a2dpProxy = null;
    }

    public static A2dpManager getInstance() {
        if (instance == null) {
            instance = new A2dpManager();
        }
        return instance;
    }

    private void notifyConnected(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            listener.onDeviceConnected(device);
        }
    }

    private void notifyDisconnected(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            listener.onDeviceDisconnected(device);
        }
    }

    private void notifyConnectFailed(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            listener.onConnectFailed(device);
        }
    }

    protected synchronized void connectDevice(BluetoothDevice device) {
        if (device == null) {
            throw new NullPointerException("Device to connect is null.");
        }

        // Addresses are compared ignoring case; a device that is already connected gets
        // onDeviceConnected at once, but the connect request below is still sent.
        if (connectedDevice != null && connectedDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
            Log.d(TAG, "Already connected.");
            notifyConnected(device);
        }

        // Stored before the request so stateReceiver can match the resulting broadcast by address.
        connectingDevice = device;
        previousDevice = null;

        // BluetoothA2dp.connect is reached by reflection; if the proxy is still null, getClass
        // throws and the catch reports onConnectFailed, as it does for any reflection error. A
        // successful invoke only starts the connection, and the outcome arrives later as a
        // broadcast.
        try {
            Method connectMethod = a2dpProxy.getClass().getMethod("connect", BluetoothDevice.class);
            connectMethod.invoke(a2dpProxy, connectingDevice);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke BluetoothA2dp.connect method", e);
            notifyConnectFailed(device);
        }
    }

    /**
     * Does nothing below API 18. Only the first listener triggers the proxy request and receiver
     * registration, using that listener's application context; later listeners just join the list,
     * and a listener already present is not added twice.
     */
    public synchronized void addListener(ConnectionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (listener == null) {
            throw new NullPointerException("BtSpeakerSupportManager.bind argument should not be null.");
        }
        synchronized (listeners) {
            if (listeners.size() == 0) {
                // acquire A2DP profile
                Context context = listener.getApplicationContext();
                // getProfileProxy returns at once, and the proxy is delivered asynchronously to
                // profileListener.onServiceConnected.
                if (a2dpProxy == null) {
                    Log.d(TAG, "Bind Bluetooth A2DP service");
                    bluetoothAdapter.getProfileProxy(context, profileListener,
                            BluetoothProfile.A2DP);
                }
                if (!receiverRegistered) {
                    // register receiver
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                    filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
                    context.registerReceiver(stateReceiver, filter);
                    receiverRegistered = true;
                }
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a string that is not a valid Bluetooth
     * address.
     */
    public void connectAddress(String address) {
        connectDevice(bluetoothAdapter.getRemoteDevice(address));
    }

    /**
     * Asks the proxy again on each call instead of returning the cached field.
     */
    public BluetoothDevice getConnectedDevice() {
        updateConnectedDevice();
        return connectedDevice;
    }

    /**
     * Teardown runs only when the removed listener was the last one, and it uses that listener's
     * context to unregister; removing a listener that is not in the list does nothing.
     */
    public synchronized void removeListener(ConnectionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (listener == null) {
            throw new NullPointerException("BtSpeakerSupportManager.unbind argument should not be null.");
        }

        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);

                Context context = listener.getApplicationContext();
                if (listeners.size() == 0) {
                    Log.d(TAG, "UnregisterReceiver");
                    if (receiverRegistered) {
                        context.unregisterReceiver(stateReceiver);
                        receiverRegistered = false;
                    }
                    if (a2dpProxy != null) {
                        // release A2DP profile
                        Log.d(TAG, "Unbind Bluetooth A2DP service");
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
                        a2dpProxy = null;
                    }
                }
            }
        }
    }

    public boolean isBonded(BluetoothDevice device) {
        // Uses a fresh default adapter rather than the stored field; membership relies on
        // BluetoothDevice equality, which compares addresses.
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(device);
    }

    public boolean isBondedAddress(String address) {
        return isBonded(bluetoothAdapter.getRemoteDevice(address));
    }

    /**
     * The field is cleared first, so a missing proxy or an empty list leaves it null; otherwise
     * the first listed device whose state is STATE_CONNECTED wins.
     */
    protected void updateConnectedDevice() {
        connectedDevice = null;
        if (a2dpProxy != null) {
            List<BluetoothDevice> devices = a2dpProxy.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                int state = a2dpProxy.getConnectionState(device);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    connectedDevice = device;
                    break;
                }
            }
        }
    }

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // If every listener left before the asynchronous bind finished, the new proxy is
            // closed at once, so the teardown already done by removeListener stays in effect.
            if (profile == BluetoothProfile.A2DP) {
                synchronized (listeners) {
                    if (listeners.isEmpty()) {
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                        return;
                    }
                }
                a2dpProxy = (BluetoothA2dp) proxy;
                updateConnectedDevice();
            }
        }

        public void onServiceDisconnected(int profile) {
            // Dropping the reference makes later connectDevice calls report onConnectFailed.
            a2dpProxy = null;
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            int newState;
            Log.d(TAG, "receive intent for action : " + action);
            // Playing-state broadcasts also reach this receiver, but only connection-state changes
            // are acted on.
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // STATE_DISCONNECTED (0) is used when the extra is missing.
                newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The connected device is refreshed on every connection broadcast, before the new
                // state is examined.
                updateConnectedDevice();

                switch (newState) {
                    case BluetoothA2dp.STATE_DISCONNECTING:
                        Log.d(TAG, device.getAddress() + " device disconnecting...");
                        break;

                    case BluetoothA2dp.STATE_CONNECTED:
                        // Only a connection started by connectDevice produces onDeviceConnected;
                        // other connections just update connectedDevice.
                        if (connectingDevice != null &&
                                connectingDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                            notifyConnected(device);
                            connectingDevice = null;
                        }
                        break;

                    case BluetoothA2dp.STATE_CONNECTING:
                        Log.d(TAG, device.getAddress() + " device connecting...");
                        break;

                    case BluetoothA2dp.STATE_DISCONNECTED:
                        // A disconnect for the pending target means the attempt failed; any other
                        // disconnect is reported only when it matches previousDevice.
                        if (connectingDevice != null &&
                                connectingDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                            notifyConnectFailed(device);
                            connectingDevice = null;
                            Log.d(TAG, "Failed to connect to " + device.getAddress());
                        }
                        else {
                            if (previousDevice != null &&
                                    previousDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                                notifyDisconnected(device);
                                previousDevice = null;
                            }
                            Log.d(TAG, device.getAddress() + " device disconnected");
                        }
                        break;

                    default:
                        Log.d(TAG, device.getAddress() + " device ??? --> " + newState);
                        break;
                }
            }
        }
    };

    /**
     * Besides the three event callbacks, each listener supplies the Context used to request the
     * profile proxy and to register and unregister the receiver.
     */
    public interface ConnectionListener {
        public void onDeviceConnected(BluetoothDevice device);
        public void onDeviceDisconnected(BluetoothDevice device);
        public void onConnectFailed(BluetoothDevice device);
        public Context getApplicationContext();
    }
}
