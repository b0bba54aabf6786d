/*
 * Exposes the currenteq, bass, treble and lrbal integers from an equalizer reply exactly as
 * received, with no scaling or range checks.
 */
package com.lge.media.musicflow.route.model;

public class EqualizerInfoResponse extends MultiroomResponse<EqualizerInfoResponse.Data> {
	public class Data {
		public int currenteq;

		public int bass;
		public int treble;
		public int lrbal;
	}

	public int getCurrentEQ() {
		return data.currenteq;
	}

	public int getBass() {
		return data.bass;
	}

	public int getTreble() {
		return data.treble;
	}

	public int getBalance() {
		return data.lrbal;
	}
}
