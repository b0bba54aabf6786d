/*
 * Shows the local music library as five tabs: albums, artists, songs, genres and folders. The
 * pager adapter builds a new list fragment for each tab when asked, and the pager starts on the
 * first tab. On attach, the fragment tells the host activity which navigation section is active.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.albums.AlbumListFragment;
import com.lge.media.musicflow.artists.ArtistListFragment;
import com.lge.media.musicflow.folders.FolderListFragment;
import com.lge.media.musicflow.genres.GenresFragment;
import com.lge.media.musicflow.tracks2.TrackListFragment;

public class LocalLibraryFragment extends MediaTabsFragment {
    public static LocalLibraryFragment newInstance() {
        return new LocalLibraryFragment();
    }

    @Override
    protected TabsPagerAdapter createAdapter() {
        // The title order must match the switch in getItem; for example, position 2 is both the
        // songs title and TrackListFragment.
        String[] titles = new String[] {
                getString(R.string.tab_albums),
                getString(R.string.tab_artists),
                getString(R.string.tab_songs),
                getString(R.string.tab_genres),
                getString(R.string.tab_folders) };
        return new TabsPagerAdapter(getChildFragmentManager(), titles) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return AlbumListFragment.newInstance();
                    case 1:
                        return ArtistListFragment.newInstance();
                    case 2:
                        return TrackListFragment.newInstance();
                    case 3:
                        return GenresFragment.newInstance();
                    case 4:
                        return FolderListFragment.newInstance();
                }
                // Positions outside 0 to 4 produce no fragment.
                return null;
            }
        };
    }

    @Override
    protected int getStartPosition() {
        return 0;
    }

    /**
     * The cast requires the host activity to be a MediaBaseActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MediaBaseActivity) getActivity()).onSectionAttached(R.id.nav_local_library);
    }
}
