/*
 * Shows one paged list of Juke albums and runs the follow-up requests started from a row's
 * overflow menu. Every server call is sent from requestServer according to mAction. Its reply
 * reaches onComplete, which parses it and either chains the next step (setting mAction and calling
 * requestServer again) or posts MSG_API_CALL_SUCCESS. handleResult then updates the screen for
 * that same mAction. mAction, mSelectedAlbum, mAlbumTracks and mPlaylist are shared across these
 * steps, so clicks are refused while a progress bar is up. One chain goes from album tracks to
 * playing or queueing them. Another goes through the playlist details and a token refresh to
 * per-track adds, or on to playlist creation.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.albums;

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
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeSearchAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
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
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAlbumListPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeAddPlaylistProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Album list of Juke: search results, an artist's albums, new & recommended albums, album charts,
 * albums of a genre collection and the albums of my music. A row opens the album's tracks; the
 * overflow menu plays or queues the album, adds it to a playlist or to my music, or opens the
 * artist. mAction tells onComplete and handleResult which request the reply belongs to.
 */
public class JukeAlbumsListFragment extends JukeBaseFragment<JukeAlbum> implements JukePopupWindow.OnPopupMenuClickListener {

    /**
     * Values passed as reqType to newInstance. The artist types need the artist variant, the genre
     * types the collection variant, and REQ_BY_SEARCH the query variant.
     */
    public static final int REQ_BY_SEARCH = 1;
    public static final int REQ_BY_ARTIST = 2;
    public static final int REQ_BY_NEW_RECOMMEND = 3;
    public static final int REQ_BY_CHART = 5;
    public static final int REQ_BY_POPULAR_BY_GENRE = 7;
    public static final int REQ_BY_RECOMMENDED_BY_GENRE = 8;
    public static final int REQ_BY_MY_MUSIC = 9;
    public static final int REQ_BY_MY_ARTIST = 18;

    /**
     * Steps of the request state machine stored in mAction.
     */
    private static final int ACTION_LIST = 0;
    private static final int ACTION_LIST_SOURCES = 1;
    private static final int ACTION_ALBUM_TRACKS = 2;
    private static final int ACTION_PLAY = 3;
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
     * Picks both the request requestServer sends and how onComplete and handleResult read its
     * result, so it is set before every requestServer call.
     */
    private int mAction = ACTION_LIST;
    private String mTokenSearch;
    private JukeArtist mArtist;
    private JukeCollection mCollection;
    private JukeMyMusicListener mMyMusicListener;

    private JukeAlbum mSelectedAlbum;
    /**
     * The overflow entry waiting for the selected album's tracks (MENU_PLAY_ALBUM,
     * MENU_ADD_TO_QUEUE or MENU_ADD_TO_PLAYLIST).
     */
    private int mPendingMenu;
    /**
     * Tracks of mSelectedAlbum, replaced on every ACTION_ALBUM_TRACKS reply and used for playing,
     * queueing and playlist adds.
     */
    private ArrayList<JukeTrack> mAlbumTracks = new ArrayList<>();
    /**
     * Target playlist chosen in the dialog; null means a new playlist named mPlaylistName is
     * created instead.
     */
    private JukePlaylist mPlaylist;
    private String mPlaylistName;
    /**
     * Replies counted so far for the current batch of per-track playlist adds.
     */
    private int mAddPlaylistCnt;

    public static JukeAlbumsListFragment newInstance(int reqType) {
        return create(new Bundle(), reqType);
    }

    public static JukeAlbumsListFragment newInstance(String query, int reqType) {
        Bundle args = new Bundle();
        args.putString(KEY_TOKEN_SEARCH, query);
        return create(args, reqType);
    }

