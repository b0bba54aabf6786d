/*
 * Lists staff-picked albums, fetched once in onCreate, and lets the user open an album's track
 * list or act on the whole album from its overflow menu. Pressing the overflow button selects the
 * row, clears mTrackList and asks for that album's tracks, and the popup opens at once. Play,
 * queue and add-to-playlist then work on mTrackList and do nothing until those tracks have
 * arrived. Adding to the library sends only the album id and needs no track list.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.featured;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyCommon;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyPlaylistsDialog;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyAlbum;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyFeaturedAlbumsFragment extends RhapsodyItemFragment<RhapsodyAlbum> implements RhapsodyCommon {

    public static final String TAG = "RhapsodyFeaturedAlbumsFragment";
    /**
     * Tracks of the album chosen through the overflow button, filled by the getAlbum reply.
     * getTrackList returns this same list, and setTrackList swaps in the caller's list, so later
     * clears and fills act on whichever list is held.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<>();

    public static RhapsodyFeaturedAlbumsFragment newInstance() {
        return new RhapsodyFeaturedAlbumsFragment();
    }

    @Override
    public void addLibrary() {
        ArrayList<String> albumIds = new ArrayList<>();
        // The selected album's id is sent as a one-element list, and the request is tagged with
        // AddAlbumToLibrarySuccess.
        albumIds.add(mDataList.get(mSelectedPosition).albumId);
        new RhapsodyRequest.Builder(this.getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                       .setApi("library", "addAlbumsToLibrary")
                       .setAccount(mRhapsodyDB)
                       .addParameter("albumIds", albumIds)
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
    public ArrayList<RhapsodyTrack> getTrackList() {
        return mTrackList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE:
                final int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);

                // -1 means no playlist was picked. All of the album's tracks are added in one
                // request. If the getAlbum reply has not arrived, mTrackList is empty and nothing
                // is sent.
                if (playlistIndex != -1) {
                    ArrayList<String> trackIds = new ArrayList<>();
                    if (mTrackList != null && !mTrackList.isEmpty()) {
                        for (int i = 0; i < mTrackList.size(); i++) {
                            trackIds.add(mTrackList.get(i).trackId);
                        }
                        new RhapsodyRequest.Builder(this.getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                                       .setApi("library", "addTracksToMemberPlaylist")
                                       .setAccount(mRhapsodyDB)
                                       .addParameter("playlistId", mPlaylistsInfo.getPlaylists().get(playlistIndex).playlistId)
                                       .addParameter("trackIds", trackIds)
                                       .send();
                    }
                }
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemViewHolder.title.setText(mDataList.get(position).name);
            itemViewHolder.subtitle.setText(mDataList.get(position).primaryArtistDisplayName);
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
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    // Cleared before the request so that play and playlist actions find an empty
                    // list, and do nothing, until this album's tracks arrive; otherwise they would
                    // act on the previous album's tracks.
                    mTrackList.clear();
                    // Holding the album object lets the reply check that the same album is still
                    // selected.
                    final RhapsodyAlbum album = mDataList.get(mSelectedPosition);
                    // Load the album's tracks so the popup actions can use them
                    new RhapsodyRequest.Builder(RhapsodyFeaturedAlbumsFragment.this.getActivity(), new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String response) {
                            // A late reply for an album opened earlier is dropped.
                            if (mSelectedPosition < mDataList.size() && mDataList.get(mSelectedPosition) == album) {
                                mTrackList.clear();
                                mTrackList.addAll(new OnlineListDataReader(RhapsodyTrack.class, "trackMetadatas").readList(response));
                            }
                        }
                    })
                            .setApi("metadata", "getAlbum")
                            .setMetadata(mRhapsodyDB, 0)
                            .addParameter("albumId", album.albumId)
                            .send();
                    // The popup opens without waiting for the track reply.
                    new RhapsodyPopupWindow(RhapsodyFeaturedAlbumsFragment.this.getActivity(),
                            RhapsodyFeaturedAlbumsFragment.this, v).createPopupWindow(TYPE_POPUP_NORMAL_ALBUM);
                }
            });

            // Rows use the album item's own 162x162 art URL, so no separate image request is
            // needed here.
            if (mDataList.size() > position && mDataList.get(position) != null) {
                loadCoverArtSmall(this.getActivity(), itemViewHolder.cover, mDataList.get(position).albumArt162x162Url);
            } else {
                loadCoverArt(this.getActivity(), itemViewHolder.cover, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new RhapsodyRequest.Builder(this.getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // Staff picks arrive in a single response and are appended, with no paging.
                mDataList.addAll(new OnlineListDataReader(RhapsodyAlbum.class, "albums").readList(response));
                refreshDataList();
            }
        })
                .setApi("metadata", "getAllStaffPicks")
                .setMetadata(mRhapsodyDB, 0)
                .send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        Intent intent = new Intent(this.getActivity(), RhapsodyTracksActivity.class);
        // The album object itself is passed as an extra, and "new_release" is always true from
        // this screen.
        intent.putExtra("rhapsody_album", mDataList.get(position));
        intent.putExtra("new_release", true);
        // The label is the napster string when the current title contains it, and the rhapsody
        // string otherwise.
        intent.putExtra("type", getTitle().contains(getString(R.string.napster)) ? getString(R.string.napster) :
                getString(R.string.rhapsody));

        // The tapped row's cover view is shared with the new activity under the name
        // "transition:header:image" for the scene transition, with request code 0.
        startActivityForResultCompat(intent, 0,
                ActivityOptionsCompat.makeSceneTransitionAnimation(this.getActivity(),
                        new Pair<View, String>(view.findViewById(R.id.list_item_cover_art), "transition:header:image"))
                                     .toBundle());
    }

    @Override
    public void play() {
        if (mTrackList != null && !mTrackList.isEmpty())
            RhapsodyPlayer.playTracks(this, mTrackList, mDataList.get(mSelectedPosition), 0);
    }

    @Override
    public void playAppend() {
        if (mTrackList != null && !mTrackList.isEmpty())
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), true);
    }

    @Override
    public void playInsert() {
        if (mTrackList != null && !mTrackList.isEmpty())
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), false);
    }

    @Override
    public void removeLibrary() {
    }

    @Override
    public void removePlaylist() {
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // The reference is replaced rather than copied, so the caller's list is cleared and
        // refilled by later overflow clicks.
        mTrackList = trackList;
    }
}
