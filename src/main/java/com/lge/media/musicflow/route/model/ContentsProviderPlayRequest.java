/*
 * Builds a play-URL request in one of three forms: plain, with extras parsed from a JSON string,
 * or with access and refresh tokens. All three set format, url and cptype. The token form leaves
 * curidx at its default 0, and the plain form leaves extraData null.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsProviderPlayRequest extends MultiroomRequest<ContentsProviderPlayRequest.Data> {
	public static final int TUNEIN = 0;
	public static final int DEEZER = 1;
	public static final int IHR = 4;
	public static final int JUKE = 6;

	class Data {
		int format;
		String url;
		int curidx;
		int cptype;
		ExtraData extraData;
	}

	/**
	 * Holds either the JSON-derived fields or the two tokens, depending on which constructor
	 * filled it.
	 */
	class ExtraData {
		int variety;
		String sessionId;
		int profileId;
		String stationType;
		String stationId;
		int ownerProfileId;

		String accessToken;
		String refreshToken;
	}

	public ContentsProviderPlayRequest(int format, String url, int curidx, int cptype) {
		super(RouteMessageType.CP_PLAY_URL.toString());
		data = new Data();

		data.format = format;
		data.url = url;
		data.curidx = curidx;
		data.cptype = cptype;
	}

	public ContentsProviderPlayRequest(int format, String url, int curidx, int cptype, String extras) {
		super(RouteMessageType.CP_PLAY_URL.toString());
		data = new Data();

		data.format = format;
		data.url = url;
		data.curidx = curidx;
		data.cptype = cptype;

		data.extraData = new ExtraData();
		// Fields are read in order, so a JSONException from a missing key leaves the earlier
		// fields set and the later ones at their defaults; the exception is printed, not thrown,
		// and extraData stays non-null.
		try {
			JSONObject extrasJson = new JSONObject(extras);
			data.extraData.variety = extrasJson.getInt("variety");
			data.extraData.sessionId = extrasJson.getString("sessionId");
			data.extraData.profileId = extrasJson.getInt("profileId");
			data.extraData.stationType = extrasJson.getString("stationType");
			data.extraData.stationId = extrasJson.getString("stationId");
			data.extraData.ownerProfileId = extrasJson.getInt("ownerProfileId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ContentsProviderPlayRequest(int format, String url, int cptype, String accessToken, String refreshToken) {
		super(RouteMessageType.CP_PLAY_URL.toString());
		data = new Data();

		data.format = format;
		data.url = url;
		data.cptype = cptype;

		data.extraData = new ExtraData();
		data.extraData.accessToken = accessToken;
		data.extraData.refreshToken = refreshToken;
	}
}
