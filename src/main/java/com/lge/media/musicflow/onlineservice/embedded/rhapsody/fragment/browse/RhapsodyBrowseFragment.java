/*
 * Lists the root genres and opens a genre's sub-menu when one is tapped. onCreate requests the
 * root genres once, replaces the list with the parsed "childGenres" entries and refreshes it. A
 * tap pushes a RhapsodyBrowseSubFragment for that genre id onto the back stack and stores the
 * genre's display name in RhapsodyMessage. The browse sub fragments append that name to their
 * titles. onDestroy resets the name to an empty string.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.browse;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyChildGenre;

public class RhapsodyBrowseFragment extends RhapsodyItemFragment<RhapsodyChildGenre> {
    public static final String TAG = RhapsodyBrowseFragment.class.getSimpleName();

    public static RhapsodyBrowseFragment newInstance() {
        return new RhapsodyBrowseFragment();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, RhapsodyBrowseSubFragment.newInstance(
                        mDataList.get(position).genreId))
                .addToBackStack(null)
                .commit();
        // commit only schedules the transaction, so the name set here is already stored before the
        // new fragment is created and builds its title.
        RhapsodyMessage.setGenreName(mDataList.get(position).displayName);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder vh = (EmbeddedBaseFragment.ItemViewHolder) holder;
            vh.title.setText(mDataList.get(position).displayName);
            // Genre rows have no subtitle or duration, and the cover is always loaded with a null
            // URL, so every row gets what loadCoverArt does without an image address.
            vh.subtitle.setVisibility(View.GONE);
            vh.duration.setVisibility(View.GONE);
            loadCoverArt(getActivity(), vh.cover, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
            @Override
            public void onSuccess(String result) {
                // The list is cleared before the parsed genres are added, so the reply replaces
                // the contents rather than appending to them.
                mDataList.clear();
                mDataList.addAll(
                        new OnlineListDataReader<>(RhapsodyChildGenre.class,
                                "childGenres").readList(result));
                refreshDataList();
            }
        }).setApi("metadata", "getRootGenre")
                .setMetadata(mRhapsodyDB, 0)
                .send();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the shared name keeps later titles from carrying this browse session's last
        // genre once the root list is gone.
        RhapsodyMessage.setGenreName("");
    }
}
