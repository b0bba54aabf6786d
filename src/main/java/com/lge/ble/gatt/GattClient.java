/*
 * Wraps one Android BLE GATT connection to a single remote device, for subclasses that receive
 * results through abstract callbacks. connect opens or reuses the connection handle, and the
 * internal callback discovers services once connected. The callback retries one failed connect
 * attempt with status 133 and tears everything down on disconnect. Characteristic reads and writes
 * go through a queue so that only one runs at a time: the busy flag is set when a command starts,
 * and the next command is started from the result callback after a 300 ms delay on the handler.
 * Notification setup writes the client configuration descriptor outside the queue but holds the
 * queue busy until that write completes.
 */
package com.lge.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class GattClient {
    private static final String TAG = "c";
    /**
     * Client Characteristic Configuration descriptor; setCharacteristicNotification writes enable
     * or disable values to it.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * connect calls this each time to check that an adapter exists; the context must supply the
     * Bluetooth system service.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Formats each byte as 0x-prefixed two-digit hex followed by a space, e.g. {0x0A, 0xFF} gives
     * "0x0A 0xFF ". An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        for(byte b : bytes)
            result += String.format("0x%02X ", b);
        return result;
    }

    // 0: idle, 1: connected (discovering services), 2: connect requested
    private volatile int connectionState = 0;

    private Context appContext = null;
    private BluetoothDevice device = null;
    /**
     * Set by connect and cleared by close. It is volatile so that platform callbacks and handler
     * tasks see the latest value written.
     */
    private volatile BluetoothGatt gatt = null;
    private BluetoothGattCallback gattCallback = null;

    // Command Queue
    private volatile boolean busy = false;
    /**
     * Holds read and write commands in arrival order. It is also the lock that serializes adding
     * and polling, and close drops its contents.
     */
    private final ConcurrentLinkedQueue<GattCommand> commandQueue = new ConcurrentLinkedQueue<>();

    // Message Handler
    private Handler handler = new Handler();

    // Retry
    int retryCount = 0;

    /**
     * Keeps the application context rather than the one passed in. defaultCallback is already
     * assigned here because field initializers run before the constructor body.
     */
    public GattClient(Context context, BluetoothDevice device) {
        retryCount = 0;
        appContext = context.getApplicationContext();
        this.device = device;
        gattCallback = defaultCallback;
    }

    /**
     * Looks the device up by its Bluetooth address through the system adapter, then delegates to
     * the device constructor.
     */
    public GattClient(Context context, String deviceAddress) {
        this(context, getBluetoothAdapter(context).getRemoteDevice(deviceAddress));
    }

    /**
     * Needs a non-null connection handle, since the log line reads the device from it. The command
     * is added under the queue lock. If nothing is running, processNextCommand starts it at once;
     * otherwise it waits for the running command's result callback.
     */
    private void enqueueRead(BluetoothGattCharacteristic chr) {
        synchronized (commandQueue) {
            Log.d(TAG, String.format(
                    "[%s] add read command  [%02d] : %s",
                    gatt.getDevice().getAddress(), commandQueue.size(), chr.getUuid().toString()));
            commandQueue.add(GattCommand.createRead(chr));
        }
        if (!busy) {
            processNextCommand();
        }
    }

    /**
     * Same flow as enqueueRead. The data array is stored in the command and set on the
     * characteristic only when the command runs.
     */
    private void enqueueWrite(BluetoothGattCharacteristic chr, byte[] data) {
        synchronized (commandQueue) {
            Log.d(TAG, String.format(
                    "[%s] add write command [%02d] : %s / %s",
                    gatt.getDevice().getAddress(), commandQueue.size(),
                    chr.getUuid().toString(), bytesToHex(data)));
            commandQueue.add(GattCommand.createWrite(chr, data));
        }
        if (!busy) {
            processNextCommand();
        }
    }

    /**
     * Polls one command and starts it. When the queue is empty, busy is cleared so the next
     * enqueue starts work directly. With no connection handle, nothing is polled and busy keeps
     * its value.
     */
    private void processNextCommand() {
        Log.d(TAG, String.format("Next command... [%d]", commandQueue.size()));
        if (gatt != null) {
            synchronized (commandQueue) {
                GattCommand command = commandQueue.poll();
                if (command != null) {
                    busy = true;
                    Log.d(TAG, "Execute command: " + command.toString());
                    // A command that cannot be started still gets its result callback, with false.
                    // busy stays true until the delayed task clears it and moves on, so new
                    // commands only queue meanwhile.
                    if (!command.execute(gatt)) {
                        Log.d(TAG, "Execute command failed");
                        if (gatt != null) {
                            //callback immediately
                            if (command.getType() == GattCommand.Operation.READ)
                                onCharacteristicReadResult(gatt.getDevice(), command.getCharacteristic(), false);
                            else
                                onCharacteristicWriteResult(gatt.getDevice(), command.getCharacteristic(), false);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                processNextCommand();
                            }
                        }, 300);
                    }
                }
                else
                    busy = false;
            }
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattService getService(UUID uuid) {
        if (gatt != null)
            return gatt.getService(uuid);
        return null;
    }

    /**
     * Names a connection state for logs, e.g. BluetoothProfile.STATE_CONNECTED (2) gives
     * "STATE_CONNECTED [2]". Other values give "UNKNOWN [n]".
     */
    protected String stateToString(int state) {
        String res = "UNKNOWN";
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                res = "STATE_CONNECTED";
                break;
            case BluetoothProfile.STATE_CONNECTING:
                res = "STATE_CONNECTING";
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                res = "STATE_DISCONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                res = "STATE_DISCONNECTING";
                break;
        }
        return res + " [" + state + "]";
    }

    /**
     * Called on the handler's thread about 300 ms after a notification, with the characteristic's
     * value set back to the bytes of that notification.
     */
    public abstract void onValueChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    /**
     * Called when the service discovery result arrives. It is empty by default, so subclasses
     * override it to start reads, writes or notification setup.
     */
    public void onServicesDiscoveredResult(BluetoothDevice device, boolean success) {
    }

    /**
     * Called for each dequeued read: from the read callback 300 ms after the result, or at once
     * with false if the read could not be started.
     */
    public abstract void onCharacteristicReadResult(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    /**
     * Called for each dequeued write: 300 ms after the platform result, or at once with false if
     * the write could not be started, which includes null or empty data.
     */
    public abstract void onCharacteristicWriteResult(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    /**
     * Handles the platform's GATT events. Connection changes drive the connect, retry and teardown
     * flow. Each read, write and descriptor-write result is handed on after 300 ms, together with
     * starting the next queued command.
     */
    private BluetoothGattCallback defaultCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
            Log.d(TAG, String.format("[%s] onConnectionStateChange: new state is %s (%s)",
                    bluetoothGatt.getDevice().toString(), stateToString(newState), statusToString(status)));
            switch(newState) {
                case BluetoothGatt.STATE_CONNECTED: {
                    // Only a successful connect proceeds; a connect reported with an error status
                    // falls through to the full teardown below.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG, String.format("[%s] connected to GATT server",bluetoothGatt.getDevice().toString()));
                        retryCount = 0;
                        // Marks the state as connected and starts discovery after a delay; the
                        // return skips the teardown at the end.
                        discoverServices();
                        return;
                    }
                    Log.d(TAG, String.format(
                            "[%s] abnormal connection. Disconnect.", bluetoothGatt.getDevice().toString()));
                    break;
                }
                case BluetoothGatt.STATE_DISCONNECTED: {
                    // Status 133 is retried only while a connect is still pending (state 2).
                    // retryCount goes to 1 on the first such drop, which passes the check and
                    // retries. A second drop makes it 2, fails the check and tears down, so there
                    // is at most one retry.
                    if (status == 133 && connectionState == 2 && ++retryCount < 2) { //retry 1 times
                        // The old handle is closed first so that connect, run 300 ms later, opens
                        // a fresh one instead of reusing it.
                        close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, String.format(
                                        "[%s] retry to connect (%d/%d)", bluetoothGatt.getDevice().toString(),
                                        retryCount, 2));
                                if (!connect()) {
                                    Log.d(TAG, String.format(
                                            "[%s] disconnected from GATT server.", bluetoothGatt.getDevice().toString()));
                                    retryCount = 0;
                                    close();
                                    resetConnectionState();
                                }
                            }
                        }, 300);
                        return;
                    }
                    Log.d(TAG, String.format("[%s] disconnected from GATT server.",bluetoothGatt.getDevice().toString()));
                    break;
                }
                // Connecting and disconnecting states need no action.
                default:
                    return;
            }
            // Teardown shared by a failed connect and a normal disconnect: request disconnect,
            // release the handle and the queue, and return the state to idle.
            retryCount = 0;
            bluetoothGatt.disconnect();
            close();
            resetConnectionState();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            Log.d(TAG, String.format("[%s] onServicesDiscovered   : %s", bluetoothGatt.getDevice().toString(), statusToString(status)));
            // The discovery result is passed on directly, with no delay and no queue work.
            boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            onServicesDiscoveredResult(bluetoothGatt.getDevice(), success);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, String.format("[%s] onCharacteristicRead   : %s [%s]",
                    bluetoothGatt.getDevice().toString(), characteristic.getUuid(),
                    characteristic.getValue() == null ? "" : bytesToHex(characteristic.getValue())));
            // The result is computed now but delivered 300 ms later, together with starting the
            // next queued command. busy stays true in between, so enqueued commands wait.
            final boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCharacteristicReadResult(bluetoothGatt.getDevice(), characteristic, success);
                    processNextCommand();
                }
            }, 300);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, String.format("[%s] onCharacteristicWrite  : %s [%s]",
                    bluetoothGatt.getDevice().toString(), characteristic.getUuid(), bytesToHex(characteristic.getValue())));
            // Same delayed hand-off as for reads, keeping the queue busy until the next command is
            // started.
            final boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCharacteristicWriteResult(bluetoothGatt.getDevice(), characteristic, success);
                    processNextCommand();
                }}, 300);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write held the queue, as only one operation may be outstanding.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processNextCommand();
                }}, 300);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, String.format("[%s] onCharacteristicChanged: %s [%s]",
                    bluetoothGatt.getDevice().toString(), characteristic.getUuid(), bytesToHex(characteristic.getValue())));
            // The value is copied now and set back in the delayed task. That way onValueChanged
            // sees this notification's bytes even if the shared characteristic object received a
            // newer value during the 300 ms wait.
            final byte[] value = characteristic.getValue();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    onValueChanged(bluetoothGatt.getDevice(), characteristic);
                }
            }, 300);
        }
    };

    /**
     * Null only when the client was built without a device.
     */
    public final String getDeviceAddress() {
        if (device != null)
            return device.getAddress();
        return null;
    }

    public final String getDeviceName() {
        if (device != null)
            return device.getName();
        return null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Returns false without touching state if the adapter or device is missing. Otherwise it marks
     * a connect as pending (state 2), which the 133-retry check relies on, and either opens a new
     * handle or reconnects the existing one. true means only that the request was made; the
     * outcome arrives in onConnectionStateChange.
     */
    public synchronized boolean connect() {
        if (getBluetoothAdapter(appContext) == null || device == null)
            return false;
        connectionState = 2;
        if (gatt == null) {
            // Below Android M, the four-argument connectGatt taking a transport is looked up by
            // reflection to request LE. If it is absent or the call throws, the plain
            // three-argument form is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    Method connectGattMethod = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    try {
                        gatt = (BluetoothGatt) connectGattMethod.invoke(device, appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        Log.d(TAG, String.format("[%s] connect to device - transport_le", device.toString()));
                    } catch (Exception e) {
                        gatt = device.connectGatt(appContext, false, gattCallback);
                        Log.d(TAG, String.format("[%s] connect to device - none", device.toString()));
                    }
                } catch (NoSuchMethodException e) {
                    gatt = device.connectGatt(appContext, false, gattCallback);
                    Log.d(TAG, String.format("[%s] connect to device - none", device.toString()));
                }
            } else {
                gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, String.format("[%s] connect to device - transport_le", device.toString()));
            }

            if (gatt == null) {
                Log.d(TAG, "Failed to get Gatt server handle (mDevice.connectGatt)");
            }
            return (gatt != null);
        }
        else {
            Log.d(TAG, String.format("[%s] connect to device - reuse", device.toString()));
            return gatt.connect();
        }
    }

    /**
     * Only asks the platform to disconnect; the handle is closed later by the teardown in
     * onConnectionStateChange.
     */
    public synchronized void disconnect() {
        if (gatt != null) {
            synchronized(gatt) {
                gatt.disconnect();
            }
	    }
    }

    /**
     * Clears the field so the next connect() creates a fresh handle. Queued commands are dropped
     * and the queue is marked idle.
     */
    public synchronized void close() {
        // Clearing busy along with the queue lets the first enqueue after a reconnect start at
        // once, instead of waiting on a command of the closed handle.
        commandQueue.clear();
        busy = false;
        if (gatt != null) {
            synchronized (gatt) {
                Log.d(TAG, "Close gatt");
                gatt.close();
            }
            gatt = null;
        }
    }

    /**
     * Sets state 1 at once but starts discovery 1000 ms later. The null check covers a close that
     * ran during the wait.
     */
    protected void discoverServices() {
        connectionState = 1;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    Log.d(TAG, String.format("[%s] discover services", getDeviceAddress()));
                    gatt.discoverServices();
                }
            }
        }, 1000);
    }

    /**
     * Names a GATT status for logs, e.g. 0 gives "GATT_SUCCESS [0]". Codes without a platform
     * constant, such as 133, give "UNKNOWN [133]".
     */
    protected String statusToString(int status) {
        String res = "UNKNOWN";
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                res = "GATT_SUCCESS";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                res = "GATT_READ_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                res = "GATT_WRITE_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                res = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                res = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                res = "GATT_INSUFFICIENT_ENCRYPTION";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                res = "GATT_INVALID_OFFSET";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                res = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                res = "GATT_CONNECTION_CONGESTED ";
                break;
            case BluetoothGatt.GATT_FAILURE:
                res = "GATT_FAILURE";
                break;
            default:
                res = "UNKNOWN";
        }
        return res +" [" + status + "]";
    }

    protected void resetConnectionState() {
        connectionState = 0;
    }

    /**
     * Enabling takes two steps: register locally, then write the client configuration descriptor
     * (0x2902) so the peripheral starts sending. Each step is tried twice. Returns true only when
     * the descriptor write was started; its outcome is not awaited. The descriptor write is issued
     * directly, and queued reads and writes wait until it is done. Requires a connection handle.
     */
    protected boolean setCharacteristicNotification(BluetoothGattService service, final UUID uniqueId, final boolean enable) {
        String result = "";
        final BluetoothGattCharacteristic chr = service.getCharacteristic(uniqueId);
        Log.d(TAG, String.format("[%s] set notification       : %s", gatt.getDevice().getAddress(), uniqueId));
        if (chr != null) {
            if(!getGatt().setCharacteristicNotification(chr, enable)) {
                Log.e(TAG, String.format("[%s] re-try to set notification: %s", gatt.getDevice().toString(), uniqueId));
                if (!getGatt().setCharacteristicNotification(chr, enable)) {
                    result = String.format("[%s] failed to set notification: %s", gatt.getDevice().toString(), uniqueId);
                }
            }
            // An empty result string means local registration worked. Any failure sets a message,
            // which is logged at the end before returning false.
            if (result.isEmpty()) {
                final BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (getGatt().writeDescriptor(descriptor)) {
                        Log.d(TAG, String.format("[%s] set notification       : %s success", gatt.getDevice().getAddress(), uniqueId));
                        // busy makes enqueued commands wait. onDescriptorWrite later calls
                        // processNextCommand, which clears busy once the queue is empty.
                        busy = true;
                        return true;
                    } else {
                        Log.e(TAG, String.format("[%s] re-try to write descriptor: %s", gatt.getDevice().toString(), uniqueId));
                        if(!getGatt().writeDescriptor(descriptor)) {
                            result = String.format("[%s] failed to write descriptor: %s", gatt.getDevice().toString(), uniqueId);
                        } else {
                            busy = true;
                            return true;
                        }
                    }
                }
                else {
                    result = String.format("[%s] no descriptor for %s", gatt.getDevice().toString(), GattClient.CLIENT_CONFIG_UUID);
                }
            }
        }
        else {
            result = String.format("[%s] no characteristic found: %s", gatt.getDevice().toString(), uniqueId);
        }
        Log.e(TAG, result);
        return false;
    }

    /**
     * Generic read
     * @param service
     * @param uuid
     */
    protected void readCharacteristic(BluetoothGattService service, final UUID uuid) {
        // An unknown characteristic UUID is dropped silently; only the UUID-based overloads log a
        // missing service.
        BluetoothGattCharacteristic chr = service.getCharacteristic(uuid);
        if (chr != null) {
            enqueueRead(chr);
        }
    }

    /**
     * Generic write
     * @param service
     * @param uuid
     * @param data
     */
    protected void writeCharacteristic(BluetoothGattService service, final UUID uuid, byte[] data) {
        BluetoothGattCharacteristic chr = service.getCharacteristic(uuid);
        if (chr != null) {
            enqueueWrite(chr, data);
        }
    }

    /**
     * Generic read
     * @param uuidService
     * @param uuidCharacteristic
     */
    public void readCharacteristic(UUID uuidService, UUID uuidCharacteristic) {
        // getService gives null both before a connection handle exists and when the service was
        // not discovered. Either case is logged, and nothing is queued.
        BluetoothGattService service = getService(uuidService);
        if (service != null) {
            readCharacteristic(service, uuidCharacteristic);
        }
        else {
            Log.e(TAG, String.format("[%s] No service found for %s", getDeviceAddress(), uuidService));
        }
    }

    /**
     * Generic set notification
     * @param uuidService
     * @param uuidCharacteristic
     * @param enabled
     */
    public void setNotification(UUID uuidService, UUID uuidCharacteristic, boolean enabled) {
        BluetoothGattService service = getService(uuidService);
        if (service != null) {
            // The returned flag is not passed on; failures show only in the log.
            setCharacteristicNotification(service, uuidCharacteristic, enabled);
        }
        else {
            Log.e(TAG, String.format("[%s] No service found for %s", getDeviceAddress(), uuidService));
        }
    }

    /**
     * Generic write
     * @param uuidService
     * @param uuidCharacteristic
     * @param data
     */
    public void writeCharacteristic(UUID uuidService, final UUID uuidCharacteristic, byte[] data) {
        // Same lookup as the read overload; the data goes to the queue unchanged.
        BluetoothGattService service = getService(uuidService);
        if (service != null) {
            writeCharacteristic(service, uuidCharacteristic, data);
        }
        else {
            Log.e(TAG, String.format("[%s] No service found for %s", getDeviceAddress(), uuidService));
        }
    }
}
