/*
 * Builds a DRC set request that stores the given boolean mode in data's drc field.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class DRCSetRequest extends MultiroomRequest<DRCSetRequest.Data> {
	class Data {
		boolean drc;
	}

	public DRCSetRequest(boolean drcMode) {
		super(RouteMessageType.DRC_SET.toString());
		data = new Data();
		data.drc = drcMode;
	}
}
