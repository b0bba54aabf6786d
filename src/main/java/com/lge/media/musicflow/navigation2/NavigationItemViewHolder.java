/*
 * Row holder for the navigation menu, inflated from navigation_content_item by create. bind copies
 * a NavigationItem's title and icon into the row. It takes the text color (highlight or primary)
 * and the selected state of icon and row from the item's flag, then attaches a click handler that
 * reports the item's menu id to the listener given at creation.
 */
package com.lge.media.musicflow.navigation2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.R;

public class NavigationItemViewHolder extends ItemViewHolder<NavigationItem> {

    TextView titleView;
    ImageView iconView;
    NavigationAdapter.ItemClickListener clickListener;

    NavigationItemViewHolder(View itemView, NavigationAdapter.ItemClickListener clickListener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.textview_title);
        iconView = (ImageView) itemView.findViewById(R.id.imageView);
        this.clickListener = clickListener;
    }

    public static NavigationItemViewHolder create(ViewGroup parent, NavigationAdapter.ItemClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.navigation_content_item, parent, false);
        return new NavigationItemViewHolder(itemView, clickListener);
    }

    private void handleClick(NavigationItem item, View view) {
        clickListener.onItemClick(view, item.itemId);
    }

    @Override
    public void bind(final NavigationItem item) {
        titleView.setText(item.titleRes);

        iconView.setImageResource(item.iconRes);
        // Color and selected state are set in both branches, so a recycled row never keeps the
        // highlight of the item it showed before.
        if (item.selected) {
            titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(titleView.getContext(), R.color.multiroom_highlight));
        } else {
            titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(titleView.getContext(), R.color.multiroom_primary_text));
        }
        iconView.setSelected(item.selected);
        itemView.setSelected(item.selected);
        // The handler is replaced on every bind, so a recycled row always reports the menu id of
        // the item it currently shows.
        itemView.setOnClickListener((v) -> handleClick(item, v));
    }
}
