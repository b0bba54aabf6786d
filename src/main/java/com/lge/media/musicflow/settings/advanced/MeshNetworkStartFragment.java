/*
 * Checks the speaker network and, when it holds both routers and speakers, asks for the current
 * channel and moves on to the scan screen. The button starts product-info fetching, shows a
 * loading dialog that cannot be cancelled, and schedules timeoutCheck ten seconds later.
 * timeoutCheck counts registered routes by network type, then sends a ChannelInfoRequest, reports
 * success and leaves, or opens the error screen. When the channel reply arrives,
 * onMultiroomResponse opens MeshNetworkScanFragment with that channel and closes the dialog.
 * showLoadingDialog must build the dialog in onCreateView before the button can show it.
 */
package com.lge.media.musicflow.settings.advanced;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ChannelInfoRequest;
import com.lge.media.musicflow.route.model.ChannelInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.InetSocketAddress;

public class MeshNetworkStartFragment extends BaseSettingsFragment {
    private Dialog loadingDialog;
    private Handler handler = new Handler();
    /**
     * Runs timeoutMs after a button press and counts only the routes registered at that moment;
     * routes with a network type other than 0, 1 or 2 are not counted.
     */
    private Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            int numberOfRouter = 0;
            int numberOfSpeaker = 0;
            int numberOfStreaming = 0;

            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                if (route.isRegistered()) {
                    switch (route.getNetworkType()) {
                        case 0:
                            numberOfRouter++;
                            break;
                        case 1:
                            numberOfSpeaker++;
                            break;
                        case 2:
                            numberOfStreaming++;
                            break;
                    }
                }
            }
            // Routers together with speakers means a channel is needed. The request goes to the
            // returned socket address only when its flag is true; otherwise control falls through
            // to closing the dialog with no navigation.
            if (numberOfRouter > 0 && numberOfSpeaker > 0) {
                Pair<InetSocketAddress, Boolean> routeSocketPair =
                        getDatabaseRouteSocketAddress(true);
                if (routeSocketPair != null && routeSocketPair.second) {
                    multiroomRequest = new ChannelInfoRequest();
                    requestMultiroom(routeSocketPair.first);
                    // the loading dialog stays until the channel info response arrives
                    return;
                }
            } else if (numberOfRouter > 1 && numberOfSpeaker == 0 && numberOfStreaming == 0) {
                // Two or more routers with nothing else registered counts as success: the toast
                // shows, the back stack is popped and the fragment in the container is removed. A
                // single router alone matches neither this case nor the next one and goes to the
                // error screen.
                Toast.makeText(getActivity().getApplicationContext(), R.string.mesh_network_configuration_success, Toast.LENGTH_LONG).show();
                mActivityReference.get().getSupportFragmentManager().popBackStack();
                FragmentManager fragmentManager = mActivityReference.get().getSupportFragmentManager();
                fragmentManager.beginTransaction().remove(
                        mActivityReference.get().getSupportFragmentManager().findFragmentById(R.id.container)).commit();

            } else if (numberOfRouter > 0 && numberOfSpeaker == 0 && numberOfStreaming > 0) {
                // Routers with streaming routes but no speakers also count as success and leave
                // the same way.
                Toast.makeText(getActivity().getApplicationContext(), R.string.mesh_network_configuration_success, Toast.LENGTH_LONG).show();
                mActivityReference.get().getSupportFragmentManager().popBackStack();
                mActivityReference.get().getSupportFragmentManager().beginTransaction().remove(
                        mActivityReference.get().getSupportFragmentManager().findFragmentById(R.id.container)).commit();
            } else {
                // Any other mix, such as no routers at all, opens the error screen with
                // currentChannel, which stays 0 unless a channel reply has already arrived.
                mActivityReference.get().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, MeshNetworkErrorFragment.newInstance(currentChannel))
                        .addToBackStack("MeshNetworkConfigurationErrorFragment")
                        .commitAllowingStateLoss();
            }
            // Reached on every branch except the one that returns after sending the channel
            // request.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };
    private final int timeoutMs = 10000;
    private ProgressWheel progressWheel;
    /**
     * Set only from a successful ChannelInfoResponse, and otherwise passed to the error screen as
     * 0.
     */
    private int currentChannel = 0;

    public static MeshNetworkStartFragment newInstance() {
        return new MeshNetworkStartFragment();
    }

    /**
     * Builds the dialog and starts its wheel but does not show it; the button's click listener
     * shows it later.
     */
    private void showLoadingDialog() {
        loadingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.dialog_content_text);
        textView.setText(R.string.mesh_network_configuration_check);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(dialogView);
        progressWheel = (ProgressWheel) loadingDialog.findViewById(R.id.dialog_progress_wheel);
        progressWheel.spin();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.mesh_network_configuration);
    }

    @Override
    public void onMultiroomResponse(MultiroomResponse<?> response, InetSocketAddress sender) {
        // A reply that is not OK, or of another type, opens nothing, but the dialog is still
        // closed below.
        if (response instanceof ChannelInfoResponse) {
            ChannelInfoResponse channelInfoResponse = (ChannelInfoResponse) response;
            if (channelInfoResponse.isResultOk()) {
                currentChannel = channelInfoResponse.getCurrentChannel();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, MeshNetworkScanFragment.newInstance(currentChannel))
                        .addToBackStack("MeshNetworkConfigurationFragment")
                        .commitAllowingStateLoss();
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            progressWheel.stopSpinning();
            loadingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshnetwork_configuration_start_layout, container, false);

        Button meshButton = (Button) view.findViewById(R.id.mesh_configuration_button);
        meshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timeout is posted on every click; the dialog cannot be cancelled, so it
                // stays up until timeoutCheck or a reply dismisses it.
                fetchAllProductInfo();
                handler.postDelayed(timeoutCheck, timeoutMs);
                loadingDialog.show();
            }
        });

        setActionBarTitle(getTitle());
        showLoadingDialog();
        return view;
    }
}
