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
    private String mCreator = null;

    private String makeURL() {
        return UrlBuilder.fromString("https://api.deezer.com").withPath("/user/me/playlists").addParameter("nb_items", String.valueOf(1000)).addParameter("access_token", getAccessToken()).addParameter("output", "json").toString();
    }

    public static DeezerPlaylistsFragment newInstance() {
        return new DeezerPlaylistsFragment();
    }

    protected void dataSearchComplete(List<DeezerPlaylist> list) {
        long j = this.mPreferences.getLong("deezer_user_id", 0);
        List arrayList = new ArrayList();
        List arrayList2 = new ArrayList();
        List arrayList3 = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            if (((DeezerPlaylist) list.get(i)).getIsLovedTrack()) {
                arrayList.add(list.get(i));
            } else if (((DeezerPlaylist) list.get(i)).getCreator().getId() == j) {
                arrayList2.add(list.get(i));
            } else {
                arrayList3.add(list.get(i));
            }
        }
        this.mDataList.clear();
        this.mFavoriteInfo.getSeparatorsSet().clear();
        this.mDataList.addAll(arrayList);
        if (arrayList2.size() > 0) {
            DeezerPlaylist deezerPlaylist = new DeezerPlaylist();
            deezerPlaylist.setTitle(getString(R.string.my_library));
            deezerPlaylist.setId(-1);
            this.mDataList.add(deezerPlaylist);
            this.mFavoriteInfo.getSeparatorsSet().add(this.mDataList.size() - 1);
            this.mDataList.addAll(arrayList2);
            this.mCreator = ((DeezerPlaylist) arrayList2.get(0)).getCreator().name;
        }
        if (arrayList3.size() > 0) {
            DeezerPlaylist deezerPlaylist = new DeezerPlaylist();
            deezerPlaylist.setTitle(getString(R.string.friend_playlist));
            deezerPlaylist.setId(-1);
            this.mDataList.add(deezerPlaylist);
            this.mFavoriteInfo.getSeparatorsSet().add(this.mDataList.size() - 1);
            this.mDataList.addAll(arrayList3);
        }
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

    public int getItemViewType(int i) {
        return this.mFavoriteInfo.getSeparatorsSet().contains(Integer.valueOf(i)) ? 1 : 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        String str = ((DeezerPlaylist) this.mDataList.get(i)).title;
        if (((DeezerPlaylist) this.mDataList.get(i)).getIsLovedTrack() && this.mCreator != null && !this.mCreator.equals(((DeezerPlaylist) this.mDataList.get(i)).getCreator().name)) {
            str = str + " by " + ((DeezerPlaylist) this.mDataList.get(i)).getCreator().name;
        }
        if (viewHolder.getItemViewType() == 0) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) viewHolder;
            itemViewHolder.title.setText(str);
            itemViewHolder.duration.setVisibility(8);
            itemViewHolder.subtitle.setVisibility(8);
            loadCoverArt(getActivity(), itemViewHolder.cover, ((DeezerPlaylist) this.mDataList.get(i)).getThumbnailUrl());
            return;
        }
        ((EmbeddedBaseFragment.CategoryViewHolder) viewHolder).category.setText(str);
    }

    public void onComplete(String str) {
        super.onComplete(str);
        dataSearchComplete(new OnlineListDataReader(DeezerPlaylist.class, "data").readList(str));
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        passURL(makeURL());
    }

    public void onItemClick(View view, int i, long j) {
        startTracksActivity(view, this.mDataList.get(i), false);
    }
}
