/*
 * Loads the signed-in user's Deezer playlists and shows them grouped in a RecyclerView. onCreate
 * sends a playlist request through passURL. onComplete parses the response's "data" array and
 * hands the result to dataSearchComplete. That method rebuilds mDataList as three groups (loved,
 * own, friends) and adds synthetic header rows. It records the header positions in the
 * favorite-info separator set, which getItemViewType reads to pick the row layout. The list is
 * rebuilt on the calling thread, and only the adapter refresh is posted to the UI thread.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.playlists;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;

import java.util.ArrayList;
import java.util.List;

import io.mikael.urlbuilder.UrlBuilder;

public class DeezerPlaylistsFragment extends DeezerItemFragment<DeezerPlaylist> {
    /**
     * Name of the user's own playlists' creator, taken from the first own playlist. When it is
     * null, no "by" suffix is added to loved playlists.
     */
    private String mCreator = null;

    private String makeURL() {
        // The request asks for up to 1000 playlists in one page of JSON, for example
        // .../user/me/playlists?nb_items=1000&access_token=...&output=json.
        return UrlBuilder.fromString("https://api.deezer.com").withPath("/user/me/playlists").addParameter("nb_items", String.valueOf(1000)).addParameter("access_token", getAccessToken()).addParameter("output", "json").toString();
    }

    public static DeezerPlaylistsFragment newInstance() {
        return new DeezerPlaylistsFragment();
    }

    protected void dataSearchComplete(List<DeezerPlaylist> list) {
        // The stored user id defaults to 0 when the preference is absent. In that case only
        // playlists whose creator id is 0 count as the user's own.
        long userId = this.mPreferences.getLong("deezer_user_id", 0);
        List lovedPlaylists = new ArrayList();
        List myPlaylists = new ArrayList();
        List friendPlaylists = new ArrayList();
        // Splits the playlists into loved, own and friends, keeping the response order within each
        // group. The loved check comes first, so a loved playlist never lands in the other two
        // groups.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getIsLovedTrack()) {
                lovedPlaylists.add(list.get(i));
            } else if (list.get(i).getCreator().getId() == userId) {
                myPlaylists.add(list.get(i));
            } else {
                friendPlaylists.add(list.get(i));
            }
        }
        this.mDataList.clear();
        // Clears the old header indexes together with the list, so positions from an earlier load
        // cannot mark the wrong rows as headers.
        this.mFavoriteInfo.getSeparatorsSet().clear();
        this.mDataList.addAll(lovedPlaylists);
        if (myPlaylists.size() > 0) {
            // Adds a header row with id -1 just before each non-empty group. For input [loved L,
            // own A, friend F, own B], the result is [L, header, A, B, header, F], and the
            // separators are {1, 4}.
            DeezerPlaylist deezerPlaylist = new DeezerPlaylist();
            deezerPlaylist.setTitle(getString(R.string.my_library));
            deezerPlaylist.setId(-1);
            this.mDataList.add(deezerPlaylist);
            this.mFavoriteInfo.getSeparatorsSet().add(this.mDataList.size() - 1);
            this.mDataList.addAll(myPlaylists);
            this.mCreator = ((DeezerPlaylist) myPlaylists.get(0)).getCreator().name;
        }
        if (friendPlaylists.size() > 0) {
            DeezerPlaylist deezerPlaylist = new DeezerPlaylist();
            deezerPlaylist.setTitle(getString(R.string.friend_playlist));
            deezerPlaylist.setId(-1);
            this.mDataList.add(deezerPlaylist);
            this.mFavoriteInfo.getSeparatorsSet().add(this.mDataList.size() - 1);
            this.mDataList.addAll(friendPlaylists);
        }
        // The UI is refreshed only while the fragment is attached, because getActivity would be
        // null once it is detached. The data rebuilt above stays in place either way.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (DeezerPlaylistsFragment.this.mRecyclerAdapter != null) {
                        DeezerPlaylistsFragment.this.mRecyclerAdapter.notifyDataSetChanged();
                    }
                    DeezerPlaylistsFragment.this.setProgressBarVisibility(false);
                    DeezerPlaylistsFragment.this.setEmptyView();
                }
            });
        }
    }

    public int getItemViewType(int position) {
        return this.mFavoriteInfo.getSeparatorsSet().contains(Integer.valueOf(position)) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String title = this.mDataList.get(position).title;
        // Adds the creator's name only to loved playlists made by someone other than mCreator. For
        // example, "Loved tracks" made by B, with mCreator A, becomes "Loved tracks by B".
        if (this.mDataList.get(position).getIsLovedTrack() && this.mCreator != null && !this.mCreator.equals(this.mDataList.get(position).getCreator().name)) {
            title = title + " by " + this.mDataList.get(position).getCreator().name;
        }
        if (viewHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) viewHolder;
            itemViewHolder.title.setText(title);
            itemViewHolder.duration.setVisibility(View.GONE);
            itemViewHolder.subtitle.setVisibility(View.GONE);
            loadCoverArt(getActivity(), itemViewHolder.cover, this.mDataList.get(position).getThumbnailUrl());
            return;
        }
        ((EmbeddedBaseFragment.CategoryViewHolder) viewHolder).category.setText(title);
    }

    public void onComplete(String response) {
        // The superclass runs first, then the "data" array is parsed into DeezerPlaylist objects.
        super.onComplete(response);
        dataSearchComplete(new OnlineListDataReader(DeezerPlaylist.class, "data").readList(response));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the progress bar only if no request is already counted, then starts the playlist
        // request.
        if (this.mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        passURL(makeURL());
    }

    public void onItemClick(View view, int position, long id) {
        // The position indexes mDataList, which includes header rows.
        startTracksActivity(view, this.mDataList.get(position), false);
    }
}
