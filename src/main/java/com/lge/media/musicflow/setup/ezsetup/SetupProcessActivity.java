/*
 * Hosts the EZ setup search flow. It reads the ready, not-ready and legacy BLE device lists from
 * its launch intent and, on a fresh start, shows EzSetupSearchFragment as the first back-stack
 * entry. A static step value, set and queried through the static methods, tells other code which
 * setup stage is active. The activity tells the seamless BLE client that setup has started in
 * onStart, and asks the playback service to update the seamless scan in onStop.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Window;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.BleSeamlessClient;

import java.util.ArrayList;

public class SetupProcessActivity extends BaseSetupActivity {
    private enum SetupStep {
        NONE, SPEAKER_LISTING, SPEAKER_CONNECTING, REGISTERING
    }

    /**
     * Static, so it outlives the activity instance; nothing here resets it to NONE.
     */
    private static SetupStep sStep = SetupStep.NONE;

    public static void setListingStep() {
        sStep = SetupStep.SPEAKER_LISTING;
    }

    public static void setConnectingStep() {
        sStep = SetupStep.SPEAKER_CONNECTING;
    }

    public static void setRegisteringStep() {
        sStep = SetupStep.REGISTERING;
    }

    public static boolean isListingStep() {
        return sStep == SetupStep.SPEAKER_LISTING;
    }

    public static boolean isConnectingStep() {
        return sStep == SetupStep.SPEAKER_CONNECTING;
    }

    @Override
    public void onBackPressed() {
        // The first fragment is itself on the back stack, so one entry means the root screen is
        // showing. Popping it would leave the container empty, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, which is why this
        // comes before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        ArrayList<BleDeviceInfo> readyList = intent.getParcelableArrayListExtra(".arg.ezsetup.ready");
        ArrayList<BleDeviceInfo> notReadyList = intent.getParcelableArrayListExtra(".arg.ezsetup.not_ready");
        ArrayList<BleDeviceInfo> legacyList = intent.getParcelableArrayListExtra(".arg.ezsetup.legacy");

        setContentView(R.layout.activity_setup);

        // Only on a fresh start; after recreation the fragment manager restores the fragment and
        // its back-stack entry.
        if (savedInstanceState == null) {
            EzSetupSearchFragment fragment = EzSetupSearchFragment.newInstance(readyList, notReadyList, legacyList);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(getString(SetupTag.REGISTRATION.titleResId))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A RemoteException is swallowed, so setup goes on even if the notification fails.
            BleSeamlessClient.getInstance().notifySetupStarted();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PlaybackService2.updateSeamlessScan();
    }
}
