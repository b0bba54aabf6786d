/*
 * Shows the user's artists, albums and tracks in a tabbed pager and keeps the three lists in sync.
 * The pager adapter matches each page title against the tab titles resource to build the right
 * list fragment, holds a reference to it and registers this fragment as its listener. When an
 * album or track is removed in one tab, the callbacks refresh the other held lists. On resume
 * after the view was created, the adapter is rebuilt and every held list is refreshed.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.albums.JukeAlbumsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistsListFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.tracks.JukeTracksListFragment;

public class JukeMyMusicTabFragment extends JukeTabBaseFragment implements JukeMyMusicListener {

    /**
     * Each stays null until the adapter builds that page; every refresh path skips a null one.
     */
    private JukeArtistsListFragment mArtistListFragment = null;
    private JukeAlbumsListFragment mAlbumListFragment = null;
    private JukeTracksListFragment mTrackListFragment = null;

    public static JukeMyMusicTabFragment newInstance(){
        return new JukeMyMusicTabFragment();
    }

    @Override
    protected void initPagerAdapter() {
        // The order of this array fixes the pages: index 0 is artists, 1 albums, 2 tracks.
        mTabTitles = getResources().getStringArray(R.array.juke_my_music_tab_titles);
        mPagerAdapter = new MediaPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {

                // Pages are chosen by title text, not position; a title matching none of the first
                // three entries gives a null page.
                String pageTitle = getPageTitle(position).toString();
                if(mTabTitles[0].equals(pageTitle)) {
                    // Each build replaces the held reference, so only the most recently built
                    // artists page is refreshed later.
                    mArtistListFragment = null;
                    mArtistListFragment = JukeArtistsListFragment.newInstance(JukeArtistsListFragment.REQ_BY_MY_MUSIC);
                    mArtistListFragment.setOnMyMusicListener(JukeMyMusicTabFragment.this);
                    return mArtistListFragment;

                } else if(mTabTitles[1].equals(pageTitle)) {
                    mAlbumListFragment = null;
                    mAlbumListFragment = JukeAlbumsListFragment.newInstance(JukeAlbumsListFragment.REQ_BY_MY_MUSIC);
                    mAlbumListFragment.setMyMusicListener(JukeMyMusicTabFragment.this);
                    return mAlbumListFragment;

                } else if(mTabTitles[2].equals(pageTitle)) {
                    mTrackListFragment = null;
                    mTrackListFragment = JukeTracksListFragment.newInstance(JukeTracksListFragment.REQ_BY_MY_MUSIC);
                    mTrackListFragment.setMyMusicListener(JukeMyMusicTabFragment.this);
                    return mTrackListFragment;
                }

                return null;
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_my_music);
    }

    @Override
    public void onMyArtistTabAlbumRemoved() {
        //not used
    }

    @Override
    public void onMyArtistTabRemoved() {
        //not used
    }

    @Override
    public void onMyArtistTabTrackRemoved() {
        //not used
    }

    @Override
    public void onMyMusicTabAlbumRemoved() {
        // Removing an album refreshes tracks and artists but not the album list; the track list
        // gets a null first argument along with the request type.
        if(mTrackListFragment != null) {
            mTrackListFragment.refreshContents(null, JukeTracksListFragment.REQ_BY_MY_MUSIC);
        }
        if(mArtistListFragment != null) {
            mArtistListFragment.refreshContents(JukeArtistsListFragment.REQ_BY_MY_MUSIC);
        }
    }

    @Override
    public void onMyMusicTabTrackRemoved() {
        // Removing a track refreshes artists and albums; the track list is not refreshed here.
        if(mArtistListFragment != null) {
            mArtistListFragment.refreshContents(JukeArtistsListFragment.REQ_BY_MY_MUSIC);
        }
        if(mAlbumListFragment != null) {
            mAlbumListFragment.refreshContents(JukeAlbumsListFragment.REQ_BY_MY_MUSIC);
        }
    }

    @Override
    public void onMyAlbumRemoved() {
        //not used
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rebuild runs only while the inherited flag is set; clearing it afterwards makes
        // later resumes skip the rebuild until the flag is set again. The order matters: the
        // adapter is created, then handed to the pager, then the held lists are refreshed.
        if(mOnCreatedViewCalled) {
            initPagerAdapter();
            refreshPageAdapter(mPagerAdapter);
            forceRefreshContents();
        }
        mOnCreatedViewCalled = false;
    }

    //force refresh all sub contents of this fragment
    private void forceRefreshContents() {

        // Refreshes each list that is currently held, whichever tabs have been built.
        if(mArtistListFragment != null) {
            mArtistListFragment.refreshContents(JukeArtistsListFragment.REQ_BY_MY_MUSIC);
        }

        if(mAlbumListFragment != null) {
            mAlbumListFragment.refreshContents(JukeAlbumsListFragment.REQ_BY_MY_MUSIC);
        }

        if(mTrackListFragment != null) {
            // Unlike the album-removed path, the track list is refreshed here with the
            // single-argument form.
            mTrackListFragment.refreshContents(JukeTracksListFragment.REQ_BY_MY_MUSIC);
        }

    }
}
