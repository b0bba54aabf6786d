/*
 * Builds a channel info request that carries only its message type and no payload.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ChannelInfoRequest extends MultiroomRequest<ChannelInfoRequest.Data> {
	class Data {
	}

	public ChannelInfoRequest() {
		super(RouteMessageType.CHANNEL_INFO_REQ.toString());
	}
}
