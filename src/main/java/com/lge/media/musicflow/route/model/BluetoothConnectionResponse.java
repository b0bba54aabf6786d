/*
 * Exposes the name and btmac strings of a received Bluetooth connection reply through two getters
 * that read the inherited data object.
 */
package com.lge.media.musicflow.route.model;

public class BluetoothConnectionResponse extends MultiroomResponse<BluetoothConnectionResponse.Data> {
	public class Data {
		public String name;
		public String btmac;
	}

	public String getName() {
		return data.name;
	}

	public String getAddress() {
		return data.btmac;
	}
}
