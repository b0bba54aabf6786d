/*
 * Lists live-station music and entertainment genres and opens the stations of a tapped genre.
 * Genres are fetched when the fragment is created, appended to mDataList, sorted by name, and
 * stripped of the talk genres. The list is then refreshed. Only item rows are bound, since this
 * list has no header rows.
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRLiveStationGenre;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class IHRLiveRadioMusicEntertainmentFragment extends IHRItemFragment<IHRLiveStationGenre> {
    public static final String TAG = "IHRLiveRadioMusicEntertainmentFragment";

    public static IHRLiveRadioMusicEntertainmentFragment newInstance() {
        return new IHRLiveRadioMusicEntertainmentFragment();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            viewHolder.title.setText(mDataList.get(position).name);
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
            // No cover URL is given, so the default artwork is used.
            loadCoverArt(getActivity().getApplicationContext(), viewHolder.cover, "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IHRRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener () {

            @Override
            public void onSuccess(String response) {
            	mDataList.addAll(new OnlineListDataReader<>(IHRLiveStationGenre.class, "hits").readList(response));
            	// String.compareTo is case-sensitive, so uppercase initials sort before lowercase
            	// ones.
            	Collections.sort(mDataList, new Comparator<IHRLiveStationGenre>() {

					@Override
					public int compare(IHRLiveStationGenre object1,	IHRLiveStationGenre object2) {
						return object1.name.compareTo(object2.name);
					}
				});

                // Talk genres are offered in the talk radio menu instead
                for (Iterator<IHRLiveStationGenre> genre = mDataList.iterator(); genre.hasNext(); ) {
                    String name = genre.next().name;
                    switch (name) {
                        case "Public Radio":
                        case "News & Talk":
                        case "Sports":
                            genre.remove();
                            break;
                    }
                }
                refreshDataList();
            }

        }).setSecureApi("content", "liveStationGenres").send();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Passes the genre id together with the "stateId" key and a limit of 100 to the stations
        // screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(
                R.id.container, IHRLiveStationsFragment.newInstance(
                        mDataList.get(position).id, "stateId",
                        100)).addToBackStack(null).commitAllowingStateLoss();
    }
}
