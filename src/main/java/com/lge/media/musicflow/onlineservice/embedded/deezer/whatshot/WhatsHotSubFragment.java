/*
 * Shows a three-row menu for one editorial (genre): charts, selection and releases. newInstance
 * puts the editorial id into the arguments under KEY_ID. onCreate loads the row titles and reads
 * the id back into mID. onItemClick uses mID either to open WhatsHotChartFragment for the same id
 * or to open an album list built from /editorial/{id}/selection. The releases row is drawn with
 * its icon, but a tap on it begins no transaction.
 */
package com.lge.media.musicflow.onlineservice.embedded.deezer.whatshot;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumsFragment;

import io.mikael.urlbuilder.UrlBuilder;

public class WhatsHotSubFragment extends DeezerBaseFragment {
    public static final String KEY_ID = "id";
    public static final int POSITION_CHARTS = 0;
    public static final int POSITION_SELECTION = 1;
    public static final int POSITION_RELEASES = 2;

    // Deezer editorial id of the selected genre
    private long mID = 0;

    public static WhatsHotSubFragment newInstance(long id) {
        WhatsHotSubFragment fragment = new WhatsHotSubFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_ID, id);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            ItemViewHolder itemVH = (ItemViewHolder) holder;

            // Menu rows show only a title and an icon, so the subtitle and duration views are
            // hidden.
            itemVH.subtitle.setVisibility(View.GONE);
            itemVH.duration.setVisibility(View.GONE);

            itemVH.title.setText(mDataList.get(position));
            // Any other position keeps icon 0.
            int icon = 0;

            // Icons follow the POSITION constants, so the order of the whats-hot string array must
            // match them.
            switch (position) {
                case POSITION_CHARTS:
                    icon = R.drawable.ic_list_charts_normal;
                    break;

                case POSITION_SELECTION:
                    icon = R.drawable.ic_list_recommend_normal;
                    break;

                case POSITION_RELEASES:
                    icon = R.drawable.ic_list_top_album_normal;
                    break;
            }

            Picasso.with(getActivity()).load(icon).into(itemVH.cover);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArrayData(R.array.deezer_whats_hot_array);

        // The key is the same KEY_ID that newInstance wrote, so instances must come from that
        // factory.
        mID = getArguments().getLong(KEY_ID);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentTransaction fragmentTransaction;
        FragmentManager manager = getActivity().getSupportFragmentManager();

        DeezerBaseFragment baseFragment;
        switch (position) {
            case POSITION_CHARTS: {
                fragmentTransaction = manager.beginTransaction();
                // The same editorial id is passed on, so the chart menu later requests
                // /editorial/{mID}/charts.
                baseFragment = WhatsHotChartFragment.newInstance(mID);
                break;
            }

            case POSITION_SELECTION: {
                String selectionUrl = UrlBuilder.fromString("https://api.deezer.com")
                        .withPath("/editorial/" + mID + "/selection")
                        .addParameter("access_token", getAccessToken())
                        .toString();

                fragmentTransaction = manager.beginTransaction();
                // FROM_NORMAL is passed here, while the chart menu opens its album list with
                // FROM_CHART.
                baseFragment = DeezerAlbumsFragment.newInstance(selectionUrl, DeezerAlbumsFragment.FROM_NORMAL);
                break;
            }

            // Releases and any other position return before a transaction is begun. Because of
            // this return, the compiler treats fragmentTransaction and baseFragment as always
            // assigned below.
            default:
                return;
        }

        // Replacing the container and adding the change to the back stack lets Back return to this
        // menu.
        fragmentTransaction.replace(R.id.container, baseFragment)
                .addToBackStack(null)
                .commit();
    }
}
