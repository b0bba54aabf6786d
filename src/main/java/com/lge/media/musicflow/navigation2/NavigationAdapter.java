/*
 * Recycler adapter for a fixed list of NavigationItem rows. Each row is created by
 * NavigationItemViewHolder.create and filled by the holder's bind, and every row's clicks go to
 * the one ItemClickListener given to the constructor.
 */
package com.lge.media.musicflow.navigation2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class NavigationAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps this list reference as given, so items added to it later show up once the
     * adapter is notified.
     */
    ArrayList<NavigationItem> items;
    ItemClickListener listener;

    public NavigationAdapter(ArrayList<NavigationItem> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public ItemViewHolder<NavigationItem> createItemViewHolder(ViewGroup parent, int viewType) {
        return NavigationItemViewHolder.create(parent, listener);
    }

    public void bindItemViewHolder(ItemViewHolder<NavigationItem> holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id, which holds only while rows are not inserted,
        // removed or reordered.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter gets comes from createItemViewHolder.
        bindItemViewHolder((ItemViewHolder<NavigationItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Receives the tapped row's view and the menu id stored in its NavigationItem, not the row's
     * position.
     */
    public static interface ItemClickListener {
        public void onItemClick(View view, int itemId);
    }
}
