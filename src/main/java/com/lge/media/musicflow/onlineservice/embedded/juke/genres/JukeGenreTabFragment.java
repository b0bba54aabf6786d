/*
 * Shows a genre's detail screen as a three-tab pager built from the collections fetched for that
 * genre. onCreate reads the genre from the arguments and starts the request. onComplete parses the
 * response's "collections" array into mDataList and posts a success message, and handleResult then
 * builds the adapter or shows an error toast. Each page picks its collection by name and its
 * fragment type by comparing the page title with the tab title array. onResume rebuilds the pager
 * only when data has already arrived and the view-created flag is set.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.genres;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeCollection;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeGenre;
import com.lge.media.musicflow.onlineservice.embedded.juke.tracks.JukeTracksListFragment;

import java.util.List;

/**
 * Juke Genre info fragment.
 */
public class JukeGenreTabFragment extends JukeTabBaseFragment<JukeCollection> {

    private static final String KEY_GENRE = "key_genre";
    private JukeGenre mGenre;

    /**
    * Static factory method.
    * @param genre JukeGenre
    * @return The instance of JukeGenreTabFragment.
    */
    public static JukeGenreTabFragment newInstance(final JukeGenre genre) {
        JukeGenreTabFragment fragment = new JukeGenreTabFragment();
        Bundle args = new Bundle();
        // The genre is stored as a Parcelable argument, so a recreated fragment gets it back.
        // onCreate reads it under the same key.
        args.putParcelable(KEY_GENRE, genre);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void handleResult(Message msg) {
        // Nothing is done once the fragment is no longer attached, because both the adapter and
        // the toast need the fragment's resources.
        if (!isAdded()) {
            return;
        }

        if (msg.what == MSG_API_CALL_SUCCESS) {
            initPagerAdapter();
            refreshPageAdapter(mPagerAdapter);
        } else if (msg.what == MSG_API_CALL_FAIL) {
            makeToast(getString(R.string.juke_msg_exception));
        }

        // The progress bar shown in requestServer is hidden after both success and failure.
        setProgressBarVisibility(false);
    }

    @Override
    protected void initPagerAdapter() {
        // With no collections, no adapter is created and mPagerAdapter keeps its previous value.
        if (mDataList.size() <= 0) {
            return;
        }
        mTabTitles = getResources().getStringArray(R.array.juke_genre_tab_titles);
        mPagerAdapter = new MediaPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String pageTitle = getPageTitle(position).toString();
                JukeCollection recommendedAlbums = null;
                JukeCollection popularAlbums = null;
                JukeCollection popularTracks = null;

                // Names are matched case-insensitively. If a name appears twice, the last one
                // wins. A name that is absent leaves its variable null, and that null is passed on
                // to the list fragment.
                for (JukeCollection jukeCollection : mDataList) {
                    if ("Recommended albums".equalsIgnoreCase(jukeCollection.getName())) {
                        recommendedAlbums = jukeCollection;
                    } else if ("Popular albums".equalsIgnoreCase(jukeCollection.getName())) {
                        popularAlbums = jukeCollection;
                    } else if ("Popular tracks".equalsIgnoreCase(jukeCollection.getName())) {
                        popularTracks = jukeCollection;
                    }
                }

                // Tab order follows the resource array: index 0 is recommended albums, 1 is
                // popular albums and 2 is popular tracks. Any other title gives a null page.
                if (mTabTitles[0].equals(pageTitle)) {
                    return JukeAlbumsListFragment.newInstance(recommendedAlbums, mGenre.getName(), JukeAlbumsListFragment.REQ_BY_RECOMMENDED_BY_GENRE);
                } else if (mTabTitles[1].equals(pageTitle)) {
                    return JukeAlbumsListFragment.newInstance(popularAlbums, mGenre.getName(), JukeAlbumsListFragment.REQ_BY_POPULAR_BY_GENRE);
                } else if (mTabTitles[2].equals(pageTitle)) {
                    return JukeTracksListFragment.newInstance(popularTracks, mGenre.getName(), JukeTracksListFragment.REQ_BY_POPULAR_BY_GENRE);
                } else {
                    return null;
                }
            }
        };
    }

    @Override
    public void onComplete(String response) {
        super.onComplete(response);

        if (isJukeError(response)) {
            return;
        }

        OnlineListDataReader<JukeCollection> reader = new OnlineListDataReader<>(JukeCollection.class, "collections");
        List<JukeCollection> list = reader.readList(response);

        // Results are appended rather than replaced, so repeated successful responses add to the
        // same list.
        mDataList.addAll(list);
        // Building the pager is deferred to handleResult through the handler instead of being done
        // in this callback.
        mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGenre = getArguments().getParcelable(KEY_GENRE);

        mHandler = new JukeBaseFragment.ResultHandler(this);
        mFragmentTitle = getString(R.string.juke) + " - " + mGenre.getName();

        // The fetch starts before any view exists. onResume's size check covers a view that is
        // recreated after the data has already arrived.
        requestServer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataList.size() > 0 && mOnCreatedViewCalled) {
            initPagerAdapter();
            refreshPageAdapter(mPagerAdapter);
        }
        mOnCreatedViewCalled = false;
    }

    @Override
    protected void requestServer() {
        super.requestServer();
        try {
            setProgressBarVisibility(true);
            // The collections are requested through the genre's links with the "catalog:genre"
            // key. If starting the call throws, the exception text goes to sendMessageToHandler.
            JukeMetadataAPIs.retrieveLinkResult(this, mGenre.getLinks(), "catalog:genre");
        } catch (Exception e) {
            sendMessageToHandler(e.toString());
            e.printStackTrace();
        }
    }
}
