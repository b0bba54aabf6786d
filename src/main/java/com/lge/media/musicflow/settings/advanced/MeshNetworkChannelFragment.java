/*
 * Lists the mesh network channels for one speaker address and changes the channel that the mesh
 * uses. onStart requests channel info through the base class's multiroom request path, and the
 * ChannelInfoResponse refills the list with the current channel first. Tapping another channel
 * sends a ChannelSetRequest and arms a 30 s timeout. The set response, a CH_CHANGE_STATUS message
 * from AsyncSocketManager, or the timeout then posts resultRunnable on the shared handler.
 * resultRunnable acts only while the progress dialog is showing, and uses changeSucceeded and
 * changeStatus to either refresh the list or show an error whose OK button also refreshes it.
 */
package com.lge.media.musicflow.settings.advanced;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.ChannelChangeStatusResponse;
import com.lge.media.musicflow.route.model.ChannelInfoRequest;
import com.lge.media.musicflow.route.model.ChannelInfoResponse;
import com.lge.media.musicflow.route.model.ChannelSetRequest;
import com.lge.media.musicflow.route.model.ChannelSetResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Mesh network channel change fragment
 */
public class MeshNetworkChannelFragment extends BaseSettingsFragment {

    /**
     * Backing list for the adapter; after updateChannels the current channel is element 0.
     */
    private ArrayList<Integer> channels = new ArrayList<Integer>();

    /**
     * Channel reported as in use, taken from an info response or a status message; the row with
     * this value shows the in-use label.
     */
    private int currentChannel = 0;

    private InetSocketAddress address = null;

