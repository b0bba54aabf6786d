/*
 * Shows a screen asking for the location permission and ends its host activity with a result.
 * RESULT_OK comes once the permission is held or granted, RESULT_CANCELED comes on the back key,
 * and 810 comes on skip. The settings button requests fine location on Android Q and later, and
 * coarse location before that. A denial with no rationale to show opens PermissionSettingDialog,
 * so the user can grant the permission in system settings. onStart checks again, so returning from
 * settings with the permission granted also closes the screen.
 */
package com.lge.media.musicflow.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.util.PermissionUtils;

public class PermissionFragment extends SpeakerRouteFragment {

    public static final String TAG;

    static {
        // PermissionActivity uses this tag when it adds the fragment.
        TAG = "b";
    }

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Bound as the root view's key listener. It consumes only the back key; any other key returns
     * false so normal handling continues.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_permission, container, false);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.location_permission_title);
        ((TextView) v.findViewById(android.R.id.title)).setContentDescription(getString(R.string.location_permission_title) + ", " + getString(R.string.label_title) + "1");

        Button skipButton = (Button) v.findViewById(android.R.id.button1);
        skipButton.setText(R.string.setup_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 810 is a result code of its own, distinct from RESULT_OK and RESULT_CANCELED, so
                // the caller can tell a skip apart from both.
                getActivity().setResult(810);
                getActivity().finish();
            }
        });

        Button settingButton = (Button) v.findViewById(android.R.id.button2);
        settingButton.setText(R.string.location_permission_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 marks the fine-location request and 2 the coarse one.
                // onRequestPermissionsResult accepts both codes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3, true);
                } else {
                    requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2, true);
                }
            }
        });

        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this::handleBackKey);
        setAccessibilityFocus(v.findViewById(android.R.id.title));
        return v;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared on every result, so PermissionRequestDialog can issue a new request
        // afterwards.
        PermissionUtils.storageAllowed = false;

        if (requestCode == 2 || requestCode == 3) {
            // Only the first result is checked, because each request here asks for a single
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if (permissions.length > 0) {
                // After a denial, a false rationale answer means the system prompt will not appear
                // again, so the settings dialog is the remaining route. When it is true, nothing
                // is shown and the screen stays open.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    PermissionSettingDialog dialog = PermissionSettingDialog.newInstance();
                    dialog.show(getActivity().getSupportFragmentManager(), "permission_enable_dialog");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getActivity is null while the fragment is detached, so the check is skipped then.
        if (getActivity() != null) {
            if (PermissionUtils.hasLocationPermission(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }
}
