/*
 * Builds a request under the INITIALIZATION_SET message type that carries the agree and sharing
 * flags plus a timezone string, all stored as given.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class GoogleCastInitialRequest extends MultiroomRequest<GoogleCastInitialRequest.Data> {
	class Data {
		boolean agree;
		boolean sharing;
		String timezone;
	}

	public GoogleCastInitialRequest(boolean agree, boolean sharing, String timezone) {
		super(RouteMessageType.INITIALIZATION_SET.toString());
		data = new Data();
		data.agree = agree;
		data.sharing = sharing;
		data.timezone = timezone;
	}
}
