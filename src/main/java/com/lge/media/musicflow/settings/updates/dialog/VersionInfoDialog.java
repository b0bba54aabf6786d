/*
 * Formats a speaker's version reply into one text and shows it in a dialog with a single OK
 * button. describe is shared: SystemVersionDialog calls it for a freshly received reply. This
 * dialog calls it in createDialog for the response that newInstance put into the arguments and
 * onCreate read back.
 */
package com.lge.media.musicflow.settings.updates.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.util.DeviceUtils;

/**
 * Shows a speaker's backend, MICOM, DSP and HDMI versions from a SystemVersionResponse.
 */
public class VersionInfoDialog extends MultiroomDialogFragment {
    /**
     * Stays null if the arguments carry no response, and createDialog then leaves the body text as
     * the layout has it.
     */
    private SystemVersionResponse versionInfo = null;

    public static VersionInfoDialog newInstance(SystemVersionResponse versionInfo) {
        VersionInfoDialog dialog = new VersionInfoDialog();
        Bundle args = new Bundle();
        args.putSerializable("version_info", versionInfo);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * One line per component; a version the response does not carry shows as "-".
     */
    public static String describe(Context context, SystemVersionResponse versionInfo) {
        // The four values fill the format arguments of system_version_description in this order;
        // for example, an empty MICOM version gives "-" in the second slot.
        return context.getString(R.string.system_version_description,
                versionText(versionInfo.getBackendVersion()),
                versionText(versionInfo.getMicomVersion()),
                versionText(versionInfo.getDspBersion()),
                versionText(versionInfo.getHdmiVersion()));
    }

    /**
     * Both null and "" map to "-", since TextUtils.isEmpty is true for either.
     */
    private static String versionText(String version) {
        return TextUtils.isEmpty(version) ? "-" : version;
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.system_version)));
        View dialogLayout = inflater.inflate(R.layout.dialog_common_layout, null);
        if (dialogLayout != null && versionInfo != null) {
            ((TextView) dialogLayout.findViewById(R.id.dialog_body_text))
                    .setText(describe(getActivity(), versionInfo));
        }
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
        // Read here, before createDialog runs, so the body can be filled on the first build; the
        // response type must be Serializable to travel in the arguments.
        versionInfo = (SystemVersionResponse) getArguments().getSerializable("version_info");
    }
}
