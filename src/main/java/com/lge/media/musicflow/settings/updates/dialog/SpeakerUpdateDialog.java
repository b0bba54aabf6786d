package com.lge.media.musicflow.settings.updates.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.SettingsActivity;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.DialogQueue;

/**
 * Guide shown when a speaker has a newer firmware. Update opens the updates screen
 * (SettingsActivity position 6); either button closes the guide, removes its queue entry and
 * reports result 53 to the target fragment, which then shows the next queued dialog.
 */
public class SpeakerUpdateDialog extends MultiroomDialogFragment
        implements DialogInterface.OnClickListener {

    public static SpeakerUpdateDialog newInstance() {
        return new SpeakerUpdateDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(),
                getString(R.string.product_update)));

        View dialogView = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogView != null) {
            ((TextView) dialogView.findViewById(R.id.dialog_body_text)).setText(
                    R.string.speaker_update_guide_description);
        }
        builder.setPositiveButton(R.string.update, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        return dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("position_for_direct", 6);
            startActivity(intent);
        }
        DialogQueue.removeByTag("speaker_update_guide_dialog");
        getTargetFragment().onActivityResult(getTargetRequestCode(), 53, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    @Override
    protected void setCanceledTouch(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        // A pending entry queued earlier is switched to SHOWING; otherwise one is added, so the
        // queue holds the guide until a button removes it.
        if (DialogQueue.claimPending("speaker_update_guide_dialog")) {
            DialogQueue.updateState("speaker_update_guide_dialog",
                    DialogQueue.DialogEntry.DialogState.SHOWING);
        } else {
            DialogQueue.enqueue(new DialogQueue.DialogEntry("speaker_update_guide_dialog", 53,
                    DialogQueue.DialogEntry.DialogState.SHOWING));
        }
    }
}
