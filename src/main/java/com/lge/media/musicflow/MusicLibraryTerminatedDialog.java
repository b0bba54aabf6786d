/*
 * Shows a one-button notice, titled with update_notice, that cannot be dismissed by the back key
 * or by touching outside it. show adds the fragment without a saved-state check and records an
 * entry in DialogQueue. Pressing OK saves a preference flag, removes that entry by the same tag
 * and reports result code 50 to the target fragment, so a target must be set before the dialog is
 * shown. The fragment dismisses itself whenever it stops.
 */
package com.lge.media.musicflow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.DialogQueue;

public class MusicLibraryTerminatedDialog extends MultiroomDialogFragment
        implements DialogInterface.OnClickListener {
    public static MusicLibraryTerminatedDialog newInstance() {
        return new MusicLibraryTerminatedDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleBarView = DeviceUtils.createTitleView(getActivity(),
                getString(R.string.update_notice));
        builder.setCustomTitle(titleBarView);

        View dialogView = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogView != null) {
            ((TextView) dialogView.findViewById(R.id.dialog_body_text)).setText(
                    R.string.musiclibrary_terminated_popup_body);
        }
        // This class is the button's listener, so the OK press arrives in onClick.
        builder.setPositiveButton(android.R.string.ok, this);
        return dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mPreferences.edit().putBoolean("musiclibrary_guide_popup_shown_key", true)
                    .apply();
            DialogQueue.removeByTag("music_library_terminated_guide_dialog");
            // Needs a non-null target fragment; 50 is sent as the result code, with no data.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 50, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Done in onStart, once getDialog returns the dialog the base class has created.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // dismissAllowingStateLoss does not throw if state was already saved, so the dialog is
        // dropped on every stop.
        dismissAllowingStateLoss();
    }

    @Override
    protected void setCanceledTouch(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(android.support.v4.app.FragmentManager fragmentManager, String tag) {
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss lets show work even after the host has saved its state. The
        // queue entry uses the same tag that onClick removes, with 50 as its number.
        ft.commitAllowingStateLoss();
        DialogQueue.enqueue(new DialogQueue.DialogEntry("music_library_terminated_guide_dialog",
                50, DialogQueue.DialogEntry.DialogState.SHOWING));
    }
}
