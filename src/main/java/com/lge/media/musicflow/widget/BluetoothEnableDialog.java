/*
 * Shows a prompt that can't be cancelled, asking to turn Bluetooth on, and reports the outcome
 * through two abstract callbacks. onShow registers a receiver for adapter state changes and wires
 * both buttons; onDismiss unregisters it, so the receiver lives only while the dialog is shown. OK
 * reports success at once if Bluetooth is already on. Otherwise it asks the adapter to enable and
 * shows progress until the receiver sees STATE_ON (success, dialog closed) or STATE_OFF (failure,
 * dialog left open). Cancel reports failure and closes.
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
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public abstract class BluetoothEnableDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private Context context;
    private AlertDialog dialog;

    private ProgressDialog progressDialog = null;

    /**
     * Registered only between onShow and onDismiss, so state changes outside that window are never
     * seen.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only STATE_ON closes the dialog; STATE_OFF while progress is up reports failure,
                // and the intermediate states are ignored.
                if (BluetoothAdapter.STATE_ON == state) {
                    onBluetoothOn();
                    dismissDialog();
                } else if (BluetoothAdapter.STATE_OFF == state && progressDialog != null) {
                    hideProgress();
                    onEnableFailed();
                }
            }
        }
    };

    public BluetoothEnableDialog(Context context, int title, int content) {
        this.context = context;
        // The context is cast to Activity here and below, so passing any other Context throws
        // ClassCastException.
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_common_title, null);
        TextView titleView = (TextView) v.findViewById(R.id.dialog_title_text);
        titleView.setText(title);
        titleView.setContentDescription(this.context.getString(title) + ", " + this.context.getString(R.string.label_title) + "1");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Multiroom);
        builder.setCustomTitle(DeviceUtils.createTitleView((Activity) this.context, this.context.getString(title)));
        // Null listeners here because onShow puts click handlers directly on the buttons; handlers
        // set that way keep the dialog from closing by itself when a button is pressed.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        View view = LayoutInflater.from(this.context).inflate(R.layout.fragment_bluetooth_request, null);
        if (view != null) {
            TextView message = (TextView) view.findViewById(android.R.id.text1);
            message.setText(content);
            builder.setView(view);
        } else
            builder.setMessage(content);

        dialog = builder.create();
        dialog.setOnShowListener(this);
        dialog.setOnDismissListener(this);
        // With both disabled, back presses and outside taps can't close the prompt; it closes only
        // through the buttons or the receiver, each of which calls a callback first.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    protected abstract void onBluetoothOn();

    protected abstract void onEnableFailed();

    public void showDialog() {
        // The guard stops a second show, which would fire onShow again and register the receiver
        // twice.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        hideProgress();
        // Progress is hidden first so its window goes away even if the main dialog is already
        // hidden; dismiss then fires onDismiss, which unregisters the receiver.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void showProgress() {
        // Created when needed, indeterminate and with an empty title.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(
                    context,
                    "",
                    context.getString(R.string.bluetooth_turning_on),
                    true);
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void hideProgress() {
        // Dismissed so its window is released; showProgress creates a new instance when needed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        context.unregisterReceiver(stateReceiver);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Registered here rather than in the constructor to pair with the unregister in onDismiss.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // A true result only means the request started; completion arrives later as a
                    // STATE_ON broadcast to the receiver.
                    if (BluetoothAdapter.getDefaultAdapter().enable()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress();
                            }
                        });
                    } else {
                        // After a refused request the prompt stays open, so the user can retry or
                        // cancel.
                        Toast.makeText(context, "Failed to enable Bluetooth", Toast.LENGTH_SHORT).show();
                        onEnableFailed();
                    }
                } else {
                    // Already enabled means no broadcast will come, so success is reported
                    // directly.
                    onBluetoothOn();
                    dismissDialog();
                }
            }
        });

        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEnableFailed();
                dismissDialog();
            }
        });
    }
}
