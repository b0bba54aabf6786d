/*
 * Turns a content provider info reply into values for playback: text metadata, scaled duration and
 * position, a playback state, and a track object. The raw playing code drives getPlayState,
 * isPlaying and isBuffering, while cptype picks which item class getTrack builds. Every getter
 * reads the inherited data object directly.
 */
package com.lge.media.musicflow.route.model;

import android.net.Uri;
import android.support.v7.media.MediaItemStatus;

import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.library.item.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;

public class ContentsProviderInfoResponse extends MultiroomResponse<ContentsProviderInfoResponse.Data> {
	public class Data {
		public String title;
		public String albumtitle;
		public String artist;
		public String albumart;
		public int duration;
		public int position;
		public int playing;
		public int format;
		public boolean isradio;

		public int cptype;

		public String stationId;
		public long contentId;
		public int hourSkipsRemaining;
		public int daySkipsRemaining;

		public int ttm;
		public int ptm;
	}

	public String getTitle() {
		return data.title;
	}

	public String getAlbumTitle() {
		return data.albumtitle;
	}

	public String getArtist() {
		return data.artist;
	}

	public long getDuration() {
		// Scales the reported value by 1000, so a duration of 215 becomes 215000.
		return data.duration * 1000;
	}

	public long getPosition() {
		return data.position * 1000;
	}

	// Maps the speaker's play status to the app's playback state value
	public int getPlayState() {
		// Codes 1, 2 and 3 all collapse to paused, and any code outside 0 to 5, such as -1 or 9,
		// yields the invalidated state.
		switch (data.playing) {
			case 0:
				return MediaItemStatus.PLAYBACK_STATE_PLAYING;
			case 1:
			case 2:
			case 3:
				return MediaItemStatus.PLAYBACK_STATE_PAUSED;
			case 4:
				return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
			case 5:
				return MediaItemStatus.PLAYBACK_STATE_ERROR;

			default:
				return MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
		}
	}

	public int getCPtype() {
		return data.cptype;
	}

	public com.lge.media.musicflow.common.AudioItem getTrack() {
		// Each branch converts a non-null albumart string with Uri.parse and passes null
		// otherwise. Branches 1 and 6 and the fallback pass the unscaled duration, not
		// getDuration's value.
		if (data.cptype == 4) {
			return new AlbumArtItem(data.title, data.albumtitle, (data.albumart != null) ? Uri.parse(data.albumart) : null, data.artist, 0L,
					null, null, data.format, data.playing, data.stationId, data.contentId, data.hourSkipsRemaining, data.daySkipsRemaining
			);
		} else if (data.cptype == 3) {
			return new TrackIdItem(data.title, data.albumtitle, (data.albumart != null) ? Uri.parse(data.albumart) : null, data.artist, 0L,
					null, null);
		} else if (data.cptype == 1) {
			return new AudioItem(data.title, data.albumtitle, (data.albumart != null) ? Uri.parse(data.albumart) : null, data.artist, data.duration,
					null, 0L);
		} else if (data.cptype == 6) {
			return new JukeTokenItem(data.title, data.artist, null, (data.albumart != null) ? Uri.parse(data.albumart) : null, "", data.albumtitle, data.duration);
		} else {
			// Any cptype other than 1, 3, 4 or 6 lands here, passing -1L in two positions and
			// forwarding cptype itself.
			return new com.lge.media.musicflow.common.AudioItem(-1L, data.title, data.albumtitle, (data.albumart != null) ? Uri.parse(data.albumart) : null, data.artist, data.duration, -1L,
					null, 0L, "", 1,
					data.cptype
			);
		}
	}

	public boolean isPlaying() {
		// Buffering (code 4) counts as playing, so isPlaying and isBuffering can both be true at
		// once.
		return (data.playing == 0 || data.playing == 4);
	}

	public boolean isBuffering() {
		return data.playing == 4;
	}

	public boolean isRadio() {
		return data.isradio;
	}
}
