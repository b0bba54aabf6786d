/*
 * Asks one speaker for its versions as soon as the fragment is created and fills the body text
 * when the reply comes back. newInstance stores the address in the arguments, and onCreate reads
 * it back, sets the request and writes it to the socket. createDialog inflates the body view, and
 * updateData later fills it on the UI thread with VersionInfoDialog.describe, the same text
 * VersionInfoDialog shows.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.settings.updates.dialog.VersionInfoDialog;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;

/**
 * Asks one speaker for its system versions (SYSTEM_VER_REQ) and shows the reply.
 */
public class SystemVersionDialog extends MultiroomDialogFragment {
    /**
     * Target speaker, read back from the arguments in each onCreate, which sends the request
     * again.
     */
    private InetSocketAddress address = null;
    /**
     * Body text view, null until createDialog has inflated the layout; updateData skips the reply
     * while it is null.
     */
    private TextView versionText = null;

    public static SystemVersionDialog newInstance(InetSocketAddress address) {
        SystemVersionDialog dialog = new SystemVersionDialog();
        Bundle args = new Bundle();
        args.putSerializable("socket_address", address);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.system_version)));
        View dialogLayout = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogLayout != null) {
            versionText = (TextView) dialogLayout.findViewById(R.id.dialog_body_text);
        }
        // OK only closes the dialog; the empty listener gives it nothing else to do.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnKeyListener(mKeyListener);

        return dialogLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = (InetSocketAddress) getArguments().getSerializable("socket_address");
        mCurrentRequest = new SystemVersionRequest();
        // The request goes out before the dialog view exists, so a reply handled before
        // createDialog has set versionText is not shown.
        writeToSocket(address);
    }

    @Override
    public void updateData(final MultiroomResponse<?> response, InetSocketAddress sourceAddr) {
        // Replies that arrive after the activity is gone are dropped.
        final MediaBaseActivity activity = mActivityReference == null ? null : mActivityReference.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a successful SystemVersionResponse changes the text; other reply types and
                // failed results leave the body as inflated.
                if (response instanceof SystemVersionResponse && response.isResultOk()
                        && versionText != null) {
                    versionText.setText(VersionInfoDialog.describe(activity,
                            (SystemVersionResponse) response));
                }
            }
        });
    }
}
