/*
 * Reads the new_proto flag from a reply and treats a missing data object as false.
 */
package com.lge.media.musicflow.route.model;

public class ChannelSetResponse extends MultiroomResponse<ChannelSetResponse.Data> {
	public class Data {
		public boolean new_proto;
	}

	public boolean isNewProtocol() {
		if (data == null)
			return false;
		else
			return data.new_proto;
	}
}
