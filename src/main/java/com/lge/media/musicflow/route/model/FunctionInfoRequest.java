/*
 * Builds a function info request that sends only the message type.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class FunctionInfoRequest extends MultiroomRequest<FunctionInfoRequest.Data> {
	class Data {
	}
	public FunctionInfoRequest() {
		super(RouteMessageType.FUNC_INFO_REQ.toString());
	}
}
