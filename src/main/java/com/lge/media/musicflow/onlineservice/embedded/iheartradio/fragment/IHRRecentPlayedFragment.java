/*
 * Shows a menu of recently played categories whose entries come from an array resource. Tapping an
 * entry opens the matching list fragment in the container.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lge.media.musicflow.R;

public class IHRRecentPlayedFragment extends IHRMenuFragment {

    public static final String TAG = "IHRRecentPlayedFragment";

    public static IHRRecentPlayedFragment newInstance() {
        return new IHRRecentPlayedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is refreshed when the fragment is created, and item clicks are ignored until
        // mReceivedSessionResponse becomes true.
        refreshSession();
        initArrayData(R.array.recently_played_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (mReceivedSessionResponse) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction;
            IHRItemFragment recentPlayedFragment;

            // Each position maps to one fragment: 0 opens recent live radio, 1 opens recent music
            // and 2 opens recent talk. Each is added to the back stack so Back returns to this
            // menu, and any other position does nothing.
            switch (position) {
                case 0:
                    fragmentTransaction = fragmentManager.beginTransaction();
                    recentPlayedFragment = IHRRecentLiveRadioFragment.newInstance();
                    fragmentTransaction.replace(R.id.container, recentPlayedFragment).addToBackStack(null).commit();
                    break;
                case 1:
                    fragmentTransaction = fragmentManager.beginTransaction();
                    recentPlayedFragment = IHRRecentMusicFragment.newInstance();
                    fragmentTransaction.replace(R.id.container, recentPlayedFragment).addToBackStack(null).commit();
                    break;
                case 2:
                    fragmentTransaction = fragmentManager.beginTransaction();
                    recentPlayedFragment = IHRRecentTalkFragment.newInstance();
                    fragmentTransaction.replace(R.id.container, recentPlayedFragment).addToBackStack(null).commit();
                    break;
            }
        }
    }
}
