/*
 * Shows a Deezer artist page as one recycler list: a play-radio row, the artist's top tracks and
 * the artist's albums. onCreate sends one batch request, onComplete parses it, and later album
 * pages are appended by following the "next" link. mDataList, mSeparatorsSet and mTrackList share
 * one row layout, so row positions, header positions and the track index passed to playback must
 * stay aligned. mRequestType switches onComplete between list parsing and the radio flow: tapping
 * row 0 (or picking a speaker first) fetches the artist radio, sends its first track to the
 * selected speaker, and on an OK play response queues every radio track there. Row overflow menus
 * drive playback, queueing, favourites and playlists through DeezerProcessLibrary, and the outcome
 * comes back in onRequestResult.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.artists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerAlbum;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerArtist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerItems;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerPlaylist;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerTrackItem;
import com.lge.media.musicflow.onlineservice.embedded.deezer.playlists.DeezerPlaylistsDialog;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import io.mikael.urlbuilder.UrlBuilder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeezerArtistTracksFragment extends DeezerItemFragment<DeezerItems> implements Responsable {
    /**
     * Artist from the fragment arguments, set in onCreate; every request URL and the row subtitles
     * read it, so it must be set before any of them run.
     */
    private DeezerArtist mArtist = null;
    private static final String KEY_ARTIST = "key_artist";
    /**
     * Raw set of row positions drawn as headers. It holds the "Top tracks" and "Albums" header
     * positions but not row 0, which is the tappable radio row even though it is also a
     * DeezerTrackItem.
     */
    private TreeSet mSeparatorsSet = new TreeSet();
    /**
     * Playable copy of the top tracks in row order, filled once from getTrackList. Its index is
     * the row position minus 2, because rows 0 and 1 are the radio row and the top-tracks header.
     */
    private List<AudioItem> mTrackList = new ArrayList<AudioItem>();
    /**
     * Tracks returned by the artist radio request; cleared on each radio tap. The first entry is
     * started on the speaker, and all entries are queued after the play response.
     */
    private List<DeezerTrackItem> mRadioTrackList = new ArrayList<DeezerTrackItem>();
    /**
     * Rebuilt from mRadioTrackList on each OK play response and sent to the speaker as its
     * playlist.
     */
    private ArrayList<OnlinePlaylist> mStreamingUrlList = new ArrayList<OnlinePlaylist>();
    /**
     * Last DeezerProcessLibrary action sent; onRequestResult picks its toast from this, so it must
     * be set before handle() is called.
     */
    private int mLibraryAction = 0;
    /**
     * Index into the favourite playlists for the pending add; 0 is used for the loved-tracks
     * playlist, both by the menu action and by onActivityResult.
     */
    private int mPlaylistPosition = 0;
    /**
     * Which response the next onComplete call expects. It is set to RADIO just before the radio
     * URL is passed and reset to TRACK once that response is handled, so list and paging responses
     * go through the list branch.
     */
    private enum RequestType {RADIO, TRACK};
    private RequestType mRequestType = RequestType.TRACK;

    /**
     * Stores the artist as a Serializable argument so it is kept with the fragment and read back
     * in onCreate.
     */
    public static DeezerArtistTracksFragment newInstance(DeezerArtist artist) {
        DeezerArtistTracksFragment fragment = new DeezerArtistTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ARTIST, artist);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one batch entry: a GET on "artist/<id>/<path>"; for example, id 27 and "top" give
     * "artist/27/top". On JSONException the stack trace is printed and the object is returned with
     * whatever was already put.
     */
    private JSONObject getRequest(String path) {
        JSONObject json = new JSONObject();
        try {
            json.put("request_method", "get");
            json.put("relative_url", "artist/" + mArtist.getId() + "/" + path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The entry order is a contract with onComplete, which treats batch result 0 as top tracks and
     * result 1 as albums; swapping them would put albums under the track headers.
     */
    public String makeURL() {
        JSONArray array = new JSONArray();
        array.put(getRequest("top"));
        array.put(getRequest("albums"));
        return makeBatchURL(array);
    }

    /**
     * Streaming URL for the track at this mDataList row position (not an mTrackList index), so the
     * position must point at a DeezerTrackItem.
     */
    public String makeTrackURL(int position) {
        UrlBuilder url = UrlBuilder.fromString("https://api.deezer.com/streaming_url.php")
                .addParameter("access_token", getAccessToken())
                .addParameter("track_id", String.valueOf(mDataList.get(position).getId()))
                ;
        return url.toString();
    }

    /**
     * Same streaming endpoint for a radio track: position indexes mRadioTrackList, and the artist
     * id is added as artist_id.
     */
    public String makeRadioURL(int position) {
        UrlBuilder url = UrlBuilder.fromString("https://api.deezer.com/streaming_url.php")
                .addParameter("access_token", getAccessToken())
                .addParameter("artist_id", String.valueOf(mArtist.getId()))
                .addParameter("track_id", String.valueOf(mRadioTrackList.get(position).getId()))
                ;
        return url.toString();
    }

    /**
     * The artist is read before passURL because makeURL needs its id. The progress bar is shown
     * only when mProgressBarRequested is 0. The batch reply then reaches onComplete with
     * mRequestType still TRACK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArtist = (DeezerArtist) getArguments().getSerializable(KEY_ARTIST);
        if (mProgressBarRequested == 0)
            setProgressBarVisibility(true);
        passURL(makeURL());
    }

    /**
     * Casts the host to DeezerTracksActivity to hand it the artist for the header; any other host
     * throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DeezerTracksActivity)getActivity()).setParallaxHeader(mArtist);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(mArtist.name);
    }

    /**
     * Views may only be touched on the main thread, so the refresh is posted to the main looper.
     * mTrackList is filled only while empty, so it reflects the first parse; later album pages add
     * no tracks anyway.
     */
    private void dataSearchComplete() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRecyclerAdapter.notifyDataSetChanged();
                setProgressBarVisibility(false);
                setEmptyView();
                if(mTrackList.isEmpty()) {
                    mTrackList.addAll(getTrackList());
                }
            }
        });
    }

    /**
     * Appends the radio tracks on the calling thread, then refreshes the list on the main thread.
     * With tracks and a selected speaker, a play request for track 0 is written to the speaker.
     * With tracks but no speaker, nothing is sent. With no tracks, a "radio not available" toast
     * is shown.
     */
    private void radioTrackSearchComplete(List<DeezerTrackItem> playlist) {
        mRadioTrackList.addAll(playlist);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRecyclerAdapter.notifyDataSetChanged();
                setProgressBarVisibility(false);
                setEmptyView();

                if(!mRadioTrackList.isEmpty()){
                    InetSocketAddress address = getSelectedRouteSocketAddress();
                    if (address != null) {
                        // start the radio on the selected speaker with its first track
                        String playUrl = UrlBuilder.fromString("https://api.deezer.com/streaming_url.php")
                                .addParameter("access_token", getAccessToken())
                                .addParameter("artist_id", String.valueOf(mArtist.getId()))
                                .addParameter("track_id", String.valueOf(mRadioTrackList.get(0).getId()))
                                .toString();
                        writeToSocket(address, new ContentsProviderPlayRequest(0, playUrl ,  mSelectedPosition, 1));

                    }
                }
                else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.radio_not_available, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * The base class handles the response first. For TRACK, a null mNextURL means this is the
     * batch reply; otherwise it is a further album page fetched from the stored "next" link.
     */
    @Override
    public void onComplete(String json) {
        super.onComplete(json);

        if (mRequestType == RequestType.TRACK) {
            JSONArray batchResult;
            if (mNextURL == null) {
                try {
                    JSONObject object = new JSONObject(json);
                    batchResult = object.getJSONArray("batch_result");
                    if (batchResult != null) {
                        mDataList.clear();
                        // Batch result 0 is the top tracks and result 1 the albums, as set by
                        // makeURL. With 3 top tracks and 2 albums, the rows become 0 radio, 1 "Top
                        // tracks" header, 2–4 tracks, 5 "Albums" header and 6–7 albums, and
                        // mSeparatorsSet gets {1, 5}.
                        for (int i = 0; i < batchResult.length(); i++) {
                            JSONObject result = batchResult.getJSONObject(i);
                            if (i == 1) { // album list
                                List<DeezerAlbum> list = (new OnlineListDataReader<DeezerAlbum>(DeezerAlbum.class, "data")).readList(result.toString());
                                DeezerAlbum separator = new DeezerAlbum();
                                separator.title = getString(R.string.albums);
                                mDataList.add(separator);
                                mSeparatorsSet.add(mDataList.size() - 1);
                                for (DeezerAlbum album : list) {
                                    mDataList.add(album);
                                }
                                try {
                                    // Only the album reply carries the paging link. A missing
                                    // "next" makes getString throw, which leaves mNextURL null and
                                    // ends paging.
                                    mNextURL = new JSONObject(result.toString()).getString("next");
                                } catch (Exception e) {
                                    mNextURL = null;
                                }
                            } else if (i == 0) { // track list
                                // The radio row is a DeezerTrackItem holding only a title and is
                                // kept out of mSeparatorsSet, so it is bound as an item at
                                // position 0.
                                DeezerTrackItem separator = new DeezerTrackItem();
                                separator.title = getString(R.string.play_radio);
                                mDataList.add(separator);

                                List<DeezerTrackItem> list = (new OnlineListDataReader<DeezerTrackItem>(DeezerTrackItem.class, "data")).readList(result.toString());
                                separator = new DeezerTrackItem();
                                separator.title = getString(R.string.top_tracks);
                                mDataList.add(separator);
                                mSeparatorsSet.add(mDataList.size() - 1);
                                for (DeezerTrackItem track : list) {
                                    mDataList.add(track);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is printed, the rows added so far stay, and
                    // dataSearchComplete still runs.
                    e.printStackTrace();
                }
            } else {
                // Paging reply: albums are appended after the existing rows with no new header,
                // and mNextURL is replaced so the next page, or none, follows.
                List<DeezerAlbum> list = (new OnlineListDataReader<DeezerAlbum>(DeezerAlbum.class, "data")).readList(json);
                mDataList.addAll(list);

                try {
                    mNextURL = new JSONObject((json)).getString("next");
                } catch (Exception e) {
                    mNextURL = null;
                }
            }
            dataSearchComplete();
        } else if (mRequestType == RequestType.RADIO) {
            // Parses the radio tracks, then restores TRACK so later responses are parsed as lists
            // again.
            radioTrackSearchComplete((new OnlineListDataReader<DeezerTrackItem>(DeezerTrackItem.class, "data")).readList(json));
            mRequestType = RequestType.TRACK;
        }
    }

    /**
     * Row 0 starts the artist radio. With a speaker selected, the radio list is requested now;
     * otherwise the speaker dialog opens, and onRouteSelected sends the same request once a
     * speaker is picked. Album rows open their track page with this artist set, and track rows
     * play from mTrackList.
     */
    @Override
    public void onItemClick(View v, int position, long itemId) {
        if (position == 0) {
            mRadioTrackList.clear();
            if (getSelectedRouteSocketAddress() != null) {
                mRequestType = RequestType.RADIO;
                String radioUrl = UrlBuilder.fromString("https://api.deezer.com").withPath("/artist/" + mArtist.getId() + "/radio")
                            .addParameter("access_token", getAccessToken())
                            .addParameter("output", "json")
                           .toString();
                passURL(radioUrl);
            } else {
                // Marks that the radio request waits for the dialog's speaker choice;
                // onRouteSelected reads this flag and clears it.
                mIsSendToSpeakerDialogExecuted = true;
                GroupRouteDialog.newInstance(1).show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
            }
        } else {
            if (mDataList.get(position) instanceof DeezerAlbum) {
                DeezerAlbum album = (DeezerAlbum) mDataList.get(position);
                album.artist = mArtist;
                startTracksActivity(v, album, false);
            } else if (mDataList.get(position) instanceof DeezerTrackItem) {
                mSelectedPosition = position;

                DeezerTrackItem track = (DeezerTrackItem) mDataList.get(mSelectedPosition);
                // A track plays if it is readable or has an alternative. position - 2 maps the row
                // to mTrackList (row 2 → 0, row 4 → 2), which holds because mTrackList keeps every
                // top track, playable or not, in row order.
                if(track.readable || track.alternative != null) {
                    ((MediaBaseActivity)getActivity()).playTrack(mTrackList, position - 2);
                }
                else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are looked up by position, so the set must match the current mDataList
        // positions.
        return mSeparatorsSet.contains(position) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Colours, subtitle and overflow visibility are reset on every bind, because a recycled
        // holder keeps the state of the row it showed last.
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

            itemHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.track_title_text));
            itemHolder.duration.setVisibility(View.GONE);
            itemHolder.subtitle.setVisibility(View.VISIBLE);
            itemHolder.subtitle.setText(mArtist.name);
            itemHolder.subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.track_artist_text));
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            // The row position rides in the button's tag and is read back on click into
            // mSelectedPosition, which createPopupWindow and its actions use to find the row.
            itemHolder.overflowButton.setTag(position);
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = Integer.parseInt(v.getTag().toString());
                    createPopupWindow(getActivity(), v);
                }
            });

            if (mDataList.get(position) instanceof DeezerAlbum) {
                DeezerAlbum album = (DeezerAlbum) mDataList.get(position);
                itemHolder.title.setText(album.title);
                itemHolder.subtitle.setText(mArtist.name);
                loadCoverArt(getActivity(), itemHolder.cover, album.getThumbnailUrl());
                itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, album.title));
            } else if (mDataList.get(position) instanceof DeezerTrackItem) {
                DeezerTrackItem track = (DeezerTrackItem) mDataList.get(position);
                itemHolder.title.setText(track.title);

                // Row 0 is the radio row: no subtitle or menu, and the artist's picture in place
                // of an album cover.
                if (position == 0) {
                    itemHolder.subtitle.setVisibility(View.GONE);
                    itemHolder.overflowButton.setVisibility(View.INVISIBLE);
                    loadCoverArt(getActivity(), itemHolder.cover, mArtist.getThumbnailUrl());
                } else {
                    // A track that is neither readable nor has an alternative is greyed and has no
                    // menu; onItemClick shows "not available" for it.
                    if(track.readable == false && track.alternative == null) {
                        itemHolder.title.setTextColor(Color.GRAY);
                        itemHolder.duration.setTextColor(Color.GRAY);
                        itemHolder.subtitle.setTextColor(Color.GRAY);
                        itemHolder.overflowButton.setVisibility(View.INVISIBLE);
                    }
                    else {
                        itemHolder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_title_text));
                        itemHolder.duration.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_duration_text));
                        itemHolder.subtitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.track_artist_text));
                        itemHolder.overflowButton.setVisibility(View.VISIBLE);
                        itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, track.title));
                    }

                    // Non-radio track rows need track.album set here, unlike getTrack, which
                    // checks it for null.
                    loadCoverArt(getActivity(), itemHolder.cover, track.album.getThumbnailUrl());
                }
            }
        } else {
            // Header rows show the title of their placeholder item, for either item type.
            final EmbeddedBaseFragment.CategoryViewHolder categoryViewHolder = (EmbeddedBaseFragment.CategoryViewHolder) holder;
            DeezerItems item = mDataList.get(position);
            if(item instanceof DeezerAlbum) {
                categoryViewHolder.category.setText(((DeezerAlbum) item).title);
            }
            else if(item instanceof DeezerTrackItem) {
                categoryViewHolder.category.setText(((DeezerTrackItem) item).title);
            }
        }
    }

    /**
     * Builds the overflow menu for the row at mSelectedPosition, which must be set first. The
     * listener runs the chosen action later, against whatever mSelectedPosition holds then. Before
     * show(), items are hidden by row type, library state and radio mode.
     */
    public void createPopupWindow(Context context, View view) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.ab_deezer, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                DeezerProcessLibrary process;
                switch (item.getItemId()) {
                    case R.id.play:
                        ((MediaBaseActivity)getActivity()).playTrack(getTrack(mSelectedPosition));
                        return true;
                    case R.id.play_next:
                        MediaBaseActivity.getMediaPlayService().addNext(getTrack(mSelectedPosition));
                        return true;
                    // Album favourites pass 0 in the slot that carries a playlist id for the track
                    // actions, plus the row's id. The action is saved so onRequestResult can pick
                    // its toast.
                    case R.id.add_to_favorite:
                        mLibraryAction = DeezerProcessLibrary.ADD_FAVORITE_ALBUM;
                        process = DeezerProcessLibrary.getInstance(getActivity());
                        process.with(DeezerArtistTracksFragment.this, 0L, mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
                        return true;
                    case R.id.remove_from_favorite:
                        mLibraryAction = DeezerProcessLibrary.REMOVE_FAVORITE_ALBUM;
                        process = DeezerProcessLibrary.getInstance(getActivity());
                        process.with(DeezerArtistTracksFragment.this, 0L, mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
                        return true;
                    case R.id.add_to_tracks_you_love:
                        // Uses playlist 0 of the favourite info, the loved-tracks playlist;
                        // setting mPlaylistPosition to 0 lets the success toast name it.
                        mLibraryAction = DeezerProcessLibrary.ADD_TO_LOVED_TRACKS;
                        mPlaylistPosition = 0;
                        DeezerProcessLibrary.getInstance(getActivity())
                                .with(DeezerArtistTracksFragment.this, DeezerFavoriteInfo.getInstance().getPlaylist().get(0).getId(), mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
                        return true;
                    case R.id.add_to_playlist:
                        // The playlist choice comes back through onActivityResult, via the target
                        // fragment and this request code.
                        DeezerPlaylistsDialog dialog = DeezerPlaylistsDialog.newInstance();
                        dialog.setTargetFragment(DeezerArtistTracksFragment.this, MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE);
                        dialog.show(getActivity().getSupportFragmentManager(), "playlist_dialog");
                        return true;
                    case R.id.album_page:
                        // Opens the album page of the selected track row.
                        startTracksActivity(view, ((DeezerTrackItem)mDataList.get(mSelectedPosition)).album, true);
                        return true;
                    case R.id.add_to_now_playing_list:
                        MediaBaseActivity.getMediaPlayService().addLast(getTrack(mSelectedPosition));
                        return true;
                    default:
                        return false;
                }
            }
        });

        MenuItem addToAlbum = popupMenu.getMenu().findItem(R.id.add_to_favorite);
        MenuItem removeFromAlbum = popupMenu.getMenu().findItem(R.id.remove_from_favorite);
        MenuItem addToTrackYouLove = popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love);


        // Album rows keep only one favourite item: remove when the id matches a library entry
        // marked as a favourite album, add otherwise. All track actions are hidden.
        if(mDataList.get(mSelectedPosition) instanceof DeezerAlbum){
            boolean addAlbumInfo = true;
            if (mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())) {
                int favoriteIndex = mFavoriteInfo.getSelectedPosition();
                DeezerFavoriteInfo.FavoriteData item = mFavoriteInfo.getFavoriteArrayList().get(favoriteIndex);
                if (item.getIsFavoriteAlbum()) {
                    addAlbumInfo = false;
                }
            }
            if (addAlbumInfo) {
                removeFromAlbum.setVisible(false);
            } else {
                addToAlbum.setVisible(false);
            }
            popupMenu.getMenu().findItem(R.id.play).setVisible(false);
            popupMenu.getMenu().findItem(R.id.play_next).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_tracks_you_love).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_playlist).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
            popupMenu.getMenu().findItem(R.id.album_page).setVisible(false);
            popupMenu.getMenu().findItem(R.id.artist_page).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }
        else if(mDataList.get(mSelectedPosition) instanceof DeezerTrackItem) {
            boolean addMusicInfo = true;
            if (mFavoriteInfo.checkLibrary(mDataList.get(mSelectedPosition).getId())) {
                int favoriteIndex = mFavoriteInfo.getSelectedPosition();
                DeezerFavoriteInfo.FavoriteData item = mFavoriteInfo.getFavoriteArrayList().get(favoriteIndex);
                if (item.getIsTracksYouLove()) {
                    addMusicInfo = false;
                }
            }
            if (!addMusicInfo) {
                addToTrackYouLove.setVisible(false);
            }
            popupMenu.getMenu().findItem(R.id.add_to_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_favorite).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_tracks_you_love).setVisible(false);
            popupMenu.getMenu().findItem(R.id.remove_from_playlist).setVisible(false);
            popupMenu.getMenu().findItem(R.id.artist_page).setVisible(false);
        }
        // In radio mode, play, play-next and add-to-now-playing are hidden for either row type.
        if (PlaybackService2.isRadioMode()) {
            popupMenu.getMenu().findItem(R.id.play).setVisible(false);
            popupMenu.getMenu().findItem(R.id.play_next).setVisible(false);
            popupMenu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }
        popupMenu.show();
    }

    /**
     * The row at this position must hold a DeezerTrackItem, or the cast throws. The result feeds
     * menu playback and queueing, and mTrackList through getTrackList.
     */
    public AudioItem getTrack(int position) {
        DeezerTrackItem track = (DeezerTrackItem) mDataList.get(position);
        // An unreadable track with an alternative takes its title, artist, album and duration from
        // the alternative. The content URL is built from the same track.
        if(!track.readable && (track.alternative != null)) {
            track = track.alternative;
        }

        // A missing artist gives an empty name and a missing album an empty art Uri. Duration is
        // seconds scaled to milliseconds, so 215 becomes 215000.
        String artist = (track.artist != null) ? track.artist.name : "";
        String albumArtUrl = (track.album != null) ? track.album.getThumbnailUrl() : null;
        String contentUrl = UrlBuilder.fromString("https://api.deezer.com/streaming_url.php")
                .addParameter("access_token", getAccessToken())
                .addParameter("track_id", String.valueOf(track.getId()))
                .toString();
        return new com.lge.media.musicflow.library.item.AudioItem(track.title, "",
                Uri.parse(albumArtUrl == null ? "" : albumArtUrl), artist, track.duration * 1000L,
                Uri.parse(contentUrl == null ? "" : contentUrl), track.getId());
    }

    /**
     * Item shown in the player view when the radio starts: the first radio track only, with an
     * empty artist, zero duration and no content Uri. mRadioTrackList must not be empty.
     */
    public AudioItem getRadioTrack() {
        String artAlbumUrl = (mRadioTrackList.get(0).album != null) ? mRadioTrackList.get(0).album.getThumbnailUrl() : null;
        return new com.lge.media.musicflow.library.item.AudioItem(mRadioTrackList.get(0).title, "",
                Uri.parse(artAlbumUrl == null ? "" : artAlbumUrl),
                "", 0L,
                null, mRadioTrackList.get(0).getId());
    }

    /**
     * Starts at row 2 to skip the radio row and the "Top tracks" header, both DeezerTrackItems.
     * Album headers and albums are DeezerAlbums, so only the top tracks are taken, in row order.
     */
    public List<AudioItem> getTrackList() {
        List<AudioItem> trackList = new ArrayList<>();
        for (int i = 2; i < mDataList.size(); i++) {
            if (mDataList.get(i) instanceof DeezerTrackItem) {
                trackList.add(getTrack(i));
            }
        }
        return trackList;
    }

    /**
     * Outcome of a library request started by passing this fragment to DeezerProcessLibrary.with;
     * the toast is posted to the main looper.
     */
    @Override
    public void onRequestResult(boolean success) {
        if (success) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The toast depends on the mLibraryAction set by the action that sent the
                    // request. For 0 and 2 the selected row must be a track and mPlaylistPosition
                    // must index the favourite playlists. For 4 and 5 the selected row must be an
                    // album. A failed request shows nothing.
                    switch (mLibraryAction) {
                        case DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST:
                        case DeezerProcessLibrary.ADD_TO_LOVED_TRACKS:
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getString(R.string.added_to_playlist_successfully, ((DeezerTrackItem) mDataList.get(mSelectedPosition)).title, DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).title),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case DeezerProcessLibrary.ADD_FAVORITE_ALBUM:
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.added_to_album_successfully,
                                    ((DeezerAlbum)mDataList.get(mSelectedPosition)).title), Toast.LENGTH_SHORT).show();
                            break;
                        case DeezerProcessLibrary.REMOVE_FAVORITE_ALBUM:
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.remove_from_album_successfully,
                                    ((DeezerAlbum)mDataList.get(mSelectedPosition)).title), Toast.LENGTH_SHORT).show();
                            break;

                    }
                }
            });
        }
    }

    /**
     * Acts only when the speaker dialog was opened from the radio row and a speaker address is now
     * available; it then requests the radio as onItemClick does. The flag is cleared either way,
     * so a later route change does not start the radio.
     */
    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        InetSocketAddress address = getSelectedRouteSocketAddress();
        if (mIsSendToSpeakerDialogExecuted && address != null) {
            String url = UrlBuilder.fromString("https://api.deezer.com").withPath("/artist/" + mArtist.getId() + "/radio")
                            .addParameter("access_token", getAccessToken())
                            .addParameter("output", "json")
                            .toString();
            mRequestType = RequestType.RADIO;
            passURL(url);
        }
        mIsSendToSpeakerDialogExecuted = false;
    }

    /**
     * Runs on the UI thread, and only while the activity reference is alive. A play response with
     * an OK result shows the first radio track in the player and sends all radio tracks to the
     * same address as a playlist; other responses are ignored.
     */
    @Override
    public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress addr) {
        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (multiroomResponse instanceof ContentsProviderPlayResponse) {
                        if (((ContentsProviderPlayResponse) multiroomResponse).isResultOk()) {
                            mActivityReference.get().setCPView(getRadioTrack(), true);
                            mActivityReference.get().showSlidingUpPane();
                            mStreamingUrlList.clear();
                            // One OnlinePlaylist per radio track, in order, each with its
                            // makeRadioURL streaming URL and its album art or "".
                            for (int i = 0; i < mRadioTrackList.size(); i++) {
                                mStreamingUrlList.add(new OnlinePlaylist(mRadioTrackList.get(i).title, "", makeRadioURL(i),
                                        (mRadioTrackList.get(i).album != null) ? mRadioTrackList.get(i).album.getThumbnailUrl() : "", true, 1));
                            }
                            writeToSocket(addr, new ContentsProviderAddPlayListRequest(mStreamingUrlList));
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles the playlist dialog's choice: -1 means nothing was chosen, index 0 maps to the
     * loved-tracks action and any other index to add-to-playlist. The selected track is then sent
     * to that favourite playlist, and mPlaylistPosition is kept so onRequestResult can name it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE) {
            mPlaylistPosition = data.getIntExtra("playlist_dialog_request", -1);
            if (mPlaylistPosition != -1) {
                mLibraryAction = (mPlaylistPosition == 0) ? DeezerProcessLibrary.ADD_TO_LOVED_TRACKS : DeezerProcessLibrary.ADD_TRACK_TO_PLAYLIST;
                DeezerProcessLibrary.getInstance(getActivity())
                        .with(DeezerArtistTracksFragment.this, DeezerFavoriteInfo.getInstance().getPlaylist().get(mPlaylistPosition).getId(), mDataList.get(mSelectedPosition).getId(), mLibraryAction).handle();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The route listener is added here and removed in onStop, so this fragment is registered
        // for route changes only while it is started.
        MediaRouteService.addRouteListener(DeezerArtistTracksFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaRouteService.removeRouteListener(DeezerArtistTracksFragment.this);
    }
}
