/*
 * Reads a function info reply's type, btname and mute flag; the connect integer counts as
 * connected for any nonzero value.
 */
package com.lge.media.musicflow.route.model;

public class FunctionInfoResponse extends MultiroomResponse<FunctionInfoResponse.Data> {
	public class Data {
		public int type;
		public int connect;
		public String btname;
		boolean mute;
	}

	public int getFunction() {
		return data.type;
	}

	public boolean getIsConnected() {
		return data.connect != 0;
	}

	public boolean getMuteStatus() {
		return data.mute;
	}

	public String getBTName() {
		return data.btname;
	}
}
