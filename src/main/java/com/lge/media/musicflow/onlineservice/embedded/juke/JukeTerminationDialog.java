/*
 * One-time notice shown by the Juke menu while the termination flag is unset. Pressing OK or
 * cancelling both set the flag in JukeAccountManager and dismiss the dialog, so the notice is not
 * shown again.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

public class JukeTerminationDialog extends MultiroomDialogFragment implements DialogInterface.OnClickListener{
	public static final String TAG_JUKE_TERMINATION_DIALOG = "juke_termination_dialog";

	public static JukeTerminationDialog newInstance() {
		return new JukeTerminationDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_layout, null);

        if(view != null){
        	TextView body = (TextView)view.findViewById(R.id.dialog_body_text);
        	body.setText(R.string.juke_termination);
        }
        
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setOnKeyListener(mKeyListener);
        
        return view;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
    	JukeAccountManager.getInstance().setTermination(true);
    	// dismissAllowingStateLoss avoids the exception a plain dismiss throws once the activity
    	// has saved its state.
    	dismissAllowingStateLoss();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is set up, and any other button id is ignored.
		if(which == DialogInterface.BUTTON_POSITIVE){
	    	JukeAccountManager.getInstance().setTermination(true);
	    	dismissAllowingStateLoss();
		}
	}
}
