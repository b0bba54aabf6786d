/*
 * Lists the user's playlists page by page and offers rename, remove and play from each row's
 * overflow menu. Every server call goes through requestServer, which picks the API from
 * mRequestType. onComplete then parses the reply and does one of two things: it moves mRequestType
 * to the next step and calls requestServer again, or it posts MSG_API_CALL_SUCCESS so that
 * handleResult updates the screen on the handler. Rename runs playlist info, then rename, then a
 * reload. Play runs the playlist entries, one track request per entry, a subscription lookup, then
 * playback. Every step shares mRequestType, mSelectedPosition and mEntryList, and row clicks check
 * mProgressBarRequested before touching that state.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lge.media.musicflow.MultiroomDialog;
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
import com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from the base class's mDataList of JukePlaylist, and overflow menu picks come back
 * through onPopupMenuClick.
 */
public class JukeMyPlaylistFragment extends JukeBaseFragment<JukePlaylist>
        implements JukePopupWindow.OnPopupMenuClickListener{
    /**
     * Request type codes kept in mRequestType; requestServer and onComplete switch on them, and
     * their numeric order is not the order in which a flow runs them.
     */
    public static final int REQ_PLAYLIST_TRACK_INFO= 6;

    public static final int REQ_MY_PLAYLISTS = 1;
    public static final int REQ_PLAYLIST_INFO = 2;
    public static final int REQ_RENAME_PLAYLIST = 3;
    public static final int REQ_REMOVE_PLAYLIST = 4;
    public static final int REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST = 5;
    public static final int REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST = 7;


    /**
     * Step that the next requestServer call performs and that the onComplete reply is parsed as;
     * onComplete rewrites it to chain multi-step flows.
     */
    private int mRequestType;
    /**
     * Index into mDataList of the row whose overflow menu was opened last; info, remove and rename
     * read the playlist at this index, so it must stay valid until the flow ends.
     */
    private int mSelectedPosition;
    /**
     * Playlist returned by the REQ_PLAYLIST_INFO step and passed to the rename call together with
     * the typed name below.
     */
    private JukePlaylist mRenamePlaylist;
    private String mRenamePlaylistName;
    /**
     * Set when the list is loaded or reset and cleared in handleResult after every reply.
     */
    private boolean mReloadData = false;
    /**
     * Number of entries in mEntryList that have received their track during the
     * REQ_PLAYLIST_TRACK_INFO step; the play flow moves on once it equals the list size.
     */
    private int mTrackInfoCnt = 0;
    /**
     * Entries of the playlist being played: replaced by the entries reply, narrowed to entries
     * with a track link, then filled with tracks and read by playPlaylist.
     */
    private List<JukeEntry> mEntryList = new ArrayList<JukeEntry>();
    /**
     * Request type of a page load asked for while another request was running, or -1 for none;
     * handleResult replays it after the running reply.
     */
    private int mRequestNextPageWaitingType = -1;

    public static JukeMyPlaylistFragment newInstance() {
        return new JukeMyPlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new ResultHandler(this);
        mFragmentTitle = getString(R.string.juke) + " - "
                + getString(R.string.juke_menu_my_playlists);
        // Makes the first onResume load the list.
        JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
        mNoDataString = getString(R.string.juke_no_my_playlist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        mReloadData = true;

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared change flag decides whether to reload; it is cleared afterwards even when
        // nothing reloaded, so later resumes keep the list until the flag is set again.
        if (JukeMyPlaylistChangeManager.getInstance().needToRefresh()) {
            resetDisplayList();
            mRequestType = REQ_MY_PLAYLISTS;
            requestServer();
        }

        JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(false);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Rows cannot be opened while a request is shown as loading.
        if (mProgressBarRequested > 0) {
            makeToast(getString(R.string.juke_msg_wait_for_loading));
        } else {
            Intent intent = new Intent(getActivity(), JukeTracksActivity.class);
            // The tracks screen gets the playlist itself and the user-playlist request type from
            // JukePlaylistFragment.
            intent.putExtra("juke_item", mDataList.get(position));
            intent.putExtra("request_type", JukePlaylistFragment.REQ_USER_PLAYLIST);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Only item rows are bound here; other view types keep what the base class set.
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final EmbeddedBaseFragment.ItemViewHolder holderImpl = (EmbeddedBaseFragment.ItemViewHolder) holder;

            final JukePlaylist playlist = mDataList.get(pos);
            holderImpl.title.setText(playlist.getName());

            holderImpl.subtitle.setVisibility(View.GONE);

            holderImpl.duration.setVisibility(View.GONE);

            loadCoverArtSmall(getActivity(), holderImpl.cover, playlist.getImage64x64url());

            holderImpl.overflowButton.setVisibility(View.VISIBLE);
            holderImpl.overflowButton.setContentDescription(getString(R.string.label_option, playlist.getName()));
            // The position is stored on the button and read back at click time, so the listener
            // uses the position from the last bind of this recycled view.
            holderImpl.overflowButton.setTag(pos);
            holderImpl.overflowButton.setFocusable(false);
            holderImpl.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProgressBarRequested > 0) {
                        makeToast(getString(R.string.juke_msg_wait_for_loading));
                    } else {
                        mSelectedPosition = (Integer) v.getTag();
                        // The popup gets the playlist's links for the my-playlist menu and reports
                        // the chosen command to onPopupMenuClick.
                        JukePopupWindow popupWindow = new JukePopupWindow(
                                JukeMyPlaylistFragment.this, v, JukePopupWindow.TYPE_BY_MY_PLAYLIST,
                                mDataList.get(mSelectedPosition).getLinks());
                        popupWindow.setOnMenuItemClickListener(JukeMyPlaylistFragment.this);
                        popupWindow.createPopupWindow();
                    }
                }
            });
        }
    }

    @Override
    protected void handleResult(Message msg) {
        // Replies can arrive after the fragment is detached, when resources and views should not
        // be touched.
        if (!isAdded())
            return;

        if (msg.what == MSG_API_CALL_SUCCESS) {
            switch (mRequestType) {
                case REQ_MY_PLAYLISTS:
                    // onComplete has already appended the page to mDataList, so only the adapter
                    // and the empty view need updating.
                    mRecyclerAdapter.notifyDataSetChanged();
                    setEmptyView(mNoDataString);
                    break;
                case REQ_REMOVE_PLAYLIST:
                    // After a remove or rename the list is cleared and reloaded from the first
                    // page rather than edited in place.
                    resetDisplayList();
                    makeToast(getString(R.string.juke_msg_remove_playlist_success));
                    mRequestType = REQ_MY_PLAYLISTS;
                    requestServer();
                    break;
                case REQ_RENAME_PLAYLIST:
                    resetDisplayList();
                    mRequestType = REQ_MY_PLAYLISTS;
                    requestServer();
                    break;
                case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                    // Last step of the play flow: onComplete has just stored the subscription
                    // info, so the premium check sees the fresh values.
                    if(JukeAccountManager.getInstance().isPremiumUser()) {
                        playPlaylist();
                    }
                    else {
                        JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    }
                default:
                    break;
            }
        } else if (msg.what == MSG_API_CALL_FAIL) {
            makeToast(getString(R.string.juke_msg_exception));
        }

        // Runs after success and failure alike, so a failed call also hides the progress bar and
        // releases a waiting page request.
        mReloadData = false;
        setProgressBarVisibility(false);

        // A page request deferred by requestNextPage is sent now with its saved type, and the slot
        // is reset to -1 first so it runs once.
        if (mRequestNextPageWaitingType > -1) {
            mRequestType = mRequestNextPageWaitingType;
            mRequestNextPageWaitingType = -1;

            requestServer();
        }
    }

    @Override
    protected void requestServer() {
        super.requestServer();

        // Every request type, including the subscription lookup, is refused for non-premium users:
        // only the dialog is shown and no call is made.
        if(!JukeAccountManager.getInstance().isPremiumUser() ) {
            JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
            return;
        }

        try {
            switch (mRequestType) {
                case REQ_MY_PLAYLISTS:
                    setProgressBarVisibility(true);
                    // mCurPageIndex selects the page; resetDisplayList sets it back to 0.
                    JukeUserAPIs.retrieveUserPlaylists(this, mCurPageIndex);
                    break;
                case REQ_PLAYLIST_INFO:
                    setProgressBarVisibility(true);

                    // Looks up the selected playlist through its links; onComplete reads this
                    // reply as one JukePlaylist for the rename.
                    JukeMetadataAPIs.retrieveLinkResult(this,
                            mDataList.get(mSelectedPosition).getLinks(),
                            "user:playlist");
                    break;
                case REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST:
                    setProgressBarVisibility(true);

                    // Same lookup as above, but onComplete reads this reply as the playlist's
                    // entry list.
                    JukeMetadataAPIs.retrieveLinkResult(this,
                            mDataList.get(mSelectedPosition).getLinks(),
                            "user:playlist");
                    break;
                case REQ_RENAME_PLAYLIST:
                    // Renames using the playlist read in the previous step and the name typed in
                    // the dialog; this step does not turn on the progress bar.
                    JukeUserAPIs.renameUserPlaylist(this,
                            mRenamePlaylist, mRenamePlaylistName, "user:playlists");

                    break;
                case REQ_REMOVE_PLAYLIST:
                    setProgressBarVisibility(true);
                    // Removes the playlist at the selected position; the success reply leads to a
                    // full reload in handleResult.
                    JukeUserAPIs.removeUserPlaylist(
                            this, mDataList.get(mSelectedPosition));
                    break;
                case REQ_PLAYLIST_TRACK_INFO:
                    // One request goes out per entry that has a "catalog:track" link, using its
                    // first one; the responses come back one by one through onComplete and are
                    // matched to entries there.
                    mTrackInfoCnt = 0;
                    List<JukeEntry> linkedEntries = new ArrayList<JukeEntry>();
                    List<String> trackUrls = new ArrayList<String>();

                    for (JukeEntry entry : mEntryList) {
                        for (JukeLink link : entry.getLinks()) {
                            if ("catalog:track".equals(link.getRel())) {
                                linkedEntries.add(entry);
                                trackUrls.add(link.getHref());
                                break;
                            }
                        }
                    }

                    // Entries without a track link get no request, so they are left out of the flow.
                    mEntryList = linkedEntries;
                    // With no linked entries no track request goes out, so success is posted at
                    // once; handleResult has no case for this request type, so the play flow stops
                    // there.
                    if (mEntryList.isEmpty()) {
                        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                    }
                    for (String url : trackUrls) {
                        passURL(url);
                    }

                    break;
                case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                    // Fetches the subscription state before playing; onComplete stores the reply
                    // in JukeAccountManager.
                    JukeUserAPIs.retrieveSubscriptionInfo(this);
                    break;
            }
        } catch (Exception e) {
            sendMessageToHandler(e.toString());

            e.printStackTrace();
        }
    }

    @Override
    public void onPopupMenuClick(int command, View forView) {
        // Rename first asks for the new name, while remove and play start their flows at once with
        // the position stored by the overflow click.
        switch (command) {
            case JukePopupWindow.MENU_RENAME_PLAYLIST:
                showRenameDialog();
                break;
            case JukePopupWindow.MENU_REMOVE_PLAYLIST:
                mRequestType = REQ_REMOVE_PLAYLIST;
                requestServer();
                break;
            case JukePopupWindow.MENU_PLAY_PLAYLIST:
                mRequestType = REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST;
                requestServer();
                break;
        }
    }

    @Override
    protected void requestNextPage() {
        // While a request is loading, the page load is only recorded so that it does not overwrite
        // mRequestType of the running flow; handleResult sends it later.
        if (mProgressBarRequested > 0) {
            mRequestNextPageWaitingType = REQ_MY_PLAYLISTS;
        }
        else {
            mRequestType = REQ_MY_PLAYLISTS;
            requestServer();
        }
    }

    private void playPlaylist() {
        List<JukeTrack> tracks = new ArrayList<JukeTrack>();
        // Each entry here had its track set in the REQ_PLAYLIST_TRACK_INFO step, since the flow
        // only reaches this point once the count matched the list size; playback starts at index
        // 0.
        for (JukeEntry entry : mEntryList) {
            tracks.add(entry.getTrack());
        }
        JukeSpeakerIFManager.playTracks(this, tracks, 0);
    }

    private void resetDisplayList() {
        // Back to the first page with no known next page; the next playlist reply sets isLastPage
        // to false when it carries a next link.
        mCurPageIndex = 0;
        isLastPage = true;
        mDataList.clear();
        mRecyclerAdapter.notifyDataSetChanged();
        // The empty view text is cleared so that it doesn't show during the reload.
        setEmptyView("");
        mReloadData = true;
    }

    private void showRenameDialog() {
        final MultiroomDialog dialog = new MultiroomDialog(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_new_playlist, null);

        final EditText nameEdit = (EditText) view.findViewById(R.id.new_playlist_name);
        // The current name is shown only as a hint, so the field starts empty.
        nameEdit.setHint(mDataList.get(mSelectedPosition).getName());
        Button clearButton = (Button) view.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is taken as typed, with no check here; the rename itself waits
                        // until the playlist info step returns.
                        mRenamePlaylistName = nameEdit.getText().toString();
                        mRequestType = REQ_PLAYLIST_INFO;
                        requestServer();
                        dialog.dismiss();
                    }
                }
        );

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }
        );

        dialog.setTitle(R.string.juke_rename_playlist_title);
        dialog.setView(view);
        dialog.show();
    }

    @Override
    public void onComplete(String response) {
        super.onComplete(response);

        // Error replies stop here without this method posting to the handler or starting the next
        // step.
        if( isJukeError(response) ) {
            return;
        }

        switch (mRequestType) {
            case REQ_MY_PLAYLISTS:
            // Unknown request types are parsed as a playlist page, the same as REQ_MY_PLAYLISTS.
            default:
                OnlineListDataReader<JukeLink> linkReader = new OnlineListDataReader<JukeLink>(
                        JukeLink.class, "links");
                List<JukeLink> links = linkReader.readList(response);
                // A link with rel next means another page exists; this code only ever sets
                // isLastPage to false.
                for (JukeLink link : links) {
                    if ("next".equals(link.getRel())) {
                        isLastPage = false;
                        break;
                    }
                }

                OnlineListDataReader<JukePlaylist> playlistReader = new OnlineListDataReader<JukePlaylist>(
                        JukePlaylist.class, "playlists");
                List<JukePlaylist> list = playlistReader.readList(response);
                mDataList.addAll(list);
                // Playlists with an empty thumbnail URL are removed right after being added, so
                // they never show as rows.
                for(JukePlaylist playlist : list) {
                    if(   TextUtils.isEmpty(playlist.getThumbnailUrl()))
                        mDataList.remove(playlist);
                }
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                return;
            case REQ_PLAYLIST_INFO:
                OnlineDataReader<JukePlaylist>playlistDataReader = new OnlineDataReader<JukePlaylist>(
                        JukePlaylist.class);
                // The info reply is kept for the rename call; the break leads to requestServer at
                // the end, which sends the rename.
                mRenamePlaylist = playlistDataReader.read(response);
                mRequestType = REQ_RENAME_PLAYLIST;
                break;
            case REQ_PLAYLIST_TRACK_BY_PLAY_PLAYLIST: {
                OnlineListDataReader<JukeEntry> entryReader = new OnlineListDataReader<JukeEntry>(
                        JukeEntry.class, "entries");
                // The next step requests the tracks behind these entries' catalog:track links, one
                // request per entry.
                mEntryList = entryReader.readList(response);
                mRequestType = REQ_PLAYLIST_TRACK_INFO;
                break;
            }
            case REQ_PLAYLIST_TRACK_INFO:
                OnlineDataReader<JukeTrack> trackDataReader = new OnlineDataReader<JukeTrack>(
                        JukeTrack.class);
                JukeTrack track = trackDataReader.read(response);

                // Matches the track to the first entry without a track whose catalog:track link
                // ends in the track's ID; a link ending in /tracks/123 gives 123. The last such
                // link of an entry is used. Skipping entries that already have a track lets two
                // entries with the same track each take one reply.
                for (JukeEntry entry : mEntryList) {
                    String trackId = "";
                    try {
                        for (JukeLink link : entry.getLinks()) {
                            if ("catalog:track".equals(link.getRel())) {
                                trackId = link.getHref().
                                        substring(link.getHref().lastIndexOf("/")+1);
                            }
                        }
                    } catch (Exception e) {
                        trackId = "";
                    }

                    if(entry.getTrack() == null && trackId.equals(track.getId())) {
                        entry.setTrack(track);
                        mTrackInfoCnt ++;
                        break;
                    }
                }

                // Only when every entry has its track does the flow move to the subscription
                // lookup; until then each reply returns and waits for the rest. With 3 entries,
                // the third matched reply moves it on.
                if(mTrackInfoCnt == mEntryList.size()) {
                    mRequestType = REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST;
                }
                else{
                    return;
                }
                break;
            case REQ_USER_SUBSCRIPTION_BY_PLAY_PLAYLIST:
                OnlineListDataReader<JukeToken>
                        dataReader = new OnlineListDataReader<JukeToken>(
                        JukeToken.class, "subscriptions");

                List<JukeToken> tokenList = dataReader.readList(response);

                // The first subscription token updates the account state; with none, the stored
                // token info is reset unless a purchase is recorded. Success is posted either way,
                // so handleResult decides between playing and the subscription dialog.
                if(tokenList != null && tokenList.size() > 0) {
                    JukeAccountManager.getInstance()
                            .setExpiryDate(tokenList.get(0).getExpiryDate());
                    JukeAccountManager.getInstance()
                            .setIsActive(tokenList.get(0).getIsActive());
                    JukeAccountManager.getInstance()
                            .setIsRecurring(tokenList.get(0).getIsRecurring());
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                }
                else {
                    if(!JukeAccountManager.getInstance().isPurchased())
                        JukeAccountManager.getInstance().resetTokenInfo();
                    mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                }

                return;

            // Rename and remove replies have nothing to parse; handleResult reloads the list.
            case REQ_RENAME_PLAYLIST:
            case REQ_REMOVE_PLAYLIST:
                mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
                return;
        }

        // Continue with the next request of the current flow
        requestServer();
    }
}
