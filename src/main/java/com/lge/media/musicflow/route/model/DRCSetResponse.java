/*
 * Returns the drc flag from a DRC set reply's data.
 */
package com.lge.media.musicflow.route.model;

public class DRCSetResponse extends MultiroomResponse<DRCSetResponse.Data> {
	class Data {
		boolean drc;
	}

	public boolean getDRC() {
		return data.drc;
	}
}
