/*
 * Sends the signed-in user's library requests: adding and removing favorites, creating, filling,
 * renaming and deleting playlists, and paging through favorite albums, artists, tracks and
 * playlists. Each method finds its target URL either in a hypermedia link whose rel matches a
 * fixed or caller-given string, or in an inherited user URL field, and throws when none is found.
 * Every POST, PUT and DELETE passes getBearerAuthorization(), and POST bodies are built with
 * org.json. GETs pass a media type naming the expected collection, and pages are chosen by
 * rewriting pageIndex=0 in the URL. Methods with a try block rethrow any failure unchanged through
 * rethrow, and the rest declare throws Exception.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.api;

import android.text.TextUtils;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeArtist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeEntry;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JukeUserAPIs extends JukeBaseAPIs {
	// CONSTANTS
	public static final String  PAGE_INDEX_STR                                   = "pageIndex=";
	/**
	 * The media types passed with the GET and POST requests below, one per collection kind; the
	 * playlist writes use the V2 type while retrieveUserPlaylists uses the plain one.
	 */
	public static final String  CONTENT_TYPE_FAVORITE_ALBUM_COLLECTION           = "application/vnd.247e.favorite-album-collection+json";
	public static final String  CONTENT_TYPE_FAVORITE_ARTISTS_COLLECTION         = "application/vnd.247e.favorite-artist-collection+json";
	public static final String  CONTENT_TYPE_FAVORITE_TRACK                      = "application/vnd.247e.favorite-track+json";
	public static final String  CONTENT_TYPE_FAVORITE_TRACK_COLLECTION           = "application/vnd.247e.favorite-track-collection+json";
	public static final String  CONTENT_TYPE_USER_PLAYLISTS                      = "application/vnd.247e.playlist+json";
	public static final String  CONTENT_TYPE_USER_PLAYLISTS_V2                   = "application/vnd.247e.playlist.v2+json";
	public static final String  PAGE_INDEX                                       = PAGE_INDEX_STR + "0";
	/**
	 * The link rel values looked up in an item's links to find the URL for each operation.
	 */
	private static final String USER_ALBUM_CRITERION_FAVORITE_TRACKS            = "user:favorite-tracks-by-album";
	private static final String USER_ARTIST_CRITERION_FAVORITE_ALBUMS            = "user:favorite-albums-by-artist";
	private static final String USER_ARTIST_CRITERION_FAVORITE_TRACKS            = "user:favorite-tracks-by-artist";
	private static final String USER_PLAYLIST_CRITERION_USER_ENTRIES             = "user:playlist-entries";
	private static final String USER_PLAYLIST_CRITERION_USER_ENTRY               = "user:playlist-entry";
	private static final String USER_PLAYLIST_CRITERION_USER_PLAYLIST             = "user:playlist";
	private static final String USER_PLAYLIST_CRITERION_USER_PLAYLISTS            = "user:playlists";

	// PUBLIC STATIC METHODS
	public static void addMyMusic(EmbeddedBaseFragment fragment, ArrayList<JukeLink> jukeLinkArray, String itemType)
					throws Exception {
		// The empty string marks "not found"; the first link whose rel equals itemType wins
		// because of the break. Calling itemType.equals rather than rel.equals means a link with a
		// null rel is simply skipped.
		String link = "";

		for (JukeLink jukeLink : jukeLinkArray) {
			if (itemType.equals (jukeLink.getRel ())) {
				link = jukeLink.getHref ();
				break;
			}
		}

		if ("".equals (link)) {
			throw new Exception ("request url is null.");
		}

		sendPostURL (fragment, link, getBearerAuthorization ());
	}

	public static void addUserPlaylist(EmbeddedBaseFragment fragment, JukePlaylist playlist, JukeEntry entry) {
		try {
			String url = "";

			// There is no break here, so if several links carry the user:playlist-entries rel, the
			// last one wins.
			for (JukeLink link : playlist.getLinks ()) {
				if (link.getRel ().equals (USER_PLAYLIST_CRITERION_USER_ENTRIES)) {
					url = link.getHref ();
				}
			}

			// This check covers both no matching link and a matching link whose href is null.
			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			JSONObject param      = new JSONObject ();
			// The new entry is appended after the existing ones, so a playlist holding 3 entries
			// gets position 4. This relies on getEntries() reflecting the playlist's current
			// contents.
			int        numberSong = playlist.getEntries ().size ();
			param.put ("position", (numberSong + 1));
			JSONArray jsonLinks = new JSONArray ();

			// Every link of the entry is copied unfiltered, unlike the track overload, which keeps
			// only catalog:track links.
			for (JukeLink link : entry.getLinks ()) {
				JSONObject href = new JSONObject ();
				href.put ("href", link.getHref ());
				href.put ("rel", link.getRel ());
				jsonLinks.put (href);
			}

			param.put ("links", jsonLinks);
			sendPostURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS_V2, param.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			// rethrow always throws, and the throw keyword here only lets the catch block end in a
			// throw statement as Java requires.
			throw rethrow (t);
		}
	}

	public static void addUserPlaylist(EmbeddedBaseFragment fragment, JukePlaylist playList, JukeTrack track) {
		try {
			String url = "";

			for (JukeLink link : playList.getLinks ()) {
				if (link.getRel ().equals (USER_PLAYLIST_CRITERION_USER_ENTRIES)) {
					url = link.getHref ();
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			JSONObject jsonRoot       = new JSONObject ();
			int        nEntriesSize   = playList.getEntries ().size ();
			// One past the current entry count, for example 0 entries gives position 1.
			int        trackPosition  = nEntriesSize + 1;
			jsonRoot.put ("position", trackPosition);
			JSONArray  jsonLinksArray = new JSONArray ();

			// Only catalog:track links are sent, so a track without one is posted with an empty
			// links array.
			for (JukeLink link : track.getLinks ()) {
				if (link.getRel ().equals ("catalog:track")) {
					JSONObject jsonLinks = new JSONObject ();
					jsonLinks.put ("href", link.getHref ());
					jsonLinks.put ("rel", link.getRel ());
					jsonLinksArray.put (jsonLinks);
				}
			}

			jsonRoot.put ("links", jsonLinksArray);
			sendPostURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS_V2,
			             jsonRoot.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void addUserPlaylistAlbum(EmbeddedBaseFragment fragment, JukePlaylist playlist, ArrayList<JukeTrack> trackArrayList) {
		try {
			String url = "";

			for (JukeLink link : playlist.getLinks ()) {
				// This method targets the user:playlists link, not the entries link, and posts the
				// playlist id together with a whole entries array.
				if (link.getRel ().equals (USER_PLAYLIST_CRITERION_USER_PLAYLISTS)) {
					url = link.getHref ();
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			JSONObject jsonRoot      = new JSONObject ();
			jsonRoot.put ("id", playlist.getId ());
			JSONArray  jsonEntries   = new JSONArray ();
			// Offsets each track's position so that tracks keep their list order after the
			// existing entries.
			int        trackCount    = 0;

			for (JukeTrack track : trackArrayList) {
				JSONObject jsonTracks = new JSONObject ();
				JSONArray  jsonLinks  = new JSONArray ();

				for (JukeLink link : track.getLinks ()) {
					if (link.getRel ().equals ("catalog:track")) {
						JSONObject jsonHref = new JSONObject ();
						jsonHref.put ("href", link.getHref ());
						jsonHref.put ("rel", link.getRel ());
						jsonLinks.put (jsonHref);
						// Only the first catalog:track link per track is taken. A track with none
						// still gets an entry, with empty links.
						break;
					}
				}

				jsonTracks.put ("links", jsonLinks);
				// Positions start after the current entries: with 3 entries, two tracks get
				// positions 4 and 5, as in the single-track adds.
				int trackPosition = playlist.getEntries ().size () + 1 + trackCount;
				jsonTracks.put ("position", trackPosition);
				jsonEntries.put (jsonTracks);
				trackCount++;
			}

			jsonRoot.put ("entries", jsonEntries);
			sendPostURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS_V2,
			             jsonRoot.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void createUserPlaylistWithEntries(EmbeddedBaseFragment fragment, String playlistName, List<JukeEntry> entryList) {
		try {
			// This uses the inherited playlist collection URL rather than a link from an item, so
			// it must be set before the call.
			String url = userPlaylistURL;

			if (userPlaylistURL == null || "".equals (userPlaylistURL)) {
				throw new Exception ("request url is null.");
			}

			// Strip the page query from the playlist collection URL.
			url = url.replace ("?pageIndex=0", "");

			JSONObject root   = new JSONObject ();                       // {}
			root.put ("name", playlistName);                             // name
			root.put ("visibility", "private");                          // visibility

			JSONArray entries = new JSONArray ();

			for (JukeEntry entry : entryList) {
				JSONArray  links    = new JSONArray ();
				JSONObject objectEntry = new JSONObject ();

				for (JukeLink link : entry.getLinks ()) {
					JSONObject jsonLink = new JSONObject ();
					jsonLink.put ("href", link.getHref ());
					jsonLink.put ("rel", link.getRel ());
					links.put (jsonLink);
				}

				objectEntry.put ("links", links);                         // entries >> links
				objectEntry.put ("name", entry.getName ());               // entries >> name
				// The position is sent as the entry already holds it; unlike the add methods,
				// nothing is recomputed here.
				objectEntry.put ("position", entry.getPosition ());       // entries >> position
				entries.put (objectEntry);
			}

			root.put ("entries", entries);                               // entries
			sendPostURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS_V2, root.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void createUserPlaylistWithTracks(EmbeddedBaseFragment fragment, String playlistName,
	                                                ArrayList<JukeTrack> trackList) {
		try {
			// Same endpoint and page-query stripping as createUserPlaylistWithEntries.
			String url = userPlaylistURL;

			if (userPlaylistURL == null || "".equals (userPlaylistURL)) {
				throw new Exception ("request url is null.");
			}

			// Strip the page query from the playlist collection URL.
			url = url.replace ("?pageIndex=0", "");

			JSONObject root         = new JSONObject ();                  // {}
			JukeAccountManager.getInstance ().getLoginId ();
			root.put ("name", playlistName);                            // name
			root.put ("visibility", "private");                          // visibility
			JSONArray entries      = new JSONArray ();

			for (JukeTrack track : trackList) {
				JSONArray  links       = new JSONArray ();
				JSONObject objectEntry = new JSONObject ();

				for (JukeLink link : track.getLinks ()) {
					String linkRel = link.getRel ();

					// Only these three rels are copied for each track; any other link of the track
					// is dropped.
					if (linkRel.equals ("play:track") || linkRel.equals ("catalog:track") ||
					    linkRel.equals ("user:favorite-track")) {
						JSONObject jsonLink = new JSONObject ();
						jsonLink.put ("href", link.getHref ());
						jsonLink.put ("rel", link.getRel ());
						links.put (jsonLink);
					}
				}

				objectEntry.put ("links", links);                        // entries >> links
				objectEntry.put ("name", track.getName ());              // entries >> name
				// No position field is sent, unlike createUserPlaylistWithEntries.
				entries.put (objectEntry);
			}

			root.put ("entries", entries);                               // entries
			sendPostURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS_V2, root.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void removeFromUserPlaylist(EmbeddedBaseFragment fragment, JukeEntry entry) {
		try {
			String url = "";

			// The last link with the user:playlist-entry rel wins; the DELETE targets that single
			// entry, not the playlist.
			for (JukeLink link : entry.getLinks ()) {
				if (link.getRel ().equals (USER_PLAYLIST_CRITERION_USER_ENTRY)) {
					url = link.getHref ();
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			sendDeleteURL (fragment, url, getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void removeMyMusic(EmbeddedBaseFragment fragment, ArrayList<JukeLink> jukeLinkArray, String itemType)
					throws Exception {
		String link = "";

		// This mirrors addMyMusic, but sends a DELETE to the first link matching itemType.
		for (JukeLink jukeLink : jukeLinkArray) {
			if (itemType.equals (jukeLink.getRel ())) {
				link = jukeLink.getHref ();
				break;
			}
		}

		if ("".equals (link)) {
			throw new Exception ("request url is null.");
		}

		sendDeleteURL (fragment, link, getBearerAuthorization ());
	}

	public static void removeUserPlaylist(EmbeddedBaseFragment fragment, JukePlaylist playlist) {
		try {
			String url = "";

			for (JukeLink link : playlist.getLinks ()) {
				// This uses the user:playlist rel, which addresses the playlist itself, so the
				// DELETE removes the whole playlist.
				if (link.getRel ().equals (USER_PLAYLIST_CRITERION_USER_PLAYLIST)) {
					url = link.getHref ();
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			sendDeleteURL (fragment, url, getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void renameUserPlaylist(EmbeddedBaseFragment fragment, JukePlaylist playlist, String playlistName, String rel) {
		try {
			String url = "";

			// The caller chooses which rel to look for, and the last matching link is used.
			for (JukeLink link : playlist.getLinks ()) {
				if (link.getRel ().equals (rel)) {
					url = link.getHref ();
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			// The body carries the playlist's current id, description and visibility unchanged
			// next to the new name, so one PUT sends the full set of fields.
			JSONObject param = new JSONObject ();
			param.put ("id", playlist.getId ());
			param.put ("name", playlistName);
			param.put ("description", playlist.getDescription ());
			param.put ("visibility", playlist.getVisibility ());
			sendPutURL (fragment, url, param.toString (), getBearerAuthorization ());
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	/**
	 * This fetches the user's favorite tracks under this album, which is why the track collection
	 * media type is passed.
	 */
	public static void retrieveFavoriteAlbum(EmbeddedBaseFragment fragment, JukeAlbum albumInfo, int pageIndex) {
		try {
			String url = "";

			for (JukeLink link : albumInfo.getLinks ()) {
				if (link.getRel ().equals (USER_ALBUM_CRITERION_FAVORITE_TRACKS)) {
					url = link.getHref ();
					break;
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			// Page 0 leaves the link as given, and page 2 turns pageIndex=0 into pageIndex=2. A
			// negative page also leaves page 0. If the link has no pageIndex=0, the replace
			// changes nothing.
			if (pageIndex > 0) {
				// replace "pageIndex=0" to given pageIndex
				url = url.replace ((PAGE_INDEX_STR + "0"),
				                   (PAGE_INDEX_STR + Integer.toString (pageIndex)));
			}
			sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_TRACK_COLLECTION);
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void retrieveFavoriteAlbums(EmbeddedBaseFragment fragment, int pageIndex) throws Exception {
		// This reads the inherited favorite-albums URL, so that field must be set before the call.
		String url = userFavoriteAlbumsURL;

		if (url == null || "".equals (url)) {
			throw new Exception ("request url is null.");
		}

		// replace (pageIndex=0) to given pageIndex
		url = url.replace ((PAGE_INDEX_STR + "0"),
		                   (PAGE_INDEX_STR + Integer.toString (pageIndex)));
		sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_ALBUM_COLLECTION);
	}

	public static void retrieveFavoriteArtistAlbums(EmbeddedBaseFragment fragment, JukeArtist artistInfo, int pageIndex) {
		try {
			String url = "";

			for (JukeLink link : artistInfo.getLinks ()) {
				// The first link with this rel wins, unlike the playlist lookups, which keep the
				// last one.
				if (link.getRel ().equals (USER_ARTIST_CRITERION_FAVORITE_ALBUMS)) {
					url = link.getHref ();
					break;
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			if (pageIndex > 0) {
				// replace "pageIndex=0" to given pageIndex
				url = url.replace ((PAGE_INDEX_STR + "0"),
				                   (PAGE_INDEX_STR + Integer.toString (pageIndex)));
			}

			// The album collection type matches what this rel lists: the favorite albums by this
			// artist.
			sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_ALBUM_COLLECTION);
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void retrieveFavoriteArtistTracks(EmbeddedBaseFragment fragment, JukeArtist artistInfo, int pageIndex) {
		try {
			String url = "";

			for (JukeLink link : artistInfo.getLinks ()) {
				// This has the same lookup and paging rules as retrieveFavoriteArtistAlbums, but
				// uses the tracks-by-artist rel and the track collection type.
				if (link.getRel ().equals (USER_ARTIST_CRITERION_FAVORITE_TRACKS)) {
					url = link.getHref ();
					break;
				}
			}

			if (url == null || "".equals (url)) {
				throw new Exception ("request url is null.");
			}

			if (pageIndex > 0) {
				// replace "pageIndex=0" to given pageIndex
				url = url.replace ((PAGE_INDEX_STR + "0"),
				                   (PAGE_INDEX_STR + Integer.toString (pageIndex)));
			}

			sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_TRACK_COLLECTION);
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}

	public static void retrieveFavoriteArtists(EmbeddedBaseFragment fragment, int pageIndex) throws Exception {
		// The field is checked before it is copied; the guarded replace below works on the field
		// directly.
		if (userFavoriteArtistsURL == null || "".equals (userFavoriteArtistsURL)) {
			throw new Exception ("request url is null.");
		}

		String url = userFavoriteArtistsURL;

		if (pageIndex > 0) {
			// replace "pageIndex=0" to given pageIndex
			url = userFavoriteArtistsURL.replace (PAGE_INDEX_STR + "0", PAGE_INDEX_STR + Integer.toString (pageIndex));
		}

		sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_ARTISTS_COLLECTION);
	}

	public static void retrieveFavoriteTracks(EmbeddedBaseFragment fragment, int pageIndex) throws Exception {
		// Like retrieveFavoriteAlbums, the page replace is unguarded, so any page value is written
		// into the URL.
		String url = userFavoriteTracksURL;

		if (url == null || "".equals (url)) {
			throw new Exception ("request url is null.");
		}

		// replace (pageIndex=0) to given pageIndex
		url = url.replace ((PAGE_INDEX_STR + "0"),
		                   (PAGE_INDEX_STR + Integer.toString (pageIndex)));

		sendGetURL (fragment, url, CONTENT_TYPE_FAVORITE_TRACK_COLLECTION);
	}

	public static void retrieveSubscriptionInfo(EmbeddedBaseFragment fragment) throws Exception {
		// TextUtils.isEmpty treats null and "" alike, so one check covers both.
		String url = getPurchaseUserSubscriptionURL ();

		if (TextUtils.isEmpty (url)) {
			throw new Exception ("request url is null.");
		}

		// This call passes no media type, unlike the favorites and playlist reads.
		sendGetURL (fragment, url);
	}

	public static void retrieveUserPlaylists(EmbeddedBaseFragment fragment, int pageIndex) throws Exception {
		String url = userPlaylistURL;

		// The null check reads the field and the empty check reads its copy, which both hold the
		// same value here.
		if (userPlaylistURL == null || "".equals (url)) {
			throw new Exception ("request url is null.");
		}

		if (pageIndex > 0) {
			// replace (pageIndex=0) to given pageIndex
			url = userPlaylistURL.replace ((PAGE_INDEX_STR + "0"),
			                               (PAGE_INDEX_STR + Integer.toString (pageIndex)));
		}

		// Playlists are read with the plain playlist type, while the write methods post with the
		// V2 type.
		sendGetURL (fragment, url, CONTENT_TYPE_USER_PLAYLISTS);
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable, checked or
		// not, propagates unchanged without any throws clause in callers. The RuntimeException
		// return type exists only so callers can write throw rethrow(t).
		throw (T) thrown;
	}
}
