/*
 * Guides the user to join the network whose SSID arrives as the key_Ssid argument, then waits for
 * a speaker to appear on it. onCreate copies that argument into the inherited wifiSsid before
 * onCreateView puts it into the instruction text. Pressing Next while connected starts a 30-count
 * timer and shows a dimmed progress wheel. Discovered speakers pass to the superclass only while
 * the SSIDs match, and a timeout replaces the step with the error screen. Prev and the back key
 * both end the activity with result code 810, and onStop stops the timer and clears the overlay.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.util.DeviceUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.InetSocketAddress;
import java.util.Map;

public class ChangeApGuideFragment extends SpeakerSearchFragment {
    public static final String TAG4 = "e";
    /**
     * The progress wheel and the dim layer are shown and hidden together. Both are bound in
     * onCreateView, which has to run before showProgress or hideProgress.
     */
    private ProgressWheel progressWheel;
    private View dimView;

    public static Fragment newInstance(String wifiSsid) {
        Fragment fragment = new ChangeApGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_Ssid", wifiSsid);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showProgress() {
        progressWheel.setVisibility(View.VISIBLE);
        dimView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressWheel.setVisibility(View.GONE);
        dimView.setVisibility(View.GONE);
    }

    private void closeWithResult() {
        // Shared exit for the Prev button and the back key: set result code 810 on the activity,
        // then finish it.
        mActivityReference.get().setResult(810);
        mActivityReference.get().finish();
    }

    @Override
    public void addUnregisteredSpeaker(Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> discovery, MusicFlowRoute route) {
        // Here the stored SSID must contain the current one, the reverse of the Next check. With
        // wifiSsid "Speaker_5G" and a current SSID of "Speaker", speakers are still passed on.
        if (!TextUtils.isEmpty(wifiSsid) && wifiSsid.contains(getCurrentSsid())) {
            super.addUnregisteredSpeaker(discovery, route);
        }
    }

    @Override
    public void onSearchTimeout() {
        // isNewWireless and changeApGuide are both true, so Search again on the error screen calls
        // fm.popBackStack() 4 + 1 = 5 times.
        replaceFragment(NetworkErrorFragment.newInstance(true, false, true), getString(SetupIndex.CONNECTION_FAIL.stringResId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString returns null when the key is missing, which leaves wifiSsid null.
            // addUnregisteredSpeaker guards against that with TextUtils.isEmpty.
            wifiSsid = bundle.getString("key_Ssid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_change_ap_guide, container, false);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        dimView = view.findViewById(R.id.dim_view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(R.string.setup_wireless_connection_title);
        title.setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + 1);

        ((TextView) view.findViewById(R.id.textview_ssid)).setText(wifiSsid);
        ((TextView) view.findViewById(R.id.textview_change_ap_setup_second)).setText(getString(R.string.setup_change_ap_step_second, wifiSsid));
        ((TextView) view.findViewById(R.id.textview_change_ap_setup_third)).setText(getString(R.string.setup_change_ap_step_third, getString(R.string.app_name)));

        Button prevButton = (Button) view.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult();
            }
        });

        Button nextButton = (Button) view.findViewById(android.R.id.button2);
        nextButton.setText(R.string.setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentSsid = getCurrentSsid();

                // countdown is set before startTimer so that each Next press restarts from 30.
                // Off the network, only a toast shows.
                if (!TextUtils.isEmpty(currentSsid) && currentSsid.contains(wifiSsid)) {
                    countdown = 30;
                    startTimer();
                    showProgress();
                } else {
                    toastMessage(R.string.setup_change_ap_not_peroperly_connected);
                }
            }
        });

        // The root view takes focus so that its key listener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key release and returns true, so the release is consumed here
                // instead of reaching the default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    closeWithResult();
                    return true;
                }
                return false;
            }
        });

        DeviceUtils.setHidden(view.findViewById(R.id.root_layout));

        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }

    @Override
    public void onStop() {
        // The timer is stopped and the overlay hidden before super.onStop, so a search started by
        // Next does not keep counting while the step is stopped.
        stopTimer();
        hideProgress();
        super.onStop();
    }

}
