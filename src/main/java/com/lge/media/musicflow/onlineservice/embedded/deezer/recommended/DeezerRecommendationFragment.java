package com.lge.media.musicflow.onlineservice.embedded.deezer.recommended;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.tracks.DeezerTracksFragment;

import io.mikael.urlbuilder.UrlBuilder;

public class DeezerRecommendationFragment extends DeezerBaseFragment {
    /**
     * These positions must follow the order of entries in R.array.deezer_recommended_array,
     * because binding and clicks switch on the row index and never look at the label.
     */
    public static final int POSITION_TRACKS = 0;
    public static final int POSITION_PLAYLISTS = 1;
    public static final int POSITION_ALBUMS = 2;

    public static DeezerRecommendationFragment newInstance() {
        return new DeezerRecommendationFragment();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            // Stays 0 for any position other than the three listed below.
            int resource = 0;

            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
            // Here mDataList holds the plain label strings loaded by initArrayData.
            viewHolder.title.setText(mDataList.get(position));
            switch (position) {
                case POSITION_TRACKS:
                    resource = R.drawable.ic_list_top_tracks_normal;
                    break;
                case POSITION_PLAYLISTS:
                    resource = R.drawable.ic_list_myplay_list_normal;
                    break;
                case POSITION_ALBUMS:
                    resource = R.drawable.ic_list_top_album_normal;
                    break;
                default:
                    break;
            }
            Picasso.with(getActivity()).load(resource).into(viewHolder.cover);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the row labels. Their order decides which position each category takes.
        initArrayData(R.array.deezer_recommended_array);
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        DeezerItemFragment fragment = null;
        UrlBuilder builder, urlBuilder = UrlBuilder.fromString("https://api.deezer.com").addParameter("access_token", getAccessToken()).addParameter("output", "json");
        FragmentManager fm = getActivity().getSupportFragmentManager();

        switch (position) {
            case POSITION_TRACKS:
                builder = urlBuilder.withPath("/user/me/recommendations/tracks");
                fragment = DeezerTracksFragment.newInstance(builder.toString(), false);
                break;
            case POSITION_PLAYLISTS:
                builder = urlBuilder.withPath("/user/me/recommendations/playlists");
                fragment = DeezerRecommendPlaylistsFragment.newInstance(builder.toString());
                break;
            case POSITION_ALBUMS:
                builder = urlBuilder.withPath("/user/me/recommendations/albums");
                fragment = DeezerAlbumsFragment.newInstance(builder.toString(), DeezerAlbumsFragment.FROM_NORMAL);
                break;
            default:
                // Unknown positions leave before the transaction, so fragment is never null at
                // replace.
                return;
        }
        // addToBackStack(null) keeps this menu underneath, so Back pops the listing and shows the
        // menu again.
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
