/*
 * Shows a speaker's IPv4 and IPv6 addresses, passed to newInstance. onCreate copies them from the
 * arguments before createDialog builds the view. Each address line is filled in and made visible
 * only when its string is non-empty.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class IpInformationDialog extends MultiroomDialogFragment {
    private String ipv4 = null;
    private String ipv6 = null;

    public static IpInformationDialog newInstance(String ipv4, String ipv6) {
        IpInformationDialog dialog = new IpInformationDialog();
        Bundle args = new Bundle();
        args.putString("ipv4",ipv4);
        args.putString("ipv6",ipv6);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.ip_information)));
        View dialogLayout = inflater.inflate(R.layout.dialog_ip_information_layout, null);
        if(dialogLayout != null){
            // A null or empty address leaves its text view with the visibility set in the layout.
            if(!TextUtils.isEmpty(ipv4)) {
                ((TextView) dialogLayout.findViewById(R.id.textview_ipv4)).setText("IPv4 : " + ipv4);
                dialogLayout.findViewById(R.id.textview_ipv4).setVisibility(View.VISIBLE);

            }

            if(!TextUtils.isEmpty(ipv6)) {
                ((TextView) dialogLayout.findViewById(R.id.textview_ipv6)).setText("IPv6 : " + ipv6);
                dialogLayout.findViewById(R.id.textview_ipv6).setVisibility(View.VISIBLE);

            }
        }
        // The empty listener is still needed to show an OK button; AlertDialog closes itself after
        // any button click.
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
        ipv4 = getArguments().getString("ipv4");
        ipv6 = getArguments().getString("ipv6");
    }
}
