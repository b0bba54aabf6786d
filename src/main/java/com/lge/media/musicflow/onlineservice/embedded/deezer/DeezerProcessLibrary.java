/*
 * Builds one Deezer API request for each library action and sends it through
 * EmbeddedBaseFragment's HTTP helpers. When the API confirms the change, it mirrors that change in
 * the shared DeezerFavoriteInfo cache and then tells the caller. The class is a process-wide
 * singleton: a caller sets the target with with() and then calls handle(). Both calls share the
 * instance fields, so they must follow each other with no other with() in between. handle() copies
 * the fields into locals, so the asynchronous callback keeps the listener and action it started
 * with even if with() is called again.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer;

import android.content.Context;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;

import io.mikael.urlbuilder.UrlBuilder;

import java.util.ArrayList;

/**
 * Edits the user's Deezer library and reports the outcome to a Responsable. Actions: 0 add a track
 * to a playlist, 1 remove it, 2 add to loved tracks, 3 remove from loved tracks (on the loved-tracks
 * playlist), 4/5 add/remove a favourite album, 6/7 add/remove a favourite artist. Adds are POSTs
 * and removes DELETEs; the API answers "true" on success. On success the favourites cache
 * (DeezerFavoriteInfo) is updated to match.
 */
public class DeezerProcessLibrary {
    public static final int ADD_TRACK_TO_PLAYLIST = 0;
    public static final int REMOVE_TRACK_FROM_PLAYLIST = 1;
    public static final int ADD_TO_LOVED_TRACKS = 2;
    public static final int REMOVE_FROM_LOVED_TRACKS = 3;
    public static final int ADD_FAVORITE_ALBUM = 4;
    public static final int REMOVE_FAVORITE_ALBUM = 5;
    public static final int ADD_FAVORITE_ARTIST = 6;
    public static final int REMOVE_FAVORITE_ARTIST = 7;

    private static final String API_URL = "https://api.deezer.com";
    /**
     * One instance per process, created by the first getInstance call; its fields hold only the
     * arguments of the last with() call.
     */
    private static DeezerProcessLibrary sInstance;

    private final Context mContext;
    private Responsable mListener;
    private long mPlaylistId;
    private long mItemId;
    private int mAction;

    private DeezerProcessLibrary(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever Activity
        // asked for it first.
        mContext = context.getApplicationContext();
    }

