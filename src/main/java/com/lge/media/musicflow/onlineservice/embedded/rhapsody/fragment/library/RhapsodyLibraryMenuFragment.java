/*
 * Shows the library menu, whose labels come from an array resource. A tap compares the tapped
 * label, ignoring case, with the tracks, albums, artists and my-library strings. A match replaces
 * the container with the matching screen and pushes the change onto the back stack. A label that
 * matches none of them does nothing.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyMyPlaylistsFragment;

import java.util.ArrayList;

public class RhapsodyLibraryMenuFragment extends RhapsodyMenuFragment {

    public static RhapsodyLibraryMenuFragment newInstance() {
        return new RhapsodyLibraryMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row labels come from this resource, and onItemClick matches them against string
        // resources, so both must stay in step for a row to open anything.
        initArrayData(R.array.rhapsody_library_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        ArrayList<String> list = mDataList;
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (list.get(position).equalsIgnoreCase(getString(R.string.tracks))) {
            fm.beginTransaction()
                    .replace(R.id.container, RhapsodyLibraryTracksFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.albums))) {
            fm.beginTransaction()
                    .replace(R.id.container, RhapsodyLibraryAlbumsFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.artists))) {
            fm.beginTransaction()
                    .replace(R.id.container, RhapsodyLibraryArtistsFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.my_library))) {
            // The my-library label opens the user's playlists screen, not another library list.
            fm.beginTransaction()
                    .replace(R.id.container, RhapsodyMyPlaylistsFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
