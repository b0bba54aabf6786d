/*
 * Shows the tracks of one playlist, which is passed in serialized. requestNextPage fetches 30
 * tracks per call; mTrackListListener appends them and then requests 500x500 album images for all
 * tracks loaded so far. mImageListListener replaces mAlbumList, which is matched to tracks by
 * index. Play actions go to RhapsodyPlayer only when the images cover the positions they need, and
 * otherwise show a toast. Popup actions from a row's overflow button act on mSelectedPosition.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyMySelectedPlaylistFragment extends RhapsodyItemFragment<RhapsodyTrack> implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = "RhapsodyMySelectedPlaylistFragment";
    /**
     * key for playlist serialized
     */
    private static final String KEY_MY_PLAYLIST = "playlist";

    /**
     * Read from the arguments in onCreate; its playlistId is sent with every page request.
     */
    private RhapsodyPlayList mPlayList;
    /**
     * One album image per track, matched by index with mDataList; null entries are kept.
     */
    private ArrayList<RhapsodyImageMetadata> mAlbumList = new ArrayList<>();

    public static RhapsodyMySelectedPlaylistFragment newInstance(RhapsodyPlayList playlist) {
        RhapsodyMySelectedPlaylistFragment fragment = new RhapsodyMySelectedPlaylistFragment();
        Bundle bundle = new Bundle();
        // Stored as Serializable so the playlist can be read back from the arguments in onCreate.
        bundle.putSerializable(KEY_MY_PLAYLIST, playlist);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder content = (EmbeddedBaseFragment.ItemViewHolder) holder;
            content.title.setText(mDataList.get(position).name);
            content.subtitle.setText(mDataList.get(position).displayArtistName);
            content.duration.setVisibility(View.GONE);
            content.overflowButton.setVisibility(View.VISIBLE);
            content.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            content.overflowButton.setTag(position);
            content.overflowButton.setFocusable(false);
            content.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    (new RhapsodyPopupWindow(getActivity(), RhapsodyMySelectedPlaylistFragment.this, v)).createPopupWindow(TYPE_POPUP_PLAYLIST_TRACK);
                }
            });

            // Entries can be null or missing until the image reply arrives; those rows get the
            // default cover.
            if(mAlbumList.size() > position && mAlbumList.get(position) != null){
                loadCoverArtSmall(getActivity(), content.cover, mAlbumList.get(position).url);
            } else {
                loadDefaultCoverArt(getActivity(), content.cover);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before requestNextPage, which reads mPlayList.playlistId.
        mPlayList = (RhapsodyPlayList) getArguments().getSerializable(KEY_MY_PLAYLIST);
        requestNextPage();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        // Equal sizes mean the last image reply covered every loaded track; after a new page, e.g.
        // 60 tracks with 30 images, a toast is shown until the images catch up.
        if (mDataList.size() == mAlbumList.size()) {
            RhapsodyPlayer.play2Tracks(this, mDataList, mAlbumList, mSelectedPosition);
        } else {
            makeToast("loading...");
        }
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return null;
    }

    @Override
    public void play() {
        // Like a row click, this checks that the two lists have the same length.
        if (mDataList.size() == mAlbumList.size()) {
            RhapsodyPlayer.play2Tracks(this, mDataList, mAlbumList, mSelectedPosition);
        } else {
            makeToast("loading...");
        }
    }

    @Override
    public void playAppend() {
        // Needs an image entry at mSelectedPosition. Before the images load, a toast is shown.
        if (mAlbumList.size() > mSelectedPosition) {
            RhapsodyPlayer.append2Track(this, mDataList.get(mSelectedPosition), mAlbumList.get(mSelectedPosition), true);
        } else {
            makeToast("loading...");
        }
    }

    @Override
    public void playInsert() {
        // Same check as playAppend; the only difference is false passed to append2Track.
        if (mAlbumList.size() > mSelectedPosition) {
            RhapsodyPlayer.append2Track(this, mDataList.get(mSelectedPosition), mAlbumList.get(mSelectedPosition), false);
        } else {
            makeToast("loading...");
        }
    }

    @Override
    public void addLibrary() {
        // Only the selected track's id is sent.
        ArrayList<String> id = new ArrayList<>();
        id.add(mDataList.get(mSelectedPosition).trackId);

        // This builder takes a message type instead of a listener, and the outcome is reported
        // through that message.
        RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), RhapsodyMessage.MessageType.AddPlayListToLibrarySuccess)
                .setApi("library", "addTracksToLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("trackIds", id);
        request.send();
    }

    @Override
    public void removeLibrary() {

    }

    @Override
    public void addPlaylist() {
    }

    @Override
    public void removePlaylist() {
    }

    //Request
    private OnlineServiceRequest.SimpleListener mTrackListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultMessage) {
            List<RhapsodyTrack> trackList;
            OnlineListDataReader<RhapsodyTrack> reader = new OnlineListDataReader<>(RhapsodyTrack.class, "tracks");
            trackList = reader.readList(resultMessage);
            // An empty page adds nothing and sends no image request.
            if (!trackList.isEmpty()) {
                mDataList.addAll(trackList);
                refreshDataList();

                // Album ids for all loaded tracks, not just the new page, so the image reply
                // replaces mAlbumList whole and stays matched to mDataList.
                ArrayList<String> albumIdList = new ArrayList<>();
                for (int i = 0; i < mDataList.size(); i++) {
                    albumIdList.add(mDataList.get(i).albumId);
                }
                if (!albumIdList.isEmpty()) {
                    RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), mImageListListener)
                            .setApi("metadata", "getImageForAlbums")
                            .setMetadata(mRhapsodyDB)
                            .setImageSize(500, 500)
                            .addParameter("albumIds", albumIdList);
                    request.send();
                }
            }
        }
    };

    private OnlineServiceRequest.SimpleListener mImageListListener = new OnlineServiceRequest.SimpleListener() {
        @Override
        public void onSuccess(String resultMessage) {
            // Nulls from the reader are kept so indexes match tracks; onBindViewHolder falls back
            // to the default cover for them.
            mAlbumList.clear();
            OnlineListDataReader<RhapsodyImageMetadata> reader = new OnlineListDataReader<>(RhapsodyImageMetadata.class, "imageMetadata");
            mAlbumList.addAll(reader.readListForArrayObjectIncludeNull(resultMessage));
            refreshDataList();
        }
    };

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
    }

    @Override
    public void requestNextPage() {
        RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), mTrackListListener)
                .setApi("metadata", "getTracksForPlaylist")
                .setMetadata(mRhapsodyDB, 0)
                .setRange(mCurrentIndex, mCurrentIndex + 30)
                .addParameter("playlistId", mPlayList.playlistId);
        request.send();
        mCurrentIndex += 30;
    }

}
