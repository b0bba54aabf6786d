/*
 * Builds an outgoing request carrying the local Bluetooth adapter's name and address; the public
 * constructor reads both from the adapter and hands them to the private one, which stores them in
 * data.
 */
package com.lge.media.musicflow.route.model;

import android.bluetooth.BluetoothAdapter;

import com.lge.media.musicflow.route.RouteMessageType;

public class BluetoothConnectionRequest extends MultiroomRequest<BluetoothConnectionRequest.Data> {
	class Data {
		String name;
		String btmac;
	}

	public BluetoothConnectionRequest(BluetoothAdapter adapter) {
		this(adapter.getName(), adapter.getAddress());
	}

	private BluetoothConnectionRequest(String localName, String localAddress) {
		super(RouteMessageType.BLUETOOTH_CONNECTION.toString());
		data = new Data();
		data.name = localName;
		data.btmac = localAddress;
	}
}
