/*
 * Collects the password for the chosen home Wi‑Fi network while the phone is joined to the
 * speaker's setup AP, whose SSID contains the setup_change_ap_ssid string. On start the screen
 * stays only if that AP is current; otherwise it steps back at once, and while shown, a Wi‑Fi
 * disconnect that leaves the phone off that AP also steps back. The connectivity receiver is
 * registered in onStart and unregistered in onStop, and the soft keyboard is opened on start and
 * hidden on stop. Next stores the typed text as wifiPassword and replaces this screen with
 * ConnectSpeakerFragment2, passing the SSID and password. Speaker discovery is ignored on this
 * screen.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;

import java.net.InetSocketAddress;
import java.util.Map;

public class EnterPasswordFragment extends SpeakerSearchFragment {
    public static final String TAG7 = "j";
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is matched without regard to case before the network info extra is read.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                // Only a Wi-Fi disconnect reaches the check.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    // Leaving happens only if the phone is no longer on the setup AP and the
                    // fragment is still attached to an activity.
                    if (!EnterPasswordFragment.this.isChangingApSsid() && EnterPasswordFragment.this.getActivity() != null) {
                        EnterPasswordFragment.this.getActivity().onBackPressed();
                    }
                }
            }
        }
    };
    private EditText passwordField;
    private InputMethodManager inputMethodManager;
    private ScrollView scrollView;
    private boolean passwordVisible;

    /**
     * Saves securityType under key_auth and ssid under key_Ssid; onCreate reads them into
     * wifiSecurityType and wifiSsid.
     */
    public static EnterPasswordFragment newInstance(String securityType, String ssid) {
        EnterPasswordFragment enterPasswordFragment = new EnterPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_auth", securityType);
        bundle.putString("key_Ssid", ssid);
        enterPasswordFragment.setArguments(bundle);
        return enterPasswordFragment;
    }

    /**
     * Clears any previous entry each time it runs, so a restarted screen always starts empty. This
     * is the only place inputMethodManager is set, and the editor action and Next handlers rely on
     * that.
     */
    private void showKeyboard() {
        this.passwordField.getText().clear();
        this.passwordField.requestFocus();
        this.passwordField.setSelected(true);
        this.inputMethodManager = (InputMethodManager) this.mActivityReference.get().getSystemService("input_method");
        if (this.inputMethodManager != null) {
            this.inputMethodManager.showSoftInput(this.passwordField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void addUnregisteredSpeaker(Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> map, MusicFlowRoute musicFlowRoute) {
    }

    public void scrollToBottom() {
        this.scrollView.post(new Runnable() {
            public void run() {
                // The scroll is posted so it runs after the pending layout pass.
                EnterPasswordFragment.this.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * True only when the current SSID is non‑empty and contains the setup_change_ap_ssid string;
     * no SSID counts as not on the setup AP.
     */
    public boolean isChangingApSsid() {
        String currentSsid = getCurrentSsid();
        return !TextUtils.isEmpty(currentSsid) && currentSsid.contains(getString(R.string.setup_change_ap_ssid));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.wifiSecurityType = arguments.getString("key_auth");
            this.wifiSsid = arguments.getString("key_Ssid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_wireless_enter_pw, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.setup_wireless_connection_title);
        ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + "1");
        // Only these three product types get a type‑specific prompt; any other type keeps the
        // layout's default text.
        switch (this.selectedProductType) {
            case SMARTAUDIO:
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_input_ap_password_smartaudio));
                break;
            case SOUNDBAR:
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_input_ap_password_soundbar));
                break;
            case PORTABLE:
                ((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.setup_input_ap_password_portable));
                break;
        }
        ((TextView) rootView.findViewById(R.id.ssid_textview)).setText(this.wifiSsid);
        this.scrollView = (ScrollView) rootView.findViewById(R.id.scroll_password);
        // Scroll down when the soft keyboard covers part of the window.
        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect rect = new Rect();
                EnterPasswordFragment.this.scrollView.getWindowVisibleDisplayFrame(rect);
                // Visible window height minus the root view height; e.g. a visible frame of 1200
                // px in a 1800 px root gives -600, below -100, so the form scrolls to the bottom.
                int bottom = (rect.bottom - rect.top) - EnterPasswordFragment.this.scrollView.getRootView().getHeight();
                if (bottom < -100) {
                    EnterPasswordFragment.this.scrollToBottom();
                }
            }
        });
        this.passwordField = (EditText) rootView.findViewById(R.id.ap_password);
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action to its default handling.
                EnterPasswordFragment.this.inputMethodManager.hideSoftInputFromWindow(EnterPasswordFragment.this.passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkbox_hide_pw);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // passwordVisible mirrors the checkbox so the row click handler below can toggle
                // it.
                EnterPasswordFragment.this.passwordVisible = isChecked;
                // Checked shows the text in the clear and unchecked masks it; the cursor is then
                // put back at the end of the text.
                EnterPasswordFragment.this.passwordField.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                Selection.setSelection(EnterPasswordFragment.this.passwordField.getText(), EnterPasswordFragment.this.passwordField.length());
            }
        });
        rootView.findViewById(R.id.checkbox_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clicking anywhere on the row flips the checkbox, which runs the listener above.
                checkBox.setChecked(!EnterPasswordFragment.this.passwordVisible);
            }
        });
        Button button = (Button) rootView.findViewById(android.R.id.button1);
        button.setText(R.string.setup_next);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is taken as typed, so an empty password is passed on as an empty
                // string.
                EnterPasswordFragment.this.wifiPassword = EnterPasswordFragment.this.passwordField.getText().toString();
                EnterPasswordFragment.this.inputMethodManager.hideSoftInputFromWindow(EnterPasswordFragment.this.passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The new screen receives the SSID and password through its arguments.
                EnterPasswordFragment.this.replaceFragment(ConnectSpeakerFragment2.newInstance(EnterPasswordFragment.this.wifiSsid, EnterPasswordFragment.this.wifiPassword), EnterPasswordFragment.this.getString(SetupIndex.WIRELESS_3.stringResId));
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        String currentSsid = getCurrentSsid();
        // The condition reduces to: no activity, or a non‑empty current SSID containing the setup
        // AP string; e.g. a setup‑AP SSID keeps the screen, while a home SSID or no SSID with an
        // attached activity steps back.
        if (getActivity() == null || (!TextUtils.isEmpty(currentSsid) && (TextUtils.isEmpty(currentSsid) || currentSsid.contains(getString(R.string.setup_change_ap_ssid))))) {
            if (getActivity() != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver is registered only on this path, so the back path leaves nothing
                // registered.
                getActivity().registerReceiver(this.connectivityReceiver, intentFilter);
            }
            showKeyboard();
            return;
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that was never registered throws, as after the back path in
        // onStart, so the call is wrapped and the error only printed.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(this.connectivityReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // inputMethodManager is set only by showKeyboard, so this check covers a start that
        // stepped back without opening the keyboard.
        if (this.inputMethodManager != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
        }
    }
}
