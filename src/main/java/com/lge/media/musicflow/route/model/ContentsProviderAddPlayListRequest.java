/*
 * Builds a request that adds playlists by copying the caller's list into a new ArrayList and
 * recording its size.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.route.RouteMessageType;

import java.util.ArrayList;
import java.util.List;

public class ContentsProviderAddPlayListRequest extends MultiroomRequest<ContentsProviderAddPlayListRequest.Data> {
	class Data {
		List<OnlinePlaylist> item;
		int size;
	}

	public ContentsProviderAddPlayListRequest(List<OnlinePlaylist> items) {
		super(RouteMessageType.CP_ADD_PLAYLIST.toString());

		data = new Data();
		// A fresh list means later changes to the caller's list don't alter this request, though
		// the OnlinePlaylist objects themselves are shared.
		data.item = new ArrayList<OnlinePlaylist>();
		data.item.addAll(items);
		data.size = items.size();
	}
}
