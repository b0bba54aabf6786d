/*
 * Shows the albums a single artist has in the user's library, fetched from the library service 30
 * at a time and bound into rows with name, artist and cover art. Tapping a row's overflow button
 * fetches that album's tracks into mTrackList and opens a popup at once. The popup's play, append
 * and insert actions then read mTrackList and mSelectedPosition. Removing an album shrinks both
 * the list and the paging index. Two static flags link this screen to the artists list: a flag set
 * from outside drops the selected album on resume, and an emptied list flags the artists screen to
 * drop its artist.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyAlbum;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyArtist;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyLibraryArtistAlbumsFragment extends RhapsodyItemFragment<RhapsodyAlbum> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {

    public static final String TAG = "RhapsodyLibraryArtistAlbumsFragment";

    /**
     * Static, so it is shared by every instance; it is set through setDeleteCurrentAlbum, read and
     * reset in onResume, and it stays set until a resume finds a non-empty list.
     */
    @Deprecated
    private static boolean mbDeleteAlbum = false;
    /**
     * Read back from the arguments in onCreate; its artistId keys every page request.
     */
    private RhapsodyArtist mArtist;
    /**
     * Tracks of the album whose overflow button was tapped last, filled when the metadata response
     * arrives; the play actions do nothing while it is empty.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<RhapsodyTrack>();
    private RelativeLayout mLayoutView;

    /**
     * The artist goes into the arguments under "artist", the key onCreate reads, so the value
     * survives fragment recreation.
     */
    public static RhapsodyLibraryArtistAlbumsFragment newInstance(RhapsodyArtist artist) {
        RhapsodyLibraryArtistAlbumsFragment fragment = new RhapsodyLibraryArtistAlbumsFragment();
        Bundle args = new Bundle();
        args.putSerializable("artist", artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Deprecated
    public static void setDeleteCurrentAlbum(boolean bDeleteAlbum) {
        mbDeleteAlbum = bDeleteAlbum;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments, and this line then fails, so the
        // factory is required.
        mArtist = (RhapsodyArtist) getArguments().getSerializable("artist");
        // The first page covers indexes 0 to 30 and moves mCurrentIndex to 30.
        requestNextPage();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder albumViewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

            albumViewHolder.title.setText(mDataList.get(position).name);
            albumViewHolder.subtitle.setText(mDataList.get(position).primaryArtistDisplayName);
            albumViewHolder.duration.setVisibility(View.GONE);
            albumViewHolder.overflowButton.setVisibility(View.VISIBLE);
            albumViewHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            // The row position travels in the tag because one listener is made per bind, and the
            // click reads it back rather than trusting a captured position.
            albumViewHolder.overflowButton.setTag(position);
            albumViewHolder.overflowButton.setFocusable(false);
            albumViewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedPosition = Integer.parseInt(view.getTag().toString());

                    // Cleared before the request so a popup action chosen before the response
                    // arrives finds an empty list and does nothing, instead of playing the
                    // previous album's tracks.
                    mTrackList.clear();
                    final RhapsodyAlbum album = mDataList.get(mSelectedPosition);

                    // Load the album's tracks so the popup actions can play them
                    new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String response) {
                            // The tracks are kept only if the same album object still sits at the
                            // selected position; a tap on another row or a removal that shifts the
                            // list makes the check fail and drops the stale response.
                            if (mSelectedPosition < mDataList.size() && mDataList.get(mSelectedPosition) == album) {
                                mTrackList.clear();
                                mTrackList.addAll(new OnlineListDataReader(RhapsodyTrack.class, "trackMetadatas").readList(response));
                            }
                        }
                    }).setApi("metadata", "getAlbum")
                            .setMetadata(mRhapsodyDB, 0)
                            .addParameter("albumId", album.albumId)
                            .send();
                    // The popup opens without waiting for the tracks, which is why the play
                    // actions guard on an empty list.
                    new RhapsodyPopupWindow(getActivity(), RhapsodyLibraryArtistAlbumsFragment.this, view).createPopupWindow(TYPE_POPUP_LIBRARY);
                }
            });

            // A position past the list or a null entry gets a cover with no URL, so the holder
            // never shows a stale image.
            if (mDataList.size() <= position || mDataList.get(position) == null) {
                loadCoverArt(getActivity(), albumViewHolder.cover, null);
            } else {
                loadCoverArtSmall(getActivity(), albumViewHolder.cover, mDataList.get(position).albumArt162x162Url);
            }

        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        Intent intent = new Intent(getActivity(), RhapsodyTracksActivity.class);
        intent.putExtra("rhapsody_album", mDataList.get(position));

        // The label depends on whether the screen title contains the Napster string; any other
        // title gets the Rhapsody label.
        String sourceLabel = null;
        if (getTitle().contains(getString(R.string.napster))) {
            sourceLabel = getString(R.string.napster);
        } else {
            sourceLabel = getString(R.string.rhapsody);
        }
        intent.putExtra("type", sourceLabel);
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(getActivity(), new Pair<>(view.findViewById(R.id.list_item_cover_art), "transition:header:image"));
        // Request code 0 is used for every album opened from this list.
        startActivityForResultCompat(intent, 0, options.toBundle());
    }

    @Override
    public void requestNextPage() {
        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // Each page is appended, so rows keep the order in which pages arrive.
                mDataList.addAll(new OnlineListDataReader(RhapsodyAlbum.class, "albums").readList(response));
                refreshDataList();
            }
        }).setApi("library", "getAlbumsForArtistInLibrary")
                .setAccount(mRhapsodyDB)
                .setRange(mCurrentIndex, mCurrentIndex + 30)
                .addParameter("artistId", mArtist.artistId)
                .send();

        // The index advances when the request is sent, not when it returns, so back-to-back calls
        // ask for consecutive windows: 0 to 30, then 30 to 60.
        mCurrentIndex += 30;
    }

    @Override
    public void play() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Playback starts at track 0, with the selected album passed alongside its tracks.
            RhapsodyPlayer.playTracks(RhapsodyLibraryArtistAlbumsFragment.this, getTrackList(), mDataList.get(mSelectedPosition), 0);
        }

    }

    @Override
    public void playAppend() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Same as playInsert except for the boolean passed to appendTracks.
            RhapsodyPlayer.appendTracks(RhapsodyLibraryArtistAlbumsFragment.this, getTrackList(), mDataList.get(mSelectedPosition), true);
        }
    }

    @Override
    public void playInsert() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            RhapsodyPlayer.appendTracks(RhapsodyLibraryArtistAlbumsFragment.this, getTrackList(), mDataList.get(mSelectedPosition), false);
        }
    }

    @Override
    public void addLibrary() {

    }

    @Override
    public void removeLibrary() {
        final Context context = getActivity();
        // Captured before the request so the callback removes this album even if the selection
        // changes while the request is in flight.
        final RhapsodyAlbum album = mDataList.get(mSelectedPosition);

        new RhapsodyRequest.Builder(context, new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // The album is removed by object, the same album whose id was sent.
                mDataList.remove(album);
                // The server list shrank by one, so the next page starts one earlier.
                mCurrentIndex--;
                refreshDataList();
                RhapsodyMessage.showMessage(context, RhapsodyMessage.MessageType.RemoveAlbumToLibrarySuccess);

                // An emptied list flags the artists screen, whose onResume then drops the row it
                // last opened.
                if (mDataList.size() <= 0) {
                    RhapsodyLibraryArtistsFragment.setDeleteCurrentArtist(true);
                }
            }
        }).setApi("library", "removeAlbumFromLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("albumId", album.albumId)
                .send();
    }

    @Override
    public void addPlaylist() {

    }

    @Override
    public void removePlaylist() {

    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return mTrackList;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        this.mTrackList = trackList;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The selected position is the row last clicked or last opened from its overflow button,
        // and that row's album is the one removed.
        if (mbDeleteAlbum && mDataList.size() != 0) {
            mDataList.remove(mDataList.get(mSelectedPosition));
            mbDeleteAlbum = false;

            mRecyclerAdapter.notifyDataSetChanged();

            if (mDataList.size() <= 0) {
                // Shows an empty-data message in place of the list once the last album is gone.
                RhapsodyMessage.showTextToListView(RhapsodyLibraryArtistAlbumsFragment.this, RhapsodyMessage.MessageType.DataDoesNotExist, mLayoutView);
            }

            if (mDataList.size() == 0)
                RhapsodyLibraryArtistsFragment.setDeleteCurrentArtist(true);
        }
    }
}
