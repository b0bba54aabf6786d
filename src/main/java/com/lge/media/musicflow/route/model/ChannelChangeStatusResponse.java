/*
 * Exposes a channel change reply's status string and current channel number, read directly from
 * data.
 */
package com.lge.media.musicflow.route.model;

public class ChannelChangeStatusResponse extends MultiroomResponse<ChannelChangeStatusResponse.Data> {
	public class Data {
		String status;
		int cur_ch;
	}

	public String getStatus() {
		return data.status;
	}

	public int getCurrentChannel() {
		return data.cur_ch;
	}
}
