/*
 * Shows a genre's top albums as a paged list, 30 per request, and serves as the RhapsodyCommon
 * callback for each album's overflow popup. Tapping an overflow button records mSelectedPosition,
 * clears mTrackList and starts fetching that album's tracks, then shows the popup at once. The
 * popup's play, play next, append and add to playlist actions read mTrackList, so they do nothing
 * until the album reply has arrived. Add to playlist opens a dialog whose choice comes back
 * through onActivityResult. Tapping the row itself opens RhapsodyTracksActivity with a shared
 * cover-art transition.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse;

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

public class RhapsodyBrowseTopAlbumsFragment extends RhapsodyItemFragment<RhapsodyAlbum>
        implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {

    public static final String TAG = RhapsodyBrowseTopAlbumsFragment.class.getSimpleName();
    private String mGenreId;
    /**
     * Holds the tracks of the album whose overflow button was last tapped; it is emptied on each
     * tap and filled when that album's getAlbum reply arrives.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<>();

    public static RhapsodyBrowseTopAlbumsFragment newInstance(String genreId) {
        RhapsodyBrowseTopAlbumsFragment rhapsodyBrowseTopAlbumsFragment =
                new RhapsodyBrowseTopAlbumsFragment();

        Bundle args = new Bundle();
        args.putString("genre_id", genreId);
        rhapsodyBrowseTopAlbumsFragment.setArguments(args);

        return rhapsodyBrowseTopAlbumsFragment;
    }

    @Override
    public void addLibrary() {
        // The library call takes a list, so the selected album is sent as a one-element list; on
        // success a message is shown and the list is refreshed.
        ArrayList<String> albumIdList = new ArrayList<>();
        albumIdList.add(mDataList.get(mSelectedPosition).albumId);

        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                RhapsodyMessage.showMessage(getActivity(),
                        RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess);
                refreshDataList();
            }
        }).setApi("library", "addAlbumsToLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("albumIds", albumIdList)
                .send();
    }

    @Override
    public void addPlaylist() {
        RhapsodyPlaylistsDialog dialog = RhapsodyPlaylistsDialog.newInstance();
        // Setting this fragment as target with PLAYLIST_DIALOG_REQUEST_CODE is what routes the
        // dialog's choice back into onActivityResult.
        dialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
        dialog.show(getActivity().getSupportFragmentManager(), "rhapsody_playlist_dialog");
    }

    @Override
    protected String getTitle() {
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return mTrackList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE:
                // -1 is the default when the extra is absent and means no playlist was chosen, so
                // nothing is sent.
                int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);

                if (playlistIndex != -1) {
                    ArrayList<String> trackIdList = new ArrayList<>();

                    // If the album's tracks have not arrived yet, the list is empty and no request
                    // is sent at all.
                    if (mTrackList != null && !mTrackList.isEmpty()) {
                        for (int i = 0; i < mTrackList.size(); i++) {
                            trackIdList.add(mTrackList.get(i).trackId);
                        }

                        // playlistIndex indexes mPlaylistsInfo.getPlaylists(), so the dialog must list
                        // playlists in that same order.
                        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                                .setApi("library", "addTracksToMemberPlaylist")
                                .setAccount(mRhapsodyDB)
                                .addParameter("playlistId",
                                        mPlaylistsInfo.getPlaylists().get(playlistIndex).playlistId)
                                .addParameter("trackIds", trackIdList)
                                .send();
                    }

                }
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vh = (EmbeddedBaseFragment.ItemViewHolder) holder;
            vh.title.setText(mDataList.get(position).name);
            vh.subtitle.setText(mDataList.get(position).primaryArtistDisplayName);
            vh.duration.setVisibility(View.GONE);

            if (mDataList.size() > position && mDataList.get(position) != null) {
                loadCoverArtSmall(getActivity(), vh.cover, mDataList.get(position).albumArt162x162Url);
            } else {
                loadCoverArt(getActivity(), vh.cover, null);
            }

            vh.overflowButton.setVisibility(View.VISIBLE);
            vh.overflowButton.setContentDescription(
                    getString(R.string.label_option, mDataList.get(position).name));

            // The row position is stored as the button's tag and parsed back in onClick, so the
            // listener acts on the row the button was last bound to.
            vh.overflowButton.setTag(position);
            vh.overflowButton.setFocusable(false);

            vh.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mSelectedPosition = Integer.parseInt(view.getTag().toString());
                    // Clearing first means popup actions tapped before the album reply arrives
                    // find an empty list and do nothing.
                    mTrackList.clear();
                    final RhapsodyAlbum album = mDataList.get(mSelectedPosition);

                    new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String result) {
                            // A late reply for an album opened earlier is dropped.
                            if (mSelectedPosition < mDataList.size() && mDataList.get(mSelectedPosition) == album) {
                                mTrackList.clear();
                                mTrackList.addAll(
                                        new OnlineListDataReader<>(RhapsodyTrack.class,
                                                "trackMetadatas").readList(result));
                            }
                        }
                    }).setApi("metadata", "getAlbum")
                            .setMetadata(mRhapsodyDB, 0)
                            .addParameter("albumId", album.albumId)
                            .send();

                    // The popup opens right away, without waiting for the track request, and this
                    // fragment receives its actions.
                    RhapsodyPopupWindow rhapsodyPopupWindow =
                            new RhapsodyPopupWindow(getActivity(),
                                    RhapsodyBrowseTopAlbumsFragment.this, view);
                    rhapsodyPopupWindow.createPopupWindow(TYPE_POPUP_NORMAL_ALBUM);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGenreId = getArguments().getString("genre_id");
        // Loads the first page; later pages are requested through requestNextPage as a
        // PagedItemList.
        requestNextPage();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        Intent intent = new Intent(getActivity(), RhapsodyTracksActivity.class);
        intent.putExtra("rhapsody_album", mDataList.get(position));
        intent.putExtra("new_release", true);
        // The "type" extra is the napster string when the title contains it, otherwise the
        // rhapsody string.
        intent.putExtra("type",
                getTitle().contains(getString(R.string.napster)) ?
                        getString(R.string.napster) : getString(R.string.rhapsody));
        startActivityForResultCompat(intent, 0,
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                        new Pair<View, String>(view.findViewById(R.id.list_item_cover_art),
                                "transition:header:image"))
                        .toBundle());
    }

    @Override
    public void play() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Playback starts at index 0 of the fetched tracks, with the selected album passed
            // along.
            RhapsodyPlayer.playTracks(this, mTrackList, mDataList.get(mSelectedPosition), 0);
        }
    }

    @Override
    public void playAppend() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Differs from playInsert only in the flag: true here for the add to now playing
            // action, false there for play next.
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), true);
        }
    }

    @Override
    public void playInsert() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), false);
        }
    }

    @Override
    public void removeLibrary() {
    }

    @Override
    public void removePlaylist() {
    }

    @Override
    public void requestNextPage() {
        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                mDataList.addAll(
                        new OnlineListDataReader<>(RhapsodyAlbum.class,
                                "albums").readList(result));
                refreshDataList();
            }
        }).setApi("metadata", "getTopAlbumsForGenre")
                .setMetadata(mRhapsodyDB, 0)
                .setRange(mCurrentIndex, mCurrentIndex + 30)
                .addParameter("genreId", mGenreId)
                .send();
        mCurrentIndex += 30;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // Replaces the list reference itself, so a later tap's clear() empties the list passed in
        // here.
        this.mTrackList = trackList;
    }
}
