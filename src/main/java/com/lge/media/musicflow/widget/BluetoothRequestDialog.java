/*
 * A dialog fragment that asks the user to turn Bluetooth on and reports the outcome to its target
 * fragment through onActivityResult, using the target request code. createDialog builds the
 * message view and adds OK and Cancel buttons with null listeners. onStart then replaces those
 * listeners through setupButtons, so a click does not close the dialog by itself. OK calls
 * enable() and shows a progress dialog. A state-change receiver, registered only between onStart
 * and onStop, reports RESULT_OK and dismisses the dialog once the adapter reaches STATE_ON. If
 * Bluetooth is already on when the fragment starts, the dialog dismisses itself at once.
 */
package com.lge.media.musicflow.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class BluetoothRequestDialog extends MultiroomDialogFragment {
    public final static String TAG = "b";

    /**
     * Bundle key under which newInstance stores the custom message and onCreate reads it back.
     */
    private final static String ARG_CUSTOM_MESSSGAE = "arg_custom_message";

    /**
     * Body text for the dialog. When it is null or empty, createDialog shows the default request
     * message instead.
     */
    private String customMessage;

    /**
     * Created on the first showProgress call and reused afterwards; it is null until then.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Bound to the looper of the thread that constructs the fragment. It is used to post result
     * delivery and progress display out of the receiver and click callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while started. STATE_ON
     * closes it and STATE_OFF takes the progress down; every other state is ignored, including the
     * -1 used when the extra is missing.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent
                    .getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // The result and the dismissal are posted rather than run inline, so they
                        // happen after onReceive has returned.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The caller must have set a target fragment; this call has
                                // nothing to report to without one.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                                dismissAllowingStateLoss();
                            }

                        });
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Passes the message through the arguments Bundle so that the fragment framework keeps it when
     * it re-creates the fragment.
     */
    public static BluetoothRequestDialog newInstance(String customMessage) {
        BluetoothRequestDialog dialog = new BluetoothRequestDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOM_MESSSGAE, customMessage);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * OK while Bluetooth is off only requests enabling and waits for the receiver. OK while
     * Bluetooth is on reports RESULT_OK but leaves the dialog open. Cancel always dismisses the
     * dialog, reporting RESULT_OK if Bluetooth happens to be on and RESULT_CANCELED otherwise.
     */
    private void setupButtons(AlertDialog alertDialog) {


        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // enable() returns false when the request cannot start. In that case no
                    // progress is shown and the dialog stays as it is.
                    if (BluetoothAdapter.getDefaultAdapter().enable()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress();
                            }
                        });
                    }
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        });
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                dismissAllowingStateLoss();
            }
        });


    }

    /**
     * The first call creates an indeterminate progress dialog with an empty title; later calls
     * show the same instance again if it was hidden.
     */
    protected void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.bluetooth_turning_on), true);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the progress dialog was never created or is not showing. The instance is
     * kept, so a later showProgress can reuse it.
     */
    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_bluetooth_request, null);

        if (dialogView != null) {
            TextView messageView = (TextView) dialogView
                    .findViewById(android.R.id.text1);
            if (TextUtils.isEmpty(customMessage)) {
                messageView.setText(R.string.new_setup_bluetooth_request_message);
            } else {
                messageView.setText(customMessage);
            }
        }
        builder.setCustomTitle(
                DeviceUtils.createTitleView(getActivity(), getString(R.string.new_setup_bluetooth_request_title)));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        return dialogView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments having been set, as newInstance does. Without them, getArguments()
        // is null at this point.
        customMessage = getArguments().getString(ARG_CUSTOM_MESSSGAE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the enabled check so that a state change during start-up is not
        // missed. onStop unregisters it, so these two calls must stay paired.
        getActivity().registerReceiver(stateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));

        // Nothing needs to be asked, so the dialog closes without sending any result to the
        // target.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

            dismissAllowingStateLoss();
        }

        AlertDialog alertDialog = (AlertDialog) getDialog();
        // super.onStart() has already shown the dialog, so its buttons exist here. Making it
        // non-cancelable means only the buttons or the receiver can close it.
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            setupButtons(alertDialog);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The progress dialog is taken down before the receiver goes away, because no STATE_OFF
        // broadcast can reach the fragment after unregistering.
        hideProgress();
        getActivity().unregisterReceiver(stateReceiver);
    }

}
