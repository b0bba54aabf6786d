/*
 * Returns the channel array and current channel from a received reply; the array is handed out as
 * it is, not copied.
 */
package com.lge.media.musicflow.route.model;

public class ChannelInfoResponse extends MultiroomResponse<ChannelInfoResponse.Data> {
	public class Data {
		public int[] channel;
		public int curchannel;
	}

	public int[] getChannel() {
		return data.channel;
	}

	public int getCurrentChannel() {
		return data.curchannel;
	}
}
