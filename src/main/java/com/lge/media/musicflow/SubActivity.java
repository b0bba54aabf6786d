/*
 * Hosts the secondary sections in one container. MainActivity starts it with the chosen drawer
 * item, and onCreate opens that item or the one saved under key_navigation. openFragment reuses a
 * fragment found by its tag or creates one, replaces the container with it and updates
 * mCurrentNavItemId. Settings open as a separate activity, and picking the music cover finishes
 * this screen back to MainActivity. onActivityResult opens whatever item a child screen returns,
 * and finish adds a slide transition.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;

import com.lge.media.musicflow.onlineservice.googlecast.GoogleCastServiceFragment;
import com.lge.media.musicflow.settings.SettingsRootActivity;
import com.lge.media.musicflow.speaker.SpeakerListFragment;
import com.lge.media.musicflow.upnp.mediaservers.MediaServerListFragment;

@MediaTabsActivity.TabsConfig(navigationDrawer = true)
public class SubActivity
        extends MediaTabsActivity {

    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish to replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int sectionNumber;
        // Codes 5 and 9 move only on an OK result with data; code 12 opens the speaker list
        // whatever the result; any other code behaves like 5 and 9.
        if (requestCode == 5
                || requestCode == 9) {
            // Move to the selected navigation drawer item.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result without the extra falls back to the local library.
                sectionNumber = data.getIntExtra(
                        "navigation_drawer_item_position", R.id.nav_local_library);
                openFragment(sectionNumber);
            }
        } else if (requestCode == 12) {
            sectionNumber = R.id.nav_speaker_list;
            openFragment(sectionNumber);
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            sectionNumber = data.getIntExtra(
                    "navigation_drawer_item_position", R.id.nav_local_library);
            openFragment(sectionNumber);
        }
        // Unlike MainActivity, the playback fragment is notified after every result, with no check
        // of the service state.
        if (mPlaybackFragment != null)
            mPlaybackFragment.onPlaybackIdle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int sectionNumber;
        if (savedInstanceState == null) {
            // A fresh start takes the item from MainActivity's extra, defaulting to the local
            // library; a restore reads the id saved by onSaveInstanceState.
            sectionNumber = getIntent().getIntExtra(
                    "navigation_drawer_item_position", R.id.nav_local_library);
        } else {
            sectionNumber = savedInstanceState.getInt("key_navigation");
            mCurrentNavItemId = sectionNumber;
        }
        openFragment(sectionNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateOptionsMenu(R.menu.ab_global, menu)) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back after the activity is recreated.
        outState.putInt("key_navigation", mCurrentNavItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSectionAttached(int number) {
        super.onSectionAttached(number);

        // Tabs are shown only for the local library.
        if (number != R.id.nav_local_library)
            mTabs.setVisibility(View.GONE);
        else
            mTabs.setVisibility(View.VISIBLE);
        restoreActionBar();
    }

    @Override
    public void openFragment(int nextItemId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (nextItemId == R.id.nav_add_speakers) {
            addProduct();
        } else {
            Fragment fragment = null;
            String fragmentTag = "";
            switch (nextItemId) {
                // The local library and any unrecognised id land here, so an unknown id shows the
                // library.
                default:
                    fragmentTag = "LocalMusicLibraryFragment";
                    fragment = fragmentManager.findFragmentByTag(fragmentTag);
                    mCurrentNavItemId = R.id.nav_local_library;
                    if (fragment == null)
                        fragment = LocalLibraryFragment.newInstance();
                    break;
                case R.id.nav_speaker_list:
                    fragmentTag = "SpeakerListFragment";
                    fragment = fragmentManager.findFragmentByTag(fragmentTag);
                    // For this section and the later ones, mCurrentNavItemId changes only when a
                    // new fragment is created; reusing a tagged fragment keeps the previous id.
                    if (fragment == null) {
                        fragment = SpeakerListFragment.newInstance();
                        mCurrentNavItemId = nextItemId;
                    }
                    break;
                case R.id.nav_settings:
                    Intent settingIntent = new Intent(SubActivity.this, SettingsRootActivity.class);
                    // No fragment tag is set, so the transaction below is skipped and the
                    // container keeps its current section.
                    startActivityForResult(settingIntent, 5);
                    break;
                case R.id.nav_music_cover:
                    /* Return to MainActivity. */
                    setResult(Activity.RESULT_OK, new Intent());
                    // setResult must precede finish to reach MainActivity, where the missing extra
                    // defaults to the music cover.
                    finish();
                    break;
                case R.id.nav_google_cast_services:
                    if (SpeakerRouteFragment.hasSpeakers()
                            && SpeakerRouteFragment.hasSpeakersWithoutTX()) {
                        // GoogleCastServiceFragment is stored under the tag OnlineServiceFragment,
                        // so later lookups use that tag.
                        fragmentTag = "OnlineServiceFragment";
                        fragment = fragmentManager.findFragmentByTag(fragmentTag);
                        if (fragment == null) {
                            fragment = GoogleCastServiceFragment.newInstance();
                            mCurrentNavItemId = nextItemId;
                        }
                    } else {
                        showConnectionAlertDialog();
                        return; // return here.
                    }
                    break;
                case R.id.nav_music_server:
                    fragmentTag = MediaServerListFragment.TAG;
                    fragment = fragmentManager.findFragmentByTag(fragmentTag);
                    if (fragment == null) {
                        fragment = MediaServerListFragment.newInstance();
                        mCurrentNavItemId = nextItemId;
                    }
                    break;
            }
            // An empty tag marks the settings and music cover paths, which replace nothing;
            // commitAllowingStateLoss lets the replace run even after the state was saved.
            if (!fragmentTag.isEmpty()) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment, fragmentTag)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void restoreActionBar() {
        setActionBarTitle();
        showCollapsedToolbar();
    }
}
