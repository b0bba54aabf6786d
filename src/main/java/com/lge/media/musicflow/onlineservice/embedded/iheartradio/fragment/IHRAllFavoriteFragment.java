package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.view.View;

import com.lge.media.musicflow.R;

/**
 * The home menu's "Favorites" screen: the user's favorite stations and the recently played ones.
 * Like the other menus of profile screens, it refreshes the session first and ignores taps until
 * the session response has arrived.
 */
public class IHRAllFavoriteFragment extends IHRMenuFragment {
    public static final String TAG = "IHRAllFavoriteFragment";

    public static IHRAllFavoriteFragment newInstance() {
        return new IHRAllFavoriteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshSession();
        initArrayData(R.array.iheartradio_all_favorite_menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!mReceivedSessionResponse) {
            return;
        }
        if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_favorites))) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, IHRFavoritesFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (mDataList.get(position).equalsIgnoreCase(getString(R.string.iheartradio_menu_recently_played))) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, IHRRecentPlayedFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
