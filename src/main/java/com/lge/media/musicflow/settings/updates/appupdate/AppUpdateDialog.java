/*
 * Builds the app update guide and keeps it in DialogQueue under the tag "app_update_guide_dialog".
 * show adds the fragment and marks the queue entry SHOWING. Back, cancel and outside touches are
 * all switched off, so onClick is the only way out. It removes that entry and calls the target
 * fragment, which must have been set with setTargetFragment before the guide is shown.
 */
package com.lge.media.musicflow.settings.updates.appupdate;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.DialogQueue;

/**
 * Guide shown when the update server reports a newer app. Update opens the app's store listing;
 * either button closes the guide, removes its queue entry and reports result 51 to the target
 * fragment, which then shows the next queued dialog.
 */
public class AppUpdateDialog extends MultiroomDialogFragment
        implements DialogInterface.OnClickListener {

    public static AppUpdateDialog newInstance() {
        return new AppUpdateDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(),
                getString(R.string.update_notice)));

        View dialogView = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogView != null) {
            ((TextView) dialogView.findViewById(R.id.dialog_body_text)).setText(
                    R.string.app_update_guide_description);
        }
        builder.setPositiveButton(R.string.update, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        return dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The market scheme asks a store app on the device for this package's listing. Without
            // such an app, startActivity throws, the exception is only logged, and the guide still
            // closes below.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getActivity().getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Runs for both buttons, after any store launch attempt, so the queue entry never outlives
        // the guide.
        DialogQueue.removeByTag("app_update_guide_dialog");
        getTargetFragment().onActivityResult(getTargetRequestCode(), 51, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancelable is switched off once the dialog exists, so the back key cannot close the
        // guide without the queue entry being removed.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    @Override
    protected void setCanceledTouch(Dialog dialog) {
        // Outside touches are disabled too, leaving the two buttons as the only way to close the
        // guide.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss lets the guide be added even after the activity has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss();
        // If an earlier pending entry exists, it is switched to SHOWING. Otherwise a new SHOWING
        // entry with result code 51 is enqueued.
        if (DialogQueue.claimPending("app_update_guide_dialog")) {
            DialogQueue.updateState("app_update_guide_dialog",
                    DialogQueue.DialogEntry.DialogState.SHOWING);
        } else {
            DialogQueue.enqueue(new DialogQueue.DialogEntry("app_update_guide_dialog", 51,
                    DialogQueue.DialogEntry.DialogState.SHOWING));
        }
    }
}
