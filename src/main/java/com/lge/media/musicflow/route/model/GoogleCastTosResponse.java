/*
 * Returns the agree flag read straight from the reply's data.
 */
package com.lge.media.musicflow.route.model;

public class GoogleCastTosResponse extends MultiroomResponse<GoogleCastTosResponse.Data> {
	public class Data {
		public boolean agree;
	}

	public boolean getTos() {
		return data.agree;
	}
}
