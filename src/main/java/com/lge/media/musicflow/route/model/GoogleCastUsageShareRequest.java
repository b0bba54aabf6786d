/*
 * Builds a request carrying only the USAGE_SHARE_GET message type, with no payload fields.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class GoogleCastUsageShareRequest extends MultiroomRequest<GoogleCastUsageShareRequest.Data> {
	class Data {
	}

	public GoogleCastUsageShareRequest() {
		super(RouteMessageType.USAGE_SHARE_GET.toString());
	}
}
