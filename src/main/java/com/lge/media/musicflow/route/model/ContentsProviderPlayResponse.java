/*
 * Reply type for URL playback; its empty Data class carries no fields.
 */
package com.lge.media.musicflow.route.model;

public class ContentsProviderPlayResponse extends MultiroomResponse<ContentsProviderPlayResponse.Data> {
	public class Data {

	}
}
