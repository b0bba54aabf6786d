/*
 * Base class for plain text menus: each string in mDataList is shown as a row title, with the
 * subtitle and duration hidden and no image URL given for the cover.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;

public abstract class IHRMenuFragment extends IHRBaseFragment {
    public static final String TAG = "IHRMenuFragment";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder itemHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            itemHolder.title.setText(mDataList.get(position));
            itemHolder.subtitle.setVisibility(View.GONE);
            itemHolder.duration.setVisibility(View.GONE);
            // Menu entries carry no image, so null is passed as the cover URL for every row.
            loadCoverArtSmall(getActivity(), itemHolder.cover, null);
        }
    }

}