    public static synchronized DeezerProcessLibrary getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeezerProcessLibrary(context);
        }
        return sInstance;
    }

    /**
     * Only stores the arguments; nothing is sent until handle(). playlistId is read only by
     * actions 0 to 3 and is ignored for albums and artists.
     */
    public DeezerProcessLibrary with(Responsable listener, long playlistId, long itemId, int action) {
        mListener = listener;
        mPlaylistId = playlistId;
        mItemId = itemId;
        mAction = action;
        return this;
    }

    public void handle() {
        // Snapshot for the callback below, which runs later and must not see values from a newer
        // with() call.
        final Responsable listener = mListener;
        final long itemId = mItemId;
        final int action = mAction;
        // The token is read from shared_prefs on every call, so a new sign-in takes effect without
        // resetting the singleton.
        String token = mContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
                .getString(DeezerBaseFragment.KEY_DEEZER_TOKEN, null);

        UrlBuilder url;
        switch (action) {
            case ADD_TRACK_TO_PLAYLIST:
            case REMOVE_TRACK_FROM_PLAYLIST:
            case ADD_TO_LOVED_TRACKS:
            case REMOVE_FROM_LOVED_TRACKS:
                // All four track actions use the same endpoint, and loved tracks are just a
                // playlist whose id the caller passes. For playlist 42 and track 7 this gives
                // /playlist/42/tracks?songs=7.
                url = UrlBuilder.fromString(API_URL).withPath("/playlist/" + mPlaylistId + "/tracks")
                        .addParameter("songs", String.valueOf(itemId));
                break;
            case ADD_FAVORITE_ALBUM:
            case REMOVE_FAVORITE_ALBUM:
                url = UrlBuilder.fromString(API_URL).withPath("/user/me/albums")
                        .addParameter("album_id", String.valueOf(itemId));
                break;
            case ADD_FAVORITE_ARTIST:
            case REMOVE_FAVORITE_ARTIST:
                url = UrlBuilder.fromString(API_URL).withPath("/user/me/artists")
                        .addParameter("artist_id", String.valueOf(itemId));
                break;
            default:
                // An unknown action sends nothing, and the listener is never called.
                return;
        }
        // Added after the per-action parameter, so the query ends with access_token and
        // output=json.
        url = url.addParameter("access_token", token).addParameter("output", "json");

        EmbeddedBaseFragment.RequestListener requestListener = new EmbeddedBaseFragment.RequestListener() {
            @Override
            public void onSuccess(String response) {
                // Only the body "true", after trimming whitespace, counts as success. Any other
                // body reports false and leaves the cache as it is.
                boolean success = EmbeddedBaseFragment.TAG_TRUE.equals(response.trim());
                if (success) {
                    updateFavorites(action, itemId);
                }
                if (listener != null) {
                    listener.onRequestResult(success);
                }
            }

            @Override
            public void onFailed(int error) {
                if (listener != null) {
                    listener.onRequestResult(false);
                }
            }
        };

        // Even action codes are the adds and odd ones the removes, so parity picks the verb:
        // action 6 (add artist) is a POST, action 3 (remove loved track) a DELETE.
        if (action % 2 == 0) {
            EmbeddedBaseFragment.sendHttpPostRequest(mContext, url.toString(), requestListener, null, null, null, null);
        } else {
            EmbeddedBaseFragment.sendHttpDeleteRequest(mContext, url.toString(), requestListener, null, null, null);
        }
    }

    /**
     * Mirrors a confirmed change in the favourites cache. Actions 0 and 1 have no case here and
     * leave the cache unchanged.
     */
    private static void updateFavorites(int action, long itemId) {
        DeezerFavoriteInfo favoriteInfo = DeezerFavoriteInfo.getInstance();
        switch (action) {
            case ADD_TO_LOVED_TRACKS:
                favoriteInfo.addFavoriteData(new DeezerFavoriteInfo.FavoriteData(itemId, false, true, false, false));
                break;
            case ADD_FAVORITE_ALBUM:
                favoriteInfo.addFavoriteData(new DeezerFavoriteInfo.FavoriteData(itemId, false, false, true, false));
                break;
            case ADD_FAVORITE_ARTIST:
                favoriteInfo.addFavoriteData(new DeezerFavoriteInfo.FavoriteData(itemId, false, false, false, true));
                break;
            case REMOVE_FROM_LOVED_TRACKS:
            case REMOVE_FAVORITE_ALBUM:
            case REMOVE_FAVORITE_ARTIST:
                ArrayList<DeezerFavoriteInfo.FavoriteData> favorites = favoriteInfo.getFavoriteArrayList();
                // Walks from the end so that remove(i) does not shift entries that are still to be
                // checked.
                for (int i = favorites.size() - 1; i >= 0; i--) {
                    DeezerFavoriteInfo.FavoriteData data = favorites.get(i);
                    // An entry is removed only when both its id and the flag for this action's
                    // kind match, so removing album 5 keeps an entry flagged as artist 5.
                    if (data.getId() == itemId && ((action == REMOVE_FROM_LOVED_TRACKS && data.getIsTracksYouLove())
                            || (action == REMOVE_FAVORITE_ALBUM && data.getIsFavoriteAlbum())
                            || (action == REMOVE_FAVORITE_ARTIST && data.getIsFavoriteArtist()))) {
                        favorites.remove(i);
                    }
                }
                break;
        }
    }
}
