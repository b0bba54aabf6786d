/*
 * Shows the playlists returned by the URL given to newInstance, with each row showing only a title
 * and cover. A tap on a row opens that playlist's tracks. newInstance stores the URL in the
 * arguments, and onCreate reads it back and hands it to passURL. onComplete parses the response's
 * "data" array into DeezerPlaylist objects and passes them to dataSearchComplete. Binding and
 * clicks then read each row from mDataList by position.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.recommended;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;

public class DeezerRecommendPlaylistsFragment extends DeezerItemFragment<DeezerPlaylist> {
    /**
     * Bundle key shared by newInstance, which writes the URL, and onCreate, which reads it.
     */
    private static final String KEY_URL = "url";

    public static DeezerRecommendPlaylistsFragment newInstance(String url) {
        DeezerRecommendPlaylistsFragment deezerPlaylistsFragment = new DeezerRecommendPlaylistsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        deezerPlaylistsFragment.setArguments(args);
        return deezerPlaylistsFragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == VIEW_TYPE_ITEM){
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            // Playlists have no subtitle or duration here, so both views are removed from the
            // layout. The overflow button below is set INVISIBLE rather than GONE, which keeps its
            // space in the row.
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
            viewHolder.title.setText(mDataList.get(position).title);
            viewHolder.cover.setVisibility(View.VISIBLE);
            loadCoverArt(getActivity(), viewHolder.cover, mDataList.get(position).getThumbnailUrl());
            viewHolder.overflowButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onComplete(String responseText) {
        super.onComplete(responseText);
        // "data" names the JSON property that holds the playlist array.
        OnlineListDataReader<DeezerPlaylist> dataReader = new OnlineListDataReader<>(DeezerPlaylist.class, "data");
        dataSearchComplete(dataReader.readList(responseText));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress bar is only shown when mProgressBarRequested is 0.
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        // getArguments() is only non-null when the fragment was built through newInstance.
        passURL(getArguments().getString(KEY_URL));
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        startTracksActivity(v, mDataList.get(position), false);
    }
}
