/*
 * Lists albums from one of four sources chosen by the "from" argument: new releases, top albums,
 * an artist's top albums, or a prefix search. The three fixed sources fetch up to 100 albums in a
 * single request in onCreate, while search pages through requestNextPage 30 at a time. Every reply
 * goes through mAlbumListListener, which appends to mDataList. Opening an album's overflow menu
 * fetches that album's tracks into mTrackList, which play, insert, append and add-to-playlist then
 * use together with the album at mSelectedPosition.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyAlbum;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyAlbumsListFragment extends RhapsodyItemFragment<RhapsodyAlbum> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = "RhapsodyAlbumsListFragment";

    /**
     * Tracks of the album whose overflow menu was opened last; empty until that album's getAlbum
     * reply arrives.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<>();

    /**
     * Source code read from the "from" argument; it picks the request in onCreate and decides
     * whether requestNextPage does anything.
     */
    private int mFromReq;
    private String mArtistId;
    private String mTokenSearch = null;

    /**
     * Shared by every source: appends each reply's albums after those already loaded, so search
     * pages accumulate in the order their replies arrive.
     */
    private OnlineServiceRequest.SimpleListener mAlbumListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultResponse) {
            OnlineListDataReader albumListReader = new OnlineListDataReader<>(RhapsodyAlbum.class, "albums");

            mDataList.addAll((ArrayList<RhapsodyAlbum>) albumListReader.readList(resultResponse));

            refreshDataList();
        }
    };

    /**
     * Stores only the source code, with no artist id or search token.
     */
    public static RhapsodyAlbumsListFragment newInstance(int from) {
        RhapsodyAlbumsListFragment fragment = new RhapsodyAlbumsListFragment();

        Bundle args = new Bundle();

        args.putInt("from", from);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Uses source 3; artistId is sent as the artistId parameter.
     */
    public static RhapsodyAlbumsListFragment newInstance(String artistId) {
        RhapsodyAlbumsListFragment fragment = new RhapsodyAlbumsListFragment();

        Bundle args = new Bundle();

        args.putInt("from", CODE_REQ_ALBUM_TYPE_POPULAR_ARTIST);
        args.putString("artist_id", artistId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only token is stored, and it becomes the search prefix; the boolean is not read.
     */
    public static RhapsodyAlbumsListFragment newInstance(boolean search, String token) {
        RhapsodyAlbumsListFragment fragment = new RhapsodyAlbumsListFragment();

        Bundle args = new Bundle();

        args.putInt("from", CODE_REQ_ALBUM_TYPE_SEARCH);
        args.putString("token", token);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getTitle() {
        // Appends the current genre name to the inherited title; onItemClick also inspects this
        // title.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Keys a factory did not store read back as null, so mArtistId is set only for the artist
        // source and mTokenSearch only for search.
        mFromReq = args.getInt("from");
        mArtistId = args.getString("artist_id");
        mTokenSearch = args.getString("token");

        RhapsodyRequest.Builder builder;
        switch (mFromReq) {
            case CODE_REQ_ALBUM_TYPE_NEW_RELEASE: {
                builder = new RhapsodyRequest.Builder(getActivity(), mAlbumListListener)
                        .setApi("metadata", "getNewReleases")
                        .setMetadata(mRhapsodyDB, 0)
                        .setRange(0, 100);
                break;
            }
            case CODE_REQ_ALBUM_TYPE_POPULAR: {
                builder = new RhapsodyRequest.Builder(getActivity(), mAlbumListListener)
                        .setApi("metadata", "getTopAlbums")
                        .setMetadata(mRhapsodyDB, 0)
                        .setRange(0, 100);
                break;
            }
            case CODE_REQ_ALBUM_TYPE_POPULAR_ARTIST: {
                builder = new RhapsodyRequest.Builder(getActivity(), mAlbumListListener)
                        .setApi("metadata", "getTopAlbumsForArtist")
                        .setMetadata(mRhapsodyDB, 0)
                        .setRange(0, 100)
                        .addParameter("artistId", mArtistId);
                break;
            }
            case CODE_REQ_ALBUM_TYPE_SEARCH: {
                // Search is paged, so it goes through requestNextPage instead of the single
                // 100-item request below.
                requestNextPage();
                return;
            }
            // An unknown source sends no request.
            default: {
                return;
            }
        }

        builder.send();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {
                EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

                itemHolder.title.setText(mDataList.get(position).displayName);
                itemHolder.subtitle.setText(mDataList.get(position).primaryArtistDisplayName);
                itemHolder.duration.setVisibility(View.GONE);

                // A null album falls back to loading with a null url.
                if (mDataList.size()>position && mDataList.get(position) != null) {
                    loadCoverArtSmall(getActivity(), itemHolder.cover, mDataList.get(position).albumArt162x162Url);
                } else {
                    loadCoverArtSmall(getActivity(), itemHolder.cover, null);
                }

                itemHolder.overflowButton.setVisibility(View.VISIBLE);
                itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).displayName));
                itemHolder.overflowButton.setTag(position);
                itemHolder.overflowButton.setFocusable(false);

                itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedPosition = Integer.parseInt(v.getTag().toString());
                        // Cleared first so play, insert and append do nothing until this album's
                        // tracks arrive, rather than using the previous album's tracks.
                        mTrackList.clear();
                        final int requestPosition = mSelectedPosition;

                        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                            @Override
                            public void onSuccess(String resultResponse) {
                                OnlineListDataReader trackListReader =
                                        new OnlineListDataReader<>(RhapsodyTrack.class, "trackMetadatas");

                                List<RhapsodyTrack> trackList = trackListReader.readList(resultResponse);

                                // Drops a late reply for an earlier row: e.g. open row 2's menu,
                                // then row 5's before row 2 answers, and row 2's tracks are
                                // discarded because mSelectedPosition is now 5.
                                if (requestPosition == mSelectedPosition) {
                                    mTrackList.clear();
                                    mTrackList.addAll(trackList);
                                }
                            }
                        })
                                .setApi("metadata", "getAlbum")
                                .setMetadata(mRhapsodyDB, 0)
                                .addParameter("albumId", mDataList.get(mSelectedPosition).albumId)
                                .send();

                        // The popup opens at once, before the track reply, which is why the play
                        // methods check for an empty list.
                        RhapsodyPopupWindow window = new RhapsodyPopupWindow(getActivity(), RhapsodyAlbumsListFragment.this, v);
                        window.createPopupWindow(TYPE_POPUP_NORMAL_ALBUM);
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long itemId) {
        Intent intent = new Intent(getActivity(), RhapsodyTracksActivity.class);
        intent.putExtra("rhapsody_album", mDataList.get(position));
        intent.putExtra("new_release", true);

        // The type extra is the napster string when the title contains it, otherwise the rhapsody
        // string.
        String type = getTitle().contains(getString(R.string.napster))
                ? getString(R.string.napster)
                : getString(R.string.rhapsody);
        intent.putExtra("type", type);

        // Pass the view which will morph into the next activity with image
        Pair<View, String> pairs = new Pair<View, String>(view.findViewById(R.id.list_item_cover_art), "transition:header:image");
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);

        startActivityForResultCompat(intent, 0, options.toBundle());
    }

    @Override
    public void play() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Plays the album's tracks starting from the first one, and does nothing while
            // mTrackList is still empty.
            RhapsodyPlayer.playTracks(this, mTrackList, mDataList.get(mSelectedPosition), 0);
        }
    }

    @Override
    public void playInsert() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            // Insert and append differ only in the final flag.
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), false);
        }
    }

    @Override
    public void playAppend() {
        if (mTrackList != null && !mTrackList.isEmpty()) {
            RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), true);
        }
    }

    @Override
    public void addPlaylist() {
        RhapsodyPlaylistsDialog dialog = RhapsodyPlaylistsDialog.newInstance();
        // Setting this fragment as target lets the dialog return its choice to onActivityResult
        // under this request code.
        dialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
        dialog.show(getActivity().getSupportFragmentManager(),
                "rhapsody_playlist_dialog");
    }

    @Override
    public void removePlaylist() { }

    @Override
    public void addLibrary() {
        ArrayList<String> albumIdList = new ArrayList<>();

        // The API takes a list, so the single selected album is wrapped in one.
        albumIdList.add(mDataList.get(mSelectedPosition).albumId);

        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
                .setApi("library", "addAlbumsToLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("albumIds", albumIdList)
                .send();
    }

    @Override
    public void removeLibrary() { }

    @Override
    public void requestNextPage() {
        // Only search pages; the fixed sources load everything in onCreate.
        if (mFromReq == CODE_REQ_ALBUM_TYPE_SEARCH) {
            new RhapsodyRequest.Builder(getActivity(), mAlbumListListener)
                    .setApi("search", "fastFindAlbums")
                    .addParameter("prefix", mTokenSearch)
                    .setSearchRange(mCurrentIndex, 30)
                    .send();

            // Each call sends a request and advances mCurrentIndex by 30 before any reply, so
            // three calls ask for pages starting at 0, 30 and 60.
            mCurrentIndex += 30;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE: {
                // -1 is the default when the extra is absent and means no playlist was chosen.
                int playlistIndex = data.getIntExtra("rhapsody_playlist_dialog_request", -1);
                if (playlistIndex != -1) {
                    ArrayList<String> trackIdList = new ArrayList<>();

                    // Tracks come from the last overflow selection; if that album's getAlbum reply
                    // has not arrived, nothing is sent.
                    if (mTrackList != null && !mTrackList.isEmpty()) {
                        for (int i = 0; i < mTrackList.size(); i++) {
                            trackIdList.add(mTrackList.get(i).trackId);
                        }

                        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddAlbumToLibrarySuccess)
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

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // Replaces the reference outright, so a null passed here is what the play methods' null
        // checks guard against.
        mTrackList = trackList;
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        // Returns the live list, not a copy.
        return mTrackList;
    }
}
