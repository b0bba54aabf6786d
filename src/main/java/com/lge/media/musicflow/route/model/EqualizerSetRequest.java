/*
 * Builds an equalizer setting request that holds a type and value pair, both stored unchanged in
 * data.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class EqualizerSetRequest extends MultiroomRequest<EqualizerSetRequest.Data> {
	class Data {
		int type;
		int value;
	}


	public EqualizerSetRequest(int type, int value) {
		super(RouteMessageType.EQ_SETTING.toString());
		data = new Data();

		data.type = type;
		data.value = value;
	}
}
