/*
 * Lists the child genres of the root genre and sends a tap to the next screen according to the
 * menu index from newInstance. onCreate reads the index, requests getRootGenre, and fills the list
 * from the "childGenres" array. A tap stores the genre's display name in RhapsodyMessage, which
 * the next screen's getTitle appends to its title. It then opens the artists screen for index 0 or
 * the stations screen for index 1. onDestroy clears that shared name, so titles built later on the
 * menu screen don't carry a stale genre.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.radio;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyChildGenre;

public class RhapsodyRadioGenreFragment extends RhapsodyItemFragment<RhapsodyChildGenre> {
    public static final String TAG = "RhapsodyRadioGenreFragment";

    private static final String KEY_MENU_INDEX = "menu";

    /**
     * 0 leads to the artists screen and 1 to the stations screen. Any other value makes
     * onItemClick open nothing.
     */
    private int mMenuIndex;

    public static RhapsodyRadioGenreFragment newInstance(int menuIndex) {
        RhapsodyRadioGenreFragment fragment = new RhapsodyRadioGenreFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MENU_INDEX, menuIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {
                EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
                itemViewHolder.title.setText(mDataList.get(position).displayName);
                itemViewHolder.subtitle.setVisibility(View.GONE);
                itemViewHolder.duration.setVisibility(View.GONE);

                // Genres carry no image URL here, so every row gets a null cover.
                loadCoverArt(getActivity(), itemViewHolder.cover, null);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuIndex = getArguments().getInt(KEY_MENU_INDEX);

        // The response replaces nothing: parsed child genres are appended to mDataList and then
        // the list is redrawn.
        new RhapsodyRequest
                .Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                OnlineListDataReader<RhapsodyChildGenre> reader = new OnlineListDataReader<>(RhapsodyChildGenre.class, "childGenres");
                mDataList.addAll(reader.readList(result));

                refreshDataList();
            }
        })
                .setApi("metadata", "getRootGenre")
                .setMetadata(mRhapsodyDB, 0)
                .send();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when this fragment is finally destroyed, for example when it is popped off the back
        // stack. It resets the genre name that the radio menu's getTitle would otherwise still
        // append.
        RhapsodyMessage.setGenreName("");
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Set before the transaction, so the new fragment's getTitle already sees the chosen genre
        // name. It is set even when mMenuIndex matches no case below.
        RhapsodyMessage.setGenreName(mDataList.get(position).displayName);
        switch (mMenuIndex) {
            case 0:
                // Index 0: the genre id is passed to the artists screen, which loads that genre's
                // top artists.
                fragmentManager.beginTransaction().replace(R.id.container, RhapsodyRadioArtistsFragment.newInstance(mDataList.get(position).genreId)).addToBackStack(null).commitAllowingStateLoss();
                break;
            case 1:
                // Index 1: the same genre id goes to the stations screen instead.
                fragmentManager.beginTransaction().replace(R.id.container, RhapsodyRadioGenreStationsFragment.newInstance(mDataList.get(position).genreId)).addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }
}
