/*
 * Lists Rhapsody tracks from one of four sources, chosen by the "from" argument that the
 * newInstance overloads set: an album's tracks, an artist's top 30, the overall top 30, or paged
 * search results. onCreate sends the matching request. mTrackListListener appends the parsed
 * tracks to mDataList and then requests their album images, which mImageListListener appends to
 * mAlbumList so that both lists are indexed by the same position. Play, insert and append go
 * through RhapsodyPlayer only once mImageloadCompleted shows that images cover every loaded track.
 * Adding a track to a playlist opens RhapsodyPlaylistsDialog with this fragment as its target, and
 * the choice arrives back in onActivityResult.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyImageMetadata;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyTracksListFragment extends RhapsodyItemFragment<RhapsodyTrack> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = RhapsodyTracksListFragment.class.getSimpleName();
    /**
     * Image metadata for the loaded tracks, filled by mImageListListener; entry i belongs to
     * mDataList entry i.
     */
    private ArrayList<RhapsodyImageMetadata> mAlbumList = new ArrayList<RhapsodyImageMetadata>();

    private RhapsodyAlbum mAlbum = null;
    /**
     * Values of the "from" argument; each one picks the request that onCreate sends.
     */
    private static final int CODE_REQ_TRACK_TYPE_NEW_RELEASE = 1;
    private static final int CODE_REQ_TRACK_TYPE_POPULAR_ARTIST = 2;
    private static final int CODE_REQ_TRACK_TYPE_POPULAR = 3;
    private static final int CODE_REQ_TRACK_TYPE_SEARCH = 4;
    /**
     * Source chosen by the newInstance overload, read back from the "from" argument.
     */
    private int mFromReq;
    /**
     * Search prefix for the search source; it stays null for the other sources.
     */
    private String mTokenSearch = null;
    /**
     * True when mAlbumList has at least as many entries as mDataList; the play actions do nothing
     * while it is false.
     */
    private boolean mImageloadCompleted = false;

    public RhapsodyTracksListFragment() {}

    /**
     * Default source: the overall top tracks.
     */
    public static RhapsodyTracksListFragment newInstance() {
        RhapsodyTracksListFragment fragment = new RhapsodyTracksListFragment();
        Bundle args = new Bundle();
        args.putInt("from", CODE_REQ_TRACK_TYPE_POPULAR);
        fragment.setArguments(args);
        return fragment;
    }

    public static RhapsodyTracksListFragment newInstance(RhapsodyAlbum album) {
        RhapsodyTracksListFragment fragment = new RhapsodyTracksListFragment();
        Bundle args = new Bundle();
        args.putInt("from", CODE_REQ_TRACK_TYPE_NEW_RELEASE);
        args.putSerializable("album", album);
        fragment.setArguments(args);
        return fragment;
    }

    public static RhapsodyTracksListFragment newInstance(String artistId) {
        RhapsodyTracksListFragment fragment = new RhapsodyTracksListFragment();
        Bundle args = new Bundle();
        args.putInt("from", CODE_REQ_TRACK_TYPE_POPULAR_ARTIST);
        args.putSerializable("artist_id", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Search source; the token is sent as the search prefix on every page request.
     */
    public static RhapsodyTracksListFragment newInstance(boolean searchOption, String token) {
        RhapsodyTracksListFragment fragment = new RhapsodyTracksListFragment();
        Bundle args = new Bundle();
        args.putInt("from", CODE_REQ_TRACK_TYPE_SEARCH);
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void addLibrary() {
        ArrayList<String> trackIds = new ArrayList<String>();
        trackIds.add(mDataList.get(mSelectedPosition).trackId);
        new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddTrackToPlaylistSuccess).
                setApi("library", "addTracksToLibrary").
                setAccount(this.mRhapsodyDB).
                addParameter("trackIds", trackIds).
                send();
    }

    @Override
    public void addPlaylist() {
        // This fragment becomes the dialog's target with PLAYLIST_DIALOG_REQUEST_CODE, so the
        // chosen row comes back to onActivityResult below with that request code.
        RhapsodyPlaylistsDialog playlistsDialog = RhapsodyPlaylistsDialog.newInstance();
        playlistsDialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
        playlistsDialog.show(getActivity().getSupportFragmentManager(), RhapsodyPlaylistsDialog.TAG_PLAYLIST_DIALOG);
    }

    @Override
    public void removeLibrary() {

    }

    @Override
    public void removePlaylist() {

    }

    @Override
    protected String getTitle() {
        // Appends the current genre name to the base title.
        return super.getTitle() + RhapsodyMessage.getGenreName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only album lists use the album name as the action bar title.
        if (mFromReq == CODE_REQ_TRACK_TYPE_NEW_RELEASE && mAlbum != null) {
            setActionBarTitle(mAlbum.name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing "from" gives 0, which matches no case in the switch below, so no request is
        // sent.
        this.mFromReq = args.getInt("from");
        this.mTokenSearch = args.getString("token");
        // Null for every source except new release.
        this.mAlbum = (RhapsodyAlbum) args.getSerializable("album");
        this.mAlbumList.clear();
        // Set only for the artist source.
        String artistId = args.getString("artist_id");

        switch (mFromReq) {
            // The album source dereferences mAlbum here, so that factory needs a non-null album.
            // Its response is parsed under "trackMetadatas" in mTrackListListener.
            case CODE_REQ_TRACK_TYPE_NEW_RELEASE :
                new RhapsodyRequest.Builder(getActivity(), mTrackListListener).
                        setApi("metadata", "getAlbum").
                        setMetadata(this.mRhapsodyDB, 0).
                        addParameter("albumId", mAlbum.albumId).
                        send();
                break;
            case CODE_REQ_TRACK_TYPE_POPULAR_ARTIST :
                new RhapsodyRequest.Builder(getActivity(), mTrackListListener).
                        setApi("metadata", "getTopTracksForArtist").
                        setMetadata(this.mRhapsodyDB, 0).
                        setRange(0, 30).
                        addParameter("artistId", artistId).
                        send();
                break;
            case CODE_REQ_TRACK_TYPE_POPULAR :
                new RhapsodyRequest.Builder(getActivity(), mTrackListListener).
                        setApi("metadata", "getTopTracks").
                        setMetadata(this.mRhapsodyDB, 0).
                        setRange(0, 30).send();
                break;
            case CODE_REQ_TRACK_TYPE_SEARCH :
                // Search uses the paged path so that mCurrentIndex advances from the first page
                // onward.
                requestNextPage();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For album lists the hosting activity must be a RhapsodyTracksActivity, because of this
        // cast.
        if (mFromReq == CODE_REQ_TRACK_TYPE_NEW_RELEASE && mAlbum != null) {
          ((RhapsodyTracksActivity)getActivity()).setParallaxHeader(mAlbum);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return null;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {

    }

    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            List<RhapsodyTrack> list = new ArrayList<RhapsodyTrack>();
            // Album responses are read from "trackMetadatas", and only when the body is a JSON
            // object, so any other body leaves the list empty. All other sources read "tracks".
            if(mFromReq == CODE_REQ_TRACK_TYPE_NEW_RELEASE){
                OnlineListDataReader<RhapsodyTrack> reader = new OnlineListDataReader<RhapsodyTrack>(RhapsodyTrack.class, "trackMetadatas");
                if(reader.isJsonObject(response)) {
                    list = reader.readList(response);
                }
            }
            else {
                OnlineListDataReader<RhapsodyTrack> reader = new OnlineListDataReader<RhapsodyTrack>(RhapsodyTrack.class, "tracks");
                list = reader.readList(response);
            }


            // Appends rather than replaces, so search pages accumulate in order.
            mDataList.addAll(list);
            // Play actions wait until every loaded track has its image entry.
            mImageloadCompleted = mAlbumList.size() >= mDataList.size();
            refreshDataList();
            // request the album images of the loaded tracks
            ArrayList<String> albumIds = new ArrayList<String>();
            // One album id per new track, in track order, so the image response can be appended
            // position for position.
            for(int i = 0; i < list.size(); i++) {
                albumIds.add(list.get(i).albumId);
            }

            // An empty page sends no image request.
            if(! albumIds.isEmpty()) {
                new RhapsodyRequest.Builder(getActivity(), mImageListListener).
                        setApi("metadata", "getImageForAlbums").
                        setMetadata(mRhapsodyDB).
                        setImageSize(500, 500).
                        addParameter("albumIds", albumIds).send();
            }
            // Re-opens requestNextPage for the next search page; because it is set only after a
            // track response arrives, at most one page request is outstanding at a time.
            searchStopRequested = true;

        }
    };

    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String response) {
            // This reader keeps null entries, and they are replaced with empty metadata so each
            // entry still takes its slot and indexes stay aligned with mDataList.
            List<RhapsodyImageMetadata> list = new OnlineListDataReader<RhapsodyImageMetadata>(RhapsodyImageMetadata.class, "imageMetadata").readListForArrayObjectIncludeNull(response);
            for(int i = 0; i < list.size(); i++) {
                if(list.get(i) == null){
                    list.set(i, new RhapsodyImageMetadata());
                }
            }

            // Example: after the first search page, mDataList holds 30 and mAlbumList 0, so the
            // flag stays false until this adds 30 entries. The second page then makes it 60
            // against 30 until that page's images arrive.
            mAlbumList.addAll(list);
            // Play actions stay inert until image entries exist for all loaded tracks.
            mImageloadCompleted = mAlbumList.size() >= mDataList.size();
            refreshDataList();

        }
    };

    @Override
    public void onItemClick(View view, int position, long id) {
        // The position is recorded even when playback is skipped, so later menu actions still use
        // it.
        mSelectedPosition = position;
        if(mImageloadCompleted) {
            // Plays the whole list starting at the tapped track, with cover data taken from
            // mAlbumList.
            RhapsodyPlayer.play2Tracks(this, mDataList, mAlbumList, mSelectedPosition);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            // Images can arrive after rows are bound, so a row without an image entry yet gets the
            // default cover.
            if(mAlbumList.size() > position && mAlbumList.get(position) != null) {
                loadCoverArt(this.getActivity(), itemHolder.cover, mAlbumList.get(position).url);
            }
            else {
                loadDefaultCoverArt(getActivity(), itemHolder.cover);
            }
            itemHolder.title.setText(mDataList.get(position).name);
            itemHolder.subtitle.setText(mDataList.get(position).displayArtistName);
            // playbackSeconds is converted to milliseconds for the formatters; for example, 215 s
            // becomes 215000 ms.
            itemHolder.duration.setText(DeviceUtils.formatDuration(mDataList.get(position).playbackSeconds * 1000));
            itemHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(), mDataList.get(position).playbackSeconds * 1000));
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(
                    getString(R.string.label_option, mDataList.get(position).name));
            // The button carries its row position in its tag, and onClick parses it back into
            // mSelectedPosition before opening the popup.
            itemHolder.overflowButton.setTag(position);
            // Not focusable, so the row itself keeps focus.
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    RhapsodyPopupWindow window = new RhapsodyPopupWindow(getActivity(), RhapsodyTracksListFragment.this, v);
                    window.createPopupWindow(TYPE_POPUP_NORMAL_TRACK);
                }
            });
        }

    }

    @Override
    public void play() {
        // Ignored until images cover all loaded tracks, because mAlbumList is passed along with
        // mDataList.
        if(mImageloadCompleted) {
            RhapsodyPlayer.play2Tracks(this, mDataList, mAlbumList, mSelectedPosition);
        }
    }

    @Override
    public void playInsert() {
        if(mImageloadCompleted) {
            // Insert passes false and append passes true; both need the image entry at the same
            // index as the track.
            RhapsodyPlayer.append2Track(this, mDataList.get(mSelectedPosition), mAlbumList.get(mSelectedPosition), false);
        }
    }

    @Override
    public void playAppend() {
        if(mImageloadCompleted) {
            RhapsodyPlayer.append2Track(this, mDataList.get(mSelectedPosition), mAlbumList.get(mSelectedPosition), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE) {
            // The value is -1 when the extra is missing; otherwise it is the dialog's row index.
            // It is used to index mPlaylistsInfo's playlists, so they must be in the same order as
            // the list the dialog copied from RhapsodyPlayListInfo.
            int position = data.getIntExtra(RhapsodyPlaylistsDialog.TAG_PLAYLIST_DIALOG_REQUEST_CODE, -1);
            if (position != -1) {
                new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddTrackToPlaylistSuccess).
                        setApi("library", "addTrackToMemberPlaylist").
                        setAccount(this.mRhapsodyDB).
                        addParameter("playlistId", mPlaylistsInfo.getPlaylists().get(position).playlistId).
                        addParameter("trackId", mDataList.get(mSelectedPosition).trackId).
                        send();
            }

        }
    }

    @Override
    public void requestNextPage() {
        // Only the search source pages, and only once the previous page's tracks have arrived and
        // searchStopRequested is true again.
        if(mFromReq == CODE_REQ_TRACK_TYPE_SEARCH && searchStopRequested) {
            searchStopRequested = false;
            // Cleared so the play actions wait for this page's tracks and images.
            mImageloadCompleted = false;
            new RhapsodyRequest.Builder(getActivity(), mTrackListListener).
                    setApi("search", "fastFindTracks").
                    addParameter("prefix", mTokenSearch).
                    setSearchRange(mCurrentIndex, 30).send();
            mCurrentIndex += 30;
        }
    }
}
