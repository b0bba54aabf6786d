/*
 * Runs multi-select mode for media list fragments on top of SelectableMediaAdapter. In Converter
 * subclasses, a long press checks an item and starts a support ActionMode. While it runs, taps
 * toggle items and the context menu acts on every selected item. Back presses, panel expansion and
 * the close action end the mode through refresh, and onDestroyActionMode restores the item
 * animator, the toolbar and the flags. Separately, between onStart and onStop the fragment listens
 * to PlaybackService2 and highlights the playing row when its own items match the current
 * playlist.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.MediaItem;
import com.lge.media.musicflow.playback.EmptyPlaybackListener;
import com.lge.media.musicflow.playback.PlaybackListener;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.util.DeviceUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableMediaFragment< MEDIA extends MediaItem, ADAPTER extends SelectableMediaAdapter<MEDIA, ?> > extends MediaListFragment< ADAPTER > implements ActionMode.Callback, Refreshable {

    /**
     * Non-null while selection mode is running. The handlers below check it first, and
     * onDestroyActionMode sets it back to null.
     */
    protected ActionMode actionMode = null;
    /**
     * Animator taken off the RecyclerView when selection mode starts; refresh or
     * onDestroyActionMode puts it back.
     */
    private RecyclerView.ItemAnimator savedItemAnimator;

    /**
     * Expanding the playback panel ends any selection mode that is running.
     */
    private SlidingUpPanelLayout.SimplePanelSlideListener panelSlideListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelExpanded(View panel) {
            if(actionMode != null) {
                refresh();
            }
        }
    };

    private PlaybackListener playbackListener = new EmptyPlaybackListener() {
        @Override
        public void onContentChanged(AudioItem track, int position, long offset) {
            onPlaybackTrackChanged(position);
        }
    };

    /**
     * Highlights the position only when this fragment's items are the playing list: same size,
     * same items by AudioItem.sameItems, and the position inside the list. Example: 12 items
     * matching a 12-track playlist with position 4 highlight row 4; a 13-track playlist clears the
     * highlight.
     */
    protected void onPlaybackTrackChanged(int position) {
        if(adapter != null && this instanceof ItemsProvider) {
            List< AudioItem > items = ((ItemsProvider)this).getItems();
            List< AudioItem > playlistItems = PlaybackService2.getPlaylist();
            if(items != null && playlistItems != null && position >= 0 && position < items.size() && items.size() == playlistItems.size() && AudioItem.sameItems(items, playlistItems))
                adapter.setSelectedPosition(position);
            else
                adapter.setSelectedPosition(RecyclerView.NO_POSITION);

            // Posted to the view's message queue, so the full redraw runs after the current
            // callback returns.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Set on the activity for Converter subclasses. Returns true only when it ended a running
     * selection mode.
     */
    private Availability backPressListener = new Availability() {
        @Override
        public boolean isAvailable() {
            if(actionMode != null) {
                refresh();
                return true;
            }
            return false;
        }
    };

    /**
     * Inside selection mode, a tap toggles that item's checked flag.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        if(actionMode != null) {
            adapter.refreshItem(position);
        }
    }

    /**
     * actionMode.finish leads to onDestroyActionMode, which clears the field and the flags. The
     * animator is restored here as well, so a saved animator comes back even when no mode is
     * running.
     */
    @Override
    public void refresh() {
        if(actionMode != null) {
            adapter.setSelectionEnabled(false);
            actionMode.finish();
        }
        if (savedItemAnimator != null) {
            recyclerView.setItemAnimator(savedItemAnimator);
        }
    }

    /**
     * Only Converter subclasses enter selection mode: the pressed item is checked first and
     * onRefreshDone then starts the mode. Position must be a valid index into items. With a null
     * list, or in other subclasses, the result is false; other subclasses treat the press as a
     * tap.
     */
    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        if(this instanceof Converter) {
            List<MEDIA> items = adapter.getItems();

            if (items != null) {
                MEDIA item = items.get(position);
                if (item != null) {
                    item.setSelected(true);
                }

                onRefreshDone();

                return true;
            }
        } else {
            onItemClick(view, position, id);
        }

        return false;
    }

    // Action bar height in pixels, or 0 if the theme does not define one.
    public int getClassSimpleName() {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves theme references down to the final dimension value.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    @Override
    public void onMoveUp(final View view, int position, long id) {

        // announceForAccessibility exists from API 16 onward, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.announceForAccessibility(getText(R.string.label_moved_up));
    }

    /**
     * Plays the selected tracks as a new list starting at index 0, then leaves selection mode even
     * when nothing was selected.
     */
    @SuppressWarnings("unchecked")
    public void playSelected() {
        if(actionMode != null) {
            List<AudioItem> tracks = getSelectedTracks();
            if(tracks != null && !tracks.isEmpty()) {
                ((MediaBaseActivity)getActivity()).playTrack(tracks, 0);
            }

            refresh();
        }
    }

    @Override
    public void onMoveDown(final View view, int position, long id) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.announceForAccessibility(getText(R.string.label_moved_down));
    }

    /**
     * Same flow as playSelected, but the copied tracks go to playNextList.
     */
    @SuppressWarnings("unchecked")
    public void playNextSelected() {
        if(actionMode != null) {
            List < AudioItem > tracks = getSelectedTracks();
            if (tracks != null && !tracks.isEmpty()) {
                playNextList(tracks);
            }
            refresh();
        }
    }

    @SuppressWarnings("unchecked")
    public void addSelectedToQueue() {
        if(actionMode != null) {
            List < AudioItem > tracks = getSelectedTracks();
            if (tracks != null && !tracks.isEmpty()) {
                addListToQueue(tracks);
            }
            refresh();
        }
    }

    /**
     * Starts selection mode only once; while a mode runs, later calls return immediately. The
     * current animator is saved before it is cleared, and the toolbar height is set from
     * getClassSimpleName, which is 0 when the theme defines no action bar size.
     */
    @Override
    public void onRefreshDone() {
        if(actionMode != null) return;

        savedItemAnimator = recyclerView.getItemAnimator();
        recyclerView.setItemAnimator(null);
        if(getActivity() != null) {
            MediaBaseActivity activity = (MediaBaseActivity) getActivity();
            actionMode = activity.startSupportActionMode(this);
            adapter.setSelectionEnabled(true);
            View closeButton = getActivity().findViewById(R.id.action_mode_close_button);
            if(closeButton != null) {
                closeButton.setContentDescription(getString(R.string.label_go_back_to_previous));
            }

            Toolbar toolbar = activity.getToolbar();
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height = getClassSimpleName();
            toolbar.setLayoutParams(layoutParams);
        }
    }

    @SuppressWarnings("unchecked")
    public void addSelectedToPlaylist() {
        if(actionMode != null) {
            List < AudioItem > tracks = getSelectedTracks();
            if (tracks != null && !tracks.isEmpty()) {
                addListToPlaylist(tracks);
            }
            refresh();
        }
    }

    /**
     * Does nothing by default; subclasses that return true from canDeleteItems supply the
     * deletion.
     */
    public void onDeleteSelected() {
        // to be overridden
    }

    /**
     * Flattens the selection into copied tracks in list order. A selected AudioItem adds one copy,
     * a selected HasItems container adds copies of all its tracks, and other item kinds add
     * nothing. Example: one selected track followed by a selected album of 8 tracks gives 9
     * entries.
     */
    @SuppressWarnings("unchecked")
    protected List<AudioItem> getSelectedTracks() {
        List< MEDIA > items = adapter.getItems();
        List<AudioItem> selectedTracks = new ArrayList<>();

        if(items != null) {
            for(MediaItem item : items) {
                if(item.isSelected()) {
                    if(item instanceof AudioItem) {
                        selectedTracks.add(new AudioItem((AudioItem) item));
                    } else if(item instanceof MediaItem.HasItems) {
                        List<AudioItem> tracks = ((MediaItem.HasItems) item).getItems();
                        if(tracks != null) {
                            for(AudioItem track : tracks) {
                                selectedTracks.add(AudioItem.copyOf(track));
                            }
                        }
                    }
                }
            }
        }

        return selectedTracks;
    }

    /**
     * Returns the selected items themselves, not copies.
     */
    protected List<MEDIA> getSelectedMedia() {
        List< MEDIA > items = adapter.getItems();
        List<MEDIA> selectedMedia = new ArrayList<>();

        if(items != null) {
            for(MEDIA item : items) {
                if (item.isSelected()) {
                    selectedMedia.add(item);
                }
            }
        }

        return selectedMedia;
    }

    /**
     * True for an empty list as well, since no item fails the check; false only for a null list or
     * when some item is unselected.
     */
    protected boolean areAllSelected() {
        List< MEDIA > items = adapter.getItems();
        if(items != null) {
            for(MediaItem item : items) {
                if(!item.isSelected()) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // Select all toggles. If every item is already selected, all are cleared;
                // otherwise all are selected. The spoken label follows the state before the
                // toggle.
                boolean allSelected = areAllSelected();

                List< MEDIA > items = adapter.getItems();
                if(items != null && !items.isEmpty()) {
                    for(MediaItem mediaItem : items) {
                        mediaItem.setSelected(!allSelected);
                    }

                    adapter.notifyDataSetChanged();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && recyclerView != null) {
                    String labelText;
                    if(allSelected) {
                        labelText = getString(R.string.label_unselected, getString(R.string.label_select_all));
                    } else {
                        labelText = getString(R.string.label_selected, getString(R.string.label_select_all));
                    }
                    recyclerView.announceForAccessibility(labelText);
                }
                return true;
            case R.id.action_play:
                playSelected();
                return true;
            case R.id.action_play_next:
                playNextSelected();
                return true;
            case R.id.action_add_to_queue:
                addSelectedToQueue();
                return true;
            case R.id.action_add_to_playlist:
                addSelectedToPlaylist();
                return true;
            // Delete and close both report the click as handled; close also ends selection mode.
            case R.id.action_delete:
                onDeleteSelected();
                return true;
            case R.id.action_close:
                refresh();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Back-press handling is set up only for Converter subclasses, which are the ones that can
     * start selection mode; onDetach removes it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(this instanceof Converter) {
            ((MediaBaseActivity) activity).setOnBackPressedLister(backPressListener);
        }
    }

    /**
     * Subclasses return true to keep the delete action in the menu.
     */
    protected boolean canDeleteItems() {
        return false;
    }

    /**
     * Puts every action in the overflow menu. Delete is removed unless canDeleteItems allows it,
     * and play, play-next and queue are removed in radio mode. The main toolbar is hidden while
     * the mode is shown.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.ab_context, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_play),                    MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_play_next),               MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_add_to_queue),            MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_add_to_playlist),         MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_delete),                  MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_close),                   MenuItem.SHOW_AS_ACTION_NEVER);

        if(!canDeleteItems()) {
            menu.removeItem(R.id.action_delete);
        }
        if (mActivityReference.get().getToolbar() != null) {
            DeviceUtils.setVisible(mActivityReference.get().getToolbar(), false);
        }

        if (PlaybackService2.isRadioMode()) {
            menu.removeItem(R.id.action_play);
            menu.removeItem(R.id.action_play_next);
            menu.removeItem(R.id.action_add_to_queue);
        }

        return true;
    }

    /**
     * Runs however the mode ends, so all the cleanup lives here. The field is cleared first so
     * other handlers see no mode. Then the checkboxes are hidden, the animator and the toolbar's
     * visibility and height are restored, and every item's flag is reset so the next selection
     * starts empty.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;

        adapter.setSelectionEnabled(false);
        if (savedItemAnimator != null) {
            recyclerView.setItemAnimator(savedItemAnimator);
        }

        // Selection flags are cleared on the UI thread after checkboxes are already hidden.
        List< MEDIA > items = adapter.getItems();
        if(items != null) {
            for(MediaItem item : items) {
                item.setSelected(false);
            }
        }

        if (mActivityReference.get().getToolbar() != null) {
            DeviceUtils.setVisible(mActivityReference.get().getToolbar(), true);
        }

        if(getActivity() != null) {
            Toolbar toolbar = ((MediaBaseActivity) getActivity()).getToolbar();
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            toolbar.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach; getActivity still returns the host here because super.onDetach has not
        // run yet.
        if(this instanceof Converter) {
            ((MediaBaseActivity) getActivity()).setOnBackPressedLister(null);
        }
        super.onDetach();
    }

    /**
     * Handles the row popup for the item at selectedPosition. Unknown ids, or no item at that
     * position, fall through to the superclass.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean onMenuItemClick(MenuItem item) {
        if(selectedPosition >= 0) {
            MediaItem mediaItem = adapter.getItem(selectedPosition);
            if (mediaItem != null) {
                switch (item.getItemId()) {
                    case R.id.play_next:
                        playNext(mediaItem);
                        return true;
                    case R.id.add_to_now_playing_list:
                        addToQueue(mediaItem);
                        return true;
                    case R.id.add_to_playlist:
                        addToPlaylist(mediaItem);
                        return true;
                    case R.id.action_close:
                        return true;
                }
            }
        }
        return super.onMenuItemClick(item);
    }

    /**
     * Returning false tells the ActionMode the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncs the highlight again on resume, because the listener is removed in onStop and track
        // changes made while stopped are not delivered.
        onPlaybackTrackChanged(PlaybackService2.getCurrentIndex());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback listener is added only for ItemsProvider subclasses, matching the check in
        // onPlaybackTrackChanged; onStop removes it.
        if(this instanceof ItemsProvider) {
            PlaybackService2.addPlaybackListener(this, playbackListener);
        }
        ((MediaBaseActivity) getActivity()).registerPlaybackPanelListener(panelSlideListener);
    }

    @Override
    public void onStop() {
        if(this instanceof ItemsProvider) {
            PlaybackService2.removePlaybackListener(this);
        }
        ((MediaBaseActivity) getActivity()).unregisterPlaybackPanelListener(panelSlideListener);
        // Closes any open overflow menu of the action mode before the fragment stops.
        if(actionMode != null && actionMode.getMenu() != null) {
            actionMode.getMenu().close();
        }
        super.onStop();
    }
}
