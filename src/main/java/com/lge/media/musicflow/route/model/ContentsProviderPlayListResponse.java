/*
 * Reply type for playlist playback whose empty Data class exposes no fields.
 */
package com.lge.media.musicflow.route.model;

public class ContentsProviderPlayListResponse extends MultiroomResponse<ContentsProviderPlayListResponse.Data> {
	public class Data {

	}
}
