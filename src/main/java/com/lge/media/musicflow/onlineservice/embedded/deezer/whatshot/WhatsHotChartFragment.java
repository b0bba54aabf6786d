/*
 * Shows a fixed three-row menu of charts (tracks, albums, artists) for one Deezer editorial and
 * opens the matching list screen when a row is tapped. newInstance puts the editorial id into the
 * argument bundle, and onCreate reads it back into mID. onItemClick then uses mID to build the
 * /editorial/{id}/charts request URL with the access token. The POSITION constants link each row
 * position to its icon in onBindViewHolder and to its destination in onItemClick, so the order of
 * the chart string array must follow them.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.whatshot;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.artists.DeezerArtistsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.tracks.DeezerTracksFragment;

import io.mikael.urlbuilder.UrlBuilder;

public class WhatsHotChartFragment extends DeezerBaseFragment {
    public static final int POSITION_TRACKS = 0;
    public static final int POSITION_ALBUMS = 1;
    public static final int POSITION_ARTISTS = 2;

    // Deezer editorial id whose charts are listed
    private long mID = 0;

    /**
     * Stores the id under "id", the key onCreate reads with getArguments(), so onCreate expects
     * every instance to be built through this factory.
     */
    public static WhatsHotChartFragment newInstance(long id) {
        WhatsHotChartFragment fragment = new WhatsHotChartFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            ItemViewHolder itemVH = (ItemViewHolder) holder;

            // Chart rows show only a title and an icon, so the subtitle and duration views are
            // hidden.
            itemVH.subtitle.setVisibility(View.GONE);
            itemVH.duration.setVisibility(View.GONE);

            itemVH.title.setText(mDataList.get(position));

            int icon = 0;

            switch (position) {
                case POSITION_TRACKS:
                    icon = R.drawable.ic_list_top_tracks_normal;
                    break;

                case POSITION_ALBUMS:
                    icon = R.drawable.ic_list_top_album_normal;
                    break;

                case POSITION_ARTISTS:
                    icon = R.drawable.ic_list_top_artists_normal;
                    break;
            }

            // The icon is a drawable resource id, and Picasso loads it into the cover view of the
            // row.
            Picasso.with(getActivity()).load(icon).into(itemVH.cover);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The row titles come from this string array, and onBindViewHolder reads them from
        // mDataList by position.
        initArrayData(R.array.deezer_chart_array);
        mID = getArguments().getLong("id");
    }

    @Override
    public void onItemClick(View view, int position, long id) {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        UrlBuilder urlBuilder = UrlBuilder.fromString("https://api.deezer.com").withPath("/editorial/" + mID + "/charts")
                .addParameter("access_token", getAccessToken());

        FragmentTransaction fragmentTransaction = null;
        DeezerItemFragment itemFragment = null;

        switch (position) {
            case POSITION_TRACKS: {
                fragmentTransaction = manager.beginTransaction();
                // Tracks use the chart URL unchanged, without the nb_items parameter.
                itemFragment = DeezerTracksFragment.newInstance(urlBuilder.toString(), false);
                break;
            }

            case POSITION_ALBUMS: {
                // Albums and artists add nb_items=100 to the query. Each case ends in break, so a
                // click adds it only once.
                UrlBuilder itemsUrlBuilder = urlBuilder.addParameter("nb_items", String.valueOf(100));
                fragmentTransaction = manager.beginTransaction();
                itemFragment = DeezerAlbumsFragment.newInstance(itemsUrlBuilder.toString(), DeezerAlbumsFragment.FROM_CHART);
                break;
            }

            case POSITION_ARTISTS: {
                UrlBuilder itemsUrlBuilder = urlBuilder.addParameter("nb_items", String.valueOf(100));
                fragmentTransaction = manager.beginTransaction();
                itemFragment = DeezerArtistsFragment.newInstance(itemsUrlBuilder.toString(), 0, DeezerArtistsFragment.FROM_CHART);
                break;
            }
        }

        // Positions outside 0..2 leave the transaction null, so such a tap does nothing.
        if (fragmentTransaction != null) {
            // Replacing the container and adding the change to the back stack lets Back return to
            // this menu.
            fragmentTransaction.replace(R.id.container, itemFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
