/*
 * Shared base for Rhapsody screens. It reads the account manager singleton in onCreate and sets
 * the action bar title from getTitle on every resume. It sends URLs through an HTTP GET whose
 * response body goes to onComplete. By default the title is the CP title, and the constants are
 * bundle keys and request codes that subclasses pass between screens.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.os.Bundle;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayListInfo;

public abstract class RhapsodyBaseFragment extends EmbeddedBaseFragment {

	public static final int TYPE_POPUP_LIBRARY = 0;
	public static final int TYPE_POPUP_NORMAL_ALBUM = 1;
	public static final int TYPE_POPUP_NORMAL_TRACK = 2;
	public static final int TYPE_POPUP_PLAYLIST_ALBUM = 3;
	public static final int TYPE_POPUP_PLAYLIST_TRACK = 4;

	/**
	 * Album list request codes, passed to RhapsodyAlbumsListFragment.newInstance(int).
	 */
	protected static final int CODE_REQ_ALBUM_TYPE_NEW_RELEASE = 1;
	protected static final int CODE_REQ_ALBUM_TYPE_POPULAR = 2;
	protected static final int CODE_REQ_ALBUM_TYPE_POPULAR_ARTIST = 3;
	protected static final int CODE_REQ_ALBUM_TYPE_SEARCH = 4;
	protected static final String KEY_PLAYLIST = "playlist";
	protected static final String KEY_ALBUM = "album";
	protected static final String KEY_OPTION = "option";
	protected static final String KEY_ARTIST = "artist";
	protected static final String KEY_ARTIST_ID = "artist_id";
	protected static final String KEY_GENRE_ID = "genre_id";
	/**
	 * Menu codes that RhapsodyPopularMenuTypeFragment.onCreate reads to pick its menu array.
	 */
	protected static final int CODE_REQ_MENU_POPULAR_ARTIST = 1;
	protected static final int CODE_REQ_MENU_SEARCH_ARTIST = 2;
	protected static final int CODE_REQ_MENU_SIMILAR_ARTIST = 3;
	protected static final int CODE_REQ_MENU_POPULAR = 4;
	protected static final String KEY_FROM = "from";
	protected static final String KEY_MENU = "menu";
	protected static final String KEY_TOKEN = "token";

	/**
	 * Null until onCreate, so subclasses must not read it earlier.
	 */
	protected RhapsodyAccountManager mRhapsodyDB = null;
	protected RhapsodyPlayListInfo mPlaylistsInfo = RhapsodyPlayListInfo.getInstance();

	@Override
	protected String getTitle() {
		return getCPTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRhapsodyDB = RhapsodyAccountManager.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume rather than once, because a subclass title can depend on state other
		// screens change, such as the genre name.
		getActionBar().setTitle(getTitle());
	}

	@Override
	public void passURL(String url) {
		sendHttpGetRequest(getActivity(), url, new RequestListener() {
			@Override
			public void onSuccess(String response) {
				onComplete(response);
			}

			// A failed request ends here, so onComplete is not called and the screen stays as it
			// was.
			@Override
			public void onFailed(int statusCode) {

			}
		});
	}
}
