/*
 * Home screen that, on creation, fills in the device id if it is empty, lays out the main view and
 * routes volume keys to the music stream. It also shows the agreement screen when consent is
 * incomplete and puts the music cover fragment in the container. openFragment handles the music
 * cover in place, sends settings to SettingsRootActivity and sends the other sections to
 * SubActivity, passing the chosen drawer item as an extra. onActivityResult opens here the item a
 * sub screen returns, and onDestroy clears shared static state once the activity is truly
 * finishing.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;

import com.lge.media.musicflow.musiccover.MusicCoverFragment;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.settings.SettingsRootActivity;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.setup.AgreementActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.DialogQueue;

import java.util.List;

/**
 * MainActivity that manages Fragments.
 */
public class MainActivity
        extends MediaBaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 0 to 23 are handled; 17 is the agreement screen, and any other code
        // in range is treated as a return that carries a drawer item.
        if (requestCode >= 0 && requestCode <= 23) {
            if (requestCode == 17) {
                // Leaving the agreement screen without accepting closes the app.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mForceToFinish = true;
                    finish();
                    return;
                }
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                // SubActivity returns RESULT_OK with an empty Intent when the music cover is
                // picked, so the extra is missing and the default nav_music_cover reopens the
                // cover fragment.
                int nextItemId = data.getIntExtra(
                        "navigation_drawer_item_position", R.id.nav_music_cover);
                openFragment(nextItemId);
            }
            if (mPlaybackFragment != null
                    && !MediaBaseActivity.getMediaPlayService().isIdle())
                mPlaybackFragment.onPlaybackIdle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled from the system ANDROID_ID only when no id is set yet.
        if (TextUtils.isEmpty(mDeviceUniqueId))
            mDeviceUniqueId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        setupMediaContentView(R.layout.activity_main, /* enableSlideUpPanel */ true, /* collapsedToolbar */false);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // All three preferences must be true to skip the agreement screen; a missing key reads as
        // false, so a fresh install always shows it.
        if (!mPreferences.getBoolean("skip_setup_wizard", false)
                || !mPreferences.getBoolean("terms_of_use", false)
                || !mPreferences.getBoolean("agree_google_cast", false)) {
            Intent agreementIntent = new Intent(this, AgreementActivity.class);
            startActivityForResult(agreementIntent, 17);
        }

        // Runs even when the agreement screen was launched, so the cover is ready beneath it; a
        // cancel there finishes this activity through onActivityResult.
        openFragment(R.id.nav_music_cover);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateOptionsMenu(R.menu.ab_home, menu)) {
            setActionBarTitle();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Reset static state when the main activity is finishing.
        if (isFinishing()) {
            // isFinishing is false for a destroy caused by a configuration change, so such a
            // restart keeps these values and only a real exit resets them.
            MediaRouteService.isFirstStart = true;
            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
            PermissionUtils.storageAllowed = false;
            OnlineServiceFragment.needToAddJuke = false;

            // The cache is cleared and then dropped, so later code must handle a null cache.
            if (SpeakerRouteFragment.mHandlerCache != null) {
                SpeakerRouteFragment.mHandlerCache.clear();
                SpeakerRouteFragment.mHandlerCache = null;
            }
            AlbumArtUtils.clearCache();
            PrepareSetupActivity.resetFlags();
            DialogQueue.clear();
            JukeAccountManager.getInstance().setTermination(false);
        }
        super.onDestroy();
    }

    @Override
    public void onSectionAttached(int number) {
        super.onSectionAttached(number);
        setActionBarTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each return to the foreground marks the music cover as the current drawer item, matching
        // the section this activity shows.
        mCurrentNavItemId = R.id.nav_music_cover;
    }

    @Override
    public void openFragment(int nextItemId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (nextItemId == R.id.nav_add_speakers) {
            addProduct();
        } else {    // nav_google_cast_services / switchable sub activities / setting
            Intent subActivityIntent = null;
            switch (nextItemId) {
                case R.id.nav_music_cover:
                    List<Fragment> fragmentlist
                            = fragmentManager.getFragments();
                    boolean musicCoverFound = false;
                    String fragmentTag = "MusicCoverFragment";
                    // Any MusicCoverFragment already in the manager counts, whatever its tag; if
                    // one is found, only the title is refreshed instead of adding a second one.
                    for (int i = 0; i < fragmentlist.size(); i++) {
                        if (fragmentlist.get(i) instanceof MusicCoverFragment)
                            musicCoverFound = true;
                    }
                    // commitAllowingStateLoss lets the replace run even after the state was saved,
                    // where a plain commit would throw IllegalStateException.
                    if (musicCoverFound)
                        onSectionAttached(nextItemId);
                    else
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, MusicCoverFragment.newInstance(),
                                        fragmentTag).commitAllowingStateLoss();

                    mCurrentNavItemId = nextItemId;
                    break;
                case R.id.nav_settings:
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsRootActivity.class);
                    // Request code 5 comes back through onActivityResult, where an OK result
                    // carrying an item opens that item.
                    startActivityForResult(settingsIntent, 5);
                    return;
                case R.id.nav_google_cast_services:
                    // Both SpeakerRouteFragment checks must pass; otherwise a connection alert is
                    // shown and nothing is launched.
                    if (SpeakerRouteFragment.hasSpeakers()
                            && SpeakerRouteFragment.hasSpeakersWithoutTX()) {
                        subActivityIntent = new Intent(MainActivity.this, SubActivity.class);
                        break;
                    } else {
                        showConnectionAlertDialog();
                        return; // return here.
                    }
                case R.id.nav_music_server:
                    WifiManager wifiManager = (WifiManager)
                            MainActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Wi-Fi must be on and also be the active network; with Wi-Fi on but mobile
                    // data active, the turn-on dialog still appears.
                    if (wifiManager.isWifiEnabled()
                            && DeviceUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
                        subActivityIntent = new Intent(MainActivity.this, SubActivity.class);
                    } else {
                        showWifiTurningOnDialog();
                        return;
                    }
                    break;
                case R.id.nav_local_library:
                case R.id.nav_speaker_list:
                    subActivityIntent = new Intent(MainActivity.this, SubActivity.class);
                    break;
            }
            // Unknown item ids leave the intent null, so nothing is launched; SubActivity reads
            // this extra in onCreate to pick its section.
            if (subActivityIntent != null) {
                subActivityIntent.putExtra("navigation_drawer_item_position", nextItemId);
                startActivityForResult(subActivityIntent, 18);
            }
        }
    }
}
