/*
 * Shows the wireless-connection instructions of the setup wizard; Next runs checkPrerequisites
 * before moving on to ChangeApFragment. That check requires Wi-Fi to be enabled and active. On API
 * 23 and up it also requires location permission (obtained through PermissionActivity) and an
 * enabled GPS provider (handled by checkLocationSetting). Each detour comes back through
 * onActivityResult, which runs checkPrerequisites again, so the checks repeat until they pass or
 * the user declines. On API 23 and up a Google API client is created in onCreate, connected in
 * onStart, disconnected in onStop and released in onDestroy.
 */
package com.lge.media.musicflow.setup.steps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;

public class WirelessDescriptionFragment extends BaseSetupFragment {
    public static WirelessDescriptionFragment newInstance() {
        return new WirelessDescriptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created only on API 23 and up, matching the location checks; every
        // lifecycle method below repeats the same version test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setGoogleApiClient(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_wireless_description, container, false);
        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.setup_wireless_connection_title);
        ((TextView) v.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_wireless_connection_title)
                + ", " + getString(R.string.label_title) + "1");
        Button prevButton = (Button) v.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment manager's back stack directly.
                getFragmentManager().popBackStack();
            }
        });
        Button nextButton = (Button) v.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPrerequisites();
            }
        });
        // The lamp icon animates over a background frame plus white and red lighting frames;
        // product types other than these two keep the layout defaults.
        switch (selectedProductType) {
            case SMARTAUDIO:
                ((TextView) v.findViewById(R.id.setup_wireless_description_no_1)).setText(buildWifiIconText(getResources(), getString(R.string.setup_wireless_connection_description_no_1_smartaudio)), TextView.BufferType.SPANNABLE);
                ((TextView) v.findViewById(R.id.setup_wireless_description_no_2)).setText(buildWifiIconText(getResources(), getString(R.string.setup_wireless_connection_description_no_2)), TextView.BufferType.SPANNABLE);
                ((ImageView) v.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_wifi);
                ((CenterAnimatedImageView) v.findViewById(android.R.id.icon2)).setFrames(new int[]{R.drawable.wiz_connect_led_lamp_bg},
                        new int[]{R.drawable.wiz_connect_led_lamp_lighting_white_02, R.drawable.wiz_connect_led_lamp_lighting_red_02}, true);
                break;
            case SOUNDBAR:
                ((TextView) v.findViewById(R.id.setup_wireless_description_no_1)).setText(buildWifiIconText(getResources(), getString(R.string.setup_wireless_connection_description_no_1_soundbar)), TextView.BufferType.SPANNABLE);
                ((TextView) v.findViewById(R.id.setup_wireless_description_no_2)).setText(buildWifiIconText(getResources(), getString(R.string.setup_wireless_connection_description_no_2)), TextView.BufferType.SPANNABLE);
                ((ImageView) v.findViewById(android.R.id.icon1)).setImageResource(R.drawable.wiz_connect_device_wifi_soundbar);
                ((CenterAnimatedImageView) v.findViewById(android.R.id.icon2)).setFrames(new int[]{R.drawable.wiz_connect_led_lamp_bg_soundbar},
                        new int[]{R.drawable.wiz_connect_led_lamp_lighting_sounebar_white_02, R.drawable.wiz_connect_led_lamp_lighting_sounebar_red_02}, true);
                break;
        }
        setAccessibilityFocus(v.findViewById(android.R.id.title));
        return v;
    }

    /**
     * Same handling as the wired screen: on OK, turn Wi-Fi on if needed and open the system Wi-Fi
     * settings.
     */
    private void handleWifiSettingsResult(int resultCode) {
        if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
            Context context = mActivityReference.get().getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Code 200 opens the Wi-Fi IP settings and 202 reruns the prerequisite chain; any other code
     * is ignored.
     */
    private void handleIpSettingsResult(int resultCode) {
        switch (resultCode) {
            case 200:
                startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                break;
            case 202:
                checkPrerequisites();
                break;
        }
    }

    public void checkPrerequisites() {
        // Nothing happens when the activity reference is absent or already cleared.
        if(mActivityReference != null && mActivityReference.get() != null) {
            if(((WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() && DeviceUtils.getActiveNetworkType(mActivityReference.get()) == ConnectivityManager.TYPE_WIFI) { // Connected with wifi
                // Check permissions from api level 23
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Permission is requested with request code 24. The early return stops the
                    // flow until onActivityResult handles that code.
                    if (!PermissionUtils.hasLocationPermission(getContext())) {
                        Intent intent = new Intent(getActivity(), PermissionActivity.class);
                        startActivityForResult(intent, 24);
                        return;
                    }

                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // Without a location service the method returns silently and the user stays on
                    // this screen.
                    if(locationManager == null) {
                        return;
                    }
                    // When GPS is off, the flow hands off to checkLocationSetting and does not
                    // advance here.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        checkLocationSetting();
                        return;
                    }
                }
                // Below API 23 only the Wi-Fi test applies before advancing.
                goToNextStep();
            } else {
                WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
                dialog.setTargetFragment(this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
                dialog.show(mActivityReference.get().getSupportFragmentManager(), "wifi_turn_on_dialog");
            }
        }
    }

    public void goToNextStep() {
        // The label comes straight from R.string, not from a SetupIndex constant.
        replaceFragment(ChangeApFragment.newInstance(), getString(R.string.setup_index_wireless_no_2));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 24:
                // An OK result reruns the full chain, so Wi-Fi is checked again before GPS. Any
                // other result sets activity result 810 and finishes the activity, ending setup.
                if (resultCode == Activity.RESULT_OK) {
                    checkPrerequisites();
                } else {
                    getActivity().setResult(810);
                    getActivity().finish();
                }
                break;
            case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE:
                handleWifiSettingsResult(resultCode);
                break;
            case 113:
                // Results for request code 113 are passed on to handleIpSettingsResult.
                handleIpSettingsResult(resultCode);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The client is connected only when it exists and is not connected already, so
            // repeated starts do not reconnect.
            if(googleApiClient != null && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (googleApiClient != null) {
                // The client is disconnected on every stop; the next onStart reconnects it.
                googleApiClient.disconnect();
            }
        }
    }
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(googleApiClient != null) {
                // Dropping the reference lets the null checks in onStart and onStop skip it from
                // then on.
                googleApiClient = null;
            }
        }
        super.onDestroy();
    }
}
