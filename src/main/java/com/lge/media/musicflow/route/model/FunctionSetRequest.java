/*
 * Builds a function set request from either a raw integer type or a SourceType; the second
 * constructor passes that type's id field to the first.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.speaker.SourceType;

public class FunctionSetRequest extends MultiroomRequest<FunctionSetRequest.Data> {
	class Data {
		int type;
	}

	public FunctionSetRequest(int type) {
		super(RouteMessageType.FUNCTION_SET.toString());
		data = new Data();

		data.type = type;
	}

	public FunctionSetRequest(SourceType type) {
		this(type.id);
	}
}
