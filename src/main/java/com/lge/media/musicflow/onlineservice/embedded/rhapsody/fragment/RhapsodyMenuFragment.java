/*
 * Base for menus whose rows are plain string labels from mDataList. An item row shows only its
 * label, hides subtitle and duration, and calls loadCoverArtSmall with null.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RhapsodyMenuFragment extends RhapsodyBaseFragment {

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
			final ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.title.setText(mDataList.get(position));
			itemHolder.subtitle.setVisibility(View.GONE);
			itemHolder.duration.setVisibility(View.GONE);
			loadCoverArtSmall(getActivity(), itemHolder.cover, null);
		}
	}

}
