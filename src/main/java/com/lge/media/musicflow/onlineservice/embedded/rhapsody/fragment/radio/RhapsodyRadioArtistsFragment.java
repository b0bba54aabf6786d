/*
 * Lists the top artists of one genre and starts artist radio when one is tapped. onCreate sends a
 * getTopArtistsForGenre request for the genre id given to newInstance. Its listener appends the
 * artists, redraws, then sends a second request for the images of every loaded artist. The image
 * listener stores the result in mArtistImageList, which binding and clicking read at the same
 * position as mDataList. A tap that comes before the images play without one and sets a flag, so
 * the image listener later pushes the current track, now with its image, to the activity.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.radio;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;
import com.lge.media.musicflow.playback.PlaybackService2;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyRadioArtistsFragment extends RhapsodyItemFragment<RhapsodyArtist> {
    public static final String TAG = "RhapsodyRadioArtistsFragment";

    /**
     * Bundle key under which newInstance stores the genre id that onCreate reads back.
     */
    private static final String KEY_GENRE_ID = "genre_id";

    /**
     * Image entries match mDataList by position. It starts empty, so every size check below falls
     * back to no image until the image request succeeds.
     */
    private List<RhapsodyImageMetadata> mArtistImageList = new ArrayList<>();
    // Set when playback started before the artist images were loaded; the image is pushed once they arrive.
    private boolean mIsNotTransferImage = false;

    private OnlineServiceRequest.SimpleListener mArtistListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String result) {
            // Parses the "artists" array of the response into RhapsodyArtist objects.
            OnlineListDataReader<RhapsodyArtist> reader = new OnlineListDataReader<>(RhapsodyArtist.class, "artists");
            // Appends to whatever mDataList already holds rather than replacing it.
            mDataList.addAll(reader.readList(result));

            refreshDataList();

            // Ids are gathered in list order, because the image results are later looked up by the
            // same position as the artist rows.
            ArrayList<String> artistId = new ArrayList<>();
            for (int i = 0; i < mDataList.size(); i++) {
                artistId.add(mDataList.get(i).artistId);
            }

            new RhapsodyRequest
                    .Builder(getActivity(), mImageListListener)
                    .setApi("metadata", "getImagesForArtists")
                    .setMetadata(mRhapsodyDB)
                    .addParameter("artistIds", artistId)
                    .send();
        }
    };

    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String result) {
            OnlineListDataReader<RhapsodyImageMetadata> reader = new OnlineListDataReader<>(RhapsodyImageMetadata.class, "imageMetadata");
            // Replaces the list rather than appending to it. Entries may be null, which
            // onBindViewHolder checks for.
            mArtistImageList = reader.readListForArrayObjectIncludeNull(result);

            // A tap came before the images, so playback began without a picture; the current track
            // is sent again with the image now at hand, and the flag is cleared so this happens
            // only once.
            if (mIsNotTransferImage) {
                mActivityReference.get().setCPView(getTrack(), true);
                mIsNotTransferImage = false;
            }

            // Redraws the rows so the covers that just arrived are shown.
            refreshDataList();
        }
    };

    public static RhapsodyRadioArtistsFragment newInstance(String genreId) {
        RhapsodyRadioArtistsFragment fragment = new RhapsodyRadioArtistsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_GENRE_ID, genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    /**
     * Builds the item shown for the playing track: title and artist come from the playback
     * service, and the artwork is the image of the artist at mSelectedPosition.
     */
    public AudioItem getTrack() {
        AudioItem item = PlaybackService2.getCurrentTrack();
        // With mSelectedPosition 3 and only 2 images loaded, metadata is null, so url ends up ""
        // and an empty Uri is used.
        RhapsodyImageMetadata metadata = mArtistImageList.size() > mSelectedPosition ? mArtistImageList.get(mSelectedPosition) : null;
        String url = (metadata == null) ? null : metadata.url;
        url = (url == null) ? "" : url;
        return new TrackIdItem(item.getTitle(), item.getArtist(), Uri.parse(url), "", 0L, null, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {
                EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
                itemViewHolder.title.setText(mDataList.get(position).name);
                itemViewHolder.subtitle.setVisibility(View.GONE);
                itemViewHolder.duration.setVisibility(View.GONE);

                // Both checks are needed, because the image list can be shorter than the artist
                // list or hold null entries.
                if (mArtistImageList.size() > position && mArtistImageList.get(position) != null) {
                    loadCoverArt(getActivity(), itemViewHolder.cover, mArtistImageList.get(position).url);
                } else {
                    loadCoverArt(getActivity(), itemViewHolder.cover, null);
                }

                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String genreId = getArguments().getString(KEY_GENRE_ID);

        // Asks for the genre's top artists with a range of 0 to 30. The reply is handled by
        // mArtistListListener, which then starts the image request.
        new RhapsodyRequest
                .Builder(getActivity(), mArtistListListener)
                .setApi("metadata", "getTopArtistsForGenre")
                .setMetadata(mRhapsodyDB, 0)
                .setRange(0, 30)
                .addParameter("genreId", genreId)
                .send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Stored before playback, so getTrack can later pick the matching artist image.
        mSelectedPosition = position;

        // No image is loaded yet for this row, so the station plays without one and the flag asks
        // the image listener to send it later.
        if (mArtistImageList.size() <= position) {
            RhapsodyPlayer.playRadio(this, mDataList.get(position), null);
            mIsNotTransferImage = true;
        } else {
            RhapsodyPlayer.playRadio(this, mDataList.get(position), mArtistImageList.get(position));
        }
    }
}
