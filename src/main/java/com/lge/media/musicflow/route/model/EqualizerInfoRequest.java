/*
 * Builds an equalizer info request carrying just the message type and no payload fields.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class EqualizerInfoRequest extends MultiroomRequest<EqualizerInfoRequest.Data> {
	class Data {
	}

	public EqualizerInfoRequest() {
		super(RouteMessageType.EQ_INFO_REQ.toString());
	}
}
