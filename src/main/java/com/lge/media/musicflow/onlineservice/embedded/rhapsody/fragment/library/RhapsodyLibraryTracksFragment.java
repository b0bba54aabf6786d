/*
 * Shows the account's library tracks in pages of 30, and loads album cover metadata for each page
 * in a second request. requestNextPage sends a track request and moves mCurrentIndex forward at
 * once. The track listener appends the page, asks for images for that page's album ids, and only
 * then sets searchStopRequested so another page may be requested. mAlbumList is kept index-aligned
 * with mDataList, with null where no image is known. The play and library methods act on the row
 * in mSelectedPosition, which a row tap or that row's overflow button sets.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyCommon;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyLibraryTracksFragment extends RhapsodyItemFragment<RhapsodyTrack> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = "RhapsodyLibraryTracksFragment";

    /**
     * Cover image per track row, at the same index as mDataList; it can be shorter than mDataList
     * or hold nulls until image replies arrive, so readers check its size before indexing.
     */
    private ArrayList<RhapsodyImageMetadata> mAlbumList = new ArrayList<>();

    public static RhapsodyLibraryTracksFragment newInstance() {
        return new RhapsodyLibraryTracksFragment();
    }

    /**
     * Builds a listener bound to the start index of one page, so the images it receives land in
     * the slots of that page's tracks.
     */
    private OnlineServiceRequest.SimpleListener imageListListener(final int pageStart) {
        return new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String resultResponse) {
                OnlineListDataReader imageMetadataListReader = new OnlineListDataReader<>(RhapsodyImageMetadata.class,
                                                                                       "imageMetadata");
                // The reader that keeps null entries is used so a track without an image still takes a
                // slot. Each page is stored at its own start index, whatever order the replies come in.
                ArrayList<RhapsodyImageMetadata> images = new ArrayList<>();
                images.addAll(imageMetadataListReader.readListForArrayObjectIncludeNull(resultResponse));
                // Pads with nulls so set() below has a slot; e.g. if the page starting at 30
                // answers first with 30 images into an empty list, 60 nulls are added and slots 30
                // to 59 are filled, leaving 0 to 29 for the first page's reply.
                while (mAlbumList.size() < pageStart + images.size()) {
                    mAlbumList.add(null);
                }
                for (int i = 0; i < images.size(); ++i) {
                    mAlbumList.set(pageStart + i, images.get(i));
                }
                refreshDataList();
            }
        };
    }

    /**
     * Handles one page of library tracks; requestNextPage has already added 30 to mCurrentIndex,
     * so mCurrentIndex - 30 is the start of the page just received.
     */
    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultResponse) {
            OnlineListDataReader trackListReader = new OnlineListDataReader<>(RhapsodyTrack.class, "tracks");

            mDataList.addAll((ArrayList<RhapsodyTrack>) trackListReader.readList(resultResponse));

            refreshDataList();

            ArrayList<String> albumIdList = new ArrayList<>();

            // album ids of the page that was just loaded
            for (int i=mCurrentIndex-30; i<mDataList.size(); i++) {
                // With mCurrentIndex at 30 after the first request and 30 tracks returned, ids of
                // rows 0 to 29 are collected; a short page of 12 tracks gives rows 0 to 11.
                albumIdList.add(mDataList.get(i).albumId);
            }

            new RhapsodyRequest.Builder(getActivity(), imageListListener(mCurrentIndex - 30))
                    .setApi("metadata", "getImageForAlbums")
                    .setMetadata(mRhapsodyDB)
                    .setImageSize(500, 500)
                    .addParameter("albumIds", albumIdList)
                    .send();

            // Set only after a page has been handled, so requestNextPage sends no second track
            // request while this one is outstanding.
            searchStopRequested = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the first page; it is sent only if the inherited searchStopRequested flag is set
        // at this point.
        requestNextPage();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {
                EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

                itemHolder.title.setText(mDataList.get(position).name);
                itemHolder.subtitle.setText(mDataList.get(position).displayArtistName);
                itemHolder.duration.setVisibility(View.GONE);

                itemHolder.overflowButton.setVisibility(View.VISIBLE);
                itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
                // The row position rides on the button so the click handler can set
                // mSelectedPosition before the popup's actions run.
                itemHolder.overflowButton.setTag(position);
                itemHolder.overflowButton.setFocusable(false);

                itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());

                        RhapsodyPopupWindow window = new RhapsodyPopupWindow(getActivity(), RhapsodyLibraryTracksFragment.this, v);
                        window.createPopupWindow(TYPE_POPUP_LIBRARY);
                    }
                });

                // Rows whose image page has not arrived, or whose entry is null, get the default
                // cover.
                if (mAlbumList.size() > position && mAlbumList.get(position) != null) {
                    loadCoverArt(getActivity(), itemHolder.cover, mAlbumList.get(position).url);
                } else {
                    loadDefaultCoverArt(getActivity(), itemHolder.cover);
                }

                break;
            }
        }

    }

    @Override
    public void onItemClick(View view, int position, long itemId) {
        mSelectedPosition = position;

        play();
    }

    @Override
    public void play() {
        RhapsodyPlayer.playTracks(this, mDataList, mAlbumList, mSelectedPosition);
    }

    @Override
    public void playInsert() {
        // The size check passes a null image when the row's image page has not arrived yet;
        // playInsert and playAppend differ only in the final flag.
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, false);
    }

    @Override
    public void playAppend() {
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, true);
    }

    @Override
    public void addPlaylist() { }

    @Override
    public void removePlaylist() { }

    @Override
    public void addLibrary() { }

    @Override
    public void removeLibrary() {
        final Context context = getActivity();
        // Position is captured now so the reply removes the row that was selected when the request
        // was sent, even if mSelectedPosition changes meanwhile.
        final int position = mSelectedPosition;

        new RhapsodyRequest.Builder(context, new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String resultResponse) {
                mDataList.remove(position);
                // Removing the matching image keeps mAlbumList aligned with mDataList; it is
                // skipped when images for that row never arrived.
                if (mAlbumList.size() > position) {
                    mAlbumList.remove(position);
                }
                // The server list shrank by one, so the next page starts one earlier.
                mCurrentIndex--;

                refreshDataList();

                RhapsodyMessage.showMessage(context, RhapsodyMessage.MessageType.RemoveTrackToLibrarySuccess);
            }
        })
                .setApi("library", "removeTrackFromLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("trackId", mDataList.get(mSelectedPosition).trackId)
                .send();
    }

    @Override
    public void requestNextPage() {
        // The flag gates paging: it is cleared here and set again by the track listener, so at
        // most one track page request is outstanding.
        if (searchStopRequested) {
            searchStopRequested = false;

            new RhapsodyRequest.Builder(getActivity(), mTrackListListener)
                    .setApi("library", "getTracksInLibrary")
                    .setAccount(mRhapsodyDB)
                    .setRange(mCurrentIndex, mCurrentIndex + 30)
                    .send();

            mCurrentIndex += 30;
        }
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        // Returns null, and setTrackList ignores its argument; the loaded tracks are reached
        // through getTrackVOList instead.
        return null;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) { }

    public ArrayList<RhapsodyTrack> getTrackVOList() {
        // Returns the live list, not a copy, so callers see later pages and removals.
        return mDataList;
    }
}
