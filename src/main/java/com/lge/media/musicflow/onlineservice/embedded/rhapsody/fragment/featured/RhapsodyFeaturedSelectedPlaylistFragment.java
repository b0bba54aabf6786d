/*
 * Shows the tracks of the one playlist passed in the fragment arguments, loading them in pages of
 * 30. requestNextPage sends one page request at a time, gated by searchStopRequested.
 * mTrackListListener appends the page to mDataList, redraws the list, then fetches that page's
 * album images into mAlbumList at the positions of their tracks. Row binding and the single-track
 * actions read mAlbumList by track position and fall back to no image where it is short or holds
 * null. mSelectedPosition, set by a row tap or an overflow tap, picks the track for the
 * single-track actions.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.featured;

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

public class RhapsodyFeaturedSelectedPlaylistFragment extends RhapsodyItemFragment<RhapsodyTrack> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = RhapsodyFeaturedSelectedPlaylistFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate; only its playlistId is used, to page through the
     * tracks.
     */
    private RhapsodyPlayList mPlayList;
    /**
     * Indexed like mDataList. It can be shorter than mDataList while a page's images are pending,
     * and it can hold null slots.
     */
    private ArrayList<RhapsodyImageMetadata> mAlbumList = new ArrayList<>();
    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader reader = new OnlineListDataReader(RhapsodyTrack.class, "tracks");
            mDataList.addAll(reader.readList(response));

            refreshDataList();

            ArrayList<String> albumIdList = new ArrayList<>();
            // requestNextPage has already advanced mCurrentIndex by 30 before this reply, so
            // mCurrentIndex - 30 is where this page starts. Example: the second page is sent with
            // range 30..60, mCurrentIndex becomes 60, and ids are collected from index 30 to the
            // end of mDataList.
            for (int i = mCurrentIndex - 30; i < mDataList.size(); ++i) {
                albumIdList.add(mDataList.get(i).albumId);
            }
            // Captured now because mCurrentIndex may move on, once the next page is requested,
            // before these images arrive.
            final int pageStart = mCurrentIndex - 30;
            new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                @Override
                public void onSuccess(String response) {
                    // Stored at the positions of this page's tracks. The list is redrawn again
                    // once they arrive.
                    OnlineListDataReader reader = new OnlineListDataReader(
                            RhapsodyImageMetadata.class, "imageMetadata");
                    ArrayList<RhapsodyImageMetadata> images = new ArrayList<>();
                    images.addAll(reader.readListForArrayObjectIncludeNull(response));
                    // Padding with nulls keeps set() in range when pages' images arrive out of
                    // order. Example: second-page images (pageStart 30, 30 entries) arriving first
                    // grow mAlbumList from 0 to 60 entries, and slots 0–29 stay null until the
                    // first page's reply fills them.
                    while (mAlbumList.size() < pageStart + images.size()) {
                        mAlbumList.add(null);
                    }
                    for (int i = 0; i < images.size(); ++i) {
                        mAlbumList.set(pageStart + i, images.get(i));
                    }
                    refreshDataList();
                }
            }).setApi("metadata", "getImageForAlbums")
                    .setMetadata(mRhapsodyDB)
                    .setImageSize(500, 500)
                    .addParameter("albumIds", albumIdList)
                    .send();
            // Re-enables requestNextPage only after a page has arrived. Only onSuccess is
            // overridden, so nothing here sets the flag again when a page request fails, and
            // paging then stops.
            searchStopRequested = true;
        }
    };

    /**
     * @brief Use this factory method to create a new instance of this fragment.
     */
    public static RhapsodyFeaturedSelectedPlaylistFragment newInstance(RhapsodyPlayList playList) {
        // The playlist travels as a Serializable in the fragment arguments under "playlist", which
        // onCreate reads back.
        RhapsodyFeaturedSelectedPlaylistFragment fragment = new RhapsodyFeaturedSelectedPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable("playlist", playList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mPlayList = (RhapsodyPlayList) args.getSerializable("playlist");
        // Loads the first page as soon as the fragment is created.
        requestNextPage();
    }

    @Override
    public void requestNextPage() {
        // One page at a time: set again by mTrackListListener when the page has arrived.
        if (searchStopRequested) {
            searchStopRequested = false;
            // Asks for tracks mCurrentIndex..mCurrentIndex+30 (0..30, then 30..60, and so on).
            // mCurrentIndex is advanced right after sending, before the reply arrives.
            new RhapsodyRequest.Builder(getActivity(), mTrackListListener)
                    .setApi("metadata", "getTracksForPlaylist")
                    .setMetadata(mRhapsodyDB, 0)
                    .setRange(mCurrentIndex, mCurrentIndex + 30)
                    .addParameter("playlistId", mPlayList.playlistId)
                    .send();
            mCurrentIndex += 30;
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        // A row tap plays all loaded tracks, starting from the tapped one.
        play();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // basic listview item
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            viewHolder.title.setText(mDataList.get(position).name);
            viewHolder.subtitle.setText(mDataList.get(position).displayArtistName);
            viewHolder.duration.setVisibility(View.GONE);

            viewHolder.overflowButton.setVisibility(View.VISIBLE);
            viewHolder.overflowButton.setContentDescription(getString(R.string.label_option,
                    mDataList.get(position).name));
            viewHolder.overflowButton.setTag(position);
            viewHolder.overflowButton.setFocusable(false);
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the row position back from the tag that onBindViewHolder set.
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    RhapsodyPopupWindow window = new RhapsodyPopupWindow(getActivity(),
                            RhapsodyFeaturedSelectedPlaylistFragment.this, v);
                    window.createPopupWindow(TYPE_POPUP_NORMAL_TRACK);
                }
            });
            // Uses the default art when the track's image is missing or its page's images have not
            // arrived yet; the image listener redraws the list once they do.
            if (mAlbumList.size() > position) {
                if (mAlbumList.get(position) != null) {
                    loadCoverArt(getActivity(), viewHolder.cover, mAlbumList.get(position).url);
                } else {
                    loadDefaultCoverArt(getActivity(), viewHolder.cover);
                }
            } else {
                loadDefaultCoverArt(getActivity(), viewHolder.cover);
            }
        }
    }

    @Override
    public void play() {
        // Passes every loaded track together with mAlbumList, which may be shorter than mDataList
        // or contain nulls.
        RhapsodyPlayer.playTracks(this, mDataList, mAlbumList, mSelectedPosition);
    }

    @Override
    public void playAppend() {
        // Appends only the selected track, with its image when mAlbumList already reaches that
        // position and null otherwise.
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, true);
    }

    @Override
    public void playInsert() {
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition),
                mAlbumList.size() > mSelectedPosition ? mAlbumList.get(mSelectedPosition) : null, false);
    }

    @Override
    public void addLibrary() {
        ArrayList<String> trackIdList = new ArrayList<>();
        // Only the selected track is sent.
        trackIdList.add(mDataList.get(mSelectedPosition).trackId);
        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                .setApi("library", "addTracksToLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("trackIds", trackIdList)
                .send();
    }

    @Override
    public void removeLibrary() {
        // do nothing
    }

    @Override
    public void addPlaylist() {
        RhapsodyPlaylistsDialog dialog = RhapsodyPlaylistsDialog.newInstance();
        dialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
        dialog.show(getActivity().getSupportFragmentManager(), "rhapsody_playlist_dialog");
    }

    @Override
    public void removePlaylist() {
        // do nothing
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        // Its tracks are kept in mDataList, so there is no separate track list to return or to
        // replace.
        return null;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE) {
            int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);
            if (playlistIndex != -1) {
                // Adds the selected track to the user playlist at playlistIndex in mPlaylistsInfo.
                new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                        .setApi("library", "addTrackToMemberPlaylist")
                        .setAccount(mRhapsodyDB)
                        .addParameter("playlistId", mPlaylistsInfo.getPlaylists().get(playlistIndex).playlistId)
                        .addParameter("trackId", mDataList.get(mSelectedPosition).trackId)
                        .send();
            }
        }
    }
}
