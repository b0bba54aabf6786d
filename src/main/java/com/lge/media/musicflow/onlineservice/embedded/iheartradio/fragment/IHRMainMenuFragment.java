/*
 * Shows the top-level menu for the service. onCreate reads the title from the arguments, loads the
 * menu labels from the iheartradio_menu string array and calls sendIHRInfoToSpeaker. A click sets
 * the title to "title - label", then compares the label text with four menu strings. The matching
 * one replaces the container with its fragment and pushes the transaction onto the back stack.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lge.media.musicflow.R;

import java.util.ArrayList;

public class IHRMainMenuFragment extends IHRMenuFragment {
    public static final String TAG = "IHRMainMenuFragment";

    private static final String KEY_CP_TITLE = "cp_title";
    private String mCPTitle;

    public static IHRMainMenuFragment newInstance (String cpTitle) {
        IHRMainMenuFragment fragment = new IHRMainMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CP_TITLE, cpTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return mCPTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mCPTitle = args.getString(KEY_CP_TITLE);

        initArrayData(R.array.iheartradio_menu);
        sendIHRInfoToSpeaker();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        ArrayList<String> list = mDataList;
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // The title is set before matching, so a label that matches none of the four still changes
        // the title without navigating anywhere.
        setCPTitle(getTitle() + " - " + list.get(position));

        // Matching uses the label text, ignoring case, rather than the position, so the order of
        // the array resource does not affect navigation.
        if (list.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_favorites))) {
            // commitAllowingStateLoss lets the transaction commit even after the activity state
            // has been saved, at the cost of it being lost if that state is later restored.
            fm.beginTransaction()
                    .replace(R.id.container, IHRAllFavoriteFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_live_radio))) {
            fm.beginTransaction()
                    .replace(R.id.container, IHRLiveRadioMainFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_create_station))) {
            fm.beginTransaction()
                    .replace(R.id.container, IHRCreateStationFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (list.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_talk))) {
            fm.beginTransaction()
                    .replace(R.id.container, IHRTalkTopicsFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
