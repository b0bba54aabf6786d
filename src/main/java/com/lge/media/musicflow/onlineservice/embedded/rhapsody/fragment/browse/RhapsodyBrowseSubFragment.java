/*
 * Shows a short menu for one genre and opens its top tracks, top albums or top artists list. The
 * menu labels come from R.array.browse_sub_menu. The genre id arrives in the arguments bundle
 * under "genre_id", is read in onCreate and is handed to whichever list fragment is opened. The
 * title is the base title followed by the genre name that the root browse fragment stored in
 * RhapsodyMessage.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMenuFragment;

public class RhapsodyBrowseSubFragment extends RhapsodyMenuFragment {
    public static final String TAG = RhapsodyBrowseSubFragment.class.getSimpleName();
    private String mGenreId;

    /**
     * The id travels in the arguments bundle rather than a field, because the framework keeps
     * fragment arguments when it recreates the fragment.
     */
    public static RhapsodyBrowseSubFragment newInstance(String genreId) {
        RhapsodyBrowseSubFragment rhapsodyBrowseSubFragment = new RhapsodyBrowseSubFragment();

        Bundle args = new Bundle();
        args.putString("genre_id", genreId);
        rhapsodyBrowseSubFragment.setArguments(args);

        return rhapsodyBrowseSubFragment;
    }

    @Override
    protected String getTitle() {
        // The two strings are joined with no separator, so any space before the genre name, as in
        // a base title ending in a space followed by "Jazz", must come from super.getTitle().
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;

        // Positions must follow the order of entries in browse_sub_menu: 0 is top tracks, 1 is top
        // albums and 2 is top artists; any other position does nothing.
        switch (position) {
            case 0:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        RhapsodyBrowseTopTracksFragment.newInstance(mGenreId))
                        .addToBackStack(null)
                        .commit();
                break;
            case 1:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        RhapsodyBrowseTopAlbumsFragment.newInstance(mGenreId))
                        .addToBackStack(null)
                        .commit();
                break;
            case 2:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        RhapsodyBrowseTopArtistsFragment.newInstance(mGenreId))
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mGenreId is read during creation, before any row can be clicked and passed on.
        mGenreId = getArguments().getString("genre_id");
        initArrayData(R.array.browse_sub_menu);
    }
}
