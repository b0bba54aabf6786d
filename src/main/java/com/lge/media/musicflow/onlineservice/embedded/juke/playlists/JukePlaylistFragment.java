/*
 * Shows the entries of one playlist (public or the user's own), fetches each entry's track
 * details, and turns row taps and overflow-menu choices into requests to the remote service. A
 * single field, mRequestType, drives a state machine. Each action sets it and calls requestServer,
 * which sends the matching request. onComplete parses the response under the same type and may
 * chain the next request. handleResult then updates the UI. Loading runs in a fixed order: the
 * entry list first, then one track request per entry. Adding the whole list to another playlist
 * also runs in order: dialog result, then target playlist info, then a token refresh, then one add
 * task per entry, with completions counted in mAddPlaylistCnt.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.playlists;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialog;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeTracksActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeEntry;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyPlaylistChangeManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeTrackListPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeAddPlaylistProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Rows are JukeEntry items held in the base class's mDataList, and overflow-menu selections come
 * back through onPopupMenuClick because this fragment registers itself as the popup's listener.
 */
public class JukePlaylistFragment extends JukeBaseFragment<JukeEntry>
        implements JukePopupWindow.OnPopupMenuClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_PLAYLIST = "key_playlist";
    private static final String KEY_REQ_TYPE = "key_req_type";

    /**
     * Chosen in onCreate from the starting request type, these decide which popup variant the
     * overflow button opens; any other value leaves the popup type at -1.
     */
    public static final int MENU_PLAYLIST = 1;
    public static final int MENU_MY_PLAYLIST = 2;

    /**
     * The REQ_ codes are the values of mRequestType: requestServer switches on them to send,
     * onComplete to parse, and handleResult to react. onCreate only sets a menu and title for
     * REQ_PUBLIC_PLAYLIST and REQ_USER_PLAYLIST, so those are the starting types.
     */
    public static final int REQ_PUBLIC_PLAYLIST = 1;
    public static final int REQ_PLAYLIST_TRACK_INFO = 2;
    public static final int REQ_USER_PLAYLIST = 3;
    public static final int REQ_CREATE_PLAYLIST_WITH_PLAYLIST = 4;
    public static final int REQ_CREATE_PLAYLIST_WITH_TRACK = 5;
    public static final int REQ_ADDING_PLAYLIST_INFO = 6;
    public static final int REQ_ADD_PLAYLIST_WITH_PLAYLIST = 7;
    public static final int REQ_ADD_PLAYLIST_WITH_TRACK = 8;
    public static final int REQ_PLAY_PLAYLIST_TRACK = 9;
    public static final int REQ_PLAY_PLAYLIST = 10;
    public static final int REQ_PLAY_TRACK = 11;
    public static final int REQ_ADD_MY_MUSIC = 12;
    public static final int REQ_RENAME_PLAYLIST = 13;
    public static final int REQ_REMOVE_PLAYLIST = 14;
    public static final int REQ_REMOVE_FROM_PLAYLIST = 15;
    /**
     * Never the type of a response: requestServer swaps it for REQ_ADD_PLAYLIST_WITH_PLAYLIST
     * before starting the refresh.
     */
    public static final int REQ_REFRESH_TOKEN = 16;
    public static final int REQ_REMOVE_TRACK_FROM_MY_MUSIC = 17;

    private View mHeaderView;
    /**
     * Playlist whose entries are listed; its links are used to fetch the entries and to rename or
     * remove it.
     */
    private JukePlaylist mPlaylist = null;
    /**
     * Target of an add: it first holds the playlist returned by the dialog and is then replaced by
     * the full info parsed under REQ_ADDING_PLAYLIST_INFO, whose entry count sets the insert
     * positions.
     */
    private JukePlaylist mAddingPlaylist = null;
    /**
     * Name typed into the create dialog, sent with the create request.
     */
    private String mPlaylistName = null;
    private String mRenamePlaylistName = null;
    /**
     * Index into mDataList of the row last tapped or whose overflow button was pressed; every
     * single-track action reads its entry from here.
     */
    private int mSelectedPosition = 0;
    /**
     * Number of entries whose track details have arrived; when it equals mDataList.size() the list
     * is complete, which gates subtitles, durations and the final refresh.
     */
    private int mTrackInfoCnt = 0;
    /**
     * Running sum of track lengths in seconds, added to as each track arrives and reset before a
     * reload.
     */
    private int mTotalTrackLengthInSec = 0;
    /**
     * Request code from the last dialog result, read again in onComplete to choose between the
     * whole-list add and the single-track add.
     */
    private int mPlaylistRequestCode = 0;
    /**
     * Completed per-entry adds, compared with mDataList.size() to detect when the whole-list add
     * has finished.
     */
    private int mAddPlaylistCnt = 0;
    private int mRequestType;
    private int mRequestMenu;
    /**
     * Pool that runs the per-entry add tasks; it is kept in a field so onDestroy can shut it down.
     */
    private ThreadPoolExecutor mThreadPool;

    /**
     * Packs the playlist and starting request type into the arguments so they survive fragment
     * re-creation; onCreate unpacks them and starts loading.
     */
    public static JukePlaylistFragment newInstance(JukePlaylist playlist, int type) {
        JukePlaylistFragment instance = new JukePlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PLAYLIST, playlist);
        args.putInt(KEY_REQ_TYPE, type);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mPlaylist is read from the arguments in onCreate, which runs before this, so the title
        // can come from it here.
        if (mPlaylist != null) {
            setActionBarTitle(mPlaylist.getName());
        }
    }

    /**
     * Receives the result of JukePlaylistAddDialog, which targets this fragment. Choosing an
     * existing playlist needs that playlist's full info before adding, so the type becomes
     * REQ_ADDING_PLAYLIST_INFO. Creating a new one uses the request code to decide between sending
     * the whole list and sending only the selected track. Any other result code returns without a
     * request. The request code is saved first because onComplete branches on it later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the playlist is choosen.
        mPlaylistRequestCode = requestCode;
        if (resultCode == JukePlaylistAddDialog.PLAYLIST_ADD_RESULT_CODE) {
            mAddingPlaylist = data.getParcelableExtra("PLAYLIST");
            mRequestType = REQ_ADDING_PLAYLIST_INFO;
        } else if (resultCode == JukePlaylistAddDialog.PLAYLIST_CREATE_RESULT_CODE) {
            mPlaylistName = data.getStringExtra("PLAYLIST_NAME");
            if (requestCode == JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_REQUEST_CODE) {
                mRequestType = REQ_CREATE_PLAYLIST_WITH_PLAYLIST;
            } else if (requestCode == JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_TRACK_REQUEST_CODE) {
                mRequestType = REQ_CREATE_PLAYLIST_WITH_TRACK;
            } else {
                // A create result with an unknown request code sends nothing.
                return; // error
            }
        } else {
            return;
        }
        requestServer();
    }

    /**
     * Fills item rows only. Name and cover are set at once; artist and duration wait until every
     * entry's track has arrived, so all rows gain those details together rather than one by one.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final JukeEntry item = mDataList.get(position);
            final JukeTrack track = item.getTrack();
            itemHolder.title.setText(item.getName());
            if ((mTrackInfoCnt == mDataList.size()) && track != null) {
                itemHolder.subtitle.setText(track.getArtistName());
            }
            if (mTrackInfoCnt == mDataList.size() && track != null) {
                // Duration is stored in seconds and formatted from milliseconds, so 215 s becomes
                // 215000 ms before formatting.
                itemHolder.duration.setText(DeviceUtils.formatDuration((long)(track
                        .getLengthInSeconds() * 1000)));
                itemHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(),
                        (long)(track.getLengthInSeconds() * 1000)));
            }
            loadCoverArtSmall(getActivity(), itemHolder.cover, item.getImage128x128url());
            itemHolder.overflowButton.setVisibility(View.VISIBLE);
            itemHolder.overflowButton.setContentDescription(
                    getString(R.string.label_option, item.getName()));
            // The row position rides on the button's tag, so the single shared click handler can
            // tell which row was pressed.
            itemHolder.overflowButton.setTag(Integer.valueOf(position));
            itemHolder.overflowButton.setFocusable(false);
            itemHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    // A positive mProgressBarRequested means a request is in flight; starting
                    // another would overwrite mRequestType before the pending response is parsed
                    // under it.
                    if (mProgressBarRequested > 0) {
                        makeToast(getString(R.string.juke_msg_wait_for_loading));
                        return;
                    }

                    mSelectedPosition = (Integer) anchor.getTag();
                    int popupType = -1;
                    if (mRequestMenu == MENU_PLAYLIST) {
                        popupType = JukePopupWindow.TYPE_BY_PLAYLIST_TRACK;
                    } else if (mRequestMenu == MENU_MY_PLAYLIST) {
                        popupType = JukePopupWindow.TYPE_BY_MY_PLAYLIST_TRACK;
                    }
                    JukeTrackListPopupWindow popup = new JukeTrackListPopupWindow(
                            com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistFragment.this,
                            anchor, popupType,
                            mDataList.get(mSelectedPosition).getTrack());
                    popup.setOnMenuItemClickListener(
                            com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistFragment.this);
                    popup.createPopupWindow();
                }
            });
        }
    }

    /**
     * Called with the raw response of the last request. The base class handles it first, and any
     * error response stops here. mRequestType still names the request that produced this result,
     * which decides how it is parsed.
     */
    @Override
    public void onComplete(String result) {
        super.onComplete(result);

        if (isJukeError(result)) {
            return;
        }

        switch (mRequestType) {
            case REQ_PUBLIC_PLAYLIST:
            case REQ_USER_PLAYLIST: {
                // Entries are appended rather than replacing the list, so a reload must clear
                // mDataList first, as the remove-from-playlist path does.
                List<JukeEntry> list = new OnlineListDataReader<>(
                        JukeEntry.class, "entries").readList(result);
                mDataList.addAll(list);
                // The type is switched before the success message is handled. handleResult
                // therefore runs its track-info branch with a count of zero and shows the names,
                // while requestServer sends one track request per entry. An empty list sends none.
                mRequestType = REQ_PLAYLIST_TRACK_INFO;
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                if (mDataList.size() > 0) {
                    requestServer();
                }
            }
            break;
            // Each response carries one track, and responses can come back in any order, so it is
            // matched to an entry by id. The id is the last path segment of the entry's
            // catalog:track link: a link ending in /123 gives 123. Only entries still without a
            // track are matched, and the loop stops at the first match. If two entries share a
            // track, each response therefore fills a different one.
            case REQ_PLAYLIST_TRACK_INFO: {
                JukeTrack track = new OnlineDataReader<>(JukeTrack.class)
                        .read(result);
                for (JukeEntry entry : mDataList) {
                    String trackNo = "";
                    // Any exception while reading links resets trackNo, so this entry is treated
                    // as having no track id. If several links carry the rel, the last one wins.
                    try {
                        for (JukeLink link : entry.getLinks()) {
                            if ("catalog:track".equals(link.getRel())) {
                                trackNo = link.getHref().substring(
                                        link.getHref().lastIndexOf("/") + 1);
                            }
                        }
                    } catch (Exception e) {
                        trackNo = "";
                    }
                    if ((entry.getTrack() == null)
                            && trackNo.equals(track.getId())) {
                        entry.setTrack(track);
                        mTrackInfoCnt++;
                        mTotalTrackLengthInSec += track.getLengthInSeconds();
                        break;
                    }
                }
                // Success is posted only once the last track has arrived, which triggers the full
                // refresh in handleResult.
                if (mTrackInfoCnt == mDataList.size()) {
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                }
            }
            break;
            // With the target's full info loaded, the saved request code picks the next step: the
            // whole list goes through a token refresh first, while a single track is added
            // directly.
            case REQ_ADDING_PLAYLIST_INFO: {
                JukePlaylist playlist = new OnlineDataReader<>(
                        JukePlaylist.class).read(result);
                mAddingPlaylist = playlist;
                if (mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_REQUEST_CODE) {
                    mRequestType = REQ_REFRESH_TOKEN;
                } else if (mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_TRACK_REQUEST_CODE) {
                    mRequestType = REQ_ADD_PLAYLIST_WITH_TRACK;
                }
                requestServer();
            }
            break;
            // These requests change data on the server and need nothing parsed; handleResult
            // reports them.
            case REQ_CREATE_PLAYLIST_WITH_TRACK:
            case REQ_CREATE_PLAYLIST_WITH_PLAYLIST:
            case REQ_ADD_PLAYLIST_WITH_PLAYLIST:
            case REQ_ADD_PLAYLIST_WITH_TRACK:
            case REQ_RENAME_PLAYLIST:
            case REQ_REMOVE_PLAYLIST:
            case REQ_REMOVE_FROM_PLAYLIST:
            case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
            case REQ_ADD_MY_MUSIC: {
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
            }
            break;
            // Play requests first fetch subscription info. The first subscription's expiry, active
            // and recurring flags are stored in the account manager; with none, stored token info
            // is cleared unless a purchase exists. Success is posted either way, because
            // handleResult decides on the premium state.
            case REQ_PLAY_PLAYLIST_TRACK:
            case REQ_PLAY_PLAYLIST:
            case REQ_PLAY_TRACK: {
                List<JukeToken> tokens = new OnlineListDataReader<>(
                        JukeToken.class, "subscriptions").readList(result);
                if (tokens != null && tokens.size() > 0) {
                    JukeAccountManager.getInstance().setExpiryDate(
                            tokens.get(0).getExpiryDate());
                    JukeAccountManager.getInstance().setIsActive(
                            tokens.get(0).getIsActive());
                    JukeAccountManager.getInstance().setIsRecurring(
                            tokens.get(0).getIsRecurring());
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                } else {
                    if (!JukeAccountManager.getInstance().isPurchased()) {
                        JukeAccountManager.getInstance().resetTokenInfo();
                    }
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Reads the arguments, derives the menu and title from the starting type, and begins loading
     * at once, so the request goes out before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mRequestType = args.getInt(KEY_REQ_TYPE);
        // The handler must exist before requestServer runs, because responses and errors are
        // posted to it.
        mHandler = new ResultHandler(this);
        mPlaylist = args.getParcelable(KEY_PLAYLIST);
        if (mRequestType == REQ_PUBLIC_PLAYLIST) {
            mRequestMenu = MENU_PLAYLIST;
            mFragmentTitle = getString(R.string.juke)
                    + " - "
                    + getString(R.string.juke_menu_public_playlists);
        } else if (mRequestType == REQ_USER_PLAYLIST) {
            mRequestMenu = MENU_MY_PLAYLIST;
            mFragmentTitle = getString(R.string.juke)
                    + " - "
                    + getString(R.string.juke_menu_my_playlists);
        }
        requestServer();
    }

    /**
     * When a playlist is given, the host is assumed to be JukeTracksActivity, whose header shows
     * that playlist; the flag tells the base class the view now exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mPlaylist != null) {
            ((JukeTracksActivity) getActivity()).setParallaxHeader(mPlaylist);
        }
        isOnCreateViewCalled = true;
        return view;
    }

    /**
     * shutdown stops new tasks from being accepted; tasks already queued still run to completion.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThreadPool != null) {
            mThreadPool.shutdown();
        }
    }

    /**
     * Tapping a row plays the whole list starting from that row. Subscription info is checked
     * first under REQ_PLAY_PLAYLIST_TRACK, and playback starts in handleResult.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        mSelectedPosition = position;
        mRequestType = REQ_PLAY_PLAYLIST_TRACK;
        requestServer();
    }

    /**
     * Handles the overflow menu for the row in mSelectedPosition. Play next and add to queue go
     * straight to the speaker manager without a server call; the choices that contact the server
     * set mRequestType and call requestServer.
     */
    @Override
    public void onPopupMenuClick(int menuId, View view) {
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
            return;
        }

        switch (menuId) {
            case JukePopupWindow.MENU_PLAY: // play
                mRequestType = REQ_PLAY_TRACK;
                requestServer();
                break;
            case JukePopupWindow.MENU_PLAY_NEXT: // play next
                JukeSpeakerIFManager.playNext(mDataList.get(mSelectedPosition)
                        .getTrack());
                break;
            case JukePopupWindow.MENU_ADD_TO_QUEUE: // add to queue
                JukeSpeakerIFManager.addToQueue(mDataList.get(mSelectedPosition)
                        .getTrack());
                break;
            case JukePopupWindow.MENU_ADD_TO_PLAYLIST: // add to playlist
                // Using the single-track request code routes the dialog's result through the
                // single-track branches of onActivityResult and onComplete.
                JukePlaylistAddDialog dialog = JukePlaylistAddDialog.newInstance();
                dialog.setTargetFragment(this, JukePlaylistAddDialog.PLAYLIST_BY_PLAYLIST_TRACK_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "");
                break;
            case JukePopupWindow.MENU_GO_TO_ARTIST: // go to the Artist
                // The row comes from the tag of the view passed in, not from mSelectedPosition.
                JukeTrack track = mDataList.get((Integer) view.getTag())
                        .getTrack();
                Intent intent = new Intent(getActivity(),
                        JukeTabBaseActivity.class);
                intent.putExtra("key_item_type", "item_artist");
                intent.putExtra("key_request", JukeArtistTabFragment.REQ_BY_TRACK);
                intent.putExtra("key_item_object", track);
                startActivityForResult(intent, 0);
                break;
            case JukePopupWindow.MENU_GO_TO_ALBUM: // go to the Album
                intent = new Intent(getActivity(), JukeTracksActivity.class);
                intent.putExtra("juke_item",
                        mDataList.get((Integer) view.getTag()).getTrack());
                intent.putExtra("request_type", JukeAlbumFragment.REQ_BY_TRACKS_LIST);
                startActivityForResult(intent, 0);
                break;
            case JukePopupWindow.MENU_ADD_TO_MY_MUSIC: // add to my music
                mRequestType = REQ_ADD_MY_MUSIC;
                requestServer();
                break;
            case JukePopupWindow.MENU_REMOVE_FROM_PLAYLIST: // remove from playlist
                mRequestType = REQ_REMOVE_FROM_PLAYLIST;
                requestServer();
                break;
            case JukePopupWindow.MENU_REMOVE_FROM_MY_MUSIC: // remove from my music
                mRequestType = REQ_REMOVE_TRACK_FROM_MY_MUSIC;
                requestServer();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the handler after a request finishes. The isAdded check skips responses that arrive
     * after the fragment has left its activity, since getString and getActivity need it attached.
     */
    @Override
    protected void handleResult(Message msg) {
        if (!isAdded()) return;
        if (msg.what == MSG_API_CALL_SUCCESS) {
            switch (mRequestType) {
                case REQ_PLAYLIST_TRACK_INFO: {
                    // A count of zero means this is the message posted right after the list
                    // loaded: it shows the names only. The progress bar stays up for the coming
                    // track requests, unless the list is empty and none will follow.
                    if (mTrackInfoCnt == 0) {
                        mRecyclerAdapter.notifyDataSetChanged();
                        if (mDataList.size() == 0) {
                            setProgressBarVisibility(false);
                        }
                        return;
                    }
                    if (mTrackInfoCnt == mDataList.size()) {
                        if (mPlaylist != null) {
                            // set image
                            ((JukeTracksActivity) getActivity())
                                    .setParallaxHeader(mPlaylist);
                        }
                        setProgressBarVisibility(false);
                        mRecyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
                case REQ_CREATE_PLAYLIST_WITH_PLAYLIST:
                case REQ_CREATE_PLAYLIST_WITH_TRACK: {
                    setProgressBarVisibility(false);
                    String successMessage = getString(R.string.juke_msg_create_playlist_success);
                    makeToast(successMessage);
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                }
                break;
                case REQ_ADD_PLAYLIST_WITH_TRACK: {
                    setProgressBarVisibility(false);
                    String successMessage = String.format(
                            getString(R.string.juke_msg_add_playlist_success),
                            mAddingPlaylist.getName());
                    makeToast(successMessage);
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                }
                break;
                // One success arrives per added entry, and the toast waits for the last. With 5
                // entries, the first four messages return early and the fifth reports success.
                case REQ_ADD_PLAYLIST_WITH_PLAYLIST: {
                    mAddPlaylistCnt++;
                    if (mAddPlaylistCnt != mDataList.size()) {
                        return;
                    }
                    setProgressBarVisibility(false);
                    String successMessage = String.format(
                            getString(R.string.juke_msg_add_playlist_success),
                            mAddingPlaylist.getName());
                    makeToast(successMessage);
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                }
                break;
                case REQ_ADD_MY_MUSIC: {
                    setProgressBarVisibility(false);
                    makeToast(getString(R.string.juke_msg_add_my_music));
                }
                break;
                case REQ_RENAME_PLAYLIST: {
                    TextView title = (TextView) mHeaderView
                            .findViewById(R.id.track_header_title);
                    title.setText(mRenamePlaylistName);
                    setProgressBarVisibility(false);
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                }
                break;
                case REQ_REMOVE_PLAYLIST: {
                    makeToast(getString(R.string.juke_msg_remove_playlist_success));
                    setProgressBarVisibility(false);
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
                // Reloads the list from scratch: counters and entries are cleared and the type is
                // reset to REQ_USER_PLAYLIST, so the next onComplete appends fresh entries and
                // fetches their tracks again.
                case REQ_REMOVE_FROM_PLAYLIST: {
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(
                            true);
                    makeToast(getString(R.string.juke_msg_remove_from_playlist_success));
                    setProgressBarVisibility(false);
                    mRequestType = REQ_USER_PLAYLIST;
                    mTotalTrackLengthInSec = 0;
                    mTrackInfoCnt = 0;
                    mDataList.clear();
                    mRecyclerAdapter.notifyDataSetChanged();
                    requestServer();
                }
                break;
                case REQ_PLAY_PLAYLIST_TRACK:
                case REQ_PLAY_PLAYLIST:
                // Subscription info has just been refreshed, so the premium check here reflects
                // it: premium users play, others get the subscription dialog.
                case REQ_PLAY_TRACK: {
                    if (JukeAccountManager.getInstance().isPremiumUser()) {
                        playTracks();
                        setProgressBarVisibility(false);
                    } else {
                        JukeAccountPopup.getInstance().showSubscriptionDialog(
                                getActivity());
                        setProgressBarVisibility(false);
                    }
                }
                break;
                case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
                    makeToast(getString(R.string.juke_msg_remove_my_music));
                    setProgressBarVisibility(false);
                    break;
            }
        } else if (msg.what == MSG_API_CALL_FAIL) {
            setProgressBarVisibility(false);
            makeToast(getString(R.string.juke_msg_exception));
        }

    }

    /**
     * The base class runs first, then every request, including the initial list load, is gated on
     * premium status; non-premium users get the subscription dialog and nothing is sent. Any
     * exception raised while issuing a request is passed as text to sendMessageToHandler.
     */
    @Override
    protected void requestServer() {
        super.requestServer();
        if (!JukeAccountManager.getInstance().isPremiumUser()) {
            JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
            return;
        }
        try {
            ArrayList<JukeLink> links = null;
            switch (mRequestType) {
                case REQ_PUBLIC_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeMetadataAPIs.retrieveLinkResult(this, mPlaylist.getLinks(),
                            "user:public-playlist");
                    break;
                // Sends one request per entry using its first catalog:track link. The progress bar
                // from the list load stays visible while these responses return one by one to
                // onComplete.
                case REQ_PLAYLIST_TRACK_INFO:
                    for (JukeEntry entry : mDataList) {
                        for (JukeLink link : entry.getLinks()) {
                            if ("catalog:track".equals(link.getRel())) {
                                passURL(link.getHref());
                                break;
                            }
                        }
                    }
                    break;
                case REQ_USER_PLAYLIST:
                    setProgressBarVisibility(true);
                    links = mPlaylist.getLinks();
                    JukeMetadataAPIs.retrieveLinkResult(this, links, "user:playlist");
                    break;
                case REQ_CREATE_PLAYLIST_WITH_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.createUserPlaylistWithEntries(this, mPlaylistName, mDataList);
                    break;
                case REQ_CREATE_PLAYLIST_WITH_TRACK:
                    setProgressBarVisibility(true);
                    ArrayList<JukeEntry> list = new ArrayList<>();
                    list.add(mDataList.get(mSelectedPosition));
                    JukeUserAPIs.createUserPlaylistWithEntries(this, mPlaylistName, list);
                    break;
                case REQ_ADDING_PLAYLIST_INFO:
                    setProgressBarVisibility(true);
                    links = mAddingPlaylist.getLinks();
                    JukeMetadataAPIs.retrieveLinkResult(this, links, "user:playlist");
                    break;
                // mRequestType is changed before the refresh starts, so the fragment's state
                // already names the whole-list add that follows it.
                case REQ_REFRESH_TOKEN:
                    mRequestType = REQ_ADD_PLAYLIST_WITH_PLAYLIST;
                    mTokenProcess.registerListener(this);
                    mTokenProcess.refreshTokenProcess();
                    break;
                case REQ_ADD_PLAYLIST_WITH_PLAYLIST: {
                    // The counter is reset so handleResult counts this batch from zero.
                    mAddPlaylistCnt = 0;
                    // With one core thread and an unbounded queue, the pool never grows past one
                    // thread. The tasks therefore run one at a time in submission order, which
                    // keeps the computed positions in sequence.
                    mThreadPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
                            60, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    JukeAddPlaylistProcess process = null;
                    for (int idx = 0; idx < mDataList.size(); idx++) {
                        JukeEntry entry = mDataList.get(idx);
                        int existSize = mAddingPlaylist.getEntries().size();
                        process = new JukeAddPlaylistProcess(getActivity(), mAddingPlaylist,
                                entry.getLinks(), existSize + idx + 1);
                        process.registerListener(this);
                        mThreadPool.execute(process);
                    }
                    // Shutting down right after submitting lets the queued tasks finish, then
                    // releases the thread.
                    mThreadPool.shutdown();
                }
                break;
                case REQ_ADD_PLAYLIST_WITH_TRACK:
                    // Adds only the selected row's entry to the chosen playlist.
                    JukeUserAPIs.addUserPlaylist(this, mAddingPlaylist,
                            mDataList.get(mSelectedPosition));
                    break;
                case REQ_PLAY_PLAYLIST_TRACK:
                case REQ_PLAY_PLAYLIST:
                case REQ_PLAY_TRACK:
                    setProgressBarVisibility(true);
                    // checking permission
                    JukeUserAPIs.retrieveSubscriptionInfo(this);
                    break;
                case REQ_ADD_MY_MUSIC:
                    setProgressBarVisibility(true);
                    // Favorites are changed through the selected track's own links, using the
                    // user:favorite-track rel.
                    JukeUserAPIs.addMyMusic(this, mDataList
                            .get(mSelectedPosition).getTrack().getLinks(),
                            "user:favorite-track");
                    break;
                case REQ_RENAME_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.renameUserPlaylist(this, mPlaylist, mRenamePlaylistName,
                            "user:playlist");
                    break;
                case REQ_REMOVE_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.removeUserPlaylist(this, mPlaylist);
                    break;
                case REQ_REMOVE_FROM_PLAYLIST:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.removeFromUserPlaylist(this, mDataList
                            .get(mSelectedPosition));
                    break;
                case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
                    setProgressBarVisibility(true);
                    JukeUserAPIs.removeMyMusic(this,
                            mDataList.get(mSelectedPosition).getTrack()
                                    .getLinks(), "user:favorite-track");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            sendMessageToHandler(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * REQ_PLAY_TRACK plays only the selected track, at index 0. The other play types send every
     * row's track, with the tapped row as the start index: tapping row 2 of 5 sends all five
     * tracks starting at index 2.
     */
    private void playTracks() {
        List<JukeTrack> trackList = new ArrayList<>();
        int index = 0;
        if (mRequestType == REQ_PLAY_TRACK) {
            trackList.add(mDataList.get(mSelectedPosition).getTrack());
        } else {
            for (int i = 0; i < mDataList.size(); i++) {
                JukeTrack track = mDataList.get(i).getTrack();
                trackList.add(track);
            }
            index = mSelectedPosition;
        }
        JukeSpeakerIFManager.playTracks(this, trackList, index);
    }

    private void showRenameDialog() {
        MultiroomDialog dialog = new MultiroomDialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_new_playlist, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.new_playlist_name);
        nameEdit.setHint(mPlaylist.getName());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRenamePlaylistName = nameEdit.getText().toString();
                        mRequestType = REQ_RENAME_PLAYLIST;
                        requestServer();
                        dialog.dismiss();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setTitle(R.string.juke_rename_playlist_title);
        dialog.setView(view);
        dialog.show();
    }
}
