/*
 * Shows the albums in the user's Rhapsody library as a paged list and acts on the album picked
 * from a row's overflow popup. Pages of 30 albums are requested through RhapsodyRequest, read from
 * the "albums" field of each response and appended to mDataList, with the first page asked for in
 * onCreate. Tapping a row opens RhapsodyTracksActivity for that album with a shared cover
 * transition. The overflow button stores its row in mSelectedPosition, which play, playAppend,
 * playInsert and removeLibrary then read. The play actions use mTrackList, which is filled only
 * through setTrackList, and an album can also be dropped on resume when the static flag set by
 * setDeleteCurrentAlbum is on.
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
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyLibraryAlbumsFragment
        extends RhapsodyItemFragment<RhapsodyAlbum>
        implements RhapsodyCommon, RhapsodyItemFragment.PagedItemList {
    public static final String TAG = RhapsodyLibraryAlbumsFragment.class.getSimpleName();

    private RelativeLayout mLayoutView;


    /**
     * Static, so one value is shared by every instance of this fragment; setDeleteCurrentAlbum
     * sets it and onResume consumes and clears it.
     */
    @Deprecated
    private static boolean mbDeleteAlbum = false;

    /**
     * Tracks of the selected album for the play actions; setTrackList replaces it as a whole, and
     * the play methods do nothing while it is null or empty.
     */
    private ArrayList<RhapsodyTrack> mTrackList = new ArrayList<>();

    public RhapsodyLibraryAlbumsFragment() { }

    public static RhapsodyLibraryAlbumsFragment newInstance() {
        return new RhapsodyLibraryAlbumsFragment();
    }

    @Deprecated
    public static void setDeleteCurrentAlbum(boolean deleteAlbum) {
        mbDeleteAlbum = deleteAlbum;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the first page load from the current mCurrentIndex; the reply arrives
        // asynchronously and the listener in requestNextPage appends it.
        requestNextPage();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int type = holder.getItemViewType();
        if (type == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

            itemHolder.title.setText(mDataList.get(position).name);
            itemHolder.subtitle.setText(mDataList.get(position).primaryArtistDisplayName);
            itemHolder.duration.setVisibility(View.GONE);
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            // The row position travels in the button's tag and is parsed back in the click
            // listener below.
            itemHolder.overflowButton.setTag(position);
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is recorded before the popup opens; the popup is given this
                    // fragment, and play, playAppend, playInsert and removeLibrary read
                    // mSelectedPosition to find the album.
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    RhapsodyPopupWindow popupWindow = new RhapsodyPopupWindow(getActivity(), RhapsodyLibraryAlbumsFragment.this, v);
                    popupWindow.createPopupWindow(TYPE_POPUP_LIBRARY);
                }
            });

            if (mDataList.size() > position && mDataList.get(position) != null) {

                // Uses the album's 162x162 art URL; the else branch calls loadCoverArt with a null
                // URL instead.
                loadCoverArtSmall(getActivity(), itemHolder.cover, mDataList.get(position).albumArt162x162Url);
            }
            else {
                loadCoverArt(getActivity(), itemHolder.cover, null);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        mSelectedPosition = position;
        Intent tracksIntent = new Intent(getActivity(), RhapsodyTracksActivity.class);
        // The whole album object goes into the intent, together with this list's title under
        // "type".
        tracksIntent.putExtra("rhapsody_album", mDataList.get(position));
        tracksIntent.putExtra("type", getTitle());

        View coverView = view.findViewById(R.id.list_item_cover_art);
        // The cover view is paired with this name for the shared element animation, so the opened
        // screen must use the same transition name for its header image to animate.
        String transitionNameNew   = "transition:header:image";

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                new Pair<View, String>(coverView, transitionNameNew));
        Bundle bundle = options.toBundle();
        startActivityForResultCompat(tracksIntent, 0, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the flag set and the list not empty, the album at mSelectedPosition (the row last
        // tapped or opened from the popup) is removed locally; no server request is made here.
        if (mbDeleteAlbum && mDataList.size() != 0) {
            mDataList.remove(mDataList.get(mSelectedPosition)); // TODO : 현재 클릭한 data 정보 이용해서 지우기
            // Cleared straight away so a later resume does not remove another album.
            mbDeleteAlbum = false;
            mRecyclerAdapter.notifyDataSetChanged();
            if (mDataList.size() <= 0) {
                RhapsodyMessage.showTextToListView(this, RhapsodyMessage.MessageType.DataDoesNotExist, mLayoutView);
            }
        }
    }

    @Override
    public void play() {
        // Nothing is played until setTrackList has supplied tracks; the album at mSelectedPosition
        // is passed along with them.
        if (mTrackList == null || mTrackList.isEmpty()) return;

        RhapsodyPlayer.playTracks(this, mTrackList,  mDataList.get(mSelectedPosition), 0);
    }

    @Override
    public void playAppend() {
        if (mTrackList == null || mTrackList.isEmpty()) return;

        // Same guard as play; playAppend and playInsert differ only in the boolean passed to
        // appendTracks.
        RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), true);
    }

    @Override
    public void playInsert() {
        if (mTrackList == null || mTrackList.isEmpty()) return;

        RhapsodyPlayer.appendTracks(this, mTrackList, mDataList.get(mSelectedPosition), false);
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
        // Captured before the request so the success callback removes this exact album even if
        // mSelectedPosition changes while the request is in flight.
        final RhapsodyAlbum album = mDataList.get(mSelectedPosition);

        new RhapsodyRequest.Builder(context, new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                // The list only changes after the server reports success. The album is the one
                // captured when the request was sent.
                mDataList.remove(album);
                // The server list shrank by one, so the next page starts one earlier.
                mCurrentIndex--;
                refreshDataList();

                RhapsodyMessage.showMessage(context, RhapsodyMessage.MessageType.RemoveAlbumToLibrarySuccess);
            }
        })
                .setApi("library", "removeAlbumFromLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("albumId", album.albumId)
                .send();
    }

    @Override
    public void removePlaylist() {

    }

    @Override
    public void requestNextPage() {
        // The listener adds each parsed page to what is already listed, so pages accumulate in the
        // order their replies arrive.
        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                    @Override
                    public void onSuccess(String response) {
                        mDataList.addAll(new OnlineListDataReader(RhapsodyAlbum.class, "albums").readList(response));
                        refreshDataList();
                    }
                })
                .setApi("library", "getAlbumsInLibrary")
                .setAccount(mRhapsodyDB)
                .setRange(mCurrentIndex, mCurrentIndex + 30)
                .send();

        // Advanced when the request is sent, not when it returns. Starting from 0, the first call
        // asks for 0 to 30 and leaves 30, so the next asks for 30 to 60. A later removeLibrary
        // success then takes 60 to 59.
        mCurrentIndex += 30;
    }

    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return mTrackList;
    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
        // Keeps the given list reference as is; a null value is tolerated by the guards in the
        // play methods.
        mTrackList = trackList;
    }
}
