/*
 * Shows tabbed results for one query: songs, artists and albums. The query is read from the
 * arguments in onCreate, passed to each tab's fragment and also used as the action bar title.
 */
package com.lge.media.musicflow.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.MediaTabsFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.search.results.AlbumSearchFragment;
import com.lge.media.musicflow.search.results.ArtistSearchFragment;
import com.lge.media.musicflow.search.results.SongSearchFragment;

public class SearchResultFragment extends MediaTabsFragment {

	/**
	 * MusicSearchActivity looks up results by this tag to replace them or to check whether any
	 * exist.
	 */
	public static final String SEARCH_FRAGMENT_TAG = "a";

	public static SearchResultFragment newInstance(String query) {
		SearchResultFragment fragment = new SearchResultFragment();

		Bundle args = new Bundle();
		args.putString("query", query);
		fragment.setArguments(args);

		return fragment;
	}

	String query;

	@Override
	protected TabsPagerAdapter createAdapter() {
		// The titles and the getItem positions share one order: 0 is songs, 1 is artists and 2 is
		// albums. Any other position yields null.
		return new TabsPagerAdapter(getChildFragmentManager(), new String[] {
				getString(R.string.search_result_songs),
				getString(R.string.search_result_artists),
				getString(R.string.search_result_albums)
		}) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return SongSearchFragment.newInstance(query);
					case 1:
						return ArtistSearchFragment.newInstance(query);
					case 2:
						return AlbumSearchFragment.newInstance(query);
					default:
						// never happen
				}

				return null;
			}
		};
	}

	@Override
	protected int getStartPosition() {
		// The songs tab opens first.
		return 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(query);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must be present, so create this fragment through newInstance.
		query = getArguments().getString("query");
	}
}
