/*
 * A base fragment for media lists that builds a RecyclerView screen around the adapter from
 * createAdapter and handles its row callbacks, opening a popup menu for a row's overflow button
 * and remembering that row's position. Shared helpers hand single tracks or track-holding items to
 * the play service to add at the end, play next or play a list, or open an add-to-playlist dialog,
 * and then show the playback panel and a toast. Visibility of the list, fast scroller, empty view
 * and permission view is switched by an EmptyStateListener attached in setEmptyView and detached
 * in onDestroyView. While the user drags the list, Picasso pauses loads tagged with the class's
 * simple name.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.MediaItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.playlists.userplaylists.AddToPlaylistFragment;
import com.lge.media.musicflow.widget.recyclerview.RecyclerViewFastScroller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Acts as its own popup-menu listener and as the row ItemListener, so subclasses override the
 * callbacks they need.
 */
public abstract class MediaListFragment<ADAPTER extends MediaListAdapter> extends SpeakerRouteFragment implements
        PopupMenu.OnMenuItemClickListener, MediaListAdapter.ItemViewHolder.ItemListener {

    /**
     * A marker checked in onCreate on the concrete class and its direct superclass to set
     * annotated.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ListOption {
    }

    /**
     * The row of the last overflow menu; it stays -1 until a menu has been opened.
     */
    protected int selectedPosition = -1;
    protected PopupMenu popupMenu = null;

    protected RecyclerView recyclerView;
    protected ADAPTER adapter;
    protected RecyclerViewFastScroller fastScroller = null;
    /**
     * True when ListOption is on the concrete class or its immediate superclass; more distant
     * ancestors are not checked.
     */
    protected boolean annotated = false;

    /**
     * The default list uses a vertical linear layout with a divider between rows.
     */
    private View createRootView(LayoutInflater inflater, ViewGroup container) {
        Context context = inflater.getContext();
        return createContentView(inflater, container, new LinearLayoutManager(context),
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL),
                R.layout.fragment_media_recycler);
    }

    protected abstract ADAPTER createAdapter();

    /**
     * This works with the adapter's getItemId, which returns the position. Subclasses may override
     * it to change the setup, but it runs after createAdapter and before setAdapter.
     */
    protected void configureAdapter() {
        adapter.setHasStableIds(true);
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container,
            RecyclerView.LayoutManager layoutManager, RecyclerView.ItemDecoration decor, int viewResId) {

        View view = inflater.inflate(viewResId, container, false);

        // The adapter must exist before configureAdapter uses it, and setHasStableIds has to be
        // called before the adapter is attached, because RecyclerView.Adapter rejects that change
        // once observers are registered.
        adapter = createAdapter();
        configureAdapter();

        // The inflated layout must provide a RecyclerView with android.R.id.list, plus the empty,
        // permission and settings-link views looked up below.
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setAnimation(null);
        recyclerView.setLayoutManager(layoutManager);
        if (decor != null) {
            recyclerView.addItemDecoration(decor);
        }

        // Loads tagged with the class's simple name pause while a finger drags the list and resume
        // when it settles or goes idle, but only if the fragment is resumed, so a scroll that ends
        // after pause does not restart them.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                String className = getClassSimpleName();
                com.squareup.picasso.Picasso imageLoader = com.squareup.picasso.Picasso.with(getActivity());
                switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (isResumed()) {
                        imageLoader.resumeTag(className);
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    imageLoader.pauseTag(className);
                    break;
                }
            }
        });

        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mPermissionView = view.findViewById(R.id.permission_view);
        TextView permissionTextView = (TextView) view.findViewById(R.id.go_to_permission_settings_text);
        // The link text is coloured over its full length; a tap opens this app's system details
        // screen, built from a package URI of its own package name.
        SpannableString spannableString = new SpannableString(getString(R.string.permission_setting));
        spannableString.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(getContext(),
                R.color.google_cast_terms_text)), 0, spannableString.length(), 0);
        permissionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        permissionTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
        permissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null)));
            }
        });

        return view;
    }

    /**
     * Visibility is written only when it differs, and hiding uses GONE so the view leaves the
     * layout; a null view is ignored, as fastScroller is until initFastScroller runs.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        int vis = view.getVisibility();
        if (visible && vis != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else if (!visible && vis != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private String getClassSimpleName() {
        return getClass().getSimpleName();
    }

    /**
     * The position is recorded before the menu is shown so that a subclass's onMenuItemClick can
     * find the row. In radio mode the play-next and add-to-now-playing entries are hidden, so any
     * menu resource used here must define both ids, or findItem returns null.
     */
    protected PopupMenu createPopupMenu(View anchor, int position) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.setOnMenuItemClickListener(this);
        menu.getMenuInflater().inflate(getMenuResId(), menu.getMenu());

        selectedPosition = position;

        if (PlaybackService2.isRadioMode()) {
            menu.getMenu().findItem(R.id.play_next).setVisible(false);
            menu.getMenu().findItem(R.id.add_to_now_playing_list).setVisible(false);
        }
        return menu;
    }

    /**
     * Lets subclasses supply their own layout manager and decoration on the same layout; a null
     * decor adds no decoration.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container, RecyclerView.LayoutManager layoutManager,
            RecyclerView.ItemDecoration decor) {
        return createContentView(inflater, container, layoutManager, decor, R.layout.fragment_media_recycler);
    }

    /**
     * Must run after the content view is built, because it uses recyclerView; the root must
     * contain fast_scroller, which takes over from the native scrollbar.
     */
    protected void initFastScroller(View root) {
        recyclerView.setVerticalScrollBarEnabled(false);
        fastScroller = ((RecyclerViewFastScroller) root.findViewById(R.id.fast_scroller));
        fastScroller.setVisibility(View.VISIBLE);
        fastScroller.setRecyclerView(recyclerView);
    }

    /**
     * Single tracks and track-holding items use different dialog factories, and any other
     * MediaItem opens nothing. Request code 120 tags the dialog's result for this target fragment.
     */
    public void addToPlaylist(MediaItem item) {
        AddToPlaylistFragment dialogFragment = null;

        if (item instanceof AudioItem) {
            dialogFragment = AddToPlaylistFragment.newInstanceForTrack((AudioItem) item);
        } else if (item instanceof MediaItem.HasItems) {
            dialogFragment = AddToPlaylistFragment.newInstanceForTracks(((MediaItem.HasItems) item).getItems());
        }
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 120);
            dialogFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * This skips the null and empty checks that addListToQueue makes.
     */
    public void addListToPlaylist(List<AudioItem> items) {
        AddToPlaylistFragment dialogFragment = AddToPlaylistFragment.newInstanceForTracks(items);
        dialogFragment.setTargetFragment(this, 120);
        dialogFragment.show(getFragmentManager(), "");
    }

    @Override
    public boolean onItemLongClick(View view, int pos, long id) {
        return false;    // do nothing now.
    }

    /**
     * A null item does nothing, and an item whose track list is empty returns before the index,
     * panel or toast. A current index of -1 is set to 0, so the first queued track becomes
     * current.
     */
    protected void addToQueue(MediaItem item) {
        if (item == null) {
            return;
        }
        if (item instanceof AudioItem) {

            MediaBaseActivity.getMediaPlayService().addLast((AudioItem) item);
        } else if (item instanceof MediaItem.HasItems) {
            List<AudioItem> list = ((MediaItem.HasItems) item).getItems();
            if (list == null || list.isEmpty()) {
                return;
            }
            MediaBaseActivity.getMediaPlayService().addLast(list);
        }
        if (PlaybackService2.getCurrentIndex() == -1) {
            PlaybackService2.setCurrentIndex(0);
        }
        ((MediaBaseActivity) getActivity()).showSlidingUpPane();

        toastMessage(R.string.added_to_queue);
    }

    /**
     * Unlike addToQueue, this only refreshes the playback panel, and only when there was no
     * current index; it does not slide the pane up.
     */
    public void addListToQueue(List<AudioItem> items) {
        if (items != null && !items.isEmpty()) {
            MediaBaseActivity.getMediaPlayService().addLast(items);
            if (PlaybackService2.getCurrentIndex() == -1) {
                PlaybackService2.setCurrentIndex(0);
                ((MediaBaseActivity) getActivity()).setPlaybackPanel();
            }
            toastMessage(R.string.added_to_queue);
        }
    }

    /**
     * Follows the same flow as addToQueue but hands the items to addNext instead of addLast.
     */
    protected void playNext(MediaItem item) {
        if (item == null) {
            return;
        }
        if (item instanceof AudioItem) {
            MediaBaseActivity.getMediaPlayService().addNext((AudioItem) item);
        } else if (item instanceof MediaItem.HasItems) {
            List<AudioItem> list = ((MediaItem.HasItems) item).getItems();
            if (list == null || list.isEmpty()) {
                return;
            }
            MediaBaseActivity.getMediaPlayService().addNext(list);
        }
        if (PlaybackService2.getCurrentIndex() == -1) {
            PlaybackService2.setCurrentIndex(0);
        }
        ((MediaBaseActivity) getActivity()).showSlidingUpPane();

        toastMessage(R.string.added_to_queue);
    }

    /**
     * Starts the given list from index 0 and shows no toast.
     */
    protected void playList(List<AudioItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        MediaBaseActivity.getMediaPlayService().play(items, 0);
        ((MediaBaseActivity) getActivity()).showSlidingUpPane();
    }

    protected void playNextList(List<AudioItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        MediaBaseActivity.getMediaPlayService().addNext(items);
        if (PlaybackService2.getCurrentIndex() == -1) {
            PlaybackService2.setCurrentIndex(0);
        }
        ((MediaBaseActivity) getActivity()).showSlidingUpPane();

        toastMessage(R.string.added_to_queue);
    }

    /**
     * Each overflow tap builds a new menu and overwrites the popupMenu reference.
     */
    @Override
    public void onOverflowClick(View view, int pos, long id) {
        popupMenu = createPopupMenu(view, pos);
        popupMenu.show();
    }

    /**
     * By default no menu item is handled; subclasses act on selectedPosition.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    protected int getMenuResId() {
        return R.menu.item_media;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reflection runs once per instance here, so later code can read the cached flag.
        annotated = getClass().isAnnotationPresent(MediaListFragment.ListOption.class);
        if (!annotated) {
            annotated = getClass().getSuperclass().isAnnotationPresent(MediaListFragment.ListOption.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRootView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        // Detaches the observer before the view is torn down; this relies on the adapter built in
        // onCreateView.
        this.adapter.setEmptyListener(null);
        super.onDestroyView();
    }

    /**
     * The permission view takes the place of both the list and the empty view.
     */
    protected void showPermissionState() {
        MediaBaseActivity baseActivity = (MediaBaseActivity) getActivity();
        setViewVisible(mPermissionView, true);
        setViewVisible(mEmptyView, false);
        setViewVisible(recyclerView, false);
        setViewVisible(fastScroller, false);
    }

    /**
     * Attaching the listener reports the current count at once, and each later change to the data
     * toggles between the empty view and the list with its fast scroller. Nothing is attached if
     * the adapter does not exist yet.
     */
    @Override
    protected void setEmptyView() {
        MediaBaseActivity baseActivity = (MediaBaseActivity) getActivity();
        MediaListAdapter.EmptyStateListener emptyStateListener = new MediaListAdapter.EmptyStateListener() {
            public void onEmpty() {
                setViewVisible(mEmptyView, true);
                setViewVisible(mPermissionView, false);
                setViewVisible(recyclerView, false);
                setViewVisible(fastScroller, false);
            }

            public void onNotEmpty() {
                setViewVisible(mEmptyView, false);
                setViewVisible(mPermissionView, false);
                setViewVisible(recyclerView, true);
                setViewVisible(fastScroller, true);
            }
        };
        if (this.adapter != null) {
            this.adapter.setEmptyListener(emptyStateListener);
        }
    }

}
