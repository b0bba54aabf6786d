/*
 * Shows live-radio cities grouped under state header rows, and opens the stations of a tapped
 * city. Creating the fragment requests the state list; only when that succeeds is the city list
 * requested, because the city handler builds one header entry per stored state name. Cities and
 * headers are merged into one list sorted by state name, and the separator set records which
 * positions are headers. That set drives both the view type of each row and whether a tap is
 * ignored.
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
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRCity;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.item.IHRState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class IHRLiveRadioCitiesFragment extends IHRItemFragment<IHRCity> {
    public static final String TAG = "IHRLiveRadioCitiesFragment";
    /**
     * State names in server order, filled by the states response and read by the cities response
     * to build headers.
     */
    private ArrayList<String> mStateList = new ArrayList<>();
    /**
     * Positions in mDataList that are header rows; rebuilt once the cities arrive.
     */
    private TreeSet mSeparatorsSet = new TreeSet();

    public static IHRLiveRadioCitiesFragment newInstance() {
        return new IHRLiveRadioCitiesFragment();
    }

    // Positions in the separator set are state headers (view type 1), the rest are cities (view type 0)
    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            EmbeddedBaseFragment.ItemViewHolder viewHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;
            // Item rows are cities, so only the city name is shown; subtitle and duration are
            // hidden.
            viewHolder.title.setText(mDataList.get(position).name);
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
            loadCoverArt(getActivity().getApplicationContext(), viewHolder.cover, "");
        } else if (holder.getItemViewType() == VIEW_TYPE_SEPARATOR) {
            EmbeddedBaseFragment.CategoryViewHolder viewHolder = (EmbeddedBaseFragment.CategoryViewHolder) holder;
            // Header rows are placeholder cities whose state carries the state name.
            viewHolder.category.setText(mDataList.get(position).state.name);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IHRRequest.Builder(getActivity(), mStateListListener).setSecureApi("content", "states").send();
    }

    private OnlineServiceRequest.Listener mStateListListener = new OnlineServiceRequest.SimpleListener () {

        @Override
        public void onSuccess(String response) {
            List<IHRState> tempList = new OnlineListDataReader<>(IHRState.class, "hits").readList(response);
            for (int i = 0; i < tempList.size(); i++) {
                mStateList.add(tempList.get(i).name);
                // Provisional header positions 0..n-1; the cities response clears and replaces
                // them.
                mSeparatorsSet.add(i);
            }
            // Chained here so that mStateList is complete before the city handler builds headers
            // from it.
            new IHRRequest.Builder(getActivity(), mCityListListener).setSecureApi("content", "cities").send();
        }

    };

    private OnlineServiceRequest.Listener mCityListListener = new OnlineServiceRequest.SimpleListener () {

        @Override
        public void onSuccess(String response) {

            List<IHRCity> tempList = new ArrayList<IHRCity>();
            List<IHRCity> sortedList = new ArrayList<IHRCity>();
            // One placeholder city per state becomes that state's header; sortedList keeps
            // references to them so their positions can be found after sorting.
            for (int i = 0; i < mStateList.size(); i++) {
                IHRState tempState = new IHRState();
                IHRCity tempCity = new IHRCity();
                tempState.name = mStateList.get(i);
                tempCity.name = mStateList.get(i).trim();
                tempCity.state = tempState;
                tempList.add(tempCity);
                sortedList.add(tempCity);
            }
            // Every parsed city must carry a state with a name, or the comparator below fails.
            tempList.addAll(new OnlineListDataReader<>(IHRCity.class, "hits").readList(response));

            // Collections.sort is stable, and headers were added before the cities, so each header
            // lands ahead of its own state's cities. For example, states [B, A] and cities x(A),
            // y(B) give [hdrB, hdrA, x, y], which sorts to [hdrA, x, hdrB, y] with separators {0,
            // 2}.
            Collections.sort(tempList, new Comparator<IHRCity>() {

                @Override
                public int compare(IHRCity lhs, IHRCity rhs) {
                    return lhs.state.name.compareTo(rhs.state.name);
                }
            });

            mSeparatorsSet.clear();
            for (int i = 0; i < mStateList.size(); i++) {
                int index = tempList.indexOf(sortedList.get(i));
                mSeparatorsSet.add(index);
            }

            mDataList.addAll(tempList);
            refreshDataList();

        }

    };

    @Override
    public void onItemClick(View view, int position, long id) {
        // The tapped row is mapped back to its list index and checked against the separator set,
        // so header taps do nothing.
        if (mSeparatorsSet.contains(mDataList.indexOf(mDataList.get(position)))) {
            return;
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().replace(
                    R.id.container, IHRLiveStationsFragment.newInstance(mDataList.get(position).name)).addToBackStack(null).commitAllowingStateLoss();
        }
    }
}
