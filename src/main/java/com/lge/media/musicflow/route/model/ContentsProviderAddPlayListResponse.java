/*
 * Reply type for adding playlists; its empty Data class holds no fields.
 */
package com.lge.media.musicflow.route.model;

public class ContentsProviderAddPlayListResponse extends MultiroomResponse<ContentsProviderAddPlayListResponse.Data> {
	public class Data {

	}
}
