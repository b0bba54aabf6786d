/*
 * Entry activity for speaker setup. It chooses a first screen from the setup type extra, launches
 * the add-product or welcome flow (launchSetupStart) or the EZ setup process (launchSetupProcess),
 * and routes their result codes in onActivityResult. Static flags shared with other setup screens
 * decide, through handleSetupResult, whether finishing also opens the sound bar screen or the
 * update check. The flags are reset when setup starts fresh, on back from the root screen, and in
 * onDestroy. The setup type is kept across recreation in the saved state.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.setup.AddProductActivity;
import com.lge.media.musicflow.setup.SetupWelcomeActivity;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PrepareSetupActivity extends BaseSetupActivity {
    /**
     * Static, so any screen in the flow can request these follow-ups before this activity handles
     * a result; resetFlags restores the defaults.
     */
    public static boolean sFinishRequested;
    public static boolean sOpenSoundBar;
    public static boolean sSkipUpdateCheck = true;

    /**
     * 1000 unless the launch intent or saved state supplies another value. It decides the first
     * screen and whether a cancelled or restarted child flow finishes this activity.
     */
    private int setupType = 1000;

    public static void resetFlags() {
        sFinishRequested = false;
        sOpenSoundBar = false;
        sSkipUpdateCheck = true;
    }

    /**
     * Returns false and does nothing unless a finish was requested. The sound bar screen takes
     * priority over the update check, and the update check opens only when sSkipUpdateCheck was
     * cleared. In every requested case this activity then finishes with RESULT_OK and the given
     * data.
     */
    private boolean handleSetupResult(Intent result) {
        if (sFinishRequested) {
            if (sOpenSoundBar) {
                Intent intent = new Intent(this, SoundBarActivity.class);
                startActivity(intent);
            } else if (!sSkipUpdateCheck) {
                Intent intent = new Intent(this, SetupUpdateCheckActivity.class);
                startActivity(intent);
            }
            setResult(RESULT_OK, result);
            finish();
            return true;
        }

        return false;
    }

    private void showWelcomeFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PrepareSpeakersFragment.newInstance(), PrepareSpeakersFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Posted to the UI thread so callers on other threads can use it. If any known route is
     * registered the add-product screen opens, otherwise the welcome screen, in both cases without
     * a transition animation.
     */
    public void launchSetupStart(final int requestCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<?, MusicFlowRoute> multiRoomRoutes = MediaRouteService.getDevices();

                boolean hasRegisteredDevices = false;

                Iterator<MusicFlowRoute> iterator = multiRoomRoutes.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isRegistered()) {
                        hasRegisteredDevices = true;
                        break;
                    }
                }

                Intent launchIntent;

                if (hasRegisteredDevices) {
                    launchIntent = new Intent(PrepareSetupActivity.this, AddProductActivity.class);
                } else {
                    launchIntent = new Intent(PrepareSetupActivity.this, SetupWelcomeActivity.class);
                }

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(launchIntent, requestCode);
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * The three lists travel under the extra keys SetupProcessActivity.onCreate reads. Its result
     * comes back under request code 700.
     */
    public void launchSetupProcess(final ArrayList<BleDeviceInfo> readyList,
            final ArrayList<BleDeviceInfo> notReadyList, final ArrayList<BleDeviceInfo> legacyList) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent setupProcess = new Intent(PrepareSetupActivity.this, SetupProcessActivity.class);
                setupProcess.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                setupProcess.putParcelableArrayListExtra(".arg.ezsetup.ready", readyList);
                setupProcess.putParcelableArrayListExtra(".arg.ezsetup.not_ready", notReadyList);
                setupProcess.putParcelableArrayListExtra(".arg.ezsetup.legacy", legacyList);
                startActivityForResult(setupProcess, 700);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finds the prepare fragment by tag and resumes its next step after location settings were
        // accepted. This assumes the fragment shown by showWelcomeFragment is present.
        if (requestCode == SpeakerRouteFragment.REQUEST_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            PrepareSpeakersFragment fragment = (PrepareSpeakersFragment) getSupportFragmentManager()
                    .findFragmentByTag(PrepareSpeakersFragment.TAG);

            fragment.onNextClicked();
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            // Result 810 is checked before the request code, so it applies to any child. If no
            // finish was requested, this activity cancels.
            if (resultCode == 810) {
                if (!handleSetupResult(data)) {
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
            } else if (requestCode == 700 || requestCode == 701) {
                // RESULT_OK from either child passes straight up. On RESULT_CANCELED with no
                // finish requested, only setup type 1000 closes; otherwise the activity stays on
                // its own fragment.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    if (handleSetupResult(data)) {
                        return;
                    }

                    if (setupType == 1000) {
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                } else {
                    // 800 relaunches the start flow only for setup type 1000, while 801 always
                    // relaunches it. Both relaunches use request 701, so their results return to
                    // this branch.
                    if (resultCode == 800) {
                        if (setupType == 1000) {
                            launchSetupStart(701);
                        }
                    } else if (resultCode == 801) {
                        launchSetupStart(701);
                    }
                }
            } else if (requestCode == 16) {
                if (resultCode == 800) {
                    if (setupType == 1000) {
                        launchSetupStart(16);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    handleSetupResult(data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first. Only at the root is setup cancelled, with
        // the shared flags cleared so the next run starts clean.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            resetFlags();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // On recreation only the type is restored; the fragment manager brings back any fragment,
        // and no child is relaunched. A fresh start shows the prepare fragment for type 1001 and
        // otherwise launches the start flow with request 701.
        if (savedInstanceState != null) {
            setupType = savedInstanceState.getInt(".setup_type", 1000);
        } else {
            Intent intent = getIntent();
            setupType = intent.getIntExtra(".setup_type", 1000);

            if (setupType == 1001) {
                showWelcomeFragment();
            } else {
                launchSetupStart(701);
            }

            resetFlags();
        }
    }

    @Override
    public void onDestroy() {
        DeviceUtils.clearTextLineCache();
        resetFlags();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(".setup_type", setupType);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With BLE support, the seamless scan is stopped and any classic discovery is cancelled
        // while setup is in the foreground.
        if (DeviceUtils.hasBluetoothLe(this)) {
            PlaybackService2.stopSeamlessScan();

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
    }
}
