/*
 * Shows search results for one online music service as a row of swipeable tabs, each tab holding
 * that service's result list for the query. The query and service name travel in the fragment
 * arguments set by newInstance. onCreate turns the service into tab titles, and the nested pager
 * adapter builds the result fragment for a tab when asked, choosing a service-specific factory by
 * the resolved provider and the tab position. The tab bar belongs to the host MediaTabsActivity:
 * this fragment shows it, binds it to its pager, and widens the tabs to fill the bar when they all
 * fit.
 */
package com.lge.media.musicflow.onlineservice.embedded.search;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService.ServiceProvider;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.albums.DeezerAlbumsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.artists.DeezerArtistsFragment;
import com.lge.media.musicflow.onlineservice.embedded.deezer.tracks.DeezerTracksFragment;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment.IHRCreateArtistStationFragment;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment.IHRCreateRadioStationFragment;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment.IHRCreateTalkShowFragment;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment.IHRCreateTrackStationFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.tracks.JukeTracksListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyArtistsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyTracksListFragment;
import com.lge.media.musicflow.onlineservice.embedded.tunein.TuneInFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EmbeddedSearchFragment extends EmbeddedBaseFragment {
    public static final String TAG_SEARCH_FRAGMENT = "search_fragment";
    public static final String TAG_SEARCH_TEXT = "search_Text";

    public static final String TAG_CP_TYPE = "cp_type";

    public static final String DEEZER_SEARCH_URL = "http://api.deezer.com/search";
    /**
     * Positions are shared across services, so their meaning varies: position 0 is albums for
     * Deezer and Rhapsody, radios for TuneIn, stations for iHeartRadio and artists for Juke,
     * matching the order of each service's titles in onCreate.
     */
    public static final int TAB_POSITION_ALBUM_OR_RADIO = 0;
    public static final int TAB_POSITION_ARTIST = 1;
    public static final int TAB_POSITION_TRACK = 2;
    /**
     * Only iHeartRadio has a fourth tab, so only its factory handles this position.
     */
    public static final int TAB_POSITION_TALKSHOW = 3;

    private ServiceProvider mServiceProvider;
    /**
     * The adapter's page count and page titles come from this array, so it must be filled in
     * onCreate before onCreateView attaches the adapter.
     */
    private String[] mTabTitles;
    private String mSearchText = null;
    private String mCPType = null;

    private TabLayout mTabs;
    private ViewPager mViewPager;
    private MediaPagerAdapter mPagerAdapter;

    /**
     * Keeps the query and service name in the arguments bundle rather than in fields, so they are
     * still available when the system re-creates the fragment.
     */
    public static EmbeddedSearchFragment newInstance(String query, String cpType){
        EmbeddedSearchFragment fragment = new EmbeddedSearchFragment();

        Bundle args = new Bundle();
        args.putString(TAG_SEARCH_TEXT, query);
        args.putString(TAG_CP_TYPE, cpType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.media_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read on every creation, including when state is being restored.
        {
            mSearchText = getArguments().getString(TAG_SEARCH_TEXT);
            mCPType = getArguments().getString(TAG_CP_TYPE);

            // The service is resolved from its display name. If no provider matches, no tab titles
            // are set.
            mServiceProvider = ServiceProvider.fromName(mCPType, getResources());
            if(mServiceProvider != null) {
                switch(mServiceProvider) {
                    case DEEZER:
                        mTabTitles = new String[] {getString(R.string.tab_albums), getString(R.string.tab_artists), getString(R.string.tab_songs)};
                        break;
                    case TUNEIN:
                        mTabTitles = new String[] {getString(R.string.tab_radios)};
                        break;
                    case RHAPSODY:
                    case NAPSTER:
                        mTabTitles = new String[] {getString(R.string.tab_albums), getString(R.string.tab_artists), getString(R.string.tab_songs)};
                        break;
                    case IHEARTRADIO:
                        mTabTitles = new String[] {getString(R.string.tab_stations), getString(R.string.tab_artists), getString(R.string.tab_songs), getString(R.string.tab_shows)};
                        break;
                    case JUKE:
                        mTabTitles = new String[] {getString(R.string.juke_artists), getString(R.string.juke_albums), getString(R.string.juke_tracks)};
                        // The Juke popup is reached through a shared instance, so this fragment
                        // registers its own listener there; closing the popup then finishes the
                        // host activity.
                        JukeAccountPopup.getInstance().setJukeSearchPopupListener(mJukeAccountPopupListener);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_media_tabs, container, false);

        // Set up the tabs
        mTabs = ((MediaTabsActivity)getActivity()).getTabs();

        mTabs.setVisibility(View.VISIBLE);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new MediaPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Binding is posted to the tab bar's queue, so it runs after onCreateView returns rather
        // than while the view is still being built.
        mTabs.post(new Runnable() {
            @Override
            public void run() {
                mTabs.setupWithViewPager(mViewPager);
            }
        });
        // Any page selection, by swipe or tab, collapses the activity's search field if it is
        // open. The null checks cover a detached fragment and a menu that has not been created
        // yet.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs) {
            @Override
            public void onPageSelected(int position) {
                // collapse the search when the page is swiped.
                MediaTabsActivity activity = (MediaTabsActivity) getActivity();
                if (activity != null) {
                    MenuItem item = activity.getSearchMenuItem();
                    if (item != null) {
                        if(MenuItemCompat.isActionViewExpanded(item)){
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            }
        });

        // Tabs start as scrollable, and the measured check below switches them to fixed mode only
        // if they fit.
        mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // After the first layout, the width of the tab bar's first child, the strip holding all
        // tabs, is compared with the bar. For example, a 300 px strip in a 720 px bar fits, so the
        // tabs become fixed and stretch to fill it. A 900 px strip does not fit, so the tabs stay
        // scrollable.
        mTabs.post(new Runnable() {  // Expanded tab for small text for two tabs case
            @Override
            public void run() {
                mTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the width check runs
                        // once per posted setup. Before Jelly Bean the method had a different
                        // name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mTabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        int childWidth = mTabs.getChildAt(0).getMeasuredWidth();
                        int parentWidth = mTabs.getMeasuredWidth();
                        if(childWidth <= parentWidth) {
                            mTabs.setTabMode(TabLayout.MODE_FIXED);
                            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
                        }
                    }
                });
            }
        });
        return view;

    }

    private JukeAccountPopup.PopupListener mJukeAccountPopupListener = new JukeAccountPopup.PopupListener() {
        @Override
        public void onPopupClose() {
            Activity activity = getActivity();
            if(activity != null) {
                activity.finish();
            }
        }
    };


    /**
     * FragmentStatePagerAdapter asks getItem for a new fragment whenever a page is first shown or
     * rebuilt, so the factories below may run several times for the same position.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment getDeezerFragment(int position, String query) {
            switch (position) {
                case TAB_POSITION_ALBUM_OR_RADIO:
                    return DeezerAlbumsFragment.newInstance(DEEZER_SEARCH_URL + "/album?q=" + query, DeezerAlbumsFragment.FROM_SEARCH);

                case TAB_POSITION_ARTIST:
                    return DeezerArtistsFragment.newInstance(DEEZER_SEARCH_URL + "/artist?q=" + query, 0, DeezerArtistsFragment.FROM_SEARCH);

                case TAB_POSITION_TRACK:
                    return DeezerTracksFragment.newInstance(DEEZER_SEARCH_URL + "?q=" + query, true);
            }

            return null;
        }

        private Fragment getJukeFragment(int position, String query) {

            // setCPTitle is a static call, so it runs again each time a Juke tab is built.
            EmbeddedBaseFragment.setCPTitle(mCPType);
            switch (position) {
                case TAB_POSITION_ALBUM_OR_RADIO:
                    return JukeArtistsListFragment.newInstance(query, JukeArtistsListFragment.REQ_BY_SEARCH);

                case TAB_POSITION_ARTIST:
                    return JukeAlbumsListFragment.newInstance(query, JukeAlbumsListFragment.REQ_BY_SEARCH);

                case TAB_POSITION_TRACK:
                    return JukeTracksListFragment.newInstance(query, JukeTracksListFragment.REQ_BY_SEARCH);
            }
            return null;
        }

        /**
         * TuneIn has a single tab, so only position 0 produces a fragment.
         */
        private Fragment getTuneInFragment(int position, String query) {
            switch (position) {
                case TAB_POSITION_ALBUM_OR_RADIO:
                    return TuneInFragment.newInstance(query, TuneInFragment.TYPE_SEARCH, true);
            }
            return null;
        }

        private Fragment getRhapsodyFragment(int position, String query) {
            // Rhapsody and Napster share the same result fragments. The title is the service name
            // followed by the localized search label.
            EmbeddedBaseFragment.setCPTitle(mCPType +" - " + getResources().getString(R.string.media_search));
            switch(position) {
                case TAB_POSITION_ALBUM_OR_RADIO:
                    return RhapsodyAlbumsListFragment.newInstance(true, query);
                case TAB_POSITION_ARTIST:
                    return RhapsodyArtistsListFragment.newInstance(true, query);
                case TAB_POSITION_TRACK:
                    return RhapsodyTracksListFragment.newInstance(true, query);
            }
            return null;

        }

        /**
         * iHeartRadio is the only service with four tabs, and each tab creates a different kind of
         * station from the query.
         */
        private Fragment getIHRFragment(int position, String query) {


            EmbeddedBaseFragment.setCPTitle(mCPType + " - " +getResources().getString(R.string.iheartradio));
            switch(position) {
                case TAB_POSITION_TALKSHOW:
                    return IHRCreateTalkShowFragment.newInstance(query);
                case TAB_POSITION_TRACK:
                    return IHRCreateTrackStationFragment.newInstance(query);
                case TAB_POSITION_ARTIST:
                    return IHRCreateArtistStationFragment.newInstance(query);
                case TAB_POSITION_ALBUM_OR_RADIO:
                    return IHRCreateRadioStationFragment.newInstance(query);
            }
            return null;

        }

        @Override
        public Fragment getItem(int position) {
            // The query is trimmed and URL-encoded with UTF-8, which Java always supports. For
            // example, "  the beatles " becomes "the+beatles". Only the Deezer branch uses this
            // encoded form, and every other service receives the untrimmed mSearchText.
            String query = null;
            try {
                query = URLEncoder.encode(mSearchText.trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            switch (mServiceProvider) {
                case DEEZER :
                    return getDeezerFragment(position, query);
                case TUNEIN :
                    return getTuneInFragment(position, mSearchText);
                case RHAPSODY :
                case NAPSTER :
                    return getRhapsodyFragment(position, mSearchText);
                case IHEARTRADIO :
                    return getIHRFragment(position, mSearchText);
                case JUKE:
                    return getJukeFragment(position, mSearchText);
                default :
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions come from the pager and range from 0 to getCount minus 1, so they always
            // index a valid title.
            return mTabTitles[position];
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }
    }
}
