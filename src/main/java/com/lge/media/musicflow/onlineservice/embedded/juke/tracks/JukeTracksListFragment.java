/*
 * Loads pages of Juke tracks from one of several sources, chosen by the request type in the
 * arguments, into a recycler list, and runs the user's track actions against the Juke APIs. Every
 * server call goes through requestServer, which picks the API by mAction. onComplete parses the
 * asynchronous reply by the same mAction and sends a success message to mHandler, which is handled
 * in handleResult on the UI side. Because request, reply and UI step all read the shared mAction,
 * taps during a running request are refused with a toast. Some actions take two server steps:
 * chart URLs then chart tracks, and playlist info then adding to that playlist.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.tracks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeSearchAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeArtist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeChart;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeCollection;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyMusicListener;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyPlaylistChangeManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistAddDialog;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeTrackListPopupWindow;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list of Juke: search results, an artist's tracks, track charts, popular tracks of a genre
 * collection and the tracks of my music. A row plays the list from that track on the speaker; the
 * overflow menu plays, queues, adds to a playlist or to my music, or opens the artist or album.
 * mAction tells onComplete and handleResult which request the reply belongs to.
 */
public class JukeTracksListFragment extends JukeBaseFragment<JukeTrack> implements JukePopupWindow.OnPopupMenuClickListener {

    /**
     * Request types pick the list call in requestList and the title in onCreate; a value handled
     * by neither switch leaves the title unset and sends no list request.
     */
    public static final int REQ_BY_SEARCH = 1;
    public static final int REQ_BY_ARTIST = 2;
    public static final int REQ_BY_CHART = 3;
    public static final int REQ_BY_POPULAR_BY_GENRE = 5;
    public static final int REQ_BY_MY_MUSIC = 6;
    public static final int REQ_BY_MY_ARTIST = 14;

    /**
     * The value of mAction decides which API requestServer calls, how onComplete parses the reply
     * and what handleResult does. ACTION_LIST_SOURCES and ACTION_PLAYLIST_INFO are first steps
     * that onComplete replaces with the next action before anything reaches handleResult.
     */
    private static final int ACTION_LIST = 0;
    private static final int ACTION_LIST_SOURCES = 1;
    private static final int ACTION_PLAY_LIST = 2;
    private static final int ACTION_PLAY_TRACK = 3;
    private static final int ACTION_ADD_MY_MUSIC = 4;
    private static final int ACTION_REMOVE_MY_MUSIC = 5;
    private static final int ACTION_PLAYLIST_INFO = 6;
    private static final int ACTION_ADD_TO_PLAYLIST = 7;
    private static final int ACTION_CREATE_PLAYLIST = 8;

    private static final String KEY_REQ_TYPE = "key_req_type";
    private static final String KEY_TOKEN_SEARCH = "key_token_search";
    private static final String KEY_ARTIST = "key_artist";
    private static final String KEY_COLLECTION = "key_collection";
    private static final String KEY_GENRE_NAME = "key_genre_name";

    private int mRequestType;
    /**
     * Shared by the request, its reply and the handler step, so setting it while a request is in
     * flight would make that reply be read as another action; the mProgressBarRequested checks in
     * the click handlers prevent this.
     */
    private int mAction = ACTION_LIST;
    private String mTokenSearch;
    private JukeArtist mArtist;
    private JukeCollection mCollection;
    private JukeMyMusicListener mMyMusicListener;

    /**
     * Set when a row's overflow menu opens and read later by the menu actions, including the
     * playlist steps that run after the dialog returns.
     */
    private JukeTrack mSelectedTrack;
    /**
     * Holds the playlist chosen in the dialog, then is replaced by the full playlist read in
     * onComplete before the track is added to it.
     */
    private JukePlaylist mPlaylist;
    private String mPlaylistName;

    public static JukeTracksListFragment newInstance(int reqType) {
        return create(new Bundle(), reqType);
    }

    public static JukeTracksListFragment newInstance(String query, int reqType) {
        Bundle args = new Bundle();
        args.putString(KEY_TOKEN_SEARCH, query);
        return create(args, reqType);
    }

