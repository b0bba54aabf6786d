/*
 * Deprecated reply model whose two getters return the name and btmac strings from the inherited
 * data object.
 */
package com.lge.media.musicflow.route.model;

@Deprecated
public class BluetoothInfoResponse extends MultiroomResponse<BluetoothInfoResponse.Data> {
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
