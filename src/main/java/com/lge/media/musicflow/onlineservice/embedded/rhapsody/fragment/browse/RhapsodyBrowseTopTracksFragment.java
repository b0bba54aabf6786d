/*
 * Shows a genre's top tracks in pages of 30 and lets the user play, queue, or add a chosen track
 * to the library or a playlist. onCreate reads the genre id and calls requestNextPage. Its
 * listener appends each page of tracks to mDataList, then asks for that page's album images, which
 * are stored in mAlbumList at the same indices as their tracks. A row tap or the overflow button
 * sets mSelectedPosition before any action runs, and the actions read the track at that index.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse;

import android.content.Intent;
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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyPlaylistsDialog;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyBrowseTopTracksFragment extends RhapsodyItemFragment<RhapsodyTrack> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {

    public static final String TAG = "RhapsodyBrowseTopTracksFragment";

    private String mGenreId;
    /**
     * Cover image metadata kept parallel to mDataList, so entry i belongs to track i. It can be
     * shorter than mDataList or hold nulls while image replies are pending, so the bind and queue
     * methods check its size before indexing.
     */
    private ArrayList<RhapsodyImageMetadata> mAlbumList = new ArrayList<>();

    /**
     * The genre id travels in the arguments Bundle under "genre_id" and is read back in onCreate.
     */
    public static RhapsodyBrowseTopTracksFragment newInstance(String genreId) {
        RhapsodyBrowseTopTracksFragment fragment = new RhapsodyBrowseTopTracksFragment();
        Bundle args = new Bundle();
        args.putString("genre_id", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void addLibrary() {
        // The single selected track is sent as a one-element list, and the request is tagged with
        // AddTrackToLibrarySuccess.
        ArrayList<String> trackIds = new ArrayList<>();
        trackIds.add(mDataList.get(mSelectedPosition).trackId);
        new RhapsodyRequest.Builder(this.getActivity(), RhapsodyMessage.MessageType.AddTrackToLibrarySuccess)
                       .setApi("library", "addTracksToLibrary")
                       .setAccount(mRhapsodyDB)
                       .addParameter("trackIds", trackIds)
                       .send();
    }

    @Override
    public void addPlaylist() {
        RhapsodyPlaylistsDialog dialog = RhapsodyPlaylistsDialog.newInstance();
        // Making this fragment the target routes the chosen playlist back through onActivityResult
        // with PLAYLIST_DIALOG_REQUEST_CODE.
        dialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
        dialog.show(this.getActivity().getSupportFragmentManager(), "rhapsody_playlist_dialog");
    }

    @Override
    protected String getTitle() {
        // The genre name is appended straight after the inherited title, with no separator.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE:
                // A missing extra yields -1, which means no playlist was picked. Otherwise the
                // value indexes mPlaylistsInfo's playlists, and the track added is the one at
                // mSelectedPosition.
                final int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);

                if (playlistIndex != -1) {
                    new RhapsodyRequest.Builder(this.getActivity(), RhapsodyMessage.MessageType.AddTrackToLibrarySuccess)
                                   .setApi("library", "addTrackToMemberPlaylist")
                                   .setAccount(mRhapsodyDB)
                                   .addParameter("playlistId", mPlaylistsInfo.getPlaylists().get(playlistIndex).playlistId)
                                   .addParameter("trackId", mDataList.get(mSelectedPosition).trackId)
                                   .send();
                }
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemViewHolder.title.setText(mDataList.get(position).name);
            itemViewHolder.subtitle.setText(mDataList.get(position).displayArtistName);
            itemViewHolder.duration.setVisibility(View.GONE);
            itemViewHolder.overflowButton.setVisibility(View.VISIBLE);
            itemViewHolder.overflowButton.
                    setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            // The row position is kept in the button's tag so the click handler can recover which
            // row was pressed.
            itemViewHolder.overflowButton.setTag(position);
            itemViewHolder.overflowButton.setFocusable(false);
            itemViewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection must be set before the popup opens, because this fragment's
                    // play, queue and add methods all read mSelectedPosition.
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    new RhapsodyPopupWindow(RhapsodyBrowseTopTracksFragment.this.getActivity(),
                            RhapsodyBrowseTopTracksFragment.this, v).createPopupWindow(TYPE_POPUP_NORMAL_TRACK);
                }
            });

            // Falls back to default art when this track's image reply has not arrived yet or held
            // null for it.
            if (mAlbumList.size() > position && mAlbumList.get(position) != null) {
                loadCoverArt(this.getActivity(), itemViewHolder.cover, mAlbumList.get(position).url);
            } else {
                loadDefaultCoverArt(this.getActivity(), itemViewHolder.cover);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGenreId = getArguments().getString("genre_id");

        // The progress bar is shown only when mProgressBarRequested is 0, and the first page is
        // asked for at once.
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        requestNextPage();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        play();
    }

    @Override
    public void play() {
        RhapsodyPlayer.playTracks(this, mDataList, mAlbumList, mSelectedPosition);
    }

    @Override
    public void playAppend() {
        // If the image for this index has not arrived, null is passed instead of reading past the
        // end of mAlbumList.
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, true);
    }

    @Override
    public void playInsert() {
        // Same call as playAppend except that the last argument is false.
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, false);
    }

    @Override
    public void removeLibrary() {
    }

    @Override
    public void removePlaylist() {
    }

    @Override
    public void requestNextPage() {
        // searchStopRequested acts as a ready flag. It is cleared here and set back to true only
        // in the track listener's onSuccess, so at most one page request is outstanding, and a
        // call made while one is pending sends nothing.
        if (searchStopRequested) {
            searchStopRequested = false;
            new RhapsodyRequest.Builder(this.getActivity(), mTrackListListener)
                               .setApi("metadata", "getTopTracksForGenre")
                               .setMetadata(mRhapsodyDB, 0)
                               .setRange(mCurrentIndex, mCurrentIndex + 30)
                               .addParameter("genreId", mGenreId)
                               .send();
            // mCurrentIndex moves ahead as soon as the request is sent, so in the reply the page
            // starts at mCurrentIndex - 30. Example: with mCurrentIndex at 30 the range is 30 to
            // 60, mCurrentIndex becomes 60, and the reply treats index 30 as its first track.
            mCurrentIndex = mCurrentIndex + 30;
        }
    }

    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            mDataList.addAll(new OnlineListDataReader(RhapsodyTrack.class, "tracks").readList(response));

            refreshDataList();

            // Cover art is requested only for the page that just arrived
            ArrayList<String> albumIds = new ArrayList<>();
            // Runs from the page's first index to the current end of the list, so a short last
            // page yields fewer ids and an empty page yields none.
            for (int i = mCurrentIndex - 30; i < mDataList.size(); i++) {
                albumIds.add(mDataList.get(i).albumId);
            }
            // Held in a final local because the image reply may arrive after mCurrentIndex has
            // moved on to a later page.
            final int pageStart = mCurrentIndex - 30;

            new RhapsodyRequest.Builder(RhapsodyBrowseTopTracksFragment.this.getActivity(), new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String response) {
                    // Nulls are kept so that each image lands at the same index as its track.
                    // Each page is written at its own start index, whatever order the responses arrive in.
                    ArrayList<RhapsodyImageMetadata> images = new ArrayList<>();
                    images.addAll(new OnlineListDataReader
                            (RhapsodyImageMetadata.class, "imageMetadata").readListForArrayObjectIncludeNull(response));
                    // Example: if the images for tracks 30 to 59 arrive first while mAlbumList is
                    // empty, 30 nulls are added and the images fill indices 30 to 59. When the
                    // images for tracks 0 to 29 arrive later, they overwrite indices 0 to 29
                    // through set.
                    while (mAlbumList.size() < pageStart) {
                        mAlbumList.add(null);
                    }
                    for (int i = 0; i < images.size(); i++) {
                        int index = pageStart + i;
                        if (index < mAlbumList.size()) {
                            mAlbumList.set(index, images.get(i));
                        } else {
                            mAlbumList.add(images.get(i));
                        }
                    }

                    refreshDataList();
                }
            })
                    .setApi("metadata", "getImageForAlbums")
                    .setMetadata(mRhapsodyDB)
                    .setImageSize(500, 500)
                    .addParameter("albumIds", albumIds)
                    .send();

            // Set only after the image request is queued, so the next page can be requested from
            // this point on.
            searchStopRequested = true;
        }
    };

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return null;
    }
}
