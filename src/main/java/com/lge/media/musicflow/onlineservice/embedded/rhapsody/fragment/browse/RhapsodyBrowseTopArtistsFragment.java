/*
 * Shows the top artists of a genre using two chained requests. The first request asks
 * getTopArtistsForGenre for the range 0 to 10, replaces the list and refreshes it, so names appear
 * first. Its reply then triggers getImagesForArtists for the same artist ids, and the list is
 * refreshed again once images arrive. Tapping an artist opens RhapsodyPopularMenuTypeFragment with
 * 1 and that artist's id.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse;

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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyPopularMenuTypeFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyBrowseTopArtistsFragment extends RhapsodyItemFragment<RhapsodyArtist> {
    public static final String TAG = RhapsodyBrowseTopArtistsFragment.class.getSimpleName();

    /**
     * Index-aligned with mDataList: entry i is read as the image for artist i, and entries may be
     * null.
     */
    private List<RhapsodyImageMetadata> mArtistImageList = new ArrayList<>();

    public static RhapsodyBrowseTopArtistsFragment newInstance(String genreId) {
        RhapsodyBrowseTopArtistsFragment rhapsodyBrowseTopArtistsFragment =
                new RhapsodyBrowseTopArtistsFragment();

        Bundle args = new Bundle();
        args.putString("genre_id", genreId);
        rhapsodyBrowseTopArtistsFragment.setArguments(args);

        return rhapsodyBrowseTopArtistsFragment;
    }

    @Override
    protected String getTitle() {
        // The base title is joined directly to the genre name stored by the root browse fragment.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container,
                        RhapsodyPopularMenuTypeFragment.newInstance(1,
                                mDataList.get(position).artistId))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vh = (EmbeddedBaseFragment.ItemViewHolder) holder;
            vh.title.setText(mDataList.get(position).name);
            vh.subtitle.setVisibility(View.GONE);
            vh.duration.setVisibility(View.GONE);

            // Before the image reply arrives this list is empty, so the size check fails and the
            // row falls back to loadCoverArt with no URL; null entries fall back the same way.
            if (mArtistImageList.size() > position && mArtistImageList.get(position) != null) {
                loadCoverArtSmall(getActivity(), vh.cover, mArtistImageList.get(position).url);
            } else {
                loadCoverArt(getActivity(), vh.cover, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String genreId = getArguments().getString("genre_id");

        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                // The artist reply replaces the list instead of appending to it.
                mDataList.clear();
                mDataList.addAll(
                        new OnlineListDataReader<>(RhapsodyArtist.class,
                                "artists").readList(result));
                refreshDataList();

                // get image info
                ArrayList<String> artistIdList = new ArrayList<>();
                // Ids are collected in list order; binding assumes the image reply lists its
                // entries in this same order.
                for (int i = 0; i < mDataList.size(); i++) {
                    artistIdList.add(mDataList.get(i).artistId);
                }

                new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                    @Override
                    public void onSuccess(String response) {
                        mArtistImageList.clear();
                        // The image list is replaced by the parsed reply, keeping null entries so
                        // that positions still line up with the artists.
                        mArtistImageList =
                                new OnlineListDataReader<>(RhapsodyImageMetadata.class,
                                        "imageMetadata").readListForArrayObjectIncludeNull(response);
                        refreshDataList();
                    }
                }).setApi("metadata", "getImagesForArtists")
                        .setMetadata(mRhapsodyDB)
                        .addParameter("artistIds", artistIdList)
                        .send();
            }
        }).setApi("metadata", "getTopArtistsForGenre")
                .setMetadata(mRhapsodyDB, 0)
                .setRange(0, 10)
                .addParameter("genreId", genreId)
                .send();
    }
}
