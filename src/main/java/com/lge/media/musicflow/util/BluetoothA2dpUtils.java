/*
 * Connects or disconnects an A2DP Bluetooth device by calling hidden BluetoothA2dp methods through
 * reflection. Each call first reads the device's connection state and does nothing when the device
 * is already in the requested direction. Reflection failures are printed and not thrown.
 */
package com.lge.media.musicflow.util;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BluetoothA2dpUtils {
    public static void connect(BluetoothA2dp bluetoothA2dp, BluetoothDevice device) {
        int connectionState = bluetoothA2dp.getConnectionState(device);
        // Connects only from disconnected or disconnecting, so a device already connecting or
        // connected is left alone.
        if (connectionState == BluetoothA2dp.STATE_DISCONNECTED || connectionState == BluetoothA2dp.STATE_DISCONNECTING) {
            try {
                // connect(BluetoothDevice) is hidden API, so it is invoked via reflection
                Method connect = BluetoothA2dp.class.getMethod("connect", new Class[]{BluetoothDevice.class});
                connect.invoke(bluetoothA2dp, new Object[]{device});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void disconnect(BluetoothA2dp bluetoothA2dp, BluetoothDevice device) {
        int connectionState = bluetoothA2dp.getConnectionState(device);
        // The mirror rule: disconnects only a device that is connecting or connected.
        if (connectionState == BluetoothA2dp.STATE_CONNECTING || connectionState == BluetoothA2dp.STATE_CONNECTED) {
            try {
                // Looked up by name like connect, since disconnect(BluetoothDevice) is also not
                // public API.
                Method m = BluetoothA2dp.class.getMethod("disconnect", new Class[]{BluetoothDevice.class});
                m.invoke(bluetoothA2dp, new Object[]{device});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
