/*
 * Holds one queued characteristic read or write and starts it on a connection handle when the
 * client's queue reaches it. The factory methods fix the operation. execute dispatches on it and
 * returns whether the platform accepted the request, giving false for a missing handle.
 */
package com.lge.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattCommand {
	public enum Operation {
		WRITE,
		READ
	}

	private final BluetoothGattCharacteristic characteristic;
	private final byte[] value;
	private final Operation type;

	private GattCommand(BluetoothGattCharacteristic characteristic, byte[] value, Operation type) {
		this.characteristic = characteristic;
		this.value = value;
		this.type = type;
	}

	public static GattCommand createRead(BluetoothGattCharacteristic characteristic) {
		return new GattCommand(characteristic, null, Operation.READ);
		}

	public static GattCommand createWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
		return new GattCommand(characteristic, value, Operation.WRITE);
	}

	private boolean executeWrite(BluetoothGatt gatt) {
		// A missing or empty payload is refused, which the client reports as a failed write.
		if (value == null || value.length == 0)
			return false;
		// The value is placed on the shared characteristic object only now, just before the write.
		// Commands queued for the same characteristic therefore keep their own data while waiting.
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	private boolean executeRead(BluetoothGatt gatt) {
		return gatt.readCharacteristic(characteristic);
	}

	public final BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	public synchronized boolean execute(BluetoothGatt gatt) {
		if (gatt != null) {
			switch (type) {
				case READ:
					return executeRead(gatt);
				case WRITE:
					return executeWrite(gatt);
			}
		}
		return false;
	}

	public final Operation getType() {
		return type;
	}

	@Override
	public String toString() {
		switch (type) {
			case READ:
				return "Read " + characteristic.getUuid().toString();
			case WRITE:
				return "Write " + GattClient.bytesToHex(value) + " to " + characteristic.getUuid().toString();
		}
		return "BleCommand";
	}

}
