/*
 * Plain data record for one playlist entry sent to a speaker: title, artist, stream URL, art, a
 * radio flag and a provider type. The three constructors differ only in what they put into
 * extraData: nothing, an object id, or fields parsed from a JSON stream-parameter string.
 */
package com.lge.media.musicflow.onlineservice.embedded.playlists;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePlaylist {

	public String title = "";
	public String artist = "";
	public String url = "";
	public String albumart = "";
	public boolean isradio = false;
	public int cptype = 0; //Type of Contents provider
	public int format;
	public ExtraData extraData;

	/**
	 * Leaves extraData null and format at 0.
	 */
	public OnlinePlaylist(String title, String artist, String url, String albumart, boolean isradio, int cptype) {
		this.title = title;
		this.artist = artist;
		this.url = url;
		this.albumart = albumart;
		this.isradio = isradio;
		this.cptype = cptype;
	}

	/**
	 * Sets only objID in extraData; format stays 0.
	 */
	public OnlinePlaylist(String title, String artist, String url, String albumart, boolean isradio, int cptype, String objId) {
		this.title = title;
		this.artist = artist;
		this.url = url;
		this.albumart = albumart;
		this.isradio = isradio;
		this.cptype = cptype;

		extraData = new ExtraData();
		extraData.objID = objId;
	}

	public OnlinePlaylist(String title, String artist, String url, String albumart, boolean isradio, int cptype,
			String streamParam,int format) {
		this.title = title;
		this.artist = artist;
		this.url = url;
		this.albumart = albumart;
		this.isradio = isradio;
		this.cptype = cptype;
		this.format = format;

		extraData = new ExtraData();

		// Each key is copied only if present, so absent keys keep the ExtraData defaults (0 or an
		// empty string).
		try {
			JSONObject json = new JSONObject(streamParam);

			if (json.has("artistId")) {
				extraData.artistId = json.getInt("artistId");
			}
			if (json.has("playedFrom")) {
				extraData.playedFrom = json.getInt("playedFrom");
			}
			if (json.has("seedArtistId")) {
				extraData.seedArtistId = json.getInt("seedArtistId");
			}
			if (json.has("previewPath")) {
				extraData.previewPath = json.getString("previewPath");
			}
			if (json.has("playerKey")) {
				extraData.playerKey = json.getString("playerKey");
			}
			if (json.has("seedTrackId")) {
				extraData.seedTrackId = json.getInt("seedTrackId");
			}
			if (json.has("contentId")) {
				extraData.contentId = json.getInt("contentId");
			}
			if (json.has("featuredStationId")) {
				extraData.featuredStationId = json.getInt("featuredStationId");
			}
			if (json.has("stationId")) {
				extraData.stationId = json.getString("stationId");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Non-static inner class, so each instance is tied to its enclosing OnlinePlaylist.
	 */
	class ExtraData {
		int artistId = 0;
		int playedFrom = 0;
		String previewPath = "";

		int seedArtistId = 0;
		String playerKey = "";
		int seedTrackId = 0;

		int featuredStationId = 0;
		int contentId = 0;
		String stationId = "";

		public String objID;
	}

}
