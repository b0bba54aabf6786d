/*
 * Lists the tracks of one album in the user's Rhapsody library and plays or removes them. The
 * album arrives as a serialized argument from newInstance. onCreate reads it before the first page
 * request, which needs its albumId, and it also supplies the action bar title and the host
 * activity's parallax header. Pages of 30 tracks come from the "tracks" field of each response and
 * are appended to mDataList. Tapping a row plays the whole list from that row, while the overflow
 * popup's actions use mSelectedPosition. Once the last track is removed, a blank placeholder track
 * keeps one row in the list and mDeleteAll blocks every play action.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.library;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyLibraryArtistAlbumTracksFragment
        extends RhapsodyItemFragment<RhapsodyTrack>
        implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = RhapsodyLibraryArtistAlbumTracksFragment.class.getSimpleName();

    /**
     * Set only in onCreate from the "album" argument, and requests, title and header all read it,
     * so the fragment has to be created through newInstance.
     */
    private RhapsodyAlbum mAlbum;

    /**
     * Set to true once the list holds only the placeholder added after the last removal; nothing
     * in this class sets it back to false.
     */
    private boolean mDeleteAll = false;

    public RhapsodyLibraryArtistAlbumTracksFragment() { }

    public static RhapsodyLibraryArtistAlbumTracksFragment newInstance(RhapsodyAlbum album) {
        RhapsodyLibraryArtistAlbumTracksFragment fragment = new RhapsodyLibraryArtistAlbumTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable("album", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before requestNextPage, which sends mAlbum.albumId.
        mAlbum = (RhapsodyAlbum) getArguments().getSerializable("album");

        requestNextPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(mAlbum.name);
    }

    /**
     * Fills the host's parallax header from the album before the list view is built; the cast
     * requires the hosting activity to be a RhapsodyTracksActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((RhapsodyTracksActivity)getActivity()).setParallaxHeader(mAlbum);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a track row, so onBindViewHolder only has to handle VIEW_TYPE_TRACK.
        return VIEW_TYPE_TRACK;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int type = holder.getItemViewType();
        if (type == VIEW_TYPE_TRACK) {
            EmbeddedBaseFragment.TrackViewHolder itemHolder = (EmbeddedBaseFragment.TrackViewHolder)holder;

            // With an empty list the number shown is position + 1; otherwise it is the track's
            // trackIndex as sent by the server.
            if (mDataList.size() == 0) { // delete case
                itemHolder.trackNumber.setText(String.valueOf(position + 1));
            }
            else {
                itemHolder.trackNumber.setText(String.valueOf(mDataList.get(position).trackIndex));
            }
            itemHolder.title.setText(mDataList.get(position).name);
            itemHolder.artist.setText(mDataList.get(position).displayArtistName);
            // playbackSeconds is scaled to milliseconds for the formatter, e.g. 215 seconds
            // becomes 215000; the next line sets the localized form as the content description.
            itemHolder.duration.setText(DeviceUtils.formatDuration((long) (mDataList.get(position).playbackSeconds * 1000)));
            itemHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(), (long) (mDataList.get(position).playbackSeconds * 1000)));
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            // The row position is stored in the tag and parsed back into mSelectedPosition when
            // the button is clicked.
            itemHolder.overflowButton.setTag(position);
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    RhapsodyPopupWindow popupWindow = new RhapsodyPopupWindow(getActivity(), RhapsodyLibraryArtistAlbumTracksFragment.this, v);
                    popupWindow.createPopupWindow(TYPE_POPUP_LIBRARY);
                }
            });
        }
    }

    @Override
    public void play() {
        // The placeholder left after removing every track is a blank RhapsodyTrack, so all play
        // actions are skipped.
        if (mDeleteAll) return;
        RhapsodyPlayer.playTracks(this, mDataList, mAlbum, mSelectedPosition);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The selection is stored before the guard, so it updates even when nothing plays;
        // otherwise the whole list is handed over with the tapped row as the start position.
        mSelectedPosition = position;
        if (mDeleteAll) return;

        RhapsodyPlayer.playTracks(this, mDataList, mAlbum, mSelectedPosition);
    }

    @Override
    public void playAppend() {
        if (mDeleteAll) return;
        // Queues only the selected track; playAppend and playInsert differ only in the boolean
        // passed to appendTrack.
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition), mAlbum, true);
    }

    @Override
    public void playInsert() {
        if (mDeleteAll) return;
        RhapsodyPlayer.appendTrack(this, mDataList.get(mSelectedPosition), mAlbum, false);
    }

    @Override
    public void addLibrary() {

    }

    @Override
    public void addPlaylist() {

    }

    @Override
    public void removeLibrary() {
        final Context context = getActivity();
        // Captured so the callback removes the track that was sent, even if the selection changes
        // before the reply.
        final RhapsodyTrack removedTrack = mDataList.get(mSelectedPosition);

        new RhapsodyRequest.Builder(context, new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                mDataList.remove(removedTrack);
                refreshDataList();

                RhapsodyMessage.showMessage(context, RhapsodyMessage.MessageType.RemoveTrackToLibrarySuccess);

                // When the list empties, a blank RhapsodyTrack is put back and mDeleteAll is set,
                // which turns off play, onItemClick, playAppend and playInsert.
                if (mDataList.size() <= 0) { // delete all
                    mDataList.add(new RhapsodyTrack());
                    mDeleteAll = true;
                }
            }
        })
                .setApi("library", "removeTrackFromLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("trackId", mDataList.get(mSelectedPosition).trackId)
                .send();
    }

    @Override
    public void removePlaylist() {

    }

    @Override
    public void requestNextPage() {
        // Each reply's "tracks" array is appended to the list already shown, then the adapter is
        // refreshed.
        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                    @Override
                    public void onSuccess(String response) {
                        mDataList.addAll(new OnlineListDataReader(RhapsodyTrack.class, "tracks").readList(response));
                        refreshDataList();
                    }
                })
                .setApi("library", "getTracksForAlbumInLibrary")
                .setAccount(mRhapsodyDB)
                .setRange(mCurrentIndex, mCurrentIndex + 30)
                .addParameter("albumId", mAlbum.albumId)
                .send();

        // Advanced when the request is sent, so starting from 0 the first call asks for 0 to 30
        // and leaves 30 for the next page.
        mCurrentIndex += 30;
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        // This fragment plays straight from mDataList, so it keeps no separate track list: this
        // returns null and setTrackList ignores its argument.
        return null;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
    }
}
