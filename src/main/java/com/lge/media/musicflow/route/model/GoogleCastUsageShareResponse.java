/*
 * Reads the sharing flag from a reply and returns false when data is absent.
 */
package com.lge.media.musicflow.route.model;

public class GoogleCastUsageShareResponse extends MultiroomResponse<GoogleCastUsageShareResponse.Data> {
	public class Data {
		public boolean sharing;
	}

	public boolean getSharing() {
		return !(data == null)
				&& data.sharing;
	}
}
