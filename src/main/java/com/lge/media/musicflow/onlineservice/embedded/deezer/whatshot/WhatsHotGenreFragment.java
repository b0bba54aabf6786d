/*
 * Lists the Deezer editorials, one per genre, and opens a WhatsHotSubFragment for the tapped one.
 * onCreate starts the load by passing the /editorial URL to passURL. onComplete parses the "data"
 * array of the JSON reply into DeezerEditorial items and hands the list to dataSearchComplete.
 * onBindViewHolder then shows each item's name as a text-only row, and onItemClick passes the
 * item's id to the next screen.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.whatshot;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerItemFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerEditorial;

import io.mikael.urlbuilder.UrlBuilder;

public class WhatsHotGenreFragment extends DeezerItemFragment<DeezerEditorial> {

    public static WhatsHotGenreFragment newInstance() {
        return new WhatsHotGenreFragment();
    }

    public String makeWhatsHotURL() {
        return UrlBuilder.fromString("https://api.deezer.com")
                .withPath("/editorial")
                .addParameter("access_token", getAccessToken())
                .addParameter("output", "json")
                .toString();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            ItemViewHolder itemVH = (ItemViewHolder) holder;

            itemVH.subtitle.setVisibility(View.GONE);
            itemVH.duration.setVisibility(View.GONE);

            itemVH.title.setText(mDataList.get(position).name);
            // Genre rows have no icon, unlike the menu fragments, so the cover view is hidden as
            // well.
            itemVH.cover.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete(String jsonString) {
        // The superclass handler runs first; then the reply is parsed and the list handed over.
        super.onComplete(jsonString);

        OnlineListDataReader<DeezerEditorial> reader = new OnlineListDataReader<DeezerEditorial>(DeezerEditorial.class, "data");
        dataSearchComplete(reader.readList(jsonString));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress bar is switched on only when mProgressBarRequested is 0.
        if (mProgressBarRequested == 0) {
            setProgressBarVisibility(true);
        }

        // Loading starts as soon as the fragment is created; the reply comes back through
        // onComplete.
        passURL(makeWhatsHotURL());
    }

    @Override
    public void onItemClick(View view, int position, long id) {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        // The tapped editorial's id becomes the argument of the sub-menu, which carries it on to
        // the chart and selection requests.
        manager.beginTransaction()
                .replace(R.id.container, WhatsHotSubFragment.newInstance(mDataList.get(position).getId()))
                .addToBackStack(null)
                .commit();
    }
}
