/*
 * Top radio menu built from R.array.radio_menu. Positions 0 and 1 both open
 * RhapsodyRadioGenreFragment with the position as its menu index, and that index decides whether a
 * genre tap leads to artists or to stations. Taps on any other position do nothing.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.radio;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMenuFragment;

public class RhapsodyRadioFragment extends RhapsodyMenuFragment {
    public static final String TAG = "RhapsodyRadioFragment";

    public static RhapsodyRadioFragment newInstance() {
        return new RhapsodyRadioFragment();
    }

    @Override
    protected String getTitle() {
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initArrayData(R.array.radio_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        switch (position) {
            case 0:
            case 1:
                // Added to the back stack so Back returns to this menu. commitAllowingStateLoss
                // lets the commit run even after state was saved, at the risk of losing it on
                // restore.
                fragmentManager.beginTransaction().replace(R.id.container, RhapsodyRadioGenreFragment.newInstance(position)).addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }
}
