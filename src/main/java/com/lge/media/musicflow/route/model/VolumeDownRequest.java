/*
 * Volume-down request of type VOLUME_DOWN whose payload is an empty Data object with no fields.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class VolumeDownRequest extends MultiroomRequest<VolumeDownRequest.Data> {

	class Data {

		Data() {
		}

	}

	public VolumeDownRequest() {
		super(RouteMessageType.VOLUME_DOWN.toString());

		this.data = new Data();
	}

}
