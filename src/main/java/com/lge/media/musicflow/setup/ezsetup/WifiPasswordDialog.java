/*
 * Asks the user for the Wi-Fi password of one SSID and hands it back to the fragment that opened
 * the dialog. newInstance stores the SSID, authentication type and retry flag in the arguments,
 * and onCreate reads them back. createDialog builds the view and buttons, and onStart resets the
 * field and button state for the authentication type each time the dialog appears. The dialog
 * closes only through its buttons or onStop. onDismiss then reports either RESULT_OK with the
 * SSID, password and type, or RESULT_CANCELED, to the target fragment's onActivityResult.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class WifiPasswordDialog extends MultiroomDialogFragment {
    public static final String TAG = "u";

    private InputMethodManager inputMethodManager;
    private RelativeLayout passwordContainer;
    private EditText passwordField;
    private CheckBox showPasswordCheckBox;

    private boolean retry = false;
    private String ssid = null;
    private String authType = "OPEN";
    private boolean passwordVisible = false;

    /**
     * Set only by the OK button and cleared in onStart; onDismiss uses it to decide whether the
     * result is OK or cancelled.
     */
    private volatile boolean confirmed = false;

    /**
     * The argument keys used here are also the extra keys of the result intent built in onDismiss.
     */
    public static WifiPasswordDialog newInstance(String ssid, String authType, boolean retry) {
        WifiPasswordDialog fragment = new WifiPasswordDialog();
        Bundle args = new Bundle();
        args.putString("wireless_ssid", ssid);
        args.putString("wireless_authentication_type", authType);
        args.putBoolean("arg_retry", retry);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_new_setup_wireless_enter_pw, null);
        if (dialogView != null) {
            TextView ssidView = (TextView) dialogView.findViewById(R.id.ap_ssid);
            ssidView.setText(ssid);

            passwordContainer = (RelativeLayout) dialogView.findViewById(R.id.bg_ap_password);

            // A retry shows the error title and makes the extra message visible; a first attempt
            // hides that message.
            if (retry) {
                builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.new_setup_wifi_dialog_error_title)));
                dialogView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            } else {
                builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.new_setup_wifi_dialog_title)));
                dialogView.findViewById(R.id.message).setVisibility(View.GONE);
            }

            inputMethodManager = (InputMethodManager) mActivityReference.get().getSystemService(Context.INPUT_METHOD_SERVICE);

            passwordField = (EditText) dialogView.findViewById(R.id.ap_password);
            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            passwordField.addTextChangedListener(new TextWatcher() {

                // For any type other than open, OK is enabled only at 5 or more characters: "abcd"
                // keeps it disabled and "abcde" enables it. For open networks the watcher leaves
                // the button as onStart set it.
                public void afterTextChanged(Editable editable) {
                    if (!authType.equalsIgnoreCase("open")) {
                        if (editable.toString().length() < 5)
                            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        else
                            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
            // Tapping anywhere on the checkbox row switches between plain and masked text for
            // secured networks; for open networks the tap does nothing.
            dialogView.findViewById(R.id.checkbox_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!authType.equalsIgnoreCase("open")) {
                        passwordVisible = !passwordVisible;
                        showPasswordCheckBox.setChecked(passwordVisible);
                        if (passwordVisible) {
                            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // Changing the transformation method can move the cursor, so it is placed
                        // back at the end of the text.
                        Selection.setSelection(passwordField.getText(), passwordField.length());
                    }
                }
            });

            // Looked up after the click listener is set, which works because the listener reads it
            // only when the row is tapped.
            showPasswordCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_hide_pw);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden before dismissing, and confirmed is set first so that
                // onDismiss reports OK.
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                confirmed = true;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                confirmed = false;
                dialog.dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so its fields survive while the
        // Activity is recreated.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            ssid = args.getString("wireless_ssid");
            authType = args.getString("wireless_authentication_type");
            retry = args.getBoolean("arg_retry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Back presses and outside touches cannot dismiss the dialog, so the result always comes
        // from a button or from onStop.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (confirmed) {
            Intent intent = new Intent();
            intent.putExtra("wireless_ssid", ssid);
            intent.putExtra("wireless_password", passwordField.getText().toString());
            intent.putExtra("wireless_authentication_type", authType);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        } else {
            // Hiding the keyboard here also covers dismissals that do not come through a button,
            // such as the one from onStop.
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog first, which is why its buttons can be looked up below.
        // The password is cleared on every start, so text typed before the dialog was hidden is
        // not reused.
        passwordField.getText().clear();

        // An open network needs no password, so the field and the show-password checkbox are
        // disabled and OK is enabled.
        if (authType.equalsIgnoreCase("open")) {
            passwordContainer.setBackgroundResource(R.drawable.wiz_list_bg_disable);
            passwordField.setEnabled(false);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            showPasswordCheckBox.setEnabled(false);
        } else {
            // For secured networks, OK starts disabled until the text watcher sees at least 5
            // characters.
            passwordContainer.setBackgroundResource(R.drawable.wiz_list_bg);

            // When the developer preference is on, the password starts unmasked with the checkbox
            // ticked.
            if (mPreferences.getBoolean(".developer.enabled", false)){
                passwordVisible = true;
                showPasswordCheckBox.setChecked(true);
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            showPasswordCheckBox.setEnabled(true);
        }

        // Each showing starts unconfirmed, so only an OK press during this showing returns a
        // password.
        confirmed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen closes the dialog. Unless OK was pressed, onDismiss then reports a
        // cancel to the target.
        this.dismissAllowingStateLoss();
    }

}
