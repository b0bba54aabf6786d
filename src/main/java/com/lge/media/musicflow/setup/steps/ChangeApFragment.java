/*
 * Guides the user onto the speaker's setup network and hands over to password entry once the phone
 * has joined it. onCreateView only draws instructions and a Back button, so this step can advance
 * only from onStart, which runs each time the screen becomes visible again. The security type
 * saved on an earlier onStart, while the phone was still off that network, is the value later
 * passed to EnterPasswordFragment.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;

import java.net.InetSocketAddress;
import java.util.Map;

public class ChangeApFragment extends SpeakerSearchFragment {
    public static final String TAG3 = "d";

    public static ChangeApFragment newInstance() {
        return new ChangeApFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_change_ap, container, false);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(R.string.setup_wireless_connection_title);
        title.setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + 1);

        ((TextView) view.findViewById(R.id.textview_ssid)).setText(R.string.setup_change_ap_ssid);
        ((TextView) view.findViewById(R.id.textview_change_ap_setup_second)).setText(getString(R.string.setup_change_ap_step_second, getString(R.string.setup_change_ap_ssid)));
        ((TextView) view.findViewById(R.id.textview_change_ap_setup_third)).setText(getString(R.string.setup_change_ap_step_third, getString(R.string.app_name)));

        Button prevButton = (Button) view.findViewById(android.R.id.button1);
        prevButton.setText(R.string.setup_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes one entry from the fragment back stack.
                requireFragmentManager().popBackStack();
            }
        });

        Button nextButton = (Button) view.findViewById(android.R.id.button2);
        // Next stays hidden, so moving forward depends only on the SSID check in onStart.
        nextButton.setVisibility(View.GONE);

        setAccessibilityFocus(view.findViewById(android.R.id.title));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        String currentSsid = getCurrentSsid();

        // A null or empty SSID skips both branches, so nothing is saved and no transition happens.
        if (!TextUtils.isEmpty(currentSsid)) {
            // Matching is by substring, so any current SSID that contains the setup network name
            // counts as being on that network. The password step is added to the back stack and
            // committed with state loss allowed.
            if (!currentSsid.contains(getString(R.string.setup_change_ap_ssid))) {
                // Not yet on the setup network, so the result of findTargetNetworkSecurity() is kept in
                // wifiSecurityType.
                wifiSecurityType = findTargetNetworkSecurity();
            } else if (currentSsid.contains(getString(R.string.setup_change_ap_ssid)) && getActivity() != null) {
                // On the setup network and still attached: go to password entry with the stored
                // security type and the static wifiSsid.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, EnterPasswordFragment.newInstance(wifiSecurityType, ChangeApFragment.wifiSsid), EnterPasswordFragment.TAG7).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Left empty, so speakers reported by the search are dropped on this step instead of going
     * through the superclass handling.
     */
    @Override
    public void addUnregisteredSpeaker(Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> discovery, MusicFlowRoute route) {
    }
}
