/*
 * Asks the user to turn on Wi-Fi in a dialog that cannot be cancelled, offering Settings or
 * Cancel. Settings reports OK_RESULT_CODE to the target fragment through onActivityResult. Cancel,
 * and back through onBackPressed, report CANCEL_RESULT_CODE. Each of these then dismisses the
 * dialog.
 */
package com.lge.media.musicflow.setup.steps.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class WifiConnectionDialog extends MultiroomDialogFragment {

    public static WifiConnectionDialog newInstance() {
        return new WifiConnectionDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.turn_on_wifi)));

        // The shared common layout is reused, and only its body text is set to the Wi-Fi
        // description.
        View dialogLayout = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogLayout != null) {
            TextView titleText = (TextView)dialogLayout.findViewById(R.id.dialog_body_text);
            titleText.setText(R.string.go_to_wifi_connection_description);
        }

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty Intent is sent because the result code alone carries the choice.
                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        MultiroomDialogFragment.CANCEL_RESULT_CODE, new Intent());
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        MultiroomDialogFragment.OK_RESULT_CODE, new Intent());
                dialog.dismiss();
            }
        });
        // Installs the inherited key listener on the dialog, alongside the onBackPressed override
        // below.
        builder.setOnKeyListener(mKeyListener);

        return dialogLayout;
    }

    @Override
    protected boolean onBackPressed() {
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                MultiroomDialogFragment.CANCEL_RESULT_CODE, new Intent());
        getDialog().dismiss();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes like the other setup dialogs.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // With cancelling and outside-touch dismissal turned off, the dialog closes through the
        // buttons or the back handling, and each of these reports a result.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }
}