    /**
     * Milliseconds to wait after a set request before the timeout forces a result.
     */
    private final int channelSetTimeout = 30000;
    /**
     * True only after an accepted set response or a complete status; resultRunnable refreshes the
     * list when true and shows an error otherwise.
     */
    private  boolean changeSucceeded = false;
    /**
     * Reset to FULL_FAIL on each tap, so a refused set response or an unrecognized status reports
     * the full-failure message.
     */
    private ChannelChangeStatus changeStatus = ChannelChangeStatus.FULL_FAIL;

    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Acts only if no earlier result closed the dialog. After an accepted new-protocol set
            // response, changeSucceeded is still true, so a timeout ends in a list refresh and not
            // an error.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressWheel.stopSpinning();
                // resultRunnable dismisses the dialog and reports the result.
                if(handler != null) {
                    handler.post(resultRunnable);
                }
            }
        }
    };

    /**
     * Milliseconds to wait after an accepted old-protocol set response before the result is
     * checked.
     */
    private final int checkDelay = 11000;
    /**
     * Shared handler for the timeout and result runnables; onDestroy clears everything queued on
     * it.
     */
    private Handler handler = new Handler();

    private Runnable resultRunnable = new Runnable() {

        @Override
        public void run() {
            // The dialog check makes a change resolve once: any later posting after the dialog was
            // dismissed does nothing.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if(changeSucceeded) {
                    requestChannelInfo();
                } else {
                    switch (changeStatus) {
                        case FULL_FAIL:
                            showErrorDialog(R.string.mesh_network_channel_full_fail);
                            break;
                        case NODE_FAIL:
                            showErrorDialog(R.string.mesh_network_channel_node_fail);
                            break;
                        case COMPLETE:
                            break;
                    }
                }
            }
        }
    };
    private Dialog progressDialog ;
    private ProgressWheel progressWheel;

    public static MeshNetworkChannelFragment newInstance(InetSocketAddress address) {
        Bundle arguments = new Bundle();
        // The address travels in the arguments bundle so onCreate can read it back.
        arguments.putSerializable("socket_address", address);

        MeshNetworkChannelFragment fragment = new MeshNetworkChannelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private AsyncSocketManager.MessageCallback routeListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object payload) {
            // Socket callbacks are moved to the main looper before they touch fields and the
            // shared handler.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the message when the activity reference is gone.
                    if (mActivityReference == null || mActivityReference.get() == null) {
                        return;
                    }

                    if (payload instanceof ChannelChangeStatusResponse) {
                        ChannelChangeStatusResponse channelStatus = (ChannelChangeStatusResponse) payload;
                        // Any status message cancels the timeout. Only "complete", in any letter
                        // case, counts as success; other strings keep the status set at the last
                        // tap.
                        changeSucceeded = false;
                        if(MeshNetworkChannelFragment.this.handler != null) {
                            MeshNetworkChannelFragment.this.handler.removeCallbacks(timeoutRunnable);
                        }
                        if ("full_fail".equalsIgnoreCase(channelStatus.getStatus())) {
                            changeStatus = ChannelChangeStatus.FULL_FAIL;
                        } else if ("node_fail".equalsIgnoreCase(channelStatus.getStatus())) {
                            changeStatus = ChannelChangeStatus.NODE_FAIL;
                        } else if ("complete".equalsIgnoreCase(channelStatus.getStatus())) {
                            changeStatus = ChannelChangeStatus.COMPLETE;
                            changeSucceeded = true;
                        }

                        // Taken from the message whatever the status, so the next refresh marks
                        // the channel the device reports.
                        currentChannel = channelStatus.getCurrentChannel();
                        if (MeshNetworkChannelFragment.this.handler != null) {
                            MeshNetworkChannelFragment.this.handler.post(resultRunnable);
                        }
                    }

                }
            });
        }
    };
    /**
     * Only the channel-change status message is routed to routeListener; it is registered in
     * onCreate and removed in onDestroy.
     */
    private static final RouteMessageType[] channelCommands = {
            RouteMessageType.CH_CHANGE_STATUS };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the address stored by newInstance.
        address = (InetSocketAddress)getArguments().getSerializable("socket_address");

        AsyncSocketManager.getInstance().addMessageCallbacks(channelCommands, routeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_mesh_network, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    private enum ChannelChangeStatus {
        NODE_FAIL, FULL_FAIL, COMPLETE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.meshnetwork_channel_layout, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);

        // Rows are drawn straight from channels, so updateChannels must call notifyDataSetChanged
        // after changing it.
        adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.meshnetwork_channel_list, channels) {
            @Override
            public View getView(int position, final View convertView, final ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.meshnetwork_channel_list, null);
                }

                TextView mainText = (TextView)v.findViewById(R.id.setting_list_item_title);

                // Channels up to 14 are labeled 2.4 GHz and higher ones 5 GHz; for example, 6
                // shows "6ch (2.4 GHz)" and 36 shows "36ch (5 GHz)".
                if(getItem(position) <= 14) {
                    mainText.setText(String.valueOf(getItem(position)) + "ch (2.4 GHz)");
                } else {
                    mainText.setText(String.valueOf(getItem(position)) + "ch (5 GHz)");
                }
                TextView subText = (TextView)v.findViewById(R.id.setting_list_option_text_first);
                // Hiding the label first matters because rows are reused; a recycled row that
                // showed the in-use label would otherwise keep it.
                subText.setVisibility(View.INVISIBLE);
                if(getItem(position) == currentChannel) {
                    subText.setVisibility(View.VISIBLE);
                    subText.setText(R.string.mesh_network_in_use);
                }
                ImageView lineImage = (ImageView) v.findViewById(R.id.line_image);
                // The separator line is hidden only on the last row.
                if (position == channels.size() - 1) {
                    lineImage.setVisibility(View.GONE);
                } else {
                    lineImage.setVisibility(View.VISIBLE);
                }
                return v;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        setActionBarTitle(getTitle());
        // The loading dialog is built here but shown only when a set response arrives.
        showLoadingDialog();

        return view;
    }

    private void updateChannels(ChannelInfoResponse info) {
        // A failed info response leaves the list unchanged, although the caller still hides the
        // progress bar.
        if (!info.isResultOk()) {
            return;
        }

        channels.clear();
        currentChannel = info.getCurrentChannel();
        for (int channel : info.getChannel()) {
            channels.add(channel);
        }

        // Moves the current channel to the front: for [1, 6, 11, 36] with current 6, the list
        // becomes [6, 1, 11, 36]. The loop stops after its one removal. If the current channel is
        // not listed, it is still inserted at the front.
        for(Integer channel : channels) {
            if(channel == currentChannel) {
                channels.remove(channel);
                break;
            }
        }
        channels.add(0,currentChannel);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Clears pending timeout and result runnables so none runs after destruction, then closes
        // the dialog if it is still showing.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        // Unregisters the callback added in onCreate.
        AsyncSocketManager.getInstance().removeMessageCallbacks(channelCommands, routeListener);
    }

    private void requestChannelInfo() {
        changeSucceeded = false;
        // Turns the progress bar on only when mProgressBarRequested is zero.
        if(mProgressBarRequested==0) {
            setProgressBarVisibility(true);
        }
        // requestMultiroom sends whatever multiroomRequest holds, so the request must be assigned
        // first.
        multiroomRequest = new ChannelInfoRequest();
        requestMultiroom(address);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.mesh_network_channel);
    }

    @Override
    public void onMultiroomResponse(final MultiroomResponse<?> response, InetSocketAddress address) {
        if (mActivityReference == null || mActivityReference.get() == null) {
            return;
        }

        // Responses are handled on the UI thread because they update views and the shared handler
        // state.
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response instanceof ChannelSetResponse) {
                    ChannelSetResponse channelSet = (ChannelSetResponse)response;

                    // A refused set request shows the dialog only until the error is reported. An
                    // accepted request under the new protocol waits for the status message or the
                    // timeout.
                    changeSucceeded = channelSet.isResultOk();
                    if(channelSet.isResultOk()) {
                        if(MeshNetworkChannelFragment.this.isAdded()) {
                            progressDialog.show();
                        }

                        // Old-protocol devices send no status message, so the timeout is replaced
                        // by a fixed 11 s wait, after which resultRunnable refreshes the list.
                        if(!channelSet.isNewProtocol()){
                            if(MeshNetworkChannelFragment.this.handler != null) {
                                MeshNetworkChannelFragment.this.handler.removeCallbacks(timeoutRunnable);
                                MeshNetworkChannelFragment.this.handler.postDelayed(resultRunnable, checkDelay);
                            }
                        }
                    } else {
                        if(MeshNetworkChannelFragment.this.isAdded()) {
                            progressDialog.show();
                        }
                        if(MeshNetworkChannelFragment.this.handler != null) {
                            MeshNetworkChannelFragment.this.handler.removeCallbacks(timeoutRunnable);
                            MeshNetworkChannelFragment.this.handler.post(resultRunnable);
                        }
                    }
                } else if (response instanceof ChannelInfoResponse) {
                    ChannelInfoResponse info = (ChannelInfoResponse)response;

                    updateChannels(info);
                    // Hidden after any info response, whether or not it succeeded.
                    setProgressBarVisibility(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mesh_network_channel_item) {
            MeshNetworkChannelGuideDialog dialogFragment = MeshNetworkChannelGuideDialog.newInstance();
            dialogFragment.show(getActivity().getSupportFragmentManager(), null);
        }
        // Every item is reported as handled, including items other than the guide item.
        return true;
    }

    private void showLoadingDialog() {
        // The translucent dialog cannot be cancelled by the user; only resultRunnable and
        // onDestroy dismiss it.
        progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View progressView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(progressView);
        progressWheel = (ProgressWheel) progressDialog.findViewById(R.id.dialog_progress_wheel);
        progressWheel.spin();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Tapping the channel already in use sends nothing.
        if(currentChannel == channels.get(position)) {
            return;
        }

        changeSucceeded = false;
        changeStatus = ChannelChangeStatus.FULL_FAIL;
        multiroomRequest = new ChannelSetRequest(true , channels.get(position));
        requestMultiroom(address);
        // Armed right after sending; a set response or a status message cancels it.
        handler.postDelayed(timeoutRunnable, channelSetTimeout);
    }

    private void showErrorDialog(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
        builder.setMessage(getString(stringId))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging the error re-reads the channel info, so the list shows the
                        // channel the device reports.
                        requestChannelInfo();
                    }
                });
        builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Channel info is requested on every start, which refreshes the list when the user returns
        // to the screen.
        requestChannelInfo();
    }
}
