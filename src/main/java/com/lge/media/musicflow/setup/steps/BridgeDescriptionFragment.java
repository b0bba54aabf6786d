/*
 * Shows the bridge connection description step and, when Next is pressed, moves on to the speaker
 * connection step only if the phone is on Wi-Fi. Otherwise it opens a dialog asking to turn Wi-Fi
 * on, with this fragment as the dialog's target.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;

public class BridgeDescriptionFragment extends WiredDescriptionFragment {

    public static BridgeDescriptionFragment newInstance2() {
        return new BridgeDescriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews runs before nextButton is touched. nextButton is an inherited field, and this
        // method only sets a click listener on it.
        View view = inflater.inflate(R.layout.fragment_setup_bridge_description, container, false);
        setupViews(view);

        TextView title = (TextView)view.findViewById(android.R.id.title);
        title.setText(R.string.setup_bridge_connection_title);
        title.setContentDescription(getString(R.string.setup_bridge_connection_title) + ", " + getString(R.string.label_title) + 1);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Both parts must hold: Wi-Fi enabled (or no WifiManager returned at all) and an
                // active network of type Wi-Fi. With Wi-Fi switched on but mobile data as the
                // active network, the check fails and the dialog opens instead.
                if ((wifiManager == null || wifiManager.isWifiEnabled()) && DeviceUtils.getActiveNetworkType(mActivityReference.get()) == ConnectivityManager.TYPE_WIFI) {
                    replaceFragment(ConnectSpeakerFragment.newInstance(), getString(SetupIndex.CONNECTION_CONNECTING.stringResId));
                } else {
                    WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
                    // The target fragment and request code let the dialog's result come back to
                    // this fragment under WIFI_TURN_ON_DIALOG_REQUEST_CODE.
                    dialog.setTargetFragment(BridgeDescriptionFragment.this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
                    dialog.show(mActivityReference.get().getSupportFragmentManager(), "wifi_turn_on_dialog");
                }
            }
        });

        setAccessibilityFocus(view.findViewById(android.R.id.title));
        return view;
    }
}