    public static JukeAlbumsListFragment newInstance(JukeArtist artist, int reqType) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ARTIST, artist);
        return create(args, reqType);
    }

    /**
     * collection may be null (the genre has no collection of that name); the list is then empty.
     */
    public static JukeAlbumsListFragment newInstance(JukeCollection collection, String genreName, int reqType) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_COLLECTION, collection);
        args.putString(KEY_GENRE_NAME, genreName);
        return create(args, reqType);
    }

    /**
     * Every variant ends here, so the request type is always in the arguments that onCreate reads.
     */
    private static JukeAlbumsListFragment create(Bundle args, int reqType) {
        JukeAlbumsListFragment fragment = new JukeAlbumsListFragment();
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
        // Keys that were not put give null, so mArtist is null for a search list, for example.
        mArtist = args.getParcelable(KEY_ARTIST);
        mCollection = args.getParcelable(KEY_COLLECTION);

        String juke = getString(R.string.juke);
        switch (mRequestType) {
            case REQ_BY_SEARCH:
                mFragmentTitle = juke + " - " + getString(R.string.juke_search);
                break;
            case REQ_BY_ARTIST:
                // Reads the artist's name, so this request type needs the artist variant of
                // newInstance.
                mFragmentTitle = juke + " - " + mArtist.getName();
                break;
            case REQ_BY_MY_ARTIST:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_my_music) + " - " + mArtist.getName();
                break;
            case REQ_BY_NEW_RECOMMEND:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_new_recommend);
                break;
            case REQ_BY_CHART:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_charts);
                break;
            case REQ_BY_POPULAR_BY_GENRE:
            case REQ_BY_RECOMMENDED_BY_GENRE:
                mFragmentTitle = juke + " - " + args.getString(KEY_GENRE_NAME);
                break;
            case REQ_BY_MY_MUSIC:
                mFragmentTitle = juke + " - " + getString(R.string.juke_menu_my_music);
                break;
        }

        // New releases and charts first fetch their source collections; every other type lists
        // albums directly. The first page is requested here, before any view exists.
        mAction = (mRequestType == REQ_BY_NEW_RECOMMEND || mRequestType == REQ_BY_CHART) ? ACTION_LIST_SOURCES : ACTION_LIST;
        requestServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last visible row is within 10 of the end: with 40
                // items and row 30 visible, 30 + 10 >= 40 triggers it. The guards block a second
                // load while one runs, after the last page, or while another request shows the
                // progress bar.
                if (!isLastPage && !isDataLoading && mProgressBarRequested == 0
                        && layoutManager.findLastVisibleItemPosition() + 10 >= layoutManager.getItemCount()) {
                    requestNextPage();
                }
            }
        });
        return v;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            JukeAlbum album = mDataList.get(position);

            vHolder.title.setText(album.getName());
            vHolder.subtitle.setText(album.getArtistName());
            vHolder.duration.setVisibility(View.GONE);
            loadCoverArtSmall(getActivity(), vHolder.cover, album.getImage64x64Url());

            vHolder.overflowButton.setVisibility(View.VISIBLE);
            vHolder.overflowButton.setContentDescription(getString(R.string.label_option, album.getName()));
            // The position goes on the view tag because holders are reused; the click reads it
            // back from the clicked view.
            vHolder.overflowButton.setTag(position);
            vHolder.overflowButton.setFocusable(false);
            vHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProgressBarRequested > 0) {
                        makeToast(getString(R.string.juke_msg_wait_for_loading));
                        return;
                    }
                    mSelectedPosition = (Integer) v.getTag();
                    mSelectedAlbum = mDataList.get(mSelectedPosition);
                    int type = JukePopupWindow.TYPE_BY_ALBUM;
                    // The popup type follows the list source, so my-music lists and an artist's
                    // album list get their own popup types.
                    if (mRequestType == REQ_BY_MY_MUSIC || mRequestType == REQ_BY_MY_ARTIST) {
                        type = JukePopupWindow.TYPE_BY_MY_MUSIC_ALBUM_LIST;
                    } else if (mRequestType == REQ_BY_ARTIST) {
                        type = JukePopupWindow.TYPE_BY_ARTIST_ALBUM;
                    }
                    JukeAlbumListPopupWindow popup = new JukeAlbumListPopupWindow(JukeAlbumsListFragment.this, v, type, mSelectedAlbum);
                    popup.setOnMenuItemClickListener(JukeAlbumsListFragment.this);
                    popup.createPopupWindow();
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }
        Intent intent = new Intent(getActivity(), JukeTracksActivity.class);
        intent.putExtra(JukeTracksActivity.KEY_ITEM, mDataList.get(position));
        // My-music lists open the tracks screen in its my-music mode; every other source opens it
        // in the album-list mode.
        intent.putExtra(JukeTracksActivity.KEY_REQUEST_TYPE, (mRequestType == REQ_BY_MY_MUSIC || mRequestType == REQ_BY_MY_ARTIST)
                ? JukeAlbumFragment.REQ_BY_MY_MUSIC_ALBUM_LIST : JukeAlbumFragment.REQ_BY_ALBUMS_LIST);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onPopupMenuClick(int itemId, View view) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        switch (itemId) {
            case JukePopupWindow.MENU_PLAY_ALBUM:
            case JukePopupWindow.MENU_ADD_TO_QUEUE:
                // Play and queue both need the album's tracks first; mPendingMenu tells onComplete
                // what to do with them.
                mPendingMenu = itemId;
                mAction = ACTION_ALBUM_TRACKS;
                requestServer();
                break;
            case JukePopupWindow.MENU_ADD_TO_PLAYLIST:
                JukePlaylistAddDialog dialog = JukePlaylistAddDialog.newInstance();
                // The target fragment and request code route the dialog's choice back to
                // onActivityResult here.
                dialog.setTargetFragment(this, JukePlaylistAddDialog.PLAYLIST_BY_ALBUM_REQUEST_CODE);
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
                Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
                intent.putExtra("key_item_type", "item_artist");
                intent.putExtra("key_request", JukeArtistTabFragment.REQ_BY_ALBUM);
                intent.putExtra("key_item_object", mSelectedAlbum);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only playlist-dialog results that carry data are handled; other request codes, such as 0
        // from the screens started above, are ignored.
        if (requestCode != JukePlaylistAddDialog.PLAYLIST_BY_ALBUM_REQUEST_CODE || data == null) {
            return;
        }
        if (resultCode == JukePlaylistAddDialog.PLAYLIST_ADD_RESULT_CODE) {
            mPlaylist = data.getParcelableExtra(JukePlaylistAddDialog.RESULT_DATA_PLAYLIST);
            mPendingMenu = JukePopupWindow.MENU_ADD_TO_PLAYLIST;
        } else if (resultCode == JukePlaylistAddDialog.PLAYLIST_CREATE_RESULT_CODE) {
            // Clearing the previous target makes onComplete create a playlist rather than add to
            // the old one.
            mPlaylist = null;
            mPlaylistName = data.getStringExtra(JukePlaylistAddDialog.RESULT_DATA_PLAYLIST_NAME);
            mPendingMenu = JukePopupWindow.MENU_ADD_TO_PLAYLIST;
        } else {
            return;
        }
        // Either way the album's tracks are fetched first, and onComplete then takes the playlist
        // branch.
        mAction = ACTION_ALBUM_TRACKS;
        requestServer();
    }

    @Override
    protected void requestNextPage() {
        mCurPageIndex++;
        // Treated as the last page until a reply carries a "next" link, so a failed reply, or one
        // without the link, stops further scroll loads.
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
                    if (mRequestType == REQ_BY_NEW_RECOMMEND) {
                        JukeMetadataAPIs.getNewReleasesURLs(this);
                    } else {
                        JukeMetadataAPIs.getAlbumChartsURLs(this);
                    }
                    break;
                case ACTION_LIST:
                    isDataLoading = true;
                    setProgressBarVisibility(true);
                    requestList();
                    break;
                case ACTION_ALBUM_TRACKS:
                    setProgressBarVisibility(true);
                    // Reads the album behind its "catalog:album" link; the reply carries its
                    // tracks.
                    JukeMetadataAPIs.retrieveLinkResult(this, mSelectedAlbum.getLinks(), "catalog:album");
                    break;
                case ACTION_PLAY:
                    setProgressBarVisibility(true);
                    // Play first fetches the subscription info, which onComplete stores before
                    // handleResult checks premium status.
                    JukeUserAPIs.retrieveSubscriptionInfo(this);
                    break;
                case ACTION_ADD_MY_MUSIC:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.addMyMusic(this, mSelectedAlbum.getLinks(), "user:favorite-album");
                    break;
                case ACTION_REMOVE_MY_MUSIC:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.removeMyMusic(this, mSelectedAlbum.getLinks(), "user:favorite-album");
                    break;
                case ACTION_PLAYLIST_INFO:
                    setProgressBarVisibility(true);
                    // Fetches the playlist again so the add positions below start after its latest
                    // entry.
                    JukeMetadataAPIs.retrieveLinkResult(this, mPlaylist.getLinks(), "user:playlist");
                    break;
                case ACTION_CREATE_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.createUserPlaylistWithTracks(this, mPlaylistName, mAlbumTracks);
                    break;
                case ACTION_ADD_TO_PLAYLIST:
                    // One add per track, one at a time; handleResult counts the replies.
                    mAddPlaylistCnt = 0;
                    // With one core thread and an unbounded queue the pool never grows past one
                    // thread, so the adds run in the order they are submitted.
                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    for (int i = 0; i < mAlbumTracks.size(); i++) {
                        // Positions follow the existing entries: a playlist with 5 entries and a
                        // 3-track album gets positions 6, 7 and 8.
                        int position = mPlaylist.getEntries().size() + i + 1;
                        JukeAddPlaylistProcess process = new JukeAddPlaylistProcess(getActivity(), mPlaylist,
                                mAlbumTracks.get(i).getLinks(), position);
                        process.registerListener(this);
                        threadPool.execute(process);
                    }
                    // Lets the queued adds finish while refusing new tasks, so the pool winds down
                    // once all are done.
                    threadPool.shutdown();
                    break;
            }
        } catch (Exception e) {
            // A failed send, such as a genre list without a collection, clears the loading flag so
            // scrolling can retry, and reports the exception text.
            isDataLoading = false;
            sendMessageToHandler(e.toString());
            e.printStackTrace();
        }
    }

    private void requestList() throws Exception {
        switch (mRequestType) {
            case REQ_BY_SEARCH:
                // Every branch passes mCurPageIndex, so the page is whatever requestNextPage or
                // refreshContents last set.
                JukeSearchAPIs.searchAlbums(this, mTokenSearch, mCurPageIndex);
                break;
            case REQ_BY_ARTIST:
                JukeMetadataAPIs.retrieveLinkPagedResult(this, mArtist.getLinks(), "catalog:artist-albums", mCurPageIndex);
                break;
            case REQ_BY_MY_ARTIST:
                JukeUserAPIs.retrieveFavoriteArtistAlbums(this, mArtist, mCurPageIndex);
                break;
            case REQ_BY_POPULAR_BY_GENRE:
            case REQ_BY_RECOMMENDED_BY_GENRE:
                // The exception lands in requestServer's catch, which reports it instead of
                // sending a request.
                if (mCollection == null) {
                    throw new Exception("request url is null.");
                }
                JukeMetadataAPIs.retrieveLinkPagedResult(this, mCollection.getLinks(),
                        mRequestType == REQ_BY_POPULAR_BY_GENRE ? "catalog:popular-albums-by-genre"
                                : "catalog:recommended-albums-by-genre", mCurPageIndex);
                break;
            case REQ_BY_MY_MUSIC:
                JukeUserAPIs.retrieveFavoriteAlbums(this, mCurPageIndex);
                break;
        }
    }

    @Override
    public void onComplete(String result) {
        super.onComplete(result);

        // An error reply ends the flow here, and no success message is posted.
        if (isJukeError(result)) {
            isDataLoading = false;
            return;
        }

        try {
            switch (mAction) {
                case ACTION_LIST_SOURCES:
                    // First step of new releases / charts: the reply lists the collections (charts),
                    // and the albums are read from the first one's link.
                    mAction = ACTION_LIST;
                    // Marked as loading so the scroll listener starts no page request while the
                    // albums of the source are fetched.
                    isDataLoading = true;
                    if (mRequestType == REQ_BY_NEW_RECOMMEND) {
                        JukeMetadataAPIs.retrieveNewReleasesAlbums(this,
                                new OnlineListDataReader<JukeCollection>(JukeCollection.class, "collections").readList(result));
                    } else {
                        JukeMetadataAPIs.retrieveAlbumCharts(this,
                                new OnlineListDataReader<JukeChart>(JukeChart.class, "charts").readList(result));
                    }
                    return;
                case ACTION_LIST:
                    // isLastPage was set to true before the request, and only a "next" link turns
                    // paging back on.
                    for (JukeLink link : new OnlineListDataReader<JukeLink>(JukeLink.class, "links").readList(result)) {
                        if ("next".equals(link.getRel())) {
                            isLastPage = false;
                            break;
                        }
                    }
                    // My-music lists come under favoriteAlbums and all others under albums; the
                    // new rows are appended after earlier pages.
                    String key = (mRequestType == REQ_BY_MY_MUSIC || mRequestType == REQ_BY_MY_ARTIST) ? "favoriteAlbums" : "albums";
                    mDataList.addAll(new OnlineListDataReader<JukeAlbum>(JukeAlbum.class, key).readList(result));
                    isDataLoading = false;
                    break;
                case ACTION_ALBUM_TRACKS:
                    JukeAlbum album = new OnlineDataReader<JukeAlbum>(JukeAlbum.class).read(result);
                    // Cleared first, so a reply with no album or no tracks leaves an empty list
                    // instead of the previous album's tracks.
                    mAlbumTracks.clear();
                    if (album != null && album.getTracks() != null) {
                        mAlbumTracks.addAll(album.getTracks());
                    }
                    if (mPendingMenu == JukePopupWindow.MENU_ADD_TO_PLAYLIST) {
                        // An existing playlist needs its details first; a new name goes straight
                        // to creation with the tracks.
                        mAction = mPlaylist != null ? ACTION_PLAYLIST_INFO : ACTION_CREATE_PLAYLIST;
                        requestServer();
                        return;
                    }
                    if (mPendingMenu == JukePopupWindow.MENU_PLAY_ALBUM) {
                        mAction = ACTION_PLAY;
                        requestServer();
                        return;
                    }
                    // Add to queue ends here, and the success message makes handleResult queue
                    // mAlbumTracks.
                    break;
                case ACTION_PLAY:
                    List<JukeToken> tokens = new OnlineListDataReader<JukeToken>(JukeToken.class, "subscriptions").readList(result);
                    // The first subscription, if there is one, updates the stored account state;
                    // with none and no purchase, the token info is reset.
                    if (tokens != null && tokens.size() > 0) {
                        JukeAccountManager.getInstance().setExpiryDate(tokens.get(0).getExpiryDate());
                        JukeAccountManager.getInstance().setIsActive(tokens.get(0).getIsActive());
                        JukeAccountManager.getInstance().setIsRecurring(tokens.get(0).getIsRecurring());
                    } else if (!JukeAccountManager.getInstance().isPurchased()) {
                        JukeAccountManager.getInstance().resetTokenInfo();
                    }
                    break;
                case ACTION_PLAYLIST_INFO:
                    // Replaces the dialog's copy, so the entry count used for the add positions is
                    // current.
                    mPlaylist = new OnlineDataReader<JukePlaylist>(JukePlaylist.class).read(result);
                    // A token refresh comes first; its success calls requestServer again.
                    mAction = ACTION_ADD_TO_PLAYLIST;
                    mTokenProcess.registerListener(this);
                    mTokenProcess.refreshTokenProcess();
                    return;
            }
        } catch (Exception e) {
            isDataLoading = false;
            sendMessageToHandler(e.toString());
            e.printStackTrace();
            return;
        }
        // Also reached by the add and remove my-music replies and the create-playlist reply, which
        // need no parsing.
        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
    }

    @Override
    protected void handleResult(Message msg) {
        // Messages that arrive after the fragment has left its activity are dropped, so no view or
        // string resource is touched.
        if (!isAdded()) {
            return;
        }

        if (msg.what == MSG_API_CALL_SUCCESS) {
            switch (mAction) {
                case ACTION_LIST:
                    mRecyclerAdapter.notifyDataSetChanged();
                    setEmptyView(mNoDataString);
                    break;
                case ACTION_ALBUM_TRACKS:
                    // Reached only for add to queue, since play and playlist adds switch mAction
                    // before a success message is posted.
                    JukeSpeakerIFManager.addToQueue(mAlbumTracks);
                    break;
                case ACTION_PLAY:
                    // Premium is checked again after the subscription refresh; a user who is no
                    // longer premium gets the subscription dialog instead of playback.
                    if (JukeAccountManager.getInstance().isPremiumUser()) {
                        JukeSpeakerIFManager.playTracks(this, mAlbumTracks, 0);
                    } else {
                        JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    }
                    break;
                case ACTION_ADD_MY_MUSIC:
                    makeToast(getString(R.string.juke_msg_add_my_music));
                    break;
                case ACTION_REMOVE_MY_MUSIC:
                    makeToast(getString(R.string.juke_msg_remove_my_music));
                    if (mRequestType == REQ_BY_MY_MUSIC || mRequestType == REQ_BY_MY_ARTIST) {
                        // Only my-music lists drop the row, at the position saved when the popup
                        // was opened.
                        mDataList.remove(mSelectedPosition);
                        mRecyclerAdapter.notifyDataSetChanged();
                        setEmptyView(mNoDataString);
                        if (mMyMusicListener != null) {
                            if (mRequestType == REQ_BY_MY_MUSIC) {
                                mMyMusicListener.onMyMusicTabAlbumRemoved();
                            } else {
                                mMyMusicListener.onMyArtistTabAlbumRemoved();
                                // The artist tab is reported as removed once its last album is
                                // gone.
                                if (mDataList.isEmpty()) {
                                    mMyMusicListener.onMyArtistTabRemoved();
                                }
                            }
                        }
                    }
                    break;
                case ACTION_CREATE_PLAYLIST:
                    makeToast(getString(R.string.juke_msg_create_playlist_success));
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
                    break;
                case ACTION_ADD_TO_PLAYLIST:
                    mAddPlaylistCnt++;
                    // One success message comes per added track; with 3 tracks the first two
                    // return here and keep the progress bar, and the third shows the toast.
                    if (mAddPlaylistCnt < mAlbumTracks.size()) {
                        return;
                    }
                    makeToast(String.format(getString(R.string.juke_msg_add_playlist_success), mPlaylist.getName()));
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
                    break;
            }
        } else {
            // Any failure clears the loading flag so paging can try again.
            isDataLoading = false;
            makeToast(getString(R.string.juke_msg_exception));
        }

        // Hidden after every handled message, except when the fragment is detached or a
        // playlist-add batch is still unfinished.
        setProgressBarVisibility(false);
    }

    public void setMyMusicListener(JukeMyMusicListener listener) {
        mMyMusicListener = listener;
    }

    public void refreshContents(int reqType) {
        // Starts the list over from page 0 with the new request type; the title set in onCreate
        // stays as it was.
        mDataList.clear();
        mRecyclerAdapter.notifyDataSetChanged();
        mRequestType = reqType;
        mCurPageIndex = 0;
        isLastPage = true;
        mAction = ACTION_LIST;
        requestServer();
    }

    public void refreshContents(JukeArtist artist, int reqType) {
        // A null artist keeps the current one.
        if (artist != null) {
            mArtist = artist;
        }
        refreshContents(reqType);
    }
}