    public static JukeTracksListFragment newInstance(JukeArtist artist, int reqType) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ARTIST, artist);
        return create(args, reqType);
    }

    /**
     * collection may be null (the genre has no collection of that name); the list is then empty.
     */
    public static JukeTracksListFragment newInstance(JukeCollection collection, String genreName, int reqType) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_COLLECTION, collection);
        args.putString(KEY_GENRE_NAME, genreName);
        return create(args, reqType);
    }

    /**
     * The request type goes into the same bundle as the source arguments, so onCreate reads
     * everything from one place and the values survive fragment recreation.
     */
    private static JukeTracksListFragment create(Bundle args, int reqType) {
        JukeTracksListFragment fragment = new JukeTracksListFragment();
        args.putInt(KEY_REQ_TYPE, reqType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new ResultHandler(this);

        Bundle args = getArguments();
        mRequestType = args.getInt(KEY_REQ_TYPE);
        mTokenSearch = args.getString(KEY_TOKEN_SEARCH);
        // Only the artist request types need mArtist; their title cases read its name, so those
        // types need an artist argument.
        mArtist = args.getParcelable(KEY_ARTIST);
        mCollection = args.getParcelable(KEY_COLLECTION);

        String juke = getString(R.string.juke);
        switch (mRequestType) {
            case REQ_BY_SEARCH:
                mFragmentTitle = juke + " - " + getString(R.string.juke_search);
                break;
            case REQ_BY_ARTIST:
                mFragmentTitle = juke + " - " + mArtist.getName();
                break;
            case REQ_BY_MY_ARTIST:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_my_music) + " - " + mArtist.getName();
                break;
            case REQ_BY_CHART:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_charts);
                break;
            case REQ_BY_POPULAR_BY_GENRE:
                // The genre name is used only for the title; the collection's links drive the
                // request.
                mFragmentTitle = juke + " - " + args.getString(KEY_GENRE_NAME);
                break;
            case REQ_BY_MY_MUSIC:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_my_music);
                break;
        }

        // Charts need their track URLs before any tracks, so they start with ACTION_LIST_SOURCES;
        // every other type lists page zero directly.
        mAction = mRequestType == REQ_BY_CHART ? ACTION_LIST_SOURCES : ACTION_LIST;
        // The first request is sent in onCreate, before the view exists; all UI work for the reply
        // waits for handleResult.
        requestServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page when the last visible row is within ten of the end: with 30
                // items and row 20 visible, 20 + 10 >= 30 triggers a load. The page, loading and
                // progress flags keep repeated scroll events from sending a second request.
                if (!isLastPage && !isDataLoading && mProgressBarRequested == 0
                        && layoutManager.findLastVisibleItemPosition() + 10 >= layoutManager.getItemCount()) {
                    requestNextPage();
                }
            }
        });
        return v;
    }

    private boolean isMyMusicList() {
        return mRequestType == REQ_BY_MY_MUSIC || mRequestType == REQ_BY_MY_ARTIST;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            JukeTrack track = mDataList.get(position);

            vHolder.title.setText(track.getName());
            vHolder.subtitle.setText(track.getArtistName());
            // Track length is in seconds and the formatter takes milliseconds: 215 seconds becomes
            // 215000.
            vHolder.duration.setText(DeviceUtils.formatDuration(track.getLengthInSeconds() * 1000));
            vHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(), track.getLengthInSeconds() * 1000));
            loadCoverArtSmall(getActivity(), vHolder.cover, track.getImage64x64url());

            vHolder.overflowButton.setVisibility(View.VISIBLE);
            vHolder.overflowButton.setContentDescription(getString(R.string.label_option, track.getName()));
            // The row position goes into the tag so the click listener reads the row that was
            // clicked, not a captured value.
            vHolder.overflowButton.setTag(position);
            vHolder.overflowButton.setFocusable(false);
            vHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a menu would overwrite mSelectedTrack while a request still uses it,
                    // so the tap is refused during loading.
                    if (mProgressBarRequested > 0) {
                        makeToast(getString(R.string.juke_msg_wait_for_loading));
                        return;
                    }
                    mSelectedPosition = (Integer) v.getTag();
                    mSelectedTrack = mDataList.get(mSelectedPosition);
                    // The popup type picks the menu variant: both my music lists share one, the
                    // artist track list has its own, and every other list gets the plain track
                    // menu.
                    int type = JukePopupWindow.TYPE_BY_TRACK;
                    if (isMyMusicList()) {
                        type = JukePopupWindow.TYPE_BY_MY_MUSIC_TRACK_LIST;
                    } else if (mRequestType == REQ_BY_ARTIST) {
                        type = JukePopupWindow.TYPE_BY_ARTIST_TRACK;
                    }
                    JukeTrackListPopupWindow popup = new JukeTrackListPopupWindow(JukeTracksListFragment.this, v, type, mSelectedTrack);
                    popup.setOnMenuItemClickListener(JukeTracksListFragment.this);
                    popup.createPopupWindow();
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Same guard as the overflow menu, since this tap overwrites mSelectedPosition and
        // mAction.
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }
        // Playback first fetches the subscription info; handleResult then plays from this row.
        mSelectedPosition = position;
        mAction = ACTION_PLAY_LIST;
        requestServer();
    }

    @Override
    public void onPopupMenuClick(int itemId, View view) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        Intent intent;
        switch (itemId) {
            // Playing goes through the subscription check first, while play next and add to queue
            // call the speaker manager directly without a server request.
            case JukePopupWindow.MENU_PLAY:
                mAction = ACTION_PLAY_TRACK;
                requestServer();
                break;
            case JukePopupWindow.MENU_PLAY_NEXT:
                JukeSpeakerIFManager.playNext(mSelectedTrack);
                break;
            case JukePopupWindow.MENU_ADD_TO_QUEUE:
                JukeSpeakerIFManager.addToQueue(mSelectedTrack);
                break;
            case JukePopupWindow.MENU_ADD_TO_PLAYLIST:
                JukePlaylistAddDialog dialog = JukePlaylistAddDialog.newInstance();
                // The target fragment and request code route the dialog's choice back to
                // onActivityResult below.
                dialog.setTargetFragment(this, JukePlaylistAddDialog.PLAYLIST_BY_TRACK_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "");
                break;
            case JukePopupWindow.MENU_ADD_TO_MY_MUSIC:
                mAction = ACTION_ADD_MY_MUSIC;
                requestServer();
                break;
            case JukePopupWindow.MENU_REMOVE_FROM_MY_MUSIC:
                mAction = ACTION_REMOVE_MY_MUSIC;
                requestServer();
                break;
            case JukePopupWindow.MENU_GO_TO_ARTIST:
                intent = new Intent(getActivity(), JukeTabBaseActivity.class);
                intent.putExtra("key_item_type", "item_artist");
                intent.putExtra("key_request", JukeArtistTabFragment.REQ_BY_TRACK);
                intent.putExtra("key_item_object", mSelectedTrack);
                // Request code 0 is not the playlist code, so onActivityResult ignores whatever
                // these screens return.
                startActivityForResult(intent, 0);
                break;
            case JukePopupWindow.MENU_GO_TO_ALBUM:
                intent = new Intent(getActivity(), JukeTracksActivity.class);
                intent.putExtra(JukeTracksActivity.KEY_ITEM, mSelectedTrack);
                intent.putExtra(JukeTracksActivity.KEY_REQUEST_TYPE, JukeAlbumFragment.REQ_BY_TRACKS_LIST);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a playlist dialog result that carries data continues; results from the artist and
        // album screens stop here.
        if (requestCode != JukePlaylistAddDialog.PLAYLIST_BY_TRACK_REQUEST_CODE || data == null) {
            return;
        }
        // An existing playlist is fetched in full first and then receives the track; a new name
        // creates the playlist with the selected track in a single call.
        if (resultCode == JukePlaylistAddDialog.PLAYLIST_ADD_RESULT_CODE) {
            mPlaylist = data.getParcelableExtra(JukePlaylistAddDialog.RESULT_DATA_PLAYLIST);
            mAction = ACTION_PLAYLIST_INFO;
        } else if (resultCode == JukePlaylistAddDialog.PLAYLIST_CREATE_RESULT_CODE) {
            mPlaylistName = data.getStringExtra(JukePlaylistAddDialog.RESULT_DATA_PLAYLIST_NAME);
            mAction = ACTION_CREATE_PLAYLIST;
        } else {
            return;
        }
        requestServer();
    }

    @Override
    protected void requestNextPage() {
        // isLastPage is set true before each page; onComplete clears it only when the reply has a
        // next link, so a reply without one ends paging.
        mCurPageIndex++;
        isLastPage = true;
        mAction = ACTION_LIST;
        requestServer();
    }

    @Override
    protected void requestServer() {
        super.requestServer();

        // Non-premium users get the subscription dialog and no request is sent.
        if (!JukeAccountManager.getInstance().isPremiumUser()) {
            JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
            return;
        }

        try {
            switch (mAction) {
                case ACTION_LIST_SOURCES:
                    setProgressBarVisibility(true);
                    JukeMetadataAPIs.getTrackChartsURLs(this);
                    break;
                case ACTION_LIST:
                    // isDataLoading is raised only for list pages, which is what the scroll
                    // listener waits on.
                    isDataLoading = true;
                    setProgressBarVisibility(true);
                    requestList();
                    break;
                case ACTION_PLAY_LIST:
                case ACTION_PLAY_TRACK:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.retrieveSubscriptionInfo(this);
                    break;
                case ACTION_ADD_MY_MUSIC:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.addMyMusic(this, mSelectedTrack.getLinks(), "user:favorite-track");
                    break;
                case ACTION_REMOVE_MY_MUSIC:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.removeMyMusic(this, mSelectedTrack.getLinks(), "user:favorite-track");
                    break;
                case ACTION_PLAYLIST_INFO:
                    setProgressBarVisibility(true);
                    JukeMetadataAPIs.retrieveLinkResult(this, mPlaylist.getLinks(), "user:playlist");
                    break;
                case ACTION_ADD_TO_PLAYLIST:
                    // No progress call here: this runs right after ACTION_PLAYLIST_INFO, whose
                    // progress is still shown because onComplete returns from that step without
                    // sending the success message.
                    JukeUserAPIs.addUserPlaylist(this, mPlaylist, mSelectedTrack);
                    break;
                case ACTION_CREATE_PLAYLIST:
                    setProgressBarVisibility(true);
                    ArrayList<JukeTrack> tracks = new ArrayList<>();
                    tracks.add(mSelectedTrack);
                    JukeUserAPIs.createUserPlaylistWithTracks(this, mPlaylistName, tracks);
                    break;
            }
        } catch (Exception e) {
            isDataLoading = false;
            sendMessageToHandler(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Every source is paged by mCurPageIndex. Charts have no case here: their tracks come from
     * retrieveTrackCharts in onComplete, with mAction already ACTION_LIST, so that reply parses as
     * a normal track page.
     */
    private void requestList() throws Exception {
        switch (mRequestType) {
            case REQ_BY_SEARCH:
                JukeSearchAPIs.searchTracks(this, mTokenSearch, mCurPageIndex);
                break;
            case REQ_BY_ARTIST:
                JukeMetadataAPIs.retrieveLinkPagedResult(this, mArtist.getLinks(), "catalog:artist-tracks", mCurPageIndex);
                break;
            case REQ_BY_MY_ARTIST:
                JukeUserAPIs.retrieveFavoriteArtistTracks(this, mArtist, mCurPageIndex);
                break;
            case REQ_BY_POPULAR_BY_GENRE:
                if (mCollection == null) {
                    throw new Exception("request url is null.");
                }
                JukeMetadataAPIs.retrieveLinkPagedResult(this, mCollection.getLinks(), "catalog:popular-tracks-by-genre",
                        mCurPageIndex);
                break;
            case REQ_BY_MY_MUSIC:
                JukeUserAPIs.retrieveFavoriteTracks(this, mCurPageIndex);
                break;
        }
    }

    @Override
    public void onComplete(String result) {
        super.onComplete(result);

        // On a Juke error the loading flag is cleared so a later scroll can try again, and nothing
        // is sent to the handler from here.
        if (isJukeError(result)) {
            isDataLoading = false;
            return;
        }

        try {
            switch (mAction) {
                case ACTION_LIST_SOURCES:
                    // First step of the charts: the tracks are read from the first chart's link.
                    mAction = ACTION_LIST;
                    isDataLoading = true;
                    JukeMetadataAPIs.retrieveTrackCharts(this,
                            new OnlineListDataReader<JukeChart>(JukeChart.class, "charts").readList(result));
                    return;
                case ACTION_LIST:
                    // One link with rel next is enough to reopen paging for the scroll listener.
                    for (JukeLink link : new OnlineListDataReader<JukeLink>(JukeLink.class, "links").readList(result)) {
                        if ("next".equals(link.getRel())) {
                            isLastPage = false;
                            break;
                        }
                    }
                    // My music replies keep tracks under favoriteTracks, the other sources under
                    // tracks. Pages are appended, so the list grows page by page until
                    // refreshContents clears it.
                    String key = isMyMusicList() ? "favoriteTracks" : "tracks";
                    mDataList.addAll(new OnlineListDataReader<JukeTrack>(JukeTrack.class, key).readList(result));
                    isDataLoading = false;
                    break;
                case ACTION_PLAY_LIST:
                case ACTION_PLAY_TRACK:
                    // The subscription reply updates the cached account state, which handleResult
                    // reads again through isPremiumUser before playing. With no subscription
                    // entries, the token info is reset unless the account shows a purchase.
                    List<JukeToken> tokens = new OnlineListDataReader<JukeToken>(JukeToken.class, "subscriptions").readList(result);
                    if (tokens != null && tokens.size() > 0) {
                        JukeAccountManager.getInstance().setExpiryDate(tokens.get(0).getExpiryDate());
                        JukeAccountManager.getInstance().setIsActive(tokens.get(0).getIsActive());
                        JukeAccountManager.getInstance().setIsRecurring(tokens.get(0).getIsRecurring());
                    } else if (!JukeAccountManager.getInstance().isPurchased()) {
                        JukeAccountManager.getInstance().resetTokenInfo();
                    }
                    break;
                case ACTION_PLAYLIST_INFO:
                    // The full playlist replaces the dialog's copy and the add request is sent at
                    // once; returning here keeps the first step from reaching handleResult.
                    mPlaylist = new OnlineDataReader<JukePlaylist>(JukePlaylist.class).read(result);
                    mAction = ACTION_ADD_TO_PLAYLIST;
                    requestServer();
                    return;
            }
        } catch (Exception e) {
            isDataLoading = false;
            sendMessageToHandler(e.toString());
            e.printStackTrace();
            return;
        }
        // The add, remove, create and add-to-playlist replies need no parsing, so they pass the
        // switch unchanged and only trigger the success message.
        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
    }

    @Override
    protected void handleResult(Message msg) {
        // A reply can arrive after the fragment is detached; then no UI, toast or playback step
        // runs.
        if (!isAdded()) {
            return;
        }

        if (msg.what == MSG_API_CALL_SUCCESS) {
            switch (mAction) {
                case ACTION_LIST:
                    mRecyclerAdapter.notifyDataSetChanged();
                    setEmptyView(mNoDataString);
                    break;
                case ACTION_PLAY_LIST:
                case ACTION_PLAY_TRACK:
                    if (JukeAccountManager.getInstance().isPremiumUser()) {
                        List<JukeTrack> tracks = new ArrayList<>();
                        // The menu plays just that track from index 0; a row tap plays all loaded
                        // tracks from the tapped row. Tapping row 3 with 40 tracks loaded sends
                        // all 40 and starts at index 3; pages not yet loaded are not included.
                        if (mAction == ACTION_PLAY_TRACK) {
                            tracks.add(mSelectedTrack);
                            JukeSpeakerIFManager.playTracks(this, tracks, 0);
                        } else {
                            tracks.addAll(mDataList);
                            JukeSpeakerIFManager.playTracks(this, tracks, mSelectedPosition);
                        }
                    } else {
                        JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    }
                    break;
                case ACTION_ADD_MY_MUSIC:
                    makeToast(getString(R.string.juke_msg_add_my_music));
                    break;
                case ACTION_REMOVE_MY_MUSIC:
                    makeToast(getString(R.string.juke_msg_remove_my_music));
                    // Only the my music lists drop the removed row; other lists keep showing it
                    // after the toast.
                    if (isMyMusicList()) {
                        // mSelectedPosition is the row whose menu was opened, and removal is by
                        // that index.
                        mDataList.remove(mSelectedPosition);
                        mRecyclerAdapter.notifyDataSetChanged();
                        setEmptyView(mNoDataString);
                        if (mMyMusicListener != null) {
                            // The listener is told which tab lost a track; on the artist list an
                            // emptied list also reports that the artist itself is gone.
                            if (mRequestType == REQ_BY_MY_MUSIC) {
                                mMyMusicListener.onMyMusicTabTrackRemoved();
                            } else {
                                mMyMusicListener.onMyArtistTabTrackRemoved();
                                if (mDataList.isEmpty()) {
                                    mMyMusicListener.onMyArtistTabRemoved();
                                }
                            }
                        }
                    }
                    break;
                case ACTION_CREATE_PLAYLIST:
                    makeToast(getString(R.string.juke_msg_create_playlist_success));
                    // The flag lets the my playlist screens know to reload, since the new playlist
                    // was created outside them.
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
                    break;
                case ACTION_ADD_TO_PLAYLIST:
                    makeToast(String.format(getString(R.string.juke_msg_add_playlist_success), mPlaylist.getName()));
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
                    break;
            }
        } else {
            isDataLoading = false;
            makeToast(getString(R.string.juke_msg_exception));
        }

        // Progress is hidden after every message handled while attached, success or error,
        // matching the show in requestServer.
        setProgressBarVisibility(false);
    }

    public void setMyMusicListener(JukeMyMusicListener listener) {
        mMyMusicListener = listener;
    }

    /**
     * Clears the loaded rows, switches to the given request type and reloads from page zero.
     */
    public void refreshContents(int reqType) {
        mDataList.clear();
        mRecyclerAdapter.notifyDataSetChanged();
        mRequestType = reqType;
        mCurPageIndex = 0;
        // Paging stays closed until the first reply shows a next link.
        isLastPage = true;
        mAction = ACTION_LIST;
        requestServer();
    }

    public void refreshContents(JukeArtist artist, int reqType) {
        // A null artist keeps the current one, so the caller can change the request type without
        // passing the artist again.
        if (artist != null) {
            mArtist = artist;
        }
        refreshContents(reqType);
    }
}
