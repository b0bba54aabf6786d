/*
 * Talk-radio submenu built from an array resource: each recognised label maps to a fixed genre
 * key, which opens the live stations for that genre. Unlike the main menu, taps here do not wait
 * for a session response.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;

public class IHRLiveRadioTalkMenuFragment extends IHRMenuFragment {
    public static final String TAG = "IHRLiveRadioTalkMenuFragment";

    public static IHRLiveRadioTalkMenuFragment newInstance() {
        return new IHRLiveRadioTalkMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArrayData(R.array.liveradio_talk_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = null;
        String genre = null;

        // Labels are compared case-insensitively against string resources; each match picks the
        // genre key sent to the stations screen.
        if(mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_news_n_talk))) {
            ft = fm.beginTransaction();
            genre = "News";

        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_public_radio))) {
            ft = fm.beginTransaction();
            genre = "Public";
        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_sports))) {
            ft = fm.beginTransaction();
            genre = "Sports";
        } else {
            // Unknown labels leave here, so ft and genre are always set when the replace below
            // runs.
            return;
        }

        // The same "stateId" key is used as in the genre screen, with a limit of 30 instead of
        // 100.
        ft.replace(R.id.container, IHRLiveStationsFragment.newInstance(genre,
                "stateId", 30)).addToBackStack(null).commitAllowingStateLoss();
    }
}
