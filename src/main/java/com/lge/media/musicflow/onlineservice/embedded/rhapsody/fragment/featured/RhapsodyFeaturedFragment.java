/*
 * Shows the featured menu from R.array.featured_menu. A tap replaces the activity's container with
 * the playlists screen (position 0) or the staff-pick albums screen (position 1), and adds the
 * switch to the back stack so Back returns to this menu.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.featured;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMenuFragment;

public class RhapsodyFeaturedFragment extends RhapsodyMenuFragment {
    public static final String TAG = "RhapsodyFeaturedFragment";

    public static RhapsodyFeaturedFragment newInstance() {
        return new RhapsodyFeaturedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArrayData(R.array.featured_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction;
        // Any other position does nothing. commitAllowingStateLoss lets the switch go through even
        // after the activity has saved its state, at the cost that the switch can be lost if that
        // state is restored.
        switch (position) {
            case 0:
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, RhapsodyFeaturedPlaylistsFragment.newInstance());
                transaction.addToBackStack(null).commitAllowingStateLoss();
                break;
            case 1:
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, RhapsodyFeaturedAlbumsFragment.newInstance());
                transaction.addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }
}
