/*
 * Asks the user to confirm initialization. The result goes to the target fragment through
 * onActivityResult with result code 110 and a boolean "initialize_dialog_request" extra. That
 * extra is true only for OK, and false for Cancel or when the dialog is cancelled. Both buttons
 * are handled by this class's own onClick.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class InitializeDialog extends MultiroomDialogFragment implements DialogInterface.OnClickListener{
    public static  InitializeDialog newInstance(){
        return new InitializeDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(),
                getString(R.string.initialization)));
        View dialogLayout = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogLayout != null) {

            ((TextView) dialogLayout.findViewById(R.id.dialog_body_text)).setText(R.string.initialization_question);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setOnKeyListener(mKeyListener);
        return dialogLayout;
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key or by dialog.cancel() in the
     * Cancel branch below, and reports false.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Intent intent = new Intent();
        intent.putExtra("initialize_dialog_request", false);
        // The caller must have set a target fragment; otherwise getTargetFragment returns null.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 110, intent);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                intent.putExtra("initialize_dialog_request", false);
                getTargetFragment().onActivityResult(getTargetRequestCode(), 110, intent);
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                intent.putExtra("initialize_dialog_request", true);
                // Only this branch reports true; the dialog is then dismissed, not cancelled, so
                // onCancel does not run.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 110, intent);
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
