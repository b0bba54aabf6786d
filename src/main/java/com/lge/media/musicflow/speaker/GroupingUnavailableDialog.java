package com.lge.media.musicflow.speaker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.R;

/**
 * Tells the user that the selected speaker cannot be grouped, for example because it is the only
 * speaker in the list.
 */
public class GroupingUnavailableDialog extends DialogFragment {

    public static GroupingUnavailableDialog newInstance() {
        return new GroupingUnavailableDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.grouping_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
