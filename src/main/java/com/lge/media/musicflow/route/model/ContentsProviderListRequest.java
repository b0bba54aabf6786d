/*
 * Builds a request for the speaker's list of content providers, with only the message type and no
 * payload.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ContentsProviderListRequest extends MultiroomRequest<ContentsProviderListRequest.Data> {
	class Data {
	}

	public ContentsProviderListRequest() {
		super(RouteMessageType.SDP_CPLIST_REQ.toString());
	}
}
