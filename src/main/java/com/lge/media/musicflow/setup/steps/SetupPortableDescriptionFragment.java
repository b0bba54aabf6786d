/*
 * Explains how to prepare a portable speaker, with an inline icon in the instruction text and an
 * animated LED picture, and gates the Next button on device state. checkRequirementsAndProceed
 * checks, in order, that Wi-Fi is enabled and is the active network, then on Android M and later
 * that location permission is held and GPS is on. Each failed check starts a dialog, activity or
 * settings flow and stops there. onActivityResult maps those results back and re-runs the checks
 * when a step succeeds. The Google API client is created in onCreate, connected in onStart and
 * disconnected in onStop.
 */
package com.lge.media.musicflow.setup.steps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;

public class SetupPortableDescriptionFragment extends BaseSetupFragment {

    public static SetupPortableDescriptionFragment newInstance() {
        return new SetupPortableDescriptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Google API client is only built on M and later; the lifecycle methods below repeat
        // this version check and also test the client for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setGoogleApiClient(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_portable_description, container, false);

        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.setup_portable_connection_title);
        ((TextView) view.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_portable_connection_title) + ", " + getString(R.string.label_title) + "1");

        ((TextView) view.findViewById(R.id.setup_portable_description_no_1))
                .setText(buildWifiIconText(getResources(),
                        getString(R.string.setup_portable_connection_description_no_1)), TextView.BufferType.SPANNABLE);

        ((TextView) view.findViewById(R.id.setup_portable_description_no_2))
                .setText(createFunctionIconText(getResources(),
                        getString(R.string.setup_portable_connection_description_no_2)), TextView.BufferType.SPANNABLE);

        final Button prevButton = (Button) view.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getFragmentManager().popBackStack();
            }
        });

        final Button nextButton = (Button) view.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkRequirementsAndProceed();
            }
        });

        ((CenterAnimatedImageView) view.findViewById(android.R.id.icon)).setFrames(
                new int[]{R.drawable.wiz_connect_led_lamp_bg_portable},
                new int[]{R.drawable.wiz_connect_led_lamp_lighting_portable_white_02,
                        R.drawable.wiz_connect_led_lamp_lighting_portable_red_02}, true);

        setAccessibilityFocus(view.findViewById(android.R.id.title));
        return view;
    }

    /**
     * Replaces the setup_function_icon keyword inside source with the ic_wiz_function bitmap
     * through an ImageSpan, and only the first occurrence is covered. The keyword must appear in
     * source, because indexOf gives -1 otherwise and setSpan throws.
     */
    private CharSequence createFunctionIconText(Resources resources, String source) {
        String keyword = resources.getString(R.string.setup_function_icon);
        SpannableStringBuilder ssb = new SpannableStringBuilder(source);
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_function);
        ssb.setSpan(new ImageSpan(mActivityReference.get(), bitmap),
                source.indexOf(keyword), source.indexOf(keyword) + keyword.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Returns without doing anything when the hosting activity is gone, since every check below
     * needs it.
     */
    public void checkRequirementsAndProceed() {
        if (mActivityReference == null || mActivityReference.get() == null) {
            return;
        }

        WifiManager wifi = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi must be both enabled and the active network type; for example, Wi-Fi on while
        // mobile data is active still shows the dialog. The dialog reports back through
        // onActivityResult with WIFI_TURN_ON_DIALOG_REQUEST_CODE because this fragment is its
        // target.
        if (!wifi.isWifiEnabled() || DeviceUtils.getActiveNetworkType(mActivityReference.get()) != ConnectivityManager.TYPE_WIFI) {
            WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
            dialog.setTargetFragment(SetupPortableDescriptionFragment.this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
            dialog.show(mActivityReference.get().getSupportFragmentManager(), "wifi_turn_on_dialog");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // When permission is missing, PermissionActivity starts with request code 24, and its
            // result either re-enters this method or finishes the activity in onActivityResult.
            if (!PermissionUtils.hasLocationPermission(getContext())) {
                Intent intent = new Intent(getActivity(), PermissionActivity.class);
                startActivityForResult(intent, 24);
                return;
            }

            final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A null LocationManager ends the call without navigating or showing anything.
            if(locationManager == null) {
                return;
            }

            // With the GPS provider off, checkLocationSetting from the base class takes over and
            // this call ends without navigating.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                checkLocationSetting();
                return;
            }
        }
        // Pre-M devices reach this right after the Wi-Fi check; M and later reach it only after
        // the permission and GPS checks pass.
        navigateToNextStep();
    }

    public void navigateToNextStep() {
        // Replaces this step with ChangeApFragment, using the wireless step-2 index string as the
        // back stack name.
        replaceFragment(ChangeApFragment.newInstance(), getString(R.string.setup_index_wireless_no_2));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE: {
                handleWifiSettingsResult(resultCode);
                break;
            }
            case 113: {
                handleIpSettingsResult(resultCode);
                break;
            }
            case 24 : {
                // A granted permission re-runs every check from the start. Any other result sets
                // result code 810 on the activity and finishes it, ending setup.
                if (resultCode == Activity.RESULT_OK) {
                    checkRequirementsAndProceed();
                } else { //Denied
                    getActivity().setResult(810);
                    getActivity().finish();
                }
                break;
            }
        }
    }

    private void handleWifiSettingsResult(int resultCode) {
        // On confirmation, Wi-Fi is switched on if it is off and the system Wi-Fi settings open so
        // a network can be chosen; any other result does nothing.
        if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
            WifiManager wifi = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(!wifi.isWifiEnabled()){
                wifi.setWifiEnabled(true);
            }

            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    private void handleIpSettingsResult(int resultCode) {
        // For request code 113, result 200 opens the Wi-Fi IP settings screen and 202 re-runs the
        // checks; other results are ignored.
        if (resultCode == 200) {
            startActivity(new Intent("android.settings.WIFI_IP_SETTINGS"));
        } else if (resultCode == 202){
            checkRequirementsAndProceed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects only when not already connected, so repeated onStart calls don't issue a second
        // connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && googleApiClient != null) {
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && googleApiClient != null) {
            // Drops the client reference after onStop has already disconnected it.
            googleApiClient = null;
        }
        super.onDestroy();
    }
}
