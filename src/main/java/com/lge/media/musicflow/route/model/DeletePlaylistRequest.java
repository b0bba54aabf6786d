/*
 * Builds a playlist delete request in one of three modes chosen by the constructor: all, a single
 * index, or a selected set. Fields that a mode doesn't use are set to 0 or null.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

import java.util.List;

public class DeletePlaylistRequest extends MultiroomRequest<DeletePlaylistRequest.Data> {
	private static final int TYPE_SINGLE = 0;
	private static final int TYPE_SELECT = 1;
	private static final int TYPE_ALL = 2;

	class Data {
		int type;
		int idx;
		int[] item;
		int curIdx;
	}

	public DeletePlaylistRequest() {
		super(RouteMessageType.DELETE_PLAYLIST.toString());
		data = new Data();
		data.type = TYPE_ALL;
		data.idx = 0;
		data.item = null;
		data.curIdx = 0;
	}

	public DeletePlaylistRequest(int idx) {
		super(RouteMessageType.DELETE_PLAYLIST.toString());
		data = new Data();
		data.type = TYPE_SINGLE;
		data.idx = idx;
		data.item = null;
		data.curIdx = 0;
	}

	public DeletePlaylistRequest(List<Integer> list, int curIdx) {
		super(RouteMessageType.DELETE_PLAYLIST.toString());
		data = new Data();
		data.type = TYPE_SELECT;
		data.idx = 0;
		// Unboxes the list into an int array in order, so [2, 5] with curIdx 3 sends item {2, 5}
		// and curIdx 3.
		data.item = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			data.item[i] = list.get(i);
		}
		data.curIdx = curIdx;
	}
}
