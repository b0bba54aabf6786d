/*
 * Builds a request carrying only the C4A_TOS_GET message type and no payload.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class GoogleCastTosRequest extends MultiroomRequest<GoogleCastTosRequest.Data> {
	class Data {
	}

	public GoogleCastTosRequest() {
		super(RouteMessageType.C4A_TOS_GET.toString());
	}
}
