/*
 * Builds a Bluetooth disconnect request that carries only its message type; the empty Data class
 * means no payload fields are set.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class BluetoothDisconnectRequest extends MultiroomRequest<BluetoothDisconnectRequest.Data> {
	class Data {
	}

	public BluetoothDisconnectRequest() {
		super(RouteMessageType.BLUETOOTH_DISCONNECTION.toString());
	}
}
