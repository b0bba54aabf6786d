/*
 * Shows a non-cancelable dialog that sends the user to this app's system settings page.
 * PermissionFragment opens it when the location permission can no longer be requested in the app.
 * The positive button opens the app details screen; cancel only closes the dialog. The dialog
 * removes itself on pause and is added with a commit that tolerates state loss.
 */
package com.lge.media.musicflow.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;

public class PermissionSettingDialog extends MultiroomDialogFragment {

    public static PermissionSettingDialog newInstance() {
        return new PermissionSettingDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {

        View v = null;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        v = layoutInflater.inflate(R.layout.dialog_common_layout, null);

        if (v != null) {
            TextView text = (TextView) v.findViewById(R.id.dialog_body_text);
            text.setText(R.string.permission_setting_description);
        }

        builder.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // A URI of the form package:<this app's package name> opens the details page of
                // this app rather than the general settings list.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null)));
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        builder.setCancelable(false);

        return v;
    }

    @Override
    public void onPause() {
        // Dismissed on pause so the dialog does not outlive its screen; allowing state loss avoids
        // an exception after the state is saved.
        dismissAllowingStateLoss();
        super.onPause();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be shown even after onSaveInstanceState.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

}
