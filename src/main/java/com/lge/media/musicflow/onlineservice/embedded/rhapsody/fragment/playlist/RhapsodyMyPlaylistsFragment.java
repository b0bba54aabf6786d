/*
 * Lists the playlists in the user's library. onCreate sends one request, and on success it
 * replaces mDataList and hands the same list to mPlaylistsInfo. A row's overflow button stores its
 * position in mSelectedPosition and opens a playlist popup; of the RhapsodyCommon actions, only
 * removePlaylist does any work here, and it removes the playlist from both lists once the service
 * confirms. A row click opens RhapsodyMySelectedPlaylistFragment for that playlist.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyCommon;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayList;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyTrack;

import java.util.ArrayList;

public class RhapsodyMyPlaylistsFragment extends RhapsodyItemFragment<RhapsodyPlayList> implements RhapsodyCommon {
    public static final String TAG = "RhapsodyMyPlaylistsFragment";

    /**
     * Needs no arguments; the account comes from mRhapsodyDB in onCreate.
     */
    public static RhapsodyMyPlaylistsFragment newInstance() {
        return new RhapsodyMyPlaylistsFragment();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder content = (EmbeddedBaseFragment.ItemViewHolder) holder;
            content.title.setText(mDataList.get(position).name);
            content.subtitle.setVisibility(View.GONE);
            content.duration.setVisibility(View.GONE);
            content.overflowButton.setVisibility(View.VISIBLE);
            content.overflowButton.setContentDescription(getString(R.string.label_option, mDataList.get(position).name));
            // The position is stored on the button so the click handler can set mSelectedPosition,
            // which the popup's actions, such as removePlaylist, read later.
            content.overflowButton.setTag(position);
            content.overflowButton.setFocusable(false);
            content.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    (new RhapsodyPopupWindow(getActivity(), RhapsodyMyPlaylistsFragment.this, v)).createPopupWindow(TYPE_POPUP_PLAYLIST_ALBUM);
                }
            });
            // Playlists get no cover url here; a null url is passed.
            loadCoverArt(getActivity(), content.cover, null);
        } else if (holder.getItemViewType() == VIEW_TYPE_SEPARATOR) {
            EmbeddedBaseFragment.CategoryViewHolder category = (EmbeddedBaseFragment.CategoryViewHolder) holder;
            // Separator rows show the name of their entry as a category label.
            category.category.setText(mDataList.get(position).name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String resultMessage) {
                // The reply holds the whole library, so the old rows are dropped first.
                mDataList.clear();
                OnlineListDataReader<RhapsodyPlayList> reader = new OnlineListDataReader<>(RhapsodyPlayList.class, "playlists");
                // The cast assumes readList returns an ArrayList.
                ArrayList<RhapsodyPlayList> playList = (ArrayList<RhapsodyPlayList>) reader.readList(resultMessage);
                mDataList.addAll(playList);
                // The same list object is shared, so removePlaylist has to remove from both this
                // list and mDataList.
                mPlaylistsInfo.setPlaylists(playList);
                refreshDataList();
            }
        })
                .setApi("library", "getAllPlaylistsInLibrary")
                .setAccount(mRhapsodyDB);
        request.send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // The selected playlist object is passed in, and the new fragment reads its playlistId to
        // load tracks.
        Fragment newFragment = RhapsodyMySelectedPlaylistFragment.newInstance(mDataList.get(position));
        fragmentManager.beginTransaction()
                .replace(R.id.container, newFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }


    @Override
    public ArrayList<RhapsodyTrack> getTrackList() {
        return null;
    }

    @Override
    public void play() {

    }

    @Override
    public void playAppend() {

    }

    @Override
    public void playInsert() {

    }

    @Override
    public void addLibrary() {

    }

    @Override
    public void removeLibrary() {

    }

    @Override
    public void addPlaylist() {

    }

    /**
     * The playlist is read from mSelectedPosition when the request is built, and that same playlist
     * is removed on success.
     */
    @Override
    public void removePlaylist() {
        final Context context = getActivity();
        final RhapsodyPlayList selected = mDataList.get(mSelectedPosition);

        RhapsodyRequest.Builder request = new RhapsodyRequest.Builder(context, new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String resultMessage) {
                // Removal is by object, so the right entry goes even if positions changed while
                // the request was pending.
                mDataList.remove(selected);
                mPlaylistsInfo.getPlaylists().remove(selected);
                refreshDataList();
                // The message is shown after the list is refreshed.
                RhapsodyMessage.showMessage(context, RhapsodyMessage.MessageType.RemovedAlbumToPlaylist);
            }
        })
                .setApi("library", "removePlaylistFromLibrary")
                .setAccount(mRhapsodyDB)
                .addParameter("playlistId", selected.playlistId);

        request.send();

    }

    @Override
    public void setTrackList(ArrayList<RhapsodyTrack> trackList) {
    }

}
