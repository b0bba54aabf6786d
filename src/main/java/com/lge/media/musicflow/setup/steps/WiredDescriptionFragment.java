/*
 * Shows the wired-connection instructions of the setup wizard and gates the move to the connecting
 * step on Wi-Fi. onCreateView inflates the layout and calls setupViews, which fills in text,
 * product-specific images and the two buttons. Next advances to ConnectSpeakerFragment only when
 * Wi-Fi is enabled and is the active network. Otherwise it shows WifiConnectionDialog targeted at
 * this fragment, and the dialog's answer returns through onActivityResult. That method turns Wi-Fi
 * on and opens the system Wi-Fi settings, after which the user must press Next again.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;

public class WiredDescriptionFragment extends BaseSetupFragment {

    /**
     * Both buttons are assigned in setupViews, so they stay null until the view has been created.
     */
    public Button prevButton;
    public Button nextButton;

    public static WiredDescriptionFragment newInstance() {
        return new WiredDescriptionFragment();
    }

    /**
     * The title's content description appends the title label and "1" for screen readers.
     * Description 1 is formatted with getProductName(). Description 2 goes through
     * buildWifiIconText and is set as SPANNABLE so its spans survive.
     */
    public void setupViews(View v) {
        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.setup_wired_connection_title);
        ((TextView) v.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_wired_connection_title)
                + ", " + getString(R.string.label_title) + "1");
        ((TextView) v.findViewById(R.id.setup_wired_description_no_1)).setText(getString(R.string.setup_wired_connection_description_no_1, getProductName()));
        ((TextView) v.findViewById(R.id.setup_wired_description_no_2)).setText(buildWifiIconText(getResources(), getString(R.string.setup_wired_connection_description_no_2)), TextView.BufferType.SPANNABLE);
        prevButton = (Button) v.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through the activity's onBackPressed instead of popping the
                // fragment stack directly.
                mActivityReference.get().onBackPressed();
            }
        });
        nextButton = (Button) v.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Both tests are needed: Wi-Fi can be switched on while mobile data is still the
                // active network, and that case must take the dialog branch.
                if(wifiManager.isWifiEnabled() && DeviceUtils.getActiveNetworkType(mActivityReference.get()) == ConnectivityManager.TYPE_WIFI) {
                    replaceFragment(ConnectSpeakerFragment.newInstance(), getString(SetupIndex.CONNECTION_CONNECTING.stringResId));
                } else {
                    WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
                    // The target fragment and request code make the dialog's result arrive in this
                    // fragment's onActivityResult under WIFI_TURN_ON_DIALOG_REQUEST_CODE.
                    dialog.setTargetFragment(WiredDescriptionFragment.this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
                    dialog.show(mActivityReference.get().getSupportFragmentManager(), "wifi_turn_on_dialog");
                }
            }
        });
        // Only SMARTAUDIO and SOUNDBAR set images; any other product type keeps whatever the
        // layout defines.
        switch (selectedProductType) {
            case SMARTAUDIO:
                ((ImageView) v.findViewById(android.R.id.icon)).setImageResource(R.drawable.wiz_connect_device_net);
                ((ImageView) v.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_led_lamp_bg);
                ((ImageView) v.findViewById(android.R.id.icon2)).setImageResource(R.drawable.wiz_connect_led_lamp_lighting_white_01);
                break;
            case SOUNDBAR:
                ((ImageView) v.findViewById(android.R.id.icon)).setImageResource(R.drawable.wiz_connect_device_net_soundbar);
                ((ImageView) v.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_led_lamp_bg_soundbar);
                ((ImageView) v.findViewById(android.R.id.icon2)).setImageResource(R.drawable.wiz_connect_led_lamp_lighting_sounebar_white_01);
                break;
        }

        setAccessibilityFocus(v.findViewById(android.R.id.title));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE:
                // Any result other than OK_RESULT_CODE does nothing, leaving the user on this
                // screen.
                if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
                    Context context = mActivityReference.get().getApplicationContext();
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // Wi-Fi is enabled only when it is off; the settings screen opens in both
                    // cases so the user can pick a network.
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                    // Open the Wi-Fi settings screen
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_setup_wired_description, container, false);
        setupViews(v);
        return v;
    }
}
