/*
 * Turns catalog objects (tracks, albums, artists, stations) into AudioItem entries that carry the
 * stored account credentials, then passes them to the playback service to queue or to the hosting
 * MediaBaseActivity to play. Each play and append entry point first runs checkAccountExpired,
 * which fills the shared static rhapsodyDB if it is unset; when the account has expired it shows
 * the expiry dialog and the entry point returns without doing anything else. The item builders
 * read login, password, cobrand and account type from rhapsodyDB, so that field must already be
 * set by one of those entry points or by getRhapsodyDB. The class also sends logon and logout
 * requests to the current speaker, and keeps a one-shot play-confirm flag.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import android.content.Context;
import android.net.Uri;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMainMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyAlbum;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyStation;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.model.RhapsodyLogonRequest;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RhapsodyPlayer {
	public static final String TAG = "RhapsodyPlayer";
	/**
	 * Upper bound on the items built by the getTrackList variants that take image metadata;
	 * playTracks also uses it to decide where the built window starts.
	 */
	public static final int MAX_TRACKS = 1000;

	/**
	 * One-shot flag: written by setPlayConfirm and cleared by getPlayConfirm. It is static, so
	 * every caller shares it.
	 */
	private static boolean mPlayConfirm = false;

	/**
	 * Created on first use and then reused for the whole process; every AudioItem builder below
	 * dereferences it for credentials.
	 */
	private static RhapsodyAccountManager rhapsodyDB = null;

	/**
	 * If rhapsodyDB is unset, it is created from the given context. On expiry the dialog is shown
	 * on that same context, and true tells the caller to stop.
	 */
	public static boolean checkAccountExpired(Context context) {
		if (rhapsodyDB == null) {
			rhapsodyDB = RhapsodyAccountManager.getInstance(context);
		}
		if (rhapsodyDB.isAccountExpired()) {
			RhapsodyMessage.expireDialog(context, RhapsodyMainMenuFragment.mCPTitle);
			return true;
		}
		return false;
	}

	/**
	 * getRhapsodyDB sets rhapsodyDB from the activity's application context before the check, so
	 * the fragment must be attached when this is called.
	 */
	public static boolean checkAccountExpired(EmbeddedBaseFragment fragment) {
		getRhapsodyDB(fragment);
		if (rhapsodyDB.isAccountExpired()) {
			RhapsodyMessage.expireDialog(fragment.getActivity(), RhapsodyMainMenuFragment.mCPTitle);
			return true;
		}
		return false;
	}

	/**
	 * Builds a TRACK item; a null meta gives an empty image Uri. Duration goes from seconds to
	 * milliseconds (215 becomes 215000). The preview Uri is previewURL, then "/TRACKID/", then
	 * trackId.
	 */
	public static AudioItem get2Track(RhapsodyTrack track, RhapsodyImageMetadata meta) {
		return new TrackIdItem(
				track.name,
				track.displayAlbumName,
				Uri.parse(meta != null ? meta.url : ""),
				track.displayArtistName,
				track.playbackSeconds * 1000,
				"TRACK",
				rhapsodyDB.getLoginId(),
				rhapsodyDB.getLoginPassword(),
				rhapsodyDB.getCobrandIdEncoded(),
				track.trackId,
				rhapsodyDB.getAccountType(),
				"1001",
				Uri.parse(track.previewURL + "/TRACKID/" + track.trackId)
		);
	}

	/**
	 * Read and clear: the first call after setPlayConfirm(true) returns true, and later calls
	 * return false until the flag is set again.
	 */
	public static boolean getPlayConfirm() {
		boolean val = mPlayConfirm;
		mPlayConfirm = false;
		return val;
	}

	public static void getRhapsodyDB(EmbeddedBaseFragment fragment) {
		// Only the first call creates the manager; later fragments reuse it.
		if (rhapsodyDB == null) {
			rhapsodyDB = RhapsodyAccountManager.getInstance(fragment.getActivity().getApplicationContext());
		}
	}

	public static AudioItem getTrack(RhapsodyArtist artist, RhapsodyImageMetadata meta) {
		// Drops the first four characters of artistId and prefixes "sas."; an id shorter than four
		// characters throws StringIndexOutOfBoundsException.
		String artistId = "sas." + artist.artistId.substring(4);
		// Radio item: title and album are both the artist name plus " Radio", the artist field is
		// empty, duration is zero and the preview Uri is a single space.
		return new TrackIdItem(
				artist.name + " Radio",
				artist.name + " Radio",
				Uri.parse(meta != null ? meta.url : ""),
				"",
				0,
				"RADIO",
				rhapsodyDB.getLoginId(),
				rhapsodyDB.getLoginPassword(),
				rhapsodyDB.getCobrandIdEncoded(),
				artistId,
				rhapsodyDB.getAccountType(),
				"1020",
				Uri.parse(" ")
		);
	}

	public static AudioItem getTrack(RhapsodyStation station) {
		// The station's large image is used as the art; a null URL becomes an empty Uri, and
		// stationId is passed unchanged as the item id.
		String url = station.largeImageUrl;
		return new TrackIdItem(
				station.name + " Radio",
				station.name + " Radio",
				Uri.parse(url != null ? url : ""),
				"",
				0,
				"RADIO",
				rhapsodyDB.getLoginId(),
				rhapsodyDB.getLoginPassword(),
				rhapsodyDB.getCobrandIdEncoded(),
				station.stationId,
				rhapsodyDB.getAccountType(),
				"1002",
				Uri.parse(" ")
		);
	}

	/**
	 * Same fields as the metadata variant, but the art comes from the album's 162x162 image; a
	 * null album gives an empty image Uri.
	 */
	public static AudioItem getTrack(RhapsodyTrack track, RhapsodyAlbum album) {
		return new TrackIdItem(
				track.name,
				track.displayAlbumName,
				Uri.parse(album != null ? album.albumArt162x162Url : ""),
				track.displayArtistName,
				track.playbackSeconds * 1000,
				"TRACK",
				rhapsodyDB.getLoginId(),
				rhapsodyDB.getLoginPassword(),
				rhapsodyDB.getCobrandIdEncoded(),
				track.trackId,
				rhapsodyDB.getAccountType(),
				"1001",
				Uri.parse(track.previewURL + "/TRACKID/" + track.trackId)
		);
	}

	public static AudioItem getTrack(RhapsodyTrack track, RhapsodyImageMetadata meta) {
		return new TrackIdItem(
			track.name,
			track.displayAlbumName,
			Uri.parse(meta != null ? meta.url : ""),
			track.displayArtistName,
			track.playbackSeconds * 1000,
			"TRACK",
			rhapsodyDB.getLoginId(),
			rhapsodyDB.getLoginPassword(),
			rhapsodyDB.getCobrandIdEncoded(),
			track.trackId,
			rhapsodyDB.getAccountType(),
			"1001",
			Uri.parse(track.previewURL + "/TRACKID/" + track.trackId)
		);
	}

	public static List<AudioItem> getTrack2List(List<RhapsodyTrack> tracks,
												List<RhapsodyImageMetadata> urls) {
		// One item per track with no MAX_TRACKS cap. urls is read at the same index as tracks, so
		// it needs at least as many entries; null entries are allowed and give an empty image.
		List<AudioItem> tracklist = new ArrayList<AudioItem>();

		for (int i = 0; i < tracks.size(); i++) {
			AudioItem item = new TrackIdItem(tracks.get(i).name,
					tracks.get(i).displayAlbumName,
					Uri.parse(urls.get(i)!=null?urls.get(i).url:""), 
					tracks.get(i).displayArtistName,
					tracks.get(i).playbackSeconds * 1000, 
					"TRACK",
					rhapsodyDB.getLoginId(), 
					rhapsodyDB.getLoginPassword(), 
					rhapsodyDB.getCobrandIdEncoded(), 
					tracks.get(i).trackId, 
					rhapsodyDB.getAccountType(),
					"1001",
					Uri.parse(tracks.get(i).previewURL+"/TRACKID/"+tracks.get(i).trackId)
			);

			tracklist.add(item);
		}
		return tracklist;
	}

	public static List<AudioItem> getTrackList(List<RhapsodyTrack> tracks,
			RhapsodyAlbum album) {
		// No cap; every track gets the same album's art.
		List<AudioItem> tracklist = new ArrayList<AudioItem>();

		for (int i = 0; i < tracks.size(); i++) {
			tracklist.add(getTrack(tracks.get(i), album));
		}
		return tracklist;
	}

	public static List<AudioItem> getTrackList(List<RhapsodyTrack> tracks,
			List<RhapsodyImageMetadata> urls) {
		List<AudioItem> tracklist = new ArrayList<AudioItem>();

		// Caps the list at MAX_TRACKS, so 1500 tracks yield the first 1000. If urls is shorter
		// than tracks, the missing entries become null meta and an empty image.
		int tracksSize = tracks.size() > MAX_TRACKS ? MAX_TRACKS : tracks.size();
		for (int i = 0; i < tracksSize; i++) {
			tracklist.add(getTrack(
					tracks.get(i),
					urls.size() > i ? urls.get(i) : null
			));
		}
		return tracklist;
	}

	public static List<AudioItem> getTrackList(List<RhapsodyTrack> tracks,
											   List<RhapsodyImageMetadata> urls, int pos) {
		List<AudioItem> tracklist = new ArrayList<AudioItem>();
		// at most MAX_TRACKS tracks, counted from pos
		int remaining = tracks.size() - pos;
		int trackSize = remaining > MAX_TRACKS ? MAX_TRACKS : remaining;
		for (int i = pos; i < pos+trackSize; i++) {
			tracklist.add(getTrack(
					tracks.get(i),
					urls.size() > i ? urls.get(i) : null
			));
		}
		return tracklist;
	}

	public static void append2Track(EmbeddedBaseFragment fragment,
									RhapsodyTrack track, RhapsodyImageMetadata meta, boolean isAppend) {
		// Wraps the single track and its metadata in one-element lists so that append2Tracks
		// handles both cases.
		List<RhapsodyTrack> tracks = new ArrayList<RhapsodyTrack>();
		tracks.add(track);
		List<RhapsodyImageMetadata> urls = new ArrayList<RhapsodyImageMetadata>();
		urls.add(meta);
		append2Tracks(fragment, tracks, urls, isAppend);
	}

	public static void append2Tracks(EmbeddedBaseFragment fragment,
									 List<RhapsodyTrack> tracks,
									 List<RhapsodyImageMetadata> urls, boolean isAppend) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		// Uncapped builder, unlike the metadata variant of appendTracks.
		List<AudioItem> trackList = getTrack2List(tracks, urls);

		PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();

		// isAppend false hands the list to addNext; true hands it to addLast.
		if (!isAppend) {
			mediaPlayService.addNext(trackList);
		} else {
			mediaPlayService.addLast(trackList);
		}
	}

	public static void appendTrack(EmbeddedBaseFragment fragment,
			RhapsodyTrack track, RhapsodyAlbum album, boolean isAppend) {
		// A single track reuses the list path, so the expiry check and credential loading stay in
		// one place.
		List<RhapsodyTrack> tracks = new ArrayList<RhapsodyTrack>();
		tracks.add(track);
		appendTracks(fragment, tracks, album, isAppend);
	}

	public static void appendTrack(EmbeddedBaseFragment fragment,
			RhapsodyTrack track, RhapsodyImageMetadata meta, boolean isAppend) {
		List<RhapsodyTrack> tracks = new ArrayList<RhapsodyTrack>();
		tracks.add(track);
		List<RhapsodyImageMetadata> urls = new ArrayList<RhapsodyImageMetadata>();
		urls.add(meta);
		appendTracks(fragment, tracks, urls, isAppend);
	}

	public static void appendTracks(EmbeddedBaseFragment fragment,
			List<RhapsodyTrack> tracks, RhapsodyAlbum album, boolean isAppend) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		// Uncapped; every track takes the album's art.
		List<AudioItem> trackList = getTrackList(tracks,
				album);
		PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();

		if (!isAppend) {
			mediaPlayService.addNext(trackList);
		} else {
			mediaPlayService.addLast(trackList);
		}
	}

	public static void appendTracks(EmbeddedBaseFragment fragment,
			List<RhapsodyTrack> tracks, List<RhapsodyImageMetadata> urls,
			boolean isAppend) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		// Capped at MAX_TRACKS tracks, taken from the start of the list.
		List<AudioItem> trackList = getTrackList(tracks, urls);
		PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();

		if (!isAppend) {
			mediaPlayService.addNext(trackList);
		} else {
			mediaPlayService.addLast(trackList);
		}
	}

	public static void play2Tracks(EmbeddedBaseFragment fragment,
			List<RhapsodyTrack> tracks, List<RhapsodyImageMetadata> urls,
			int startIndex) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		// Uncapped, so startIndex lines up with tracks unchanged.
		List<AudioItem> trackList = getTrack2List(tracks, urls);

		((MediaBaseActivity) fragment.getActivity()).playTrack(trackList, startIndex);
	}

	public static void playRadio(EmbeddedBaseFragment fragment,
			RhapsodyArtist artist, RhapsodyImageMetadata meta) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		AudioItem track = getTrack(artist, meta);
		((MediaBaseActivity) fragment.getActivity()).playTrack(track);
	}

	public static void playRadio(EmbeddedBaseFragment fragment,
			RhapsodyStation station) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		AudioItem radio = getTrack(station);
		((MediaBaseActivity) fragment.getActivity()).playTrack(radio);
	}

	/**
	 * Replays the playback service's current index from position 0.
	 */
	public static void playRestart() {
		MediaBaseActivity.getMediaPlayService().playFrom(PlaybackService2.getCurrentIndex(), 0);
	}

	public static void playTrack(EmbeddedBaseFragment fragment,
			RhapsodyTrack track, RhapsodyAlbum album) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		AudioItem item = getTrack(track, album);
		((MediaBaseActivity) fragment.getActivity()).playTrack(item);
	}

	public static void playTrack(EmbeddedBaseFragment fragment,
			RhapsodyTrack track, RhapsodyImageMetadata meta) {
		if (checkAccountExpired(fragment)) {
			return;
		} 
		
		getRhapsodyDB(fragment);
		
		AudioItem item = getTrack(track, meta);
		((MediaBaseActivity) fragment.getActivity()).playTrack(item);
	}

	public static void playTracks(EmbeddedBaseFragment fragment,
			List<RhapsodyTrack> tracks, RhapsodyAlbum album, int startIndex) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		List<AudioItem> trackList = getTrackList(tracks, album);
		((MediaBaseActivity) fragment.getActivity()).playTrack(trackList,
				startIndex);
	}

	public static void playTracks(EmbeddedBaseFragment fragment,
			List<RhapsodyTrack> tracks,
			List<RhapsodyImageMetadata> urls, int startIndex) {
		if (checkAccountExpired(fragment)) {
			return;
		}

		getRhapsodyDB(fragment);;

		// Picks the window so the chosen track is inside it. With startIndex 500, pos is 0, the
		// first (up to) 1000 tracks are built and playback starts at 500. With startIndex 1200,
		// pos is 1200, the list starts at the chosen track and playback starts at 0.
		int pos = startIndex < MAX_TRACKS ? 0 : startIndex;
		List<AudioItem> trackList = getTrackList(tracks, urls, pos);
		((MediaBaseActivity) fragment.getActivity()).playTrack(trackList,
				startIndex - pos);
	}

	/**
	 * Returns silently when there is no route service or no current speaker address. Otherwise it
	 * sends a logon request built from rhapsodyDB with the flag set to true.
	 */
	public static void sendLogoutRequestToSpeaker(EmbeddedBaseFragment fragment) {
		MediaRouteService service = MediaBaseActivity.getMediaRouteService();
		if (service == null) {
			return;
		}

		InetSocketAddress address = service.getCurrentSocketAddress();
		if (address == null) {
			return;
		}

		getRhapsodyDB(fragment);;

		AsyncSocketManager.getInstance()
				.send(address, new RhapsodyLogonRequest(rhapsodyDB, true));
	}

	/**
	 * Same guards as the logout path, but the logon request carries the flag false together with
	 * the stored account data.
	 */
	public static void sendRhapsodyInfoToSpeaker(EmbeddedBaseFragment fragment) {
		MediaRouteService service = MediaBaseActivity.getMediaRouteService();
		if (service == null) {
			return;
		}

		InetSocketAddress address = service.getCurrentSocketAddress();
		if (address == null) {
			return;
		}

		getRhapsodyDB(fragment);;

		AsyncSocketManager.getInstance()
				.send(address, new RhapsodyLogonRequest(rhapsodyDB, false));
	}

	/**
	 * The value is consumed by the next getPlayConfirm call.
	 */
	public static void setPlayConfirm(boolean confirm) {
		mPlayConfirm = confirm;
	}
}
