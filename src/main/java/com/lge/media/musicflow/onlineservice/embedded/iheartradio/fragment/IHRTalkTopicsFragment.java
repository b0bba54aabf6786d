/*
 * Shows the iHeartRadio talk categories by name and opens the show list of a tapped category. The
 * categories are loaded once in onCreate, after which the session is refreshed. Taps are ignored
 * until mReceivedSessionResponse is set, so a new screen opens only once a session response has
 * arrived.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRRequest;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRCategory;

public class IHRTalkTopicsFragment extends IHRItemFragment<IHRCategory> {

    public static final String TAG = "IHRTalkTopicsFragment";

    public static IHRTalkTopicsFragment newInstance() {
        return new IHRTalkTopicsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String response) {
                mDataList.addAll(new OnlineListDataReader<IHRCategory>(IHRCategory.class, "categories").readList(response));
                // The session is refreshed after the categories arrive; onItemClick waits for its
                // response before opening any category.
                refreshSession();
                refreshDataList();
            }
        }).setSecureApi("talk", "getCategories")
                .send();
    }

    @Override
    public void onItemClick(View v, int position, long rowid) {
        if(mReceivedSessionResponse) {
            // The category screen replaces the container and is put on the back stack, so Back
            // returns to the topic list. commitAllowingStateLoss lets the commit go through even
            // after the activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, IHRTalkShowsListFragment.newInstance(mDataList.get(position).categoryId)).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder dataHolder = (EmbeddedBaseFragment.ItemViewHolder)holder;
            dataHolder.title.setText(mDataList.get(position).name);
            dataHolder.subtitle.setVisibility(View.GONE);
            dataHolder.duration.setVisibility(View.GONE);
            // Categories have no image path here, so an empty URL is passed for the cover.
            loadCoverArtSmall(getActivity(), dataHolder.cover, "");
        }
    }
}
