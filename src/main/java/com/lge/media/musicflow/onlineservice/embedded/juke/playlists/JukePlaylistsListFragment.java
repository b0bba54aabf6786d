/*
 * Shows a paged list of promoted Juke playlists and lets the user copy a playlist's tracks into a
 * new or existing user playlist, or play it on the speaker. All server work runs as chains of
 * steps keyed by mRequestType: requestServer issues the call for the current step, onComplete
 * parses the reply and usually advances mRequestType and calls requestServer again, and
 * handleResult updates the UI once a chain posts success or failure to the handler. The chains
 * are: listing (URLs, then pages), create (source tracks, then create), add (target info, source
 * tracks, token refresh, one add per entry) and play (source tracks, per-track info, subscription
 * check, playback). mPlaylist, mAddingPlaylist and mEntryList carry data between steps. A page
 * request that arrives while a chain is busy is held in mRequestNextPageWaitingType until the
 * chain ends.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeEntry;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeAddPlaylistProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JukePlaylistsListFragment extends JukeBaseFragment<JukePlaylist> implements JukePopupWindow.OnPopupMenuClickListener {

    /**
     * Each constant names one step of a chain; requestServer, onComplete and handleResult all
     * switch on it through mRequestType.
     */
    public final static int REQ_PLAYLISTS_URL = 1;
    public final static int REQ_PLAYLISTS = 2;
    public final static int REQ_PLAYLIST_TRACK_BY_CREATE_PLAYLIST = 3;
    public final static int REQ_PLAYLIST_TRACK_BY_ADD_PLAYLIST = 4;
    public final static int REQ_ADDING_PLAYLIST_INFO = 5;
    public final static int REQ_CREATE_PLAYLIST = 6;
    public final static int REQ_ADD_PLAYLIST = 7;
    public final static int REQ_REFRESH_TOKEN = 8;
    public final static int REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST = 9;
    public final static int REQ_PLAYLIST_TRACK_INFO = 10;
    public final static int REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST = 11;

    private static final String KEY_REQ_TYPE = "key_req_type";
    /**
     * Built anew for each fan-out step (per-entry adds and per-track info lookups); the add step
     * shuts it down once its jobs are queued.
     */
    private ThreadPoolExecutor mThreadPool;

    /**
     * The single current step shared by all dispatchers, so starting a new chain overwrites any
     * chain still running.
     */
    private int mRequestType;
    /**
     * Name returned by the add dialog; the create step sends it with mEntryList.
     */
    private String mPlaylistName = null;
    /**
     * Playlist whose overflow menu was last opened; its links are the source of tracks for the
     * create, add and play chains.
     */
    private JukePlaylist mPlaylist = null;
    /**
     * Target of an add: first the playlist parceled by the dialog, then replaced by the server
     * copy so its entry count is current when add positions are computed.
     */
    private JukePlaylist mAddingPlaylist = null;

    /**
     * Links and link templates from the URL step; the paging call looks up
     * "user:promoted-playlists" in them.
     */
    private List<JukeLink> mPlaylistLinks = new ArrayList<>();
    /**
     * Entries of the source playlist, filled by the track steps and read by the create, add and
     * play steps.
     */
    private List<JukeEntry> mEntryList = new ArrayList<>();

    /**
     * A page request held back while a chain is busy; -1 means none is waiting.
     */
    private int mRequestNextPageWaitingType = -1;
    /**
     * Number of add jobs that have reported success; the add chain is finished when it reaches
     * mEntryList.size().
     */
    private int mAddPlaylistCnt = 0;
    /**
     * Number of entries that have been matched with their track details; the play chain moves on
     * when it reaches mEntryList.size().
     */
    private int mTrackInfoCnt = 0;

    /**
     * The type is stored in the arguments, and onCreate uses it as the first step to request.
     */
    public static JukePlaylistsListFragment newInstance(int type) {
        JukePlaylistsListFragment fragment = new JukePlaylistsListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REQ_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void handleResult(Message msg) {

        // Results can arrive after the fragment is detached, and getString and the toasts need an
        // attached fragment.
        if (!isAdded()) {
            return;
        }

        if (msg.what == MSG_API_CALL_SUCCESS) {

            switch (mRequestType) {
                case REQ_CREATE_PLAYLIST:
                    makeToast(getString(R.string.juke_msg_create_playlist_success));
                    break;
                case REQ_ADD_PLAYLIST:
                    // Each add job posts its own success, so the toast and the end of the chain
                    // wait for the last one; with 3 entries only the third success shows the
                    // toast.
                    mAddPlaylistCnt++;
                    if (mAddPlaylistCnt == mEntryList.size()) {
                        makeToast(String.format(getString(R.string.juke_msg_add_playlist_success), mAddingPlaylist.getName()));
                        setProgressBarVisibility(false);
                        if (mRequestNextPageWaitingType > -1) {
                            mRequestType = mRequestNextPageWaitingType;
                            mRequestNextPageWaitingType = -1;
                            requestServer();
                        }
                    }
                    break;
                case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                    // The subscription step has just refreshed the account state, so premium
                    // status is checked again before playing.
                    if (JukeAccountManager.getInstance().isPremiumUser()) {
                        playPlaylist();
                    } else {
                        JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    }
                    break;
                default:
                    // Listing steps end here, redrawing the rows that onComplete appended to
                    // mDataList.
                    mRecyclerAdapter.notifyDataSetChanged();
                    setEmptyView(mNoDataString);
                    break;
            }
        } else if (msg.what == MSG_API_CALL_FAIL) {
            makeToast(getString(R.string.juke_msg_exception));
        }

        // During an add, the progress bar stays up until the final success handled above; a
        // failure, or any other step, ends the chain here and then runs any held page request.
        if (mRequestType != REQ_ADD_PLAYLIST || msg.what == MSG_API_CALL_FAIL) {
            setProgressBarVisibility(false);
            if (mRequestNextPageWaitingType > -1) {
                mRequestType = mRequestNextPageWaitingType;
                mRequestNextPageWaitingType = -1;
                requestServer();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the add dialog, started with this request code, are handled.
        if (requestCode != JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_REQUEST_CODE) {
            return;
        }

        // Create fetches the source tracks and then creates the named playlist; add first fetches
        // the target playlist's details.
        if (resultCode == JukePlaylistAddDialog.PLAYLIST_CREATE_RESULT_CODE) {
            mPlaylistName = data.getStringExtra("PLAYLIST_NAME");
            mRequestType = REQ_PLAYLIST_TRACK_BY_CREATE_PLAYLIST;
            requestServer();

        } else if (resultCode == JukePlaylistAddDialog.PLAYLIST_ADD_RESULT_CODE) {
            mAddingPlaylist = data.getParcelableExtra("PLAYLIST");
            mRequestType = REQ_ADDING_PLAYLIST_INFO;
            requestServer();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            // The position is kept in the button tag so the click handler reads the row that is
            // bound at click time.
            final JukePlaylist item = mDataList.get(position);

            itemHolder.title.setText(item.getName());

            itemHolder.subtitle.setVisibility(View.GONE);
            itemHolder.duration.setVisibility(View.GONE);

            loadCoverArtSmall(getActivity(), itemHolder.cover, item.getImage64x64url());

            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(getString(R.string.label_option, item.getName()));
            itemHolder.overflowButton.setTag(position);
            itemHolder.overflowButton.setFocusable(false);

            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Menus are blocked while a chain shows progress, because a new chain would
                    // overwrite mRequestType and mPlaylist.
                    if (mProgressBarRequested > 0) {
                        makeToast(getString(R.string.juke_msg_wait_for_loading));
                        return;
                    }


                    // This becomes the source playlist for whichever chain the menu starts.
                    mPlaylist = mDataList.get((Integer) v.getTag());
                    JukePopupWindow popupWindow = new JukePopupWindow(JukePlaylistsListFragment.this, v, JukePopupWindow.TYPE_BY_PLAYLIST, mPlaylist.getLinks());
                    popupWindow.setOnMenuItemClickListener(JukePlaylistsListFragment.this);
                    popupWindow.createPopupWindow();

                }
            });
        }
    }

    @Override
    public void onComplete(String response) {

        super.onComplete(response);

        // Error replies stop here without advancing the chain.
        if (isJukeError(response)) {
            return;
        }

        switch (mRequestType) {
            case REQ_PLAYLISTS_URL:
                // The listing needs the link set before the first page can be fetched, so this
                // step stores the links and immediately requests a page.
                mRequestType = REQ_PLAYLISTS;
                mPlaylistLinks.clear();
                OnlineListDataReader<JukeLink> playlistLinksReader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
                mPlaylistLinks = playlistLinksReader.readList(response);
                mPlaylistLinks.addAll(new OnlineListDataReader<JukeLink>(JukeLink.class, "linkTemplates").readList(response));
                requestServer();
                break;

            case REQ_PLAYLISTS:
                OnlineListDataReader<JukeLink> nextLinkReader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
                List<JukeLink> nextLinks = nextLinkReader.readList(response);
                for (JukeLink link : nextLinks) {
                    // isLastPage is only ever set to false in this file, and only when the page
                    // carries a "next" link.
                    if ("next".equals(link.getRel())) {
                        isLastPage = false;
                        break;
                    }
                }

                List<JukePlaylist> list = new OnlineListDataReader<JukePlaylist>(JukePlaylist.class, "playlists").readList(response);
                mDataList.addAll(list);
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                return;

            case REQ_PLAYLIST_TRACK_BY_CREATE_PLAYLIST:
                mEntryList = new OnlineListDataReader<JukeEntry>(JukeEntry.class, "entries").readList(response);
                mRequestType = REQ_CREATE_PLAYLIST;
                requestServer();
                return;

            case REQ_ADDING_PLAYLIST_INFO:
                mRequestType = REQ_PLAYLIST_TRACK_BY_ADD_PLAYLIST;
                // The fresh copy replaces the parceled one, so getEntries() reflects the target's
                // current size.
                mAddingPlaylist = new OnlineDataReader<JukePlaylist>(JukePlaylist.class).read(response);
                requestServer();
                return;

            case REQ_PLAYLIST_TRACK_BY_ADD_PLAYLIST:
                // the token is refreshed before the entries are added
                mRequestType = REQ_REFRESH_TOKEN;
                mEntryList = new OnlineListDataReader<JukeEntry>(JukeEntry.class, "entries").readList(response);
                requestServer();
                return;

            // Both steps simply post success; for adds this runs once per job, and handleResult
            // counts the runs.
            case REQ_CREATE_PLAYLIST:
            case REQ_ADD_PLAYLIST:
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                break;

            case REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST:
                mRequestType = REQ_PLAYLIST_TRACK_INFO;
                mEntryList = new OnlineListDataReader<JukeEntry>(JukeEntry.class, "entries").readList(response);
                requestServer();
                break;
            case REQ_PLAYLIST_TRACK_INFO:
                // Each track reply arrives separately and is matched to its entry by id, taken
                // from the last path segment of the entry's "catalog:track" href; for example,
                // ".../tracks/123" gives "123".
                JukeTrack track = new OnlineDataReader<JukeTrack>(JukeTrack.class).read(response);

                for (JukeEntry entry : mEntryList) {

                    String trackId = "";
                    try {
                        List<JukeLink> links = entry.getLinks();
                        for (JukeLink link : links) {
                            if ("catalog:track".equals(link.getRel())) {
                                trackId = link.getHref().substring(link.getHref().lastIndexOf("/") + 1);
                            }
                        }
                    } catch (Exception e) {
                        trackId = "";
                    }

                    // Skipping entries that already hold a track keeps a reply from filling two
                    // entries, and the break stops after the first match.
                    if (entry.getTrack() == null && trackId.equals(track.getId())) {
                        entry.setTrack(track);
                        mTrackInfoCnt++;
                        break;
                    }
                }

                // Only the reply that completes the last entry moves the chain on to the
                // subscription check.
                if (mTrackInfoCnt == mEntryList.size()) {
                    mRequestType = REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST;
                    requestServer();
                }
                return;
            case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                List<JukeToken> subscriptionTokens = new OnlineListDataReader<JukeToken>(JukeToken.class, "subscriptions").readList(response);
                // The first subscription is copied into the account state; with none, the token
                // data is reset unless a purchase is recorded, and in both cases handleResult then
                // re-checks premium status.
                if (subscriptionTokens != null && subscriptionTokens.size() > 0) {
                    JukeAccountManager.getInstance().setExpiryDate(subscriptionTokens.get(0).getExpiryDate());
                    JukeAccountManager.getInstance().setIsActive(subscriptionTokens.get(0).getIsActive());
                    JukeAccountManager.getInstance().setIsRecurring(subscriptionTokens.get(0).getIsRecurring());
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);

                } else {
                    if (!JukeAccountManager.getInstance().isPurchased()) {
                        JukeAccountManager.getInstance().resetTokenInfo();
                    }
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The handler must exist before the first requestServer so that replies can be posted.
        mHandler = new ResultHandler(this);

        mRequestType = args.getInt(KEY_REQ_TYPE);

        // A title is set only when the fragment is opened for the playlist listing.
        if (mRequestType == REQ_PLAYLISTS_URL || mRequestType == REQ_PLAYLISTS) {
            mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_public_playlists);
        }
        requestServer();
    }

    @Override
    public void onItemClick(View v, int position, long rowId) {
        // Opening a playlist while a chain is running is refused; otherwise its tracks are shown
        // as a public playlist.
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        Intent intent = new Intent(getActivity(), JukeTracksActivity.class);
        intent.putExtra("juke_item", mDataList.get(position));
        intent.putExtra("request_type", JukePlaylistFragment.REQ_PUBLIC_PLAYLIST);
        startActivityForResult(intent, 0);

    }

    @Override
    public void onPopupMenuClick(int id, View v) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        switch (id) {
            case JukePopupWindow.MENU_ADD_TO_PLAYLIST:
                // The dialog's result returns through onActivityResult because this fragment is
                // its target, with this request code.
                JukePlaylistAddDialog playlistAddDialog = JukePlaylistAddDialog.newInstance();
                playlistAddDialog.setTargetFragment(this, JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_REQUEST_CODE);
                playlistAddDialog.show(getActivity().getSupportFragmentManager(), "");
                break;
            case JukePopupWindow.MENU_PLAY_PLAYLIST:
                mRequestType = REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST;
                requestServer();
                break;
        }
    }

    @Override
    protected void requestNextPage() {
        // While a chain is running the page request is held back, and handleResult issues it when
        // the chain ends.
        if (mProgressBarRequested > 0) {
            mRequestNextPageWaitingType = REQ_PLAYLISTS;
        } else {
            mRequestType = REQ_PLAYLISTS;
            requestServer();
        }
    }

    @Override
    protected void requestServer() {

        super.requestServer();

        // Without premium status every step, including steps in the middle of a chain, is dropped
        // after the subscription dialog is shown.
        if (!JukeAccountManager.getInstance().isPremiumUser()) {
            JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
            return;
        }

        try {
            List<JukeLink> linkList = null;
            // The track steps follow the "user:public-playlist" link; only the target-info step
            // overrides it with "user:playlist".
            String relation = "user:public-playlist";

            switch (mRequestType) {
                case REQ_PLAYLISTS_URL:
                    setProgressBarVisibility(true);
                    JukeMetadataAPIs.getMixtapesURLs(this);
                    return;
                case REQ_PLAYLISTS:
                    // Page fetches show no progress bar, so they don't block menus or row clicks.
                    JukeMetadataAPIs.retrieveLinkPagedResult(this, mPlaylistLinks, "user:promoted-playlists", mCurPageIndex);
                    return;
                case REQ_PLAYLIST_TRACK_BY_CREATE_PLAYLIST:
                    setProgressBarVisibility(true);
                    linkList = mPlaylist.getLinks();
                    break;
                case REQ_PLAYLIST_TRACK_BY_ADD_PLAYLIST:
                    linkList = mPlaylist.getLinks();
                    break;
                case REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST:
                    setProgressBarVisibility(true);
                    linkList = mPlaylist.getLinks();
                    break;
                case REQ_ADDING_PLAYLIST_INFO:
                    setProgressBarVisibility(true);
                    linkList = mAddingPlaylist.getLinks();
                    relation = "user:playlist";
                    break;
                case REQ_CREATE_PLAYLIST:
                    JukeUserAPIs.createUserPlaylistWithEntries(this, mPlaylistName, mEntryList);
                    return;
                case REQ_ADD_PLAYLIST:
                    // The counter is reset before any job can report back.
                    mAddPlaylistCnt = 0;
                    // A core size of 1 with an unbounded queue never adds threads, so the add jobs
                    // run one at a time in the order they are submitted.
                    mThreadPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    for (int i = 0; i < mEntryList.size(); i++) {
                        JukeEntry entry = mEntryList.get(i);
                        // Each entry is appended after the target's existing entries; with 5
                        // entries already there, the third new entry (i = 2) gets position 5 + 2 +
                        // 1 = 8.
                        JukeAddPlaylistProcess jukeAddPlaylistProcess = new JukeAddPlaylistProcess(getActivity(), mAddingPlaylist, entry.getLinks(), mAddingPlaylist.getEntries().size() + i + 1);
                        jukeAddPlaylistProcess.registerListener(this);
                        mThreadPool.execute(jukeAddPlaylistProcess);
                    }
                    // Shutdown stops new submissions but lets the queued add jobs finish.
                    mThreadPool.shutdown();
                    return;
                case REQ_REFRESH_TOKEN:
                    // The step is moved on before the refresh starts, so whatever this listener
                    // receives next is handled as the add step.
                    mRequestType = REQ_ADD_PLAYLIST;
                    mTokenProcess.registerListener(this);
                    mTokenProcess.refreshTokenProcess();
                    return;
                case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                    JukeUserAPIs.retrieveSubscriptionInfo(this);
                    return;
                case REQ_PLAYLIST_TRACK_INFO:
                    mTrackInfoCnt = 0;
                    // The core size follows the entry count but is capped at 16, so 40 entries
                    // still give 16.
                    if (mEntryList.size() > 16) {
                        mThreadPool = new ThreadPoolExecutor(16, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    } else {
                        mThreadPool = new ThreadPoolExecutor(mEntryList.size(), Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    }
                    List<JukeEntry> linkedEntries = new ArrayList<>();
                    List<String> trackUrls = new ArrayList<>();
                    for (JukeEntry entry : mEntryList) {
                        List<JukeLink> links = entry.getLinks();
                        // Only the first "catalog:track" link of each entry is requested.
                        for (JukeLink link : links) {
                            if ("catalog:track".equals(link.getRel())) {
                                linkedEntries.add(entry);
                                trackUrls.add(link.getHref());
                                break;
                            }
                        }
                    }
                    // Entries without a track link get no request, so they are left out of the flow.
                    mEntryList = linkedEntries;
                    // With no track links there are no replies to wait for, so success is posted
                    // at once; because the step is still REQ_PLAYLIST_TRACK_INFO, handleResult
                    // takes its default branch, and neither the subscription check nor playback
                    // runs.
                    if (mEntryList.isEmpty()) {
                        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                    }
                    // One request per track; each reply comes back to onComplete as a
                    // REQ_PLAYLIST_TRACK_INFO result.
                    for (String url : trackUrls) {
                        passURL(url);
                    }
                    return;
                default:
                    return;
            }

            // The track steps and the target-info step share this fetch, using the linkList and
            // relation chosen above.
            JukeMetadataAPIs.retrieveLinkResult(this, linkList, relation);

        } catch (Exception ex) {
            // A failure while building a request is sent to the handler instead of advancing the
            // chain.
            sendMessageToHandler(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Plays tracks in the order of mEntryList, starting at index 0; at this point the list holds
     * only entries that had a track link and were matched with track details.
     */
    private void playPlaylist() {
        final List<JukeTrack> tracks = new ArrayList<JukeTrack>();
        for (JukeEntry entry : mEntryList) {
            tracks.add(entry.getTrack());
        }

        JukeSpeakerIFManager.playTracks(JukePlaylistsListFragment.this, tracks, 0);
    }
}
