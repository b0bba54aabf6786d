/*
 * Shows a non-cancelable warning dialog whose re-setting button asks the target fragment to
 * request the given permissions again with the given request code. Both values travel in the
 * arguments bundle from newInstance and are read back in onCreate, so the caller must set a target
 * fragment before showing the dialog. The shared PermissionUtils.storageAllowed flag blocks a
 * second request until something clears it. The negative button only closes the dialog.
 */
package com.lge.media.musicflow.permission;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.PermissionUtils;

public class PermissionRequestDialog extends MultiroomDialogFragment {

    private String[] permissions;
    private int requestCode;

    public static PermissionRequestDialog newInstance(String[] permissions, int requestCode) {
        PermissionRequestDialog dialog = new PermissionRequestDialog();

        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreate.
        bundle.putStringArray("permissions", permissions);
        bundle.putInt("request_code", requestCode);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {

        View v = null;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        v = layoutInflater.inflate(R.layout.dialog_common_layout, null);

        if (v != null) {
            TextView text = (TextView) v.findViewById(R.id.dialog_body_text);
            text.setText(R.string.permission_access_warning_description);
        }

        builder.setPositiveButton(getString(R.string.re_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Once a request is sent the flag is set, so further taps do nothing until it is
                // cleared again. PermissionFragment, for example, clears it on each permission
                // result.
                if (!PermissionUtils.storageAllowed) {
                    getTargetFragment().requestPermissions(permissions, requestCode);
                    PermissionUtils.storageAllowed = true;
                }
            }
        });

        builder.setNegativeButton(getString(R.string.denial), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        builder.setCancelable(false);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissions = getArguments().getStringArray("permissions");
        requestCode = getArguments().getInt("request_code");
    }

    @Override
    public void onPause() {
        // The dialog removes itself whenever its host pauses. Allowing state loss avoids an
        // exception if the state is already saved.
        dismissAllowingStateLoss();
        super.onPause();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Replaces the base show with commitAllowingStateLoss, so showing the dialog after
        // onSaveInstanceState does not throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

}
