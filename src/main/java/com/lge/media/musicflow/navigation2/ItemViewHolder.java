/*
 * Base row holder for RecyclerView lists whose subclasses fill the row's views from one ITEM
 * through bind.
 */
package com.lge.media.musicflow.navigation2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemViewHolder<ITEM> extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ITEM item);
}
