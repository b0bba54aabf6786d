package com.lge.media.musicflow.onlineservice.embedded.deezer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.MediaBaseActivity2;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerItems;

import io.mikael.urlbuilder.UrlBuilder;

import org.json.JSONArray;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for Deezer list screens. Rows are mDataList; a page's "next" link is kept in mNextURL and
 * fetched when the list is scrolled near its end. mNextURL stays set until that reply arrives
 * (subclasses set it again from the reply), so subclasses can tell the first page from later ones.
 */
public abstract class DeezerItemFragment<DATA extends DeezerItems> extends DeezerBaseFragment {
    private static final String BATCH_URL = "https://api.deezer.com/batch";

    protected ArrayList<DATA> mDataList = new ArrayList<>();
    protected String mNextURL = null;
    protected DeezerFavoriteInfo mFavoriteInfo = DeezerFavoriteInfo.getInstance();
    private boolean mNextPageRequested = false;

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mNextURL != null && !mNextPageRequested
                        && layoutManager.findLastVisibleItemPosition() + 10 >= layoutManager.getItemCount()) {
                    mNextPageRequested = true;
                    passURL(mNextURL);
                }
            }
        });
        return v;
    }

    @Override
    public void onComplete(String response) {
        mNextPageRequested = false;
    }

    /**
     * Appends one page of rows and refreshes the list on the main thread.
     */
    protected void dataSearchComplete(List<DATA> list) {
        mDataList.addAll(list);
        refreshDataList();
    }

    /**
     * Batch request: methods is the JSON array of {"request_method","relative_url"[,"params"]}; the
     * reply's "batch_result" holds the answers in the same order.
     */
    protected String makeBatchURL(JSONArray methods) {
        return UrlBuilder.fromString(BATCH_URL)
                .encodeAs(Charset.forName("UTF-8"))
                .addParameter("methods", methods.toString())
                .addParameter("access_token", getAccessToken())
                .addParameter("output", "json")
                .toString();
    }

    /**
     * Opens the tracks of an album, artist or playlist. A tap on a row morphs its cover into the
     * header image; from a popup menu there is no shared element.
     */
    protected void startTracksActivity(View v, DeezerItems item, boolean fromPopup) {
        Intent intent = new Intent(getActivity(), DeezerTracksActivity.class);
        intent.putExtra(DeezerTracksActivity.KEY_ITEM, item);

        Bundle options = null;
        View cover = fromPopup ? null : v.findViewById(R.id.list_item_cover_art);
        if (cover != null) {
            Pair<View, String> pair = new Pair<View, String>(cover, MediaBaseActivity2.TRANSITION_HEADER_IMAGE);
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair).toBundle();
        }
        startActivityForResultCompat(intent, 0, options);
    }
}
