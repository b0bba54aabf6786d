/*
 * Shows a connecting screen while the inherited search timer looks for speakers, and swaps in the
 * network error step when the search times out. The title comes from arguments, with
 * register_bridge taking priority over arg_adding_a_new_speaker. newInstance sets no arguments, so
 * a fragment made that way shows the wired title. A fresh instance resets and starts the timer,
 * while one restored from saved state goes straight to the error step from onCreate.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class ConnectSpeakerFragment extends SpeakerSearchFragment {

    private boolean registerBridge;

    private boolean addingNewSpeaker;

    private static boolean handleKey(View view, int keyCode, KeyEvent event) {
        // Consumes the back key release.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    public static ConnectSpeakerFragment newInstance() {
        return new ConnectSpeakerFragment();
    }

    @Override
    public void onSearchTimeout() {
            // isNewWireless is false, so Search again on the error screen calls fm.popBackStack() twice.
            replaceFragment(NetworkErrorFragment.newInstance(false, addingNewSpeaker, false), getString(SetupIndex.CONNECTION_FAIL.stringResId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both branches end in startTimer(), so a restored instance stops its old timer before a
        // new one starts.
        if (savedInstanceState == null) { // Not revived
            resetTimer();
        } else {
            stopTimer();
        }
        startTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance does not resume searching; it replaces itself with the error step at
        // once. The error step's flags use the addingNewSpeaker value held at that moment, which
        // is still false because onCreateView has not yet read the arguments.
        if (savedInstanceState != null) { // revived
            onSearchTimeout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read here rather than in onCreate. getArguments returns null when none
        // were set, which leaves both flags false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            registerBridge = bundle.getBoolean("register_bridge");
            addingNewSpeaker = bundle.getBoolean("arg_adding_a_new_speaker");
        }

        View view = inflater.inflate(R.layout.fragment_setup_connect_speaker, container, false);
        statusText = (TextView) view.findViewById(android.R.id.title);

        if (registerBridge) {
            statusText.setText(R.string.setup_bridge_connection_title);
            statusText.setContentDescription(getString(R.string.setup_bridge_connection_title) + ", " + getString(R.string.label_title) + 1);
        } else if (addingNewSpeaker) {
            statusText.setText(R.string.setup_wireless_connection_title);
            statusText.setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + 1);
        } else {
            statusText.setText(R.string.setup_wired_connection_title);
            statusText.setContentDescription(getString(R.string.setup_wired_connection_title) + ", " + getString(R.string.label_title) + 1);
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back release is consumed, so the user cannot leave this step with the back key while
        // the search runs.
        view.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));

        DeviceUtils.setHidden(view.findViewById(R.id.root_layout));

        setAccessibilityFocus(view.findViewById(R.id.connecting_textview));

        return view;
    }
}
