/*
 * Sub-menu of popular or artist categories, whose labels depend on the KEY_FROM code in its
 * arguments. Clicking an artist row opens that artist's tracks, albums or related artists using
 * the stored artist id. The similar-artists row opens another instance of this menu, and the
 * generic albums, tracks and artists rows open lists without an artist id. The title appends the
 * current genre name to the base title.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyArtistsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyTracksListFragment;

import java.util.ArrayList;

public class RhapsodyPopularMenuTypeFragment extends RhapsodyMenuFragment {

        public final static String TAG = "RhapsodyPopularMenuTypeFragment";
        private String mArtistId = null;

        public static RhapsodyPopularMenuTypeFragment newInstance() {
                return new RhapsodyPopularMenuTypeFragment();
        }

        /**
         * from should be a CODE_REQ_MENU_* value; any other value leaves the menu empty.
         */
        public static RhapsodyPopularMenuTypeFragment newInstance(int from, String artistId) {
                final RhapsodyPopularMenuTypeFragment fragment = new RhapsodyPopularMenuTypeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_FROM, from);
                bundle.putString(KEY_ARTIST_ID, artistId);
                fragment.setArguments(bundle);
                return fragment;
        }

	@Override
	protected String getTitle() {
		// The main menu clears the genre name, so when opened from there the title is just the CP
		// title.
		return super.getTitle() + RhapsodyMessage.getGenreName();
	}

	@Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Bundle bundle = getArguments();
                // Null for the popular menu, which the main menu opens with no artist id; only the
                // artist rows use it.
                mArtistId = bundle.getString(KEY_ARTIST_ID);

                int arrayResId = 0;
                // Maps each menu code to the label array shown. For example, code 4 from the main
                // menu gives the popular category menu.
                switch (bundle.getInt(KEY_FROM)) {
                        case CODE_REQ_MENU_POPULAR_ARTIST:
                                arrayResId = R.array.rhapsody_popular_artist_sub_category_menu;
                                break;
                        case CODE_REQ_MENU_SEARCH_ARTIST:
                                arrayResId = R.array.rhapsody_search_artist_sub_category_menu;
                                break;
                        case CODE_REQ_MENU_SIMILAR_ARTIST:
                                arrayResId = R.array.rhapsody_popular_artist_sub_category_similar_option_menu;
                                break;
                        case CODE_REQ_MENU_POPULAR:
                                arrayResId = R.array.rhapsody_popular_category_menu;
                                break;
			// An unknown code returns before initArrayData, so mDataList stays empty.
			default:
				return;
                }

                initArrayData(arrayResId);
        }

        @Override
        public void onItemClick(View v, int position, long id) {

                final ArrayList<String> arrayList = mDataList;
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                // Labels are matched to localized strings ignoring case, so the order of rows in
                // the array does not matter.
                if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_artist_top_tracks))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyTracksListFragment.newInstance(mArtistId));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_artist_albums))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyAlbumsListFragment.newInstance(mArtistId));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_similar_artists))) {
                        // Opens a new instance of this menu with the similar-artist code and the
                        // same artist id.
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, newInstance(CODE_REQ_MENU_SIMILAR_ARTIST, mArtistId));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_similar_artist_contemporary))) {
                        // The three similar-artist rows differ only in the key passed along with
                        // the artist id.
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyArtistsListFragment.newInstance(mArtistId, "contemporaryArtists"));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_similar_artist_following))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyArtistsListFragment.newInstance(mArtistId, "followingArtists"));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.rhapsody_similar_artist_influencing))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyArtistsListFragment.newInstance(mArtistId, "influencingArtists"));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.albums))) {
                        // The generic rows pass no artist id.
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyAlbumsListFragment.newInstance(CODE_REQ_ALBUM_TYPE_POPULAR));
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.tracks))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyTracksListFragment.newInstance());
                } else if (arrayList.get(position).equalsIgnoreCase(getString(R.string.artists))) {
                        transaction = fragmentManager.beginTransaction().replace(R.id.container, RhapsodyArtistsListFragment.newInstance());
                }else{
			// An unmatched label leaves transaction unassigned, so this return has to come before
			// the commit.
			return ;
		}
		// Every screen opened here goes on the back stack, so Back returns to this menu.
		transaction.addToBackStack(null).commitAllowingStateLoss();
        }
}
