/*
 * Builds a channel set request that stores the set flag and the channel number unchanged in data.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ChannelSetRequest extends MultiroomRequest<ChannelSetRequest.Data> {
	class Data {
		boolean set;
		int channel;
	}

	public ChannelSetRequest(boolean set, int channel) {
		super(RouteMessageType.CHANNEL_SET.toString());
		data = new Data();

		data.set = set;
		data.channel = channel;
	}
}
