/*
 * Lists Deezer radio channels grouped by category and starts a chosen radio on the selected
 * speaker. Its responses go through one of two stages chosen by mRequestType. In the RADIO stage,
 * the "data" array is flattened into headers and radios. A tap switches to the TRACKS stage and
 * fetches that radio's tracks. If no speaker is selected, it first shows the speaker picker, and
 * onRouteSelected resumes the fetch. Once tracks arrive, a play request for the first track goes
 * to the speaker. When the speaker's play response succeeds, updateData shows the player and sends
 * a streaming URL for every track as the playlist.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.radios;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerRadio;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerTrackItem;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListResponse;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import io.mikael.urlbuilder.UrlBuilder;

public class DeezerRadiosFragment extends DeezerItemFragment<DeezerRadio> {
    private static final String KEY_URL = "url";
    /**
     * The streaming playlist sent to the speaker: one entry per fetched track, each with its own
     * streaming URL.
     */
    private ArrayList<OnlinePlaylist> mStreamingUrlList = new ArrayList<>();
    private ArrayList<DeezerTrackItem> mTrackList = new ArrayList<>();
    /**
     * Chooses how onComplete parses a response. It starts at RADIO, and after the first tap
     * onItemClick sets it to TRACKS, so later responses are read as track lists.
     */
    private RequestType mRequestType = RequestType.RADIO;
    /**
     * Positions in mDataList that are category headers. getItemViewType reads it.
     */
    private TreeSet mSeparatorsSet = new TreeSet();
    /**
     * Index in mDataList of the tapped radio, whose id goes into every streaming URL.
     */
    private int mSelectedPosition = 0;

    private enum RequestType {
        RADIO,
        TRACKS,
        TRACK
    }

    public static DeezerRadiosFragment newInstance(String url) {
        DeezerRadiosFragment deezerRadiosFragment = new DeezerRadiosFragment();
        Bundle bundle = new Bundle();
        // The "url" key is the same as KEY_URL, which onCreate reads back.
        bundle.putString("url", url);
        deezerRadiosFragment.setArguments(bundle);
        return deezerRadiosFragment;
    }

    /**
     * Flattens the categories: each category becomes a header row (id and title only), followed by
     * its radios. Two categories with 2 and 1 radios give [C1, r, r, C2, r], with separators {0,
     * 3}.
     */
    private void radioSearchComplete(List<DeezerRadio> list) {
        this.mDataList.clear();
        for (int i = 0; i < list.size(); i++) {
            DeezerRadio deezerRadio = new DeezerRadio();
            deezerRadio.setId(list.get(i).getId());
            deezerRadio.title = list.get(i).title;
            this.mDataList.add(deezerRadio);
            this.mSeparatorsSet.add(Integer.valueOf(this.mDataList.size() - 1));
            for (int j = 0; j < list.get(i).radios.size(); j++) {
                this.mDataList.add(list.get(i).radios.get(j));
            }
        }
    }

    private void trackSearchComplete(List<DeezerTrackItem> list) {
        this.mTrackList.clear();
        this.mTrackList.addAll(list);
        // The play request is sent on the main thread. It is skipped when no speaker is selected
        // or the radio returned no tracks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                InetSocketAddress selectedRouteSocketAddress = DeezerRadiosFragment.this.getSelectedRouteSocketAddress();
                if (selectedRouteSocketAddress != null && !DeezerRadiosFragment.this.mTrackList.isEmpty()) {
                    writeToSocket(selectedRouteSocketAddress, new ContentsProviderPlayRequest(0, UrlBuilder.fromString("https://api.deezer.com/streaming_url.php").addParameter("access_token", DeezerRadiosFragment.this.getAccessToken()).addParameter("radio_id", String.valueOf(DeezerRadiosFragment.this.mDataList.get(DeezerRadiosFragment.this.mSelectedPosition).getId())).addParameter("track_id", String.valueOf(DeezerRadiosFragment.this.mTrackList.get(0).getId())).toString(), DeezerRadiosFragment.this.mSelectedPosition, 1));
                }
            }
        });
    }

    public int getItemViewType(int position) {
        return this.mSeparatorsSet.contains(Integer.valueOf(position)) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }

    /**
     * Builds the now-playing item from the first track. It relies on mTrackList having at least
     * one entry, since get(0) throws on an empty list. A missing album gives an empty cover URI,
     * and a missing artist gives a null name.
     */
    public AudioItem getTrack() {
        String artistName = null;
        String thumbnailUrl = this.mTrackList.get(0).album != null ? this.mTrackList.get(0).album.getThumbnailUrl() : null;
        if (this.mTrackList.get(0).artist != null) {
            artistName = this.mTrackList.get(0).artist.name;
        }
        return new com.lge.media.musicflow.library.item.AudioItem(this.mTrackList.get(0).title, "", Uri.parse(thumbnailUrl == null ? "" : thumbnailUrl), artistName, 0L, null, this.mTrackList.get(0).getId());
    }

    public String makeRadioURL(int position) {
        // The radio id always comes from mSelectedPosition in mDataList, and position picks the
        // track. With mSelectedPosition 2 and position 3, radio_id is the id of mDataList[2] and
        // track_id is the id of mTrackList[3].
        return UrlBuilder.fromString("https://api.deezer.com/streaming_url.php").addParameter("access_token", getAccessToken()).addParameter("radio_id", String.valueOf(this.mDataList.get(this.mSelectedPosition).getId())).addParameter("track_id", String.valueOf(this.mTrackList.get(position).getId())).toString();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String title = this.mDataList.get(position).title;
        if (viewHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemViewHolder = (EmbeddedBaseFragment.ItemViewHolder) viewHolder;
            itemViewHolder.title.setText(title);
            itemViewHolder.duration.setVisibility(View.GONE);
            itemViewHolder.subtitle.setVisibility(View.GONE);
            loadCoverArt(getActivity(), itemViewHolder.cover, this.mDataList.get(position).getThumbnailUrl());
            return;
        }
        ((EmbeddedBaseFragment.CategoryViewHolder) viewHolder).category.setText(title);
    }

    public void onComplete(String response) {
        super.onComplete(response);
        if (this.mRequestType == RequestType.RADIO) {
            radioSearchComplete(new OnlineListDataReader(DeezerRadio.class, "data").readList(response));
        } else if (this.mRequestType == RequestType.TRACKS) {
            trackSearchComplete(new OnlineListDataReader(DeezerTrackItem.class, "data").readList(response));
        }
        // Runs after either stage: it refreshes the list, hides the progress bar and updates the
        // empty view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                DeezerRadiosFragment.this.mRecyclerAdapter.notifyDataSetChanged();
                DeezerRadiosFragment.this.setProgressBarVisibility(false);
                DeezerRadiosFragment.this.setEmptyView();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }
        passURL(getArguments().getString(KEY_URL));
    }

    public void onItemClick(View view, int position, long id) {
        this.mRequestType = RequestType.TRACKS;
        this.mSelectedPosition = position;
        this.mStreamingUrlList.clear();
        // With a speaker already selected, it fetches the radio's tracks at once. Otherwise it
        // flags the dialog and waits for onRouteSelected.
        if (getSelectedRouteSocketAddress() != null) {
            passURL(UrlBuilder.fromString("https://api.deezer.com").withPath("/radio/" + this.mDataList.get(position).getId() + "/tracks").addParameter("access_token", getAccessToken()).addParameter("output", "json").toString());
        } else {
            this.mIsSendToSpeakerDialogExecuted = true;
            GroupRouteDialog.newInstance(1).show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
        }
    }

    public void onRouteSelected(MusicFlowRoute musicFlowRoute) {
        // Fetches the tracks only when this fragment opened the speaker dialog and a route is now
        // selected. The flag is reset in every case, so a later route change does not start
        // playback.
        if (this.mIsSendToSpeakerDialogExecuted && getSelectedRouteSocketAddress() != null) {
            passURL(UrlBuilder.fromString("https://api.deezer.com").withPath("/radio/" + this.mDataList.get(this.mSelectedPosition).getId() + "/tracks").addParameter("access_token", getAccessToken()).addParameter("output", "json").toString());
        }
        this.mIsSendToSpeakerDialogExecuted = false;
    }

    public void onStart() {
        super.onStart();
        // Listens for route events only between onStart and onStop. The listener is removed in
        // onStop.
        MediaRouteService.addRouteListener(this);
    }

    public void onStop() {
        super.onStop();
        MediaRouteService.removeRouteListener(this);
    }

    public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress inetSocketAddress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // On a successful play response, it updates the player view from the first track,
                // rebuilds the streaming playlist from all tracks and sends it to the same speaker
                // address that answered. Playlist-add responses need no action.
                if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                    if (multiroomResponse.isResultOk()) {
                        DeezerRadiosFragment.this.mActivityReference.get().setCPView(DeezerRadiosFragment.this.getTrack(), true);
                        DeezerRadiosFragment.this.mActivityReference.get().showSlidingUpPane();
                        DeezerRadiosFragment.this.mStreamingUrlList.clear();
                        String artistName;
                        for (int i = 0; i < DeezerRadiosFragment.this.mTrackList.size(); i++) {
                            artistName = "";
                            if (DeezerRadiosFragment.this.mTrackList.get(i).artist != null) {
                                artistName = DeezerRadiosFragment.this.mTrackList.get(i).artist.name;
                            }
                            String thumbnailUrl = DeezerRadiosFragment.this.mTrackList.get(i).album != null ? DeezerRadiosFragment.this.mTrackList.get(i).album.getThumbnailUrl() : "";
                            DeezerRadiosFragment.this.mStreamingUrlList.add(new OnlinePlaylist(DeezerRadiosFragment.this.mTrackList.get(i).title, artistName, DeezerRadiosFragment.this.makeRadioURL(i), thumbnailUrl, true, 1));
                        }
                        writeToSocket(inetSocketAddress, new ContentsProviderAddPlayListRequest(DeezerRadiosFragment.this.mStreamingUrlList));
                    }
                } else if (multiroomResponse instanceof ContentsProviderAddPlayListResponse) {
                }
            }
        });
    }
}
