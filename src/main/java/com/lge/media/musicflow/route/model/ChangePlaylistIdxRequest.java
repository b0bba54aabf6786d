/*
 * Builds a playlist index change request that holds the from and to positions exactly as given,
 * with no range check here.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

public class ChangePlaylistIdxRequest extends MultiroomRequest<ChangePlaylistIdxRequest.Data> {
	class Data {
		int from;
		int to;
	}

	public ChangePlaylistIdxRequest(int from, int to) {
		super(RouteMessageType.CHANGE_PLAYLIST_IDX.toString());
		data = new Data();

		data.from = from;
		data.to = to;
	}
}
