/*
 * Builds the mesh network channel guide dialog. createDialog sets a custom title made by
 * DeviceUtils and an OK button that only dismisses the dialog. It returns the inflated guide
 * layout for the base dialog class to use.
 */
package com.lge.media.musicflow.settings.advanced;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class MeshNetworkChannelGuideDialog extends MultiroomDialogFragment {

    public MeshNetworkChannelGuideDialog(){

    }

    public static MeshNetworkChannelGuideDialog newInstance() {
        return new MeshNetworkChannelGuideDialog();
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        String titleStr = getString(R.string.mesh_network_channel);
        View titleView = DeviceUtils.createTitleView(getActivity(), titleStr);

        builder.setCustomTitle(titleView);
        View view = inflater.inflate(R.layout.dialog_mesh_network_channel_guide, null);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return view;
    }
}
