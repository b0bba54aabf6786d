/*
 * A generic RecyclerView adapter base that leaves the item count, holder creation and binding to
 * subclasses through getContentCount, createHolder and bindItemHolder, and casts each holder to
 * the subclass's VH type before binding it. Row clicks, long presses, and a track row's overflow
 * and move buttons all report to one ItemListener given at construction, with the adapter position
 * and item id. Item ids are simply the positions. An optional EmptyStateListener is driven by a
 * data observer that recounts items after change, insert and remove notifications, and it also
 * reports the current state once when attached.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;

/**
 * VH is the concrete holder type that subclasses create and bind, but the framework-facing type is
 * ItemViewHolder, so onCreateViewHolder and onBindViewHolder pass the base type and bindHolder
 * narrows it.
 */
public abstract class MediaListAdapter<VH extends MediaListAdapter.ItemViewHolder> extends
        RecyclerView.Adapter<MediaListAdapter.ItemViewHolder> {
    protected Context context;
    protected LayoutInflater inflater;
    protected ItemViewHolder.ItemListener itemListener;
    /**
     * Kept so setEmptyListener can unregister the previous observer before it registers a new one.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /*
     * Common ViewHolder.
     */
    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        /**
         * Stays null when no listener is given; then no click handlers are set on the row and both
         * handlers below do nothing.
         */
        private ItemListener listener;

        /**
         * setOnLongClick decides whether long presses on the whole row are routed: album and
         * contents holders pass false, track holders pass true.
         */
        public ItemViewHolder(View view, ItemListener itemListener, boolean setOnLongClick) {
            super(view);

            if (itemListener != null) {
                this.listener = itemListener;
                view.setOnClickListener(this);
                if (setOnLongClick)
                    view.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // One handler serves the row and its child buttons, so the clicked view's id picks
                // the callback; any id other than the overflow, move-up and move-down ids counts
                // as a row click.
                if (v.getId() == R.id.list_item_overflow_menu)
                    listener.onOverflowClick(v, getAdapterPosition(), getItemId());
                else if (v.getId() == R.id.list_item_move_up)
                    listener.onMoveUp(v, getAdapterPosition(), getItemId());
                else if (v.getId() == R.id.list_item_move_down)
                    listener.onMoveDown(v, getAdapterPosition(), getItemId());
                else
                    listener.onItemClick(v, getAdapterPosition(), getItemId());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(v, getAdapterPosition(), getItemId());
                // The long press is consumed whatever onItemLongClick returns, so a click does not
                // follow it.
                return true;
            }

            return false;
        }

        public static interface ItemListener {
            void onItemClick(View view, int pos, long id);

            boolean onItemLongClick(View view, int pos, long id);

            void onOverflowClick(View view, int pos, long id);

            /**
             * The move callbacks default to no-ops, so listeners for lists that cannot be
             * reordered need not implement them.
             */
            default void onMoveUp(View view, int pos, long id) {
            }


            default void onMoveDown(View view, int pos, long id) {
            }
        }

    }

    public static class AlbumViewHolder extends ItemViewHolder {
        public ImageView coverArt;
        public TextView title;
        public TextView desc;

        public AlbumViewHolder(View view, ItemListener itemListener) {
            super(view, itemListener, false);

            coverArt = (ImageView) view.findViewById(R.id.album_cover_art);
            title = (TextView) view.findViewById(R.id.album_item_title);
            desc = (TextView) view.findViewById(R.id.album_item_desc);
        }

        public static AlbumViewHolder create(LayoutInflater inflater, ViewGroup parent, ItemListener itemListener) {
            return new AlbumViewHolder(inflater.inflate(R.layout.item_albums_grid, parent, false), itemListener);
        }
    }

    public static class TrackViewHolder extends ItemViewHolder {
        public LinearLayout itemLayout;
        public CheckBox checkBox;
        public ImageView coverArt;
        public TextView title;
        public TextView subtitle;
        public TextView desc;
        public LinearLayout dragLayout;
        public ImageView moveUpButton;
        public ImageView moveDownButton;
        public ImageButton overflowButton;

        public TrackViewHolder(View view, ItemListener itemListener) {
            super(view, itemListener, true);

            itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
            checkBox = (CheckBox) view.findViewById(R.id.list_item_check_box);
            coverArt = (ImageView) view.findViewById(R.id.list_item_cover_art);
            title = (TextView) view.findViewById(R.id.list_item_title);
            subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            desc = (TextView) view.findViewById(R.id.list_item_desc);
            dragLayout = (LinearLayout) view.findViewById(R.id.drag_layout);
            moveUpButton = (ImageView) view.findViewById(R.id.list_item_move_up);
            moveDownButton = (ImageView) view.findViewById(R.id.list_item_move_down);
            overflowButton = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
            // Child buttons get this holder as their click listener only when a listener exists;
            // overflowButton is used without a null check, so the layout must contain it, while
            // the move buttons may be absent.
            if (itemListener != null) {
                overflowButton.setOnClickListener(this);
                if (moveUpButton != null)
                    moveUpButton.setOnClickListener(this);
                if (moveDownButton != null)
                    moveDownButton.setOnClickListener(this);
            }

            // A font scale above 1 lets the title and subtitle wrap to three lines, for example at
            // scale 1.3; at scale 1.0 or below they stay on one line.
            if (view.getContext().getResources().getConfiguration().fontScale > 1f) {
                title.setMaxLines(3);
                subtitle.setMaxLines(3);
            } else {
                title.setMaxLines(1);
                subtitle.setMaxLines(1);
            }
        }

        public static TrackViewHolder create(LayoutInflater inflater, ViewGroup parent, ItemListener itemListener) {
            View view = inflater.inflate(R.layout.item_media_list, parent, false);
            // The ripple touch effect is attached only for track rows, not for album or contents
            // rows.
            DeviceUtils.attachRippleTouch(view);
            return new TrackViewHolder(view, itemListener);
        }
    }

    public static class ContentsViewHolder extends ItemViewHolder {
        public ImageView coverArt;
        public TextView title;

        public ContentsViewHolder(View view, ItemListener itemListener) {
            super(view, itemListener, false);

            coverArt = (ImageView) view.findViewById(R.id.list_item_cover_art);
            title = (TextView) view.findViewById(R.id.list_item_title);
            if (view.getContext().getResources().getConfiguration().fontScale > 1f) {
                title.setMaxLines(3);
            } else {
                title.setMaxLines(1);
            }
        }

        public static ContentsViewHolder create(LayoutInflater inflater, ViewGroup parent, ItemListener itemListener) {
            return new ContentsViewHolder(inflater.inflate(R.layout.item_media_contents_list, parent, false),
                    itemListener);
        }
    }

    public MediaListAdapter(Context context, ItemViewHolder.ItemListener itemListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
    }

    protected abstract int getContentCount();

    /**
     * Final, so subclasses supply the count only through getContentCount; notifyEmptyState reads
     * the count through this method.
     */
    @Override
    public final int getItemCount() {
        return getContentCount();
    }

    protected abstract VH createHolder(ViewGroup parent);

    /**
     * viewType is ignored, so every row gets the single holder type that createHolder builds.
     */
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    protected abstract void bindItemHolder(final int pos, VH holder);

    /**
     * An overridable hook that forwards to AlbumArtUtils, passing the caller's tag through
     * unchanged.
     */
    protected void loadCover(Context context, ImageView image, Uri imageUri, String loaderTag) {
        AlbumArtUtils.loadAlbumArt(context, image, imageUri, loaderTag);
    }

    /**
     * The cast is unchecked at runtime, so a holder of the wrong subtype would only surface inside
     * the subclass's bindItemHolder.
     */
    final public void bindHolder(ItemViewHolder basicHolder, final int pos) {
        @SuppressWarnings("unchecked")
        VH holder = (VH) basicHolder;
        bindItemHolder(pos, holder);
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * The count is read at notification time, so the listener sees the state after the change:
     * zero calls onEmpty, and any other count calls onNotEmpty.
     */
    private void notifyEmptyState(EmptyStateListener emptyStateListener) {
        int itemCount = getItemCount();
        if (emptyStateListener != null) {
            if (itemCount == 0) {
                emptyStateListener.onEmpty();
            } else {
                emptyStateListener.onNotEmpty();
            }
        }
    }

    /**
     * Replaces any earlier observer, and passing null only detaches it. Range-changed and
     * range-moved notifications are not overridden because they leave the count as it is.
     */
    void setEmptyListener(final EmptyStateListener listener) {
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
            dataObserver = null;
        }
        if (listener != null) {
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyEmptyState(listener);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyEmptyState(listener);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyEmptyState(listener);
                }
            };
            registerAdapterDataObserver(dataObserver);
            // Reports right away so the caller's views match the current count without waiting for
            // the first data change.
            notifyEmptyState(listener);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * The position doubles as the stable id, so an id follows a row slot rather than a particular
     * item; inserting at position 0 shifts every later item's id by one.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    interface EmptyStateListener {
        void onEmpty();

        void onNotEmpty();
    }

}
