/*
 * Asks the user to turn off a smart Wi-Fi service and passes the answer back to the fragment that
 * opened the dialog. Cancel, OK and Skip each call the target fragment's onActivityResult with the
 * target request code, a distinct result code and an empty Intent, then dismiss. The target
 * fragment must be set before the dialog is shown, because every button calls getTargetFragment.
 */
package com.lge.media.musicflow.setup.steps.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class SmartWifiOffDialog extends MultiroomDialogFragment {

    public static SmartWifiOffDialog newInstance() {
        return new SmartWifiOffDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        // The body reuses the shared common layout and only replaces its text.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.turn_off_smart_wifi_service)));

        View dlgView = inflater.inflate(R.layout.dialog_common_layout, null);

        if (dlgView != null) {
            ((TextView) dlgView.findViewById(R.id.dialog_body_text)).setText(R.string.go_to_smart_wifi_service);
        }

        // The Cancel, OK and Skip buttons differ only in the result code they report. The receiver
        // tells them apart by CANCEL_RESULT_CODE, OK_RESULT_CODE or SKIP_RESULT_CODE, since the
        // Intent carries no extras.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), MultiroomDialogFragment.CANCEL_RESULT_CODE, new Intent());
                dialog.dismiss();
            }
        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), MultiroomDialogFragment.OK_RESULT_CODE, new Intent());
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.setup_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent skipIntent = new Intent();
                        getTargetFragment().onActivityResult(getTargetRequestCode(), MultiroomDialogFragment.SKIP_RESULT_CODE, skipIntent);
                        dialog.dismiss();
                    }
                })
        ;

        // Key events on the dialog go to the inherited mKeyListener.
        builder.setOnKeyListener(mKeyListener);

        return dlgView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across activity recreation, so the target fragment link is
        // not lost when the activity is rebuilt.
        setRetainInstance(true);
    }
}
