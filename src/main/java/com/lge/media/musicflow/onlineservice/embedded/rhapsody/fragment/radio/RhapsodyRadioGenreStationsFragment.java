/*
 * Lists up to 30 programmed radio stations for one genre and plays a station when it is tapped.
 * onCreate reads the genre id stored by newInstance and sends a getProgrammedStationsForGenre
 * request. Its listener appends the parsed "stations" entries and redraws the list. Each row shows
 * the station name, its description and its medium image. The title adds the genre name that the
 * genre screen stored in RhapsodyMessage before opening this one.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.radio;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyStation;

public class RhapsodyRadioGenreStationsFragment extends RhapsodyItemFragment<RhapsodyStation> {
    public static final String TAG = "RhapsodyRadioGenreStationsFragment";

    private static final String KEY_GENRE_ID = "genre_id";

    public static RhapsodyRadioGenreStationsFragment newInstance(String genreId) {
        RhapsodyRadioGenreStationsFragment fragment = new RhapsodyRadioGenreStationsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_GENRE_ID, genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        // The genre name is the one stored by RhapsodyRadioGenreFragment.onItemClick just before
        // this screen was opened.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {
                EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
                itemViewHolder.title.setText(mDataList.get(position).name);
                // Unlike the artist and genre screens, the subtitle stays visible and holds the
                // station description.
                itemViewHolder.subtitle.setText(mDataList.get(position).description);
                itemViewHolder.duration.setVisibility(View.GONE);

                if (mDataList.size() <= position) {
                    loadCoverArt(getActivity(), itemViewHolder.cover, null);
                } else {
                    // Stations carry their own image URL, so no separate image request is needed
                    // as on the artists screen.
                    loadCoverArt(getActivity(), itemViewHolder.cover, mDataList.get(position).mediumImageUrl);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String genreId = getArguments().getString(KEY_GENRE_ID);

        // Requests a range of 0 to 30 of the genre's programmed stations. Results are appended to
        // mDataList and then shown.
        new RhapsodyRequest
                .Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                OnlineListDataReader<RhapsodyStation> reader = new OnlineListDataReader<>(RhapsodyStation.class, "stations");
                mDataList.addAll(reader.readList(result));

                refreshDataList();
            }
        })
                .setApi("metadata", "getProgrammedStationsForGenre")
                .setMetadata(mRhapsodyDB, 0)
                .setRange(0, 30)
                .addParameter("genreId", genreId)
                .send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Records the tapped row as the selection before playback starts.
        mSelectedPosition = position;
        // Uses the two-argument playRadio, with no separately loaded image passed as on the
        // artists screen.
        RhapsodyPlayer.playRadio(this, mDataList.get(position));
    }
}
