/*
 * Builds a two-tab pager for the charts screen. Tab titles come from a string array resource, and
 * the adapter's getItem matches each page's title against that array: the first title gives a
 * chart track list and the second a chart album list. onResume rebuilds the adapter and passes it
 * to refreshPageAdapter only when the inherited mOnCreatedViewCalled flag is set.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.tracks.JukeTracksListFragment;

/**
 * Juke charts fragment.
 */
public class JukeChartTabFragment extends JukeTabBaseFragment {

    /**
     * Static factory method.
     * @return The instance of JukeChartTabFragment.
     */
    public static JukeChartTabFragment newInstance() {
        return new JukeChartTabFragment();
    }

    @Override
    protected void initPagerAdapter() {
        mTabTitles = getResources().getStringArray(R.array.juke_chart_tab_titles);
        mPagerAdapter = new MediaPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String pageTitle = getPageTitle(position).toString();
                if (mTabTitles[0].equals(pageTitle)) {
                    return JukeTracksListFragment.newInstance(JukeTracksListFragment.REQ_BY_CHART);
                } else if (mTabTitles[1].equals(pageTitle)) {
                    return JukeAlbumsListFragment.newInstance(JukeAlbumsListFragment.REQ_BY_CHART);
                } else {
                    // A title that matches neither of the first two array entries gets a null
                    // page.
                    return null;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_charts);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOnCreatedViewCalled) {
            initPagerAdapter();
            refreshPageAdapter(mPagerAdapter);
        }
        // The flag is cleared whether or not it was set, so only the first resume after it is
        // raised rebuilds the adapter.
        mOnCreatedViewCalled = false;
    }

}
