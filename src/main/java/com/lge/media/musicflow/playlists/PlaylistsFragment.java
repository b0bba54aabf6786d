/*
 * Hosts the four playlist tabs (favorites, user playlists, most played, timeline) in a pager whose
 * pages are built by the adapter from createAdapter. The start tab comes from saved state or from
 * the arguments set by newInstance, and getStartPosition returns it. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, maps each update action to a tab index and
 * tells that tab's fragment to reload.
 */
package com.lge.media.musicflow.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.lge.media.musicflow.MediaTabsFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playlists.favorites.FavoritesFragment;
import com.lge.media.musicflow.playlists.mostplayed.MostPlayedFragment;
import com.lge.media.musicflow.playlists.timeline.TimelineFragment;
import com.lge.media.musicflow.playlists.PlaylistTracksFragment;
import com.lge.media.musicflow.playlists.userplaylists.UserPlaylistsFragment;

public class PlaylistsFragment extends MediaTabsFragment {
    /**
     * Index of the tab to open first, filled in onCreate and written back in onSaveInstanceState.
     */
    private int tabPosition = 0;

    /**
     * Each action maps to a fixed page index, so these indices must match the order of cases in
     * getItem; instantiateItem returns the page fragment already held for that index or creates
     * it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_update_favorites".equals(action)) {
                ((PlaylistTracksFragment) pagerAdapter.instantiateItem(pager, 0)).refreshTracks();
            } else if ("action_update_user_playlists".equals(action)) {
                ((UserPlaylistsFragment) pagerAdapter.instantiateItem(pager, 1)).reloadData();
            } else if ("action_update_most_played".equals(action)) {
                ((PlaylistTracksFragment) pagerAdapter.instantiateItem(pager, 2)).refreshTracks();
            } else if ("action_update_timeline".equals(action)) {
                ((PlaylistTracksFragment) pagerAdapter.instantiateItem(pager, 3)).refreshTracks();
            }
        }
    };

    /**
     * The position is stored under "key_tab_position", the key onCreate reads when there is no
     * saved state.
     */
    public static PlaylistsFragment newInstance(int position) {
        PlaylistsFragment fragment = new PlaylistsFragment();
        Bundle args = new Bundle();
        args.putInt("key_tab_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the adapter for the page at the pager's current index, which returns the existing
     * fragment rather than a new one when it is already attached.
     */
    public Fragment getCurrentFragment() {
        return (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
    }

    @Override
    protected TabsPagerAdapter createAdapter() {
        // Title order must match the page order in getItem and the indices used by the receiver.
        String[] titles = {
                getString(R.string.playlist_favorites),
                getString(R.string.playlist_my_playlists),
                getString(R.string.playlist_most_played),
                getString(R.string.playlist_timeline),
        };
        return new TabsPagerAdapter(getChildFragmentManager(), titles) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                switch (position) {
                    case 0:
                        fragment = FavoritesFragment.newInstance();
                        break;
                    case 1:
                        fragment = UserPlaylistsFragment.newInstance();
                        break;
                    case 2:
                        fragment = MostPlayedFragment.newInstance();
                        break;
                    case 3:
                        fragment = TimelineFragment.newInstance();
                        break;
                    default:
                        // Positions outside 0 to 3 give no fragment.
                        fragment = null;
                }
                return fragment;
            }
        };
    }

    @Override
    protected int getStartPosition() {
        return tabPosition;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getString(R.string.title_playlists));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments; with no saved state the fragment must have been created
        // through newInstance, otherwise getArguments returns null and this throws.
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("key_tab_position");
        } else {
            Bundle args = getArguments();
            tabPosition = args.getInt("key_tab_position");
        }
        // The filter lists exactly the four actions the receiver handles, so other broadcasts
        // never reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_favorites");
        filter.addAction("action_update_user_playlists");
        filter.addAction("action_update_most_played");
        filter.addAction("action_update_timeline");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The same receiver instance registered in onCreate is removed here, before the base class
        // tears down.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back.
        outState.putInt("key_tab_position", tabPosition);
        super.onSaveInstanceState(outState);
    }
}
