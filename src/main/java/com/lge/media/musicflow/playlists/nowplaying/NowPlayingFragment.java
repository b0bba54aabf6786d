/*
 * Shows and edits the play queue that PlaybackService2 holds statically. A tap plays or resumes a
 * track, move up and move down reorder it, and action mode selects items to delete or add to a
 * playlist. Each edit changes the shared queue list in place, keeps PlaybackService2's current
 * index on the same track, and notifies the adapter; a reorder is also sent to the selected route
 * over AsyncSocketManager. Between onStart and onStop the fragment listens for a local
 * "now_playing_list" broadcast and for playlist-transfer responses, and both only redraw the list.
 * Tapping a queue item of media subtype 6 first runs a token check through TokenRequestCallback,
 * which plays the tapped position only when the check succeeds.
 */
package com.lge.media.musicflow.playlists.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lge.media.musicflow.Converter;
import com.lge.media.musicflow.ItemsProvider;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaListAdapter;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SelectableMediaFragment;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.ChangePlaylistIdxRequest;
import com.lge.media.musicflow.route.model.PlaylistTransResponse;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NowPlayingFragment extends SelectableMediaFragment implements Converter<Integer, AudioItem>, ItemsProvider {

    /**
     * The same array is passed when registering in onStart and unregistering in onStop, so both
     * calls name the same message types.
     */
    private static final RouteMessageType[] playlistTransRequests = new RouteMessageType[] {
            RouteMessageType.PLAYLIST_TRANS_REQ
    };

    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    @Override
    protected PopupMenu createPopupMenu(View anchor, int position) {
        PopupMenu popup = super.createPopupMenu(anchor, position);
        List<AudioItem> list = PlaybackService2.getPlaylist();
        // The item is looked up through the selectedPosition field, not the position argument.
        // Items whose media type is 1 lose the add-to-playlist entry.
        AudioItem item = list.get(selectedPosition);
        if (item.getMediaType() == 1) {
            popup.getMenu().findItem(R.id.add_to_playlist).setVisible(false);
        }

        return popup;
    }

    @Override
    public AudioItem convert(Integer input) {
        // The input is a queue index and must be in range for the current queue.
        return AudioItem.copyOf(PlaybackService2.getPlaylist().get(input));
    }

    @Override
    public List<AudioItem> getItems() {
        return PlaybackService2.getPlaylist();
    }

    /**
     * Moves a queue entry and keeps the current index on the track that is playing. Example with
     * queue A,B,C,D,E and current index 2 (C): moving 0 to 3 gives B,C,D,A,E, so the index drops
     * to 1. Moving 4 to 1 gives A,E,B,C,D, so it rises to 3. Moving the current item itself makes
     * the index follow it to toIndex.
     */
    private void moveItem(int fromIndex, int toIndex) {
        int currentIndex = PlaybackService2.getCurrentIndex();
        if (fromIndex == currentIndex) {
            PlaybackService2.setCurrentIndex(toIndex);
        } else if (fromIndex < currentIndex && currentIndex <= toIndex) {
            currentIndex--;
            PlaybackService2.setCurrentIndex(currentIndex);
        } else if (toIndex <= currentIndex && currentIndex < fromIndex) {
            currentIndex++;
            PlaybackService2.setCurrentIndex(currentIndex);
        }
        List<AudioItem> list = PlaybackService2.getPlaylist();
        // remove returns the entry, and add reinserts it at toIndex in the shrunken list, all on
        // the shared list the service uses.
        list.add(toIndex, list.remove(fromIndex));

        // Only when a route is selected is the move mirrored, with the original indexes, so the
        // remote side can apply the same remove-and-insert.
        if (getSelectedRouteSocketAddress() != null) {
            AsyncSocketManager manager = AsyncSocketManager.getInstance();
            manager.send(getSelectedRouteSocketAddress(),
                    new ChangePlaylistIdxRequest(fromIndex, toIndex));
        }

        ((NowPlayingAdapter) adapter).notifyItemMoved(fromIndex, toIndex);
        ((NowPlayingAdapter) adapter).notifyDataSetChanged();
        ((NowPlayingAdapter) adapter).setSelectedPosition(PlaybackService2.getCurrentIndex());
        // Scrolls so the moved row stays visible after its one-step move.
        recyclerView.scrollToPosition(toIndex);
    }

    @Override
    public void onItemClick(View anchor, final int position, long id) {
        // When the service account has expired, taps are ignored in both normal and selection
        // mode.
        if(checkServiceAccountExpired()) return;

        if (actionMode == null) {
            PlaybackService2 binder = MediaBaseActivity.getMediaPlayService();
            // Tapping the track that is already current resumes it instead of restarting it.
            if (position != PlaybackService2.getCurrentIndex()) {
                AudioItem ai = PlaybackService2.getItemAt(position);
                if( ai==null ) return;

                // Juke tracks need a premium subscription and a valid token before playing
                if(ai.getMediaSubType() == 6){
                    // Premium status is checked before any token request. The progress bar is
                    // hidden through a post on mEmptyView so that step runs on the UI thread.
                    if(!JukeAccountManager.getInstance().isPremiumUser()){
                        JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                        mEmptyView.post(new Runnable() {
                            @Override
                            public void run() {
                                NowPlayingFragment.this.setProgressBarVisibility(false);
                            }
                        });
                        return;
                    }
                    // While a load is still pending (mProgressBarRequested above zero), further
                    // taps only show a wait toast, so two token checks never overlap.
                    if( mProgressBarRequested>0 ){
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.juke_msg_wait_for_loading), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setProgressBarVisibility(true);
                    JukeTokenProcess tp = JukeTokenProcess.getInstance(getActivity());
                    // The callback keeps the tapped position and plays it only after the token
                    // check succeeds.
                    // The token process keeps its listener only weakly, so this fragment holds it.
                    tp.registerListener(tokenCallback = new TokenRequestCallback(tp, position));
                    tp.checkUserSubscriptionInfo();
                }else{
                    binder.playFrom(position, 0L);
                }
            } else {
                binder.resume();
            }
        } else {
            // In selection mode a tap toggles the selected flag on the queue entry itself and
            // redraws only that row.
            List<AudioItem> list = PlaybackService2.getPlaylist();
            if (list != null) {
                AudioItem item = list.get(position);
                if (item != null) {
                    item.toggleSelected();
                    ((NowPlayingAdapter) adapter).notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public void onMoveUp(View anchor, int position, long id) {
        // Math.max clamps at 0, so moving the top row up calls moveItem(0, 0). That leaves the
        // order and current index unchanged, but still notifies the adapter and sends the request
        // when a route is selected.
        moveItem(position, Math.max(position - 1, 0));
        super.onMoveUp(anchor, position, id);
    }

    public void onItemsChanged() {
    }

    @Override
    public void onMoveDown(View anchor, int position, long id) {
        // The last index is the upper clamp, so moving the bottom row down is a same-index move.
        moveItem(position, Math.min(position + 1, ((NowPlayingAdapter) adapter).getItems().size() - 1));
        super.onMoveDown(anchor, position, id);
    }

    @Override
    public void onDeleteSelected() {
        if (actionMode != null) {
            List<AudioItem> list = PlaybackService2.getPlaylist();
            PlaybackService2 musicService = MediaBaseActivity.getMediaPlayService();
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                AudioItem item = list.get(i);
                if (item.isSelected()) {
                    positions.add(i);
                }
            }
            musicService.removeItems(positions);
            refresh();
            ((NowPlayingAdapter) adapter).setSelectedPosition(PlaybackService2.getCurrentIndex());
            ((NowPlayingAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    protected List<AudioItem> getSelectedTracks() {
        List<AudioItem> queue = PlaybackService2.getPlaylist();
        List<AudioItem> selected = new ArrayList<>();

        for (AudioItem item : queue) {
            if (item.isSelected()) {
                selected.add(AudioItem.copyOf(item));
            }
        }
        return selected;
    }

    @Override
    protected boolean canDeleteItems() {
        return true;
    }

    protected NowPlayingAdapter createNowPlayingAdapter() {
        return new NowPlayingAdapter(getActivity(), this);
    }

    @Override
    protected MediaListAdapter createAdapter() {
        return createNowPlayingAdapter();
    }
    @Override
    protected int getMenuResId() {
        return R.menu.item_now_playing_list;
    }

    /**
     * Posting to recyclerView runs the notification on the UI thread, whichever thread the socket
     * callback or the receiver calls it from.
     */
    public void refreshList() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ((NowPlayingAdapter)adapter).notifyDataSetChanged();
            }
        });
    }

    private AsyncSocketManager.MessageCallback responseListener
            = new AsyncSocketManager.MessageCallback() {

        @Override
        public void onMessage(InetSocketAddress address, Object object) {
            // Only a successful PlaylistTransResponse redraws the list; other message objects and
            // failed results are ignored.
            if (object instanceof PlaylistTransResponse) {
                if (((PlaylistTransResponse) object).isResultOk()) {
                    refreshList();
                }
            }
        }
    };


    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action string matches the one added to the filter in onStart.
            if (action.equals("now_playing_list")) {
                refreshList();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(getString(R.string.queue));

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.ab_context_now_playing, menu);
        android.support.v4.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_add_to_playlist), MenuItem.SHOW_AS_ACTION_NEVER);
        android.support.v4.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_delete), MenuItem.SHOW_AS_ACTION_NEVER);

        // Hides the toolbar while the action mode bar is shown; onDestroyActionMode shows it
        // again.
        if(mActivityReference.get().getToolbar() != null) {
            DeviceUtils.setVisible(mActivityReference.get().getToolbar(), false);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater,container,savedInstanceState);
        setEmptyView();
        return root;
    }



    /**
     * Leaving action mode turns selection off. If every entry was deleted, playback is stopped
     * when the service is a PlaybackService, an empty list is enqueued, and a MediaRouteService
     * also sends that playlist. Otherwise the selected flags are cleared so the next action mode
     * starts with nothing checked.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        ((NowPlayingAdapter)adapter).setSelectionEnabled(false);

        PlaybackService2 musicService = MediaBaseActivity.getMediaPlayService();
        List<AudioItem> list = PlaybackService2.getPlaylist();
        if (list.isEmpty()) {
            if (musicService != null) {
                if (musicService instanceof PlaybackService) {
                    musicService.stop();
                }
                musicService.enqueue(new LinkedList<AudioItem>());
                if (musicService instanceof MediaRouteService) {
                    ((MediaRouteService) musicService).sendPlaylist();
                }
            }
        } else {
            for (AudioItem item : list) {
                item.setSelected(false);
            }
        }
        if(mActivityReference.get().getToolbar() != null) {
            DeviceUtils.setVisible(mActivityReference.get().getToolbar(), true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AudioItem audioItem = null;
        // A selectedPosition outside the queue skips all local handling and goes straight to the
        // superclass.
        if (selectedPosition >= 0 && selectedPosition < PlaybackService2.getPlaylist().size()) {
            audioItem = PlaybackService2.getPlaylist().get(selectedPosition);

            if (audioItem != null) {
                final int menuId = item.getItemId();

                if (menuId == R.id.action_close) {
                    return true;
                } else if (menuId == R.id.add_to_playlist) {
                    addToUserPlaylistDialog(audioItem);
                    return true;

                } else if (menuId == R.id.remove_from_playlist) {
                    // The entry is removed through the service first, and the same index is then
                    // reported as removed to the adapter after the current-index highlight is
                    // reset.
                    MediaBaseActivity.getMediaPlayService().removeAt(selectedPosition);
                    ((NowPlayingAdapter) adapter).setSelectedPosition(PlaybackService2.getCurrentIndex());
                    ((NowPlayingAdapter) adapter).notifyItemRemoved(selectedPosition);
                    return true;
                }
            }
        }
        return super.onMenuItemClick(item);
    }
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<AudioItem> selectedAudioItems = getSelectedTracks();
        MenuItem item = menu.findItem(R.id.action_add_to_playlist);
        // The entry is made visible first so a hide from an earlier selection does not persist.
        // Any selected item with media type 1 hides it again.
        item.setVisible(true);

        for (AudioItem audioItem : selectedAudioItems) {
            if (audioItem.getMediaType() == 1) {
                item.setVisible(false);
                break;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        AsyncSocketManager.getInstance().addMessageCallbacks(
                playlistTransRequests, responseListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("now_playing_list");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(changeReceiver, filter);
    }

    @Override
    public void onStop() {
        AsyncSocketManager.getInstance().removeMessageCallbacks(
                playlistTransRequests, responseListener);

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(changeReceiver);

        super.onStop();
    }

    private TokenRequestCallback tokenCallback;

    /**
     * Holds the tapped position and a refreshed flag. Each qualifying tap creates a new instance
     * and stores it in tokenCallback.
     */
    private class TokenRequestCallback implements Requestable {
        int position = -1;
        boolean refreshed = false;
        JukeTokenProcess tokenProcess;
        public TokenRequestCallback(JukeTokenProcess tokenProcess, int position){
            this.position = position;
            this.tokenProcess = tokenProcess;
        }
        @Override
        public void onComplete(String response) {
            // Expired or failed token: refresh it and try again
            if(!refreshed && ("AUTH_ERROR".equals(response) || "TOKEN_PROCESS_FAIL".equals(response))){
                // Registers itself again and refreshes the token, only once per tap.
                refreshed = true;
                tokenProcess.registerListener(this);
                tokenProcess.refreshTokenProcess();
                return;
            }
            // After a token refresh, a second AUTH_ERROR or TOKEN_PROCESS_FAIL skips the retry
            // branch because refreshed is true, and falls to the error toast below.
            if(response.equals("TOKEN_PROCESS_SUCCEED")){
                // Premium status is checked again after the token step, with the same dialog and
                // progress-bar handling as in onItemClick.
                if(!JukeAccountManager.getInstance().isPremiumUser()){
                    JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    mEmptyView.post(new Runnable() {
                        @Override
                        public void run() {
                            NowPlayingFragment.this.setProgressBarVisibility(false);
                        }
                    });
                    return;
                }
                mEmptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarVisibility(false);
                        // The current index is set before playFrom, and both run on the UI thread
                        // through the post.
                        PlaybackService2.setCurrentIndex(position);
                        PlaybackService2 binder = MediaBaseActivity.getMediaPlayService();
                        binder.playFrom(position, 0L);
                    }
                });
                return;
            }else{
                // Every other response, including a second failure after the refresh, hides the
                // progress bar and shows the exception toast.
                mEmptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarVisibility(false);
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.juke_msg_exception), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    }
}
