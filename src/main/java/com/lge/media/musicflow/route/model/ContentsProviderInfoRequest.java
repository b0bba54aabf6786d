/*
 * Builds a request for the current content provider info, carrying only the message type.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ContentsProviderInfoRequest extends MultiroomRequest<ContentsProviderInfoRequest.Data> {
	class Data {
	}

	public ContentsProviderInfoRequest() {
		super(RouteMessageType.CP_INFO_REQ.toString());
	}
}
