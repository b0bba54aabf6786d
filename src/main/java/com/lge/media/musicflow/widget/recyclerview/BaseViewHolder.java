/*
 * Wires the row view's click listeners to the holder in the constructor and forwards each event
 * with getAdapterPosition to the listener. A null listener is allowed: clicks are then ignored and
 * long clicks are not consumed.
 */
package com.lge.media.musicflow.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder that reports clicks (and, when asked, long clicks) of its whole row to an
 * ItemClickListener with the adapter position.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
    private ItemClickListener itemClickListener;

    public BaseViewHolder(View itemView, ItemClickListener itemClickListener, boolean setOnLongClick) {
        super(itemView);
        this.itemClickListener = itemClickListener;

        itemView.setOnClickListener(this);
        if (setOnLongClick) {
            itemView.setOnLongClickListener(this);
        }
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION while the row's position awaits
            // an adapter update, so the listener may receive -1.
            itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only reached when the constructor was asked for long clicks. Returning true consumes the
        // long click, so no normal click follows it.
        if (itemClickListener != null) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
        return false;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
