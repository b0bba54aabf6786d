/*
 * Deprecated request that sends the local adapter's name and address under the info-request
 * message type; unlike the connection request, its constructor that takes the two strings directly
 * is public.
 */
package com.lge.media.musicflow.route.model;

import android.bluetooth.BluetoothAdapter;

import com.lge.media.musicflow.route.RouteMessageType;

@Deprecated
public class BluetoothInfoRequest extends MultiroomRequest<BluetoothInfoRequest.Data> {
	class Data {
		String name;
		String btmac;
	}

	public BluetoothInfoRequest(BluetoothAdapter adapter) {
		this(adapter.getName(), adapter.getAddress());
	}

	public BluetoothInfoRequest(String localName, String localAddress) {
		super(RouteMessageType.BLUETOOTH_INFO_REQ.toString());
		data = new Data();
		data.name = localName;
		data.btmac = localAddress;
	}
}
