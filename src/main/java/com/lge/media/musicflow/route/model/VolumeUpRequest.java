/*
 * Volume-up request of type VOLUME_UP whose payload is an empty Data object with no fields.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class VolumeUpRequest extends MultiroomRequest<VolumeUpRequest.Data> {

	class Data {

		Data() {
		}

	}

	public VolumeUpRequest() {
		super(RouteMessageType.VOLUME_UP.toString());

		this.data = new Data();
	}

}
