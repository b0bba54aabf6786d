/*
 * Lists the online service's featured playlists and lets the user act on one through a popup menu.
 * onCreate fetches the featured playlists into mDataList. Tapping a row opens
 * RhapsodyFeaturedSelectedPlaylistFragment for that playlist. The overflow button records
 * mSelectedPosition, starts fetching that playlist's tracks into mTrackList and opens the popup.
 * The track reply then triggers a request for album images into mImageList. Play, append, insert
 * and the playlist-dialog result act only once both lists are non-empty, so choosing one of them
 * before both replies arrive does nothing.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.featured;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import java.util.List;

public class RhapsodyFeaturedPlaylistsFragment extends RhapsodyItemFragment<RhapsodyPlayList> implements RhapsodyCommon {

    public static final String TAG = RhapsodyFeaturedPlaylistsFragment.class.getSimpleName();
    /**
     * Tracks of the playlist whose overflow button was tapped last. Each tap clears it and
     * mTrackListListener fills it; setTrackList can swap in a different list object.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<>();
    /**
     * Album image metadata for the tracks in mTrackList, filled by mImageListListener with
     * readListForArrayObjectIncludeNull.
     */
    private List<RhapsodyImageMetadata> mImageList = new ArrayList<>();
    /**
     * Appends the parsed tracks to mTrackList, then requests 500x500 images with one album id per
     * track, in track order, so an album shared by several tracks is listed once for each of them.
     * If mTrackList is still empty after parsing, no image request is sent, mImageList stays empty
     * and the play actions stay inactive.
     */
    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            OnlineListDataReader reader = new OnlineListDataReader(RhapsodyTrack.class, "tracks");
            mTrackList.addAll(reader.readList(response));
            List<String> albumIdList = new ArrayList<>();
            for (RhapsodyTrack track : mTrackList) {
                albumIdList.add(track.albumId);
            }
            if (!albumIdList.isEmpty()) {
                new RhapsodyRequest.Builder(getActivity(), mImageListListener)
                        .setApi("metadata", "getImageForAlbums")
                        .setMetadata(mRhapsodyDB)
                        .setImageSize(500, 500)
                        .addParameter("albumIds", albumIdList)
                        .send();
            }
        }
    };
    /**
     * Replaces mImageList with the images parsed from the reply's "imageMetadata" field.
     */
    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            mImageList.clear();
            OnlineListDataReader reader = new OnlineListDataReader(
                    RhapsodyImageMetadata.class, "imageMetadata");
            mImageList.addAll(reader.readListForArrayObjectIncludeNull(response));
        }
    };

    /**
     * @brief Use this factory method to create a new instance of this fragment.
     */
    public static RhapsodyFeaturedPlaylistsFragment newInstance() {
        return new RhapsodyFeaturedPlaylistsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the featured playlists once per fragment creation and appends the reply to
        // mDataList before redrawing. Only onSuccess is overridden here, so nothing in this
        // fragment reacts to a failed request and the list then stays empty.
        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                OnlineListDataReader reader = new OnlineListDataReader(
                        RhapsodyPlayList.class, "playlists");
                mDataList.addAll(reader.readList(response));
                refreshDataList();
            }
        }).setApi("metadata", "getFeaturedPlaylists")
                .send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Recorded before navigating, although the next fragment receives the playlist object
        // itself rather than this index.
        mSelectedPosition = position;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Added to the back stack so that Back returns to this list.
        fm.beginTransaction()
                .replace(R.id.container, RhapsodyFeaturedSelectedPlaylistFragment.newInstance(mDataList.get(position)))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // basic listview item
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            // Playlist rows show only the name; subtitle and duration are hidden.
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            viewHolder.title.setText(mDataList.get(position).name);
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);

            viewHolder.overflowButton.setVisibility(View.VISIBLE);
            viewHolder.overflowButton.setContentDescription(getString(R.string.label_option,
                    mDataList.get(position).name));
            // The row position travels in the tag, and the click handler reads it back from the
            // clicked view.
            viewHolder.overflowButton.setTag(position);
            viewHolder.overflowButton.setFocusable(false);
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());

                    // Emptying both lists first keeps the play actions inactive until this
                    // playlist's tracks and images arrive, so the previous playlist's tracks are
                    // not played for the new selection.
                    mTrackList.clear();
                    mImageList.clear();
                    final RhapsodyPlayList playList = mDataList.get(mSelectedPosition);
                    new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String response) {
                            // A late reply for a playlist opened earlier is dropped.
                            if (mSelectedPosition < mDataList.size() && mDataList.get(mSelectedPosition) == playList) {
                                // mTrackListListener appends rather than replaces. Two taps on the
                                // same row send two requests and pass the check above; without
                                // this clear, both replies would be added and every track would
                                // appear twice.
                                mTrackList.clear();
                                mTrackListListener.onSuccess(response);
                            }
                        }
                    })
                            .setApi("metadata", "getAllTracksForPlaylist")
                            .setMetadata(mRhapsodyDB, 0)
                            .addParameter("playlistId", playList.playlistId)
                            .send();
                    // The popup opens at once while the track request is still pending, which is
                    // why the play methods check that both lists are filled.
                    RhapsodyPopupWindow window = new RhapsodyPopupWindow(getActivity(),
                            RhapsodyFeaturedPlaylistsFragment.this, v);
                    window.createPopupWindow(TYPE_POPUP_NORMAL_ALBUM);
                }
            });
            // No image URL is passed, so no per-playlist cover is fetched for this list.
            loadCoverArt(getActivity(), viewHolder.cover, null);
        }
    }

    @Override
    public void play() {
        // Plays the whole playlist, starting from its first track (index 0).
        if (mTrackList != null && !mTrackList.isEmpty() && mImageList != null && !mImageList.isEmpty()) {
            RhapsodyPlayer.playTracks(this, mTrackList, mImageList, 0);
        }
    }

    @Override
    public void playAppend() {
        if (mTrackList != null && !mTrackList.isEmpty() && mImageList != null && !mImageList.isEmpty()) {
            // Uses the same guard as play. It differs from playInsert only in the boolean passed
            // to appendTracks.
            RhapsodyPlayer.appendTracks(this, mTrackList, mImageList, true);
        }
    }

    @Override
    public void playInsert() {
        if (mTrackList != null && !mTrackList.isEmpty() && mImageList != null && !mImageList.isEmpty()) {
            RhapsodyPlayer.appendTracks(this, mTrackList, mImageList, false);
        }
    }

    @Override
    public void addLibrary() {
        // Copies the playlist at mSelectedPosition into the user's library as a new playlist with
        // the same name. It does not wait for mTrackList, because the server copies the playlist
        // by its id.
        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddTrackToPlaylistSuccess)
            .setApi("library", "createMemberPlaylistFromPlaylist")
            .setAccount(mRhapsodyDB)
            .addParameter("newPlaylistName", mDataList.get(mSelectedPosition).name)
            .addParameter("playlistId", mDataList.get(mSelectedPosition).playlistId)
            .send();
    }

    @Override
    public void removeLibrary() {
        // do nothing
    }

    @Override
    public void addPlaylist() {
        // The user's choice returns through onActivityResult under PLAYLIST_DIALOG_REQUEST_CODE,
        // because this fragment is set as the dialog's target.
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
        return mTrackList;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // Replaces the list reference; later overflow taps clear and refill whatever list was set
        // here.
        mTrackList = trackList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE) {
            // -1 is the default when the extra is missing, and it means no playlist was chosen.
            int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);
            if (playlistIndex != -1) {
                ArrayList<String> trackIdList = new ArrayList<>();
                // Sends every track id of the last-tapped playlist to the user playlist at
                // playlistIndex in mPlaylistsInfo. Nothing is sent while the tracks or images are
                // still missing.
                if (mTrackList != null && !mTrackList.isEmpty() && mImageList != null && !mImageList.isEmpty()) {
                    for (int i = 0; i < mTrackList.size(); ++i) {
                        trackIdList.add(mTrackList.get(i).trackId);
                    }
                    new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddTrackToPlaylistSuccess)
                            .setApi("library", "addTracksToMemberPlaylist")
                            .setAccount(mRhapsodyDB)
                            .addParameter("playlistId", mPlaylistsInfo.getPlaylists().get(playlistIndex).playlistId)
                            .addParameter("trackIds", trackIdList)
                            .send();
                }
            }
        }
    }
}
