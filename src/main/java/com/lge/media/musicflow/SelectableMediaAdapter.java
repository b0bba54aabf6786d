/*
 * Holds the item list for a media list and keeps two kinds of row state on top of
 * MediaListAdapter: a single highlighted position set from outside, and per-item checked flags
 * stored on the items themselves. bindSelectionState switches a track row between normal mode,
 * with an optional overflow button, and selection mode, with a checkbox and, for reorderable
 * lists, move buttons. setSelectionEnabled and refreshItem change state and then notify the
 * RecyclerView so rows are rebound.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.common.MediaItem;

import java.util.List;

public abstract class SelectableMediaAdapter<MEDIA extends MediaItem, VH extends MediaListAdapter.ItemViewHolder>
        extends MediaListAdapter<VH> {

    /**
     * May be null; getContentCount and getItem treat null as an empty list.
     */
    protected List< MEDIA > items;

    /**
     * Row that updateRowSelection draws highlighted; NO_POSITION highlights no row.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private int highlightColor;
    private int normalColor;
    protected boolean selectionEnabled = false;

    public SelectableMediaAdapter(Context context, ItemViewHolder.ItemListener holderListener) {
        this(context, null, holderListener);
    }

    public SelectableMediaAdapter(Context context, List< MEDIA > items, ItemViewHolder.ItemListener holderListener) {
        super(context, holderListener);

        this.items = items;

        highlightColor = ContextCompat.getColor(context, R.color.playlist_title_highlight);
        normalColor = ContextCompat.getColor(context, R.color.playlist_title_normal);
    }

    private boolean isItemChecked(int position) {
        // Positions out of range count as unchecked because getItem returns null for them.
        MEDIA item = getItem(position);

        return item != null && item.isSelected();
    }

    @Override
    public int getContentCount() {
        if(getItems() != null)
            return getItems().size();
        return 0;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Sets both branches explicitly, because a recycled holder keeps the colour and selected state
     * of the row it showed before.
     */
    public void updateRowSelection(TrackViewHolder itemHolder, int position) {
        if(position == selectedPosition) {
            itemHolder.title.setTextColor(highlightColor);
            itemHolder.itemLayout.setSelected(true);
        }else{
            itemHolder.title.setTextColor(normalColor);
            itemHolder.itemLayout.setSelected(false);
        }

    }

    protected void bindSelectionState(TrackViewHolder holder, int position, boolean showOverflow, boolean reorderable) {
        if(selectionEnabled) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isItemChecked(position));

            holder.overflowButton.setVisibility(View.GONE);

            if (reorderable) {
                holder.dragLayout.setVisibility(View.VISIBLE);
                holder.desc.setVisibility(View.GONE);

                // The first row cannot move up, and the row at getItemCount() - 1 cannot move
                // down.
                holder.moveUpButton.setEnabled(position != 0);
                holder.moveDownButton.setEnabled(position != getItemCount() - 1);

                // Requires an item at this position, since getItem's result is used directly.
                holder.moveUpButton.setContentDescription(context.getString(R.string.label_move_up, getItem(position).getTitle()));
                holder.moveDownButton.setContentDescription(context.getString(R.string.label_move_down, getItem(position).getTitle()));
            }
        }else {
            holder.checkBox.setVisibility(View.GONE);

            if(showOverflow) {
                holder.overflowButton.setVisibility(View.VISIBLE);
                holder.overflowButton.setFocusable(false); // disable dpad focus

                if(getItem(position) != null)
                    holder.overflowButton.setContentDescription(context.getString(R.string.label_option, getItem(position).getTitle()));
            }else{
                holder.overflowButton.setVisibility(View.GONE);
            }

            if (reorderable) {
                holder.dragLayout.setVisibility(View.GONE);
                holder.desc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws every row so all checkboxes appear or disappear together.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        notifyDataSetChanged();
    }

    /**
     * Returns null, rather than throwing, for a null list or an index outside 0 to size - 1.
     */
    MEDIA getItem(int position) {
        List< MEDIA > items = getItems();
        if(items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public List< MEDIA > getItems() {
        return items;
    }

    /**
     * Flips the item's checked flag and redraws only that row; an invalid position does nothing.
     */
    void refreshItem(int position) {
        MEDIA item = getItem(position);
        if(item != null) {
            item.toggleSelected();
            notifyItemChanged(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so ids stay stable only while that hash stays the same.
        return getItem(position).hashCode();
    }
}
