/*
 * Reads the integer pairing result from a received reply's data and returns it unchanged.
 */
package com.lge.media.musicflow.route.model;

public class BluetoothPairingResponse extends MultiroomResponse<BluetoothPairingResponse.Data> {
	public class Data {
		public int pairing;
	}

	public int getPairingResult() {
		return data.pairing;
	}
}
