/*
 * Root live-radio menu: labels come from an array resource, and each tap opens the matching
 * sub-screen in the shared container. The session is refreshed when the fragment is created. Taps
 * are ignored until the session response flag is set. Rows are matched by their label text,
 * compared case-insensitively against string resources; a label that matches none of them does
 * nothing.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;

public class IHRLiveRadioMainFragment extends IHRMenuFragment {
    public static final String TAG = "IHRLiveRadioMainFragment";

    public static IHRLiveRadioMainFragment newInstance() {
        return new IHRLiveRadioMainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshSession();
        initArrayData(R.array.liveradio_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Blocks navigation until the session refresh has answered.
        if (!mReceivedSessionResponse) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = null;
        // Matching on text rather than position lets the array order change without breaking
        // navigation. Each branch replaces the container and adds to the back stack so Back
        // returns here.
        if(mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_cities))) {
            ft = fm.beginTransaction();
            ft.replace(R.id.container, IHRLiveRadioCitiesFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_station_near_you))) {
            ft = fm.beginTransaction();
            ft.replace(R.id.container, IHRLiveStationsFragment.newInstance(true)).addToBackStack(null).commitAllowingStateLoss();
        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_entertainment))) {
            ft = fm.beginTransaction();
            ft.replace(R.id.container, IHRLiveRadioMusicEntertainmentFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_talk_radio))) {
            ft = fm.beginTransaction();
            ft.replace(R.id.container, IHRLiveRadioTalkMenuFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
        }
    }
}
