/*
 * Brings each listed speaker onto the network one at a time, registers it, and then shows the
 * completion screen. connectSpeakers() walks deviceList and hands the first device that needs work
 * to the inner ConnectionController. The controller sends the network details and waits for
 * Bluetooth notifications from onCharacteristicChanged() and for route updates from
 * refreshSpeakers() or onRouteAdded(). It then registers the speaker with SpeakerAddSetRequest and
 * ProductInfoRequest. Each completed, cancelled or failed speaker triggers a new pass, and a pass
 * that finds nothing left to do ends in finishConnection(). Both phases share one CountdownTimer,
 * most UI work is posted to a main-looper handler, and the cancelled flag stops new passes.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.ble.gatt.GattClient;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.ShareNetworkWiredRequest;
import com.lge.media.musicflow.route.model.ShareNetworkWirelessRequest;
import com.lge.media.musicflow.route.model.SpeakerAddSetRequest;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.setup.ezsetup2.ConnectionStatusText;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupGatt;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupUuids;
import com.lge.media.musicflow.speaker.SpeakerInfo;
import com.lge.media.musicflow.util.DeviceUtils;
import android.support.v7.widget.LinearLayoutManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fields such as deviceList, networkInfo, log, ssid and mDataCallbackCache are not declared here,
 * so they come from WifiSetupFragment or its ancestors and are shared with that class's code.
 */
public class ConnectSpeakersFragment extends WifiSetupFragment {
    public static final String TAG = "a";

    /**
     * Callbacks post their adapter notifications, dialogs and connectSpeakers() passes through
     * this main-looper handler, so that work runs on the UI thread whatever thread the callback
     * arrived on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Set to true only in finishConnection(). onStop() and onActivityResult() read it to tell a
     * finished run from an interrupted one.
     */
    private boolean setupComplete = false;
    /**
     * Holds the SpeakerInfo list given to the completion screen, and is separate from the
     * controller's SetupDevice list of the same name. onStart() restarts setup only while this
     * list is empty.
     */
    private ArrayList<SpeakerInfo> connectedSpeakers = new ArrayList<>();
    private SpeakerListAdapter adapter;
    private ConnectionController connector;
    /**
     * Volatile because BLE and socket callbacks read it. It becomes true in onStop() or when the
     * cancel dialog is confirmed, and startConnecting() and showConnectionFailDialog() then do
     * nothing.
     */
    private volatile boolean cancelled = false;
    /**
     * A single timer serves both the network-connection phase and the registration phase.
     * ConnectionController.registering tells onConnectionTimeout() which phase ran out.
     */
    private CountdownTimer timer = new CountdownTimer(new CountdownTimer.TickListener() {

        @Override
        public void onFinished() {
            connector.onConnectionTimeout();
        }

        @Override
        public void onTick(long millis) {
            // The cast happens before the modulo, so 4000 ms gives 4 % 2 = 0 and a scan, while
            // 5000 ms gives 1 and a route refresh. With 1000 ms ticks the two actions alternate
            // each second.
            int epoch = (int) (millis / 1000) % 2;

            if (epoch == 0)
                scanSpeakers();

            if (epoch == 1)
                refreshSpeakers();
        }
    }, 0, 60, 1000L);

    /**
     * Both dialogs are built on first use and then reused, so repeated requests never stack
     * duplicate dialogs.
     */
    private AlertDialog connectingDialog = null;
    private AlertDialog cancelDialog = null;

    public static ConnectSpeakersFragment newInstance() {
        return new ConnectSpeakersFragment();
    }

    /**
     * Tracks at most one speaker in progress at a time. It moves that speaker from network
     * connection to registration and records the result in its own connected or failed list. Its
     * methods are called from the handler thread and from timer and socket callbacks.
     */
    private class ConnectionController {

        /**
         * With a limit of 1, a registration that times out is sent once more before the fail
         * dialog appears.
         */
        private final int maxRetries = 1;
        private volatile int retryCount = 0;
        private SetupDevice currentSpeaker = null;
        /**
         * At most one share can be open at a time. It is opened by the no-mesh branches of
         * startConnection() and closed when the speaker's route completes, or on cancel, fail or
         * abort.
         */
        private NetworkSharing networkSharing = new NetworkSharing();
        /**
         * Holds the speakers that finished registration during this run. getConnectedSpeakers()
         * converts them for the completion screen, and startConnection() uses the list to skip
         * them.
         */
        private ArrayList<SetupDevice> connectedSpeakers = new ArrayList<>();
        private ArrayList<SetupDevice> failedSpeakers = new ArrayList<>();
        // state flag for setting <RegistrationTimer> or <ConnectionTimer>
        volatile boolean registering = false;

        /**
         * The log pads the mesh id with zeros to four digits, so 300 prints as "0300".
         */
        private void sendWiredInfo(SetupDevice device, int meshId, int meshChannel) {
            log.logWithLevel(String.format("send info [add to wired]    : %04d [%d]", meshId, meshChannel), 1);
            device.sendMeshInfo(meshId, meshChannel);
        }

        private void sendWirelessInfo(SetupDevice device, String ssid, String password) {
            log.logWithLevel(String.format("send info [wireless single] : %s / %s", ssid, "********"), 1);
            device.sendCredentials(ssid, password);
        }

        private void sendWirelessInfoWithMeshId(SetupDevice device, String ssid, String password, int meshId) {
            log.logWithLevel(String.format("send info [add to wireless] : %s / %s / %04d", ssid, "********", meshId), 1);
            device.sendCredentialsWithMeshId(ssid, password, meshId);
        }

        /**
         * Opens wired sharing at networkInfo's mesh portal before sending mesh id 0 and channel 0.
         * openSharing() throws NullPointerException if that portal is null, and in that case
         * nothing is sent to the device.
         */
        private void sendNoMeshWired(final SetupDevice device) {
            log.logWithLevel("send info [add to wired]    : no mesh information", 1);

            networkSharing.openSharing(
                    0,
                    networkInfo.getMeshPortal()
            );
            device.sendMeshInfo(0, 0);
        }

        /**
         * Opens wireless sharing, which asks every wireless-connected route to share, and then
         * sends fixed credentials with mesh id 0.
         */
        private void sendNoMeshWireless(final SetupDevice device) {
            log.logWithLevel("send info [add to wireless] : no mesh information", 1);

            networkSharing.openSharing(1, null);
            device.sendCredentialsWithMeshId("addToWireless", "12345678", 0);
        }

        /**
         * Sets registering before rearming the timer with 20 ticks instead of 60, so a timeout
         * from here is treated as a registration timeout. A failed response is only logged. The
         * timer running out then drives the retry in onConnectionTimeout().
         */
        private void registerSpeaker(final SetupDevice speaker) {
            // set registration state for call <onTimeout>
            registering = true;

            timer.configure(0, 20, 1000L);

            // debug log
            log.logWithLevel("start timer for REGISTRATION: " + timer.toString(), 1);

            // call SpeakerAddSet
            final InetSocketAddress address = speaker.getSocketAddress();

            AsyncSocketManager.ResponseCallback resp = new AsyncSocketManager.ResponseCallback() {
                public void onResponse(final DefaultResponse response) {

                    if (response.isResultOk()) {
                        log.logWithLevel("registration                : response OK   from           " + address.toString(), 1);
                        requestProductInfo(speaker);
                    } else {
                        log.logWithLevel("registration                : response FAIL from           " + address.toString(), 1);
                    }
                }

                @Override
                public void onMessageReceived(MultiroomResponse data) {
                    onResponse((DefaultResponse) data);
                }
            };

            // The callback is stored under the speaker's socket address before the request goes
            // out, so it is in place when the response arrives.
            mDataCallbackCache.put(address, resp);
            AsyncSocketManager.getInstance().sendWithCallback(
                    address,
                    new SpeakerAddSetRequest(speaker.getModelName(), speaker.getModelCode()),
                    resp
            );

            log.logWithLevel("registration                : send SpeakerAddSetRequest to " + address.toString(), 1);

            // Posted because the socket response path may run off the UI thread, while the adapter
            // must be notified on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    speaker.setProgressState(SetupProgressState.WAITING_FOR_RESPONSE);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Continues the same way whether the response is OK or FAIL; the result only changes the
         * log line.
         */
        private void requestProductInfo(final SetupDevice speaker) {
            final UUID uuid = speaker.getUuid();
            final InetSocketAddress address = speaker.getSocketAddress();

            AsyncSocketManager.ResponseCallback callback = new AsyncSocketManager.ResponseCallback() {
                public void onResponse(final ProductInfoResponse response) {
                    log.logWithLevel(new StringBuilder()
                                                     .append("product info request        : response ")
                                                     .append(response.isResultOk() ? "OK  " : "FAIL")
                                                     .append(" from         ")
                                                     .append(address.toString())
                                                     .toString(), 1
                    );

                    requestNetworkInfo(address);

                    // The one-second delay runs on the main handler. The delayed step stops the
                    // timer, records the speaker, sends a test tone, clears the controller state
                    // and starts the next pass.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            speaker.setProgressState(SetupProgressState.CONNECTION_COMPLETE);
                            adapter.notifyDataSetChanged();

                            timer.cancelTicks();
                            log.logWithLevel("stop timer for REGISTRATION : " + timer.toString(), 1);
                            log.logWithLevel("update media route map      : " + uuid.toString(), 1);

                            log.logWithLevel("registration                : finished", 1);

                            connectedSpeakers.add(speaker);
                            AsyncSocketManager.getInstance().send(address, new TestToneRequest(true));

                            // This reset has to happen before the next pass runs. Otherwise
                            // startConnection(..., false) would still see a current speaker and
                            // refuse the next device.
                            currentSpeaker = null;
                            registering = false;
                            retryCount = 0;

                            startConnecting(false);
                        }
                    }, 1000);
                }

                @Override
                public void onMessageReceived(MultiroomResponse data) {
                    onResponse((ProductInfoResponse) data);
                }
            };

            mDataCallbackCache.put(address, callback);
            AsyncSocketManager.getInstance().sendWithCallback(address, new ProductInfoRequest(false, MediaBaseActivity.getDeviceUniqueId()), callback);
            log.logWithLevel("product info request        : send ProductInfoRequest to " + address.toString(), 1);
        }

        /**
         * Does nothing when no speaker is in progress. currentSpeaker is left set so that Retry in
         * the fail dialog can resume it, and Cancel in that dialog can mark it as cancelled.
         */
        public void onConnectionTimeout() {
            log.logWithLevel("CONNECTION TIMED OUT !!!", 1);

            if (null != currentSpeaker) {

                if (this.registering) {

                    // The post-increment compares the old value. The first timeout checks 0 < 1
                    // and retries, logging "[1/1]". The second checks 1 < 1, falls through, resets
                    // the count to 0 and shows the fail dialog.
                    if (this.retryCount++ < maxRetries) {
                        log.logWithLevel(String.format("Registration timeout: retry to register [%d/%d]", retryCount, maxRetries), 1);
                        registerSpeaker(currentSpeaker);
                        return;
                    }

                    log.log("Registration timeout: retrial failed!");
                    this.retryCount = 0;
                } else {
                    log.logWithLevel("Network connection timeout", 1);
                }

                showConnectionFailDialog(currentSpeaker);
            }
        }

        /**
         * Ignores a null device. During registration it resends the registration request, which
         * also rearms the timer. Otherwise it resets the device to WAITING and starts a pass with
         * ignoreStatus true, because the timed-out speaker is still current and would block a
         * normal pass.
         */
        public void resumeConnection(final SetupDevice device) {
            if (null != device) {

                if (registering) {
                    registerSpeaker(device);
                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            device.setProgressState(SetupProgressState.WAITING);
                            adapter.notifyDataSetChanged();
                            startConnecting(true);
                        }
                    });
                }
            }
        }

        /**
         * Method to update current connecting route state.
         *
         * @param route updated route
         *
         * @return true if the route completed the current connection,
         *         or if no network connection is being waited for
         */
        public boolean onRouteUpdated(MusicFlowRoute route) {
            // Acts only while a speaker is waiting for the network phase. With no current speaker,
            // or during registration, the method returns true without looking at the route.
            if (currentSpeaker != null && !registering) {

                if (!route.isRegistered())
                    log.log("<<------------<< speaker info updated: \n" + route.toString());

                // The route's Bluetooth friendly name is what gets matched against the current
                // speaker's alias.
                String serialNumber = route.getBtFriendlyName();

                if (currentSpeaker.matchesAlias(serialNumber)) {
                    // A speaker with a BLE session keeps waiting until a notification has set
                    // CONNECTED_TO_NETWORK. A speaker without a session completes as soon as its
                    // route matches.
                    if (currentSpeaker.hasSession()
                            && currentSpeaker.getProgressState() != SetupProgressState.CONNECTED_TO_NETWORK) {
                        log.logWithLevel(String.format("waiting for notification [%s] %s",
                                                       ProductInfoResponse.networkTypeToString(currentSpeaker.getNetworkRank()),
                                                       currentSpeaker.getProgressState().name()), 1);
                    } else {
                        log.logWithLevel("connection complete         : " + currentSpeaker.toString(), 1);

                        // The order here is stop the connection timer, close sharing, then
                        // register. registerSpeaker() rearms the same timer with the registration
                        // limit.
                        timer.cancelTicks();
                        log.logWithLevel("stop timer for CONNECTION   : " + timer.toString(), 1);

                        networkSharing.closeSharing();
                        registerSpeaker(currentSpeaker);
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        /**
         * Returns true only for a device already registered in this run, which lets
         * connectSpeakers() move on. Every other path returns false and ends the pass: busy with
         * another speaker, device already ranked, or details just sent.
         */
        public synchronized boolean startConnection(SetupDevice device, boolean ignoreStatus) {

            if (connectedSpeakers.contains(device))
                return true;

            // ignoreStatus lets a resumed pass replace a speaker that is still current after a
            // timeout, a password prompt or a disconnect.
            if (currentSpeaker != null && !ignoreStatus) {
                log.logWithLevel("WARNING: previous connection not completed " + currentSpeaker.toString(), 1);
                return false;
            }

            currentSpeaker = device;
            device.setFlagged(false);
            log.logWithLevel("new connection assigned     : " + currentSpeaker.toString(), 1);
            // The device is made current before this check. Any rank other than 99 skips sending,
            // so the device is left to be registered through onRouteUpdated() once a refreshed
            // route matches it.
            int networkRank = currentSpeaker.getNetworkRank();

            // refresh UI view and return if the device is already connected
            if (networkRank != 99) {
                log.logWithLevel("                            : already connected", 1);
                refreshSpeakers();
                return false;
            }

            // Rearms the shared timer for 60 ticks in the connection phase. registerSpeaker()
            // later rearms it for 20.
            timer.configure(0, 60, 1000L);
            log.logWithLevel("start timer for CONNECTION  : " + timer.toString(), 1);

            synchronized (networkInfo) {
                log.logWithLevel("                            : " + networkInfo.toString(), 1);

                // Each branch sends the speaker a different payload. Type 5 sends credentials with
                // the mesh id, and 3 sends mesh id and channel. 2 and 4 have no mesh info and first
                // open network sharing. Any other type sends the SSID and password only.
                switch (networkInfo.getStatus()) {

                    default:
                        sendWirelessInfo(currentSpeaker, networkInfo.getSsid(), networkInfo.getPassword());
                        break;

                    case 5:
                        sendWirelessInfoWithMeshId(currentSpeaker,
                                                                                    networkInfo.getSsid(),
                                                                                    networkInfo.getPassword(),
                                                                                    networkInfo.getMeshId());
                        break;

                    case 3:
                        sendWiredInfo(currentSpeaker, networkInfo.getMeshId(), networkInfo.getMeshChannel());
                        break;

                    case 2:
                        sendNoMeshWired(currentSpeaker);
                        break;

                    case 4:
                        sendNoMeshWireless(currentSpeaker);
                        break;
                }
            }

            return false;
        }

        /**
         * Called from the cancel dialog, onStop() and finishConnection(). Closing with no share
         * open only logs. Both result lists are emptied, so their contents must be read before
         * this call.
         */
        public void abortConnection() {
            log.log("ABORT!!!");
            networkSharing.closeSharing();
            currentSpeaker = null;
            connectedSpeakers.clear();
            failedSpeakers.clear();
        }

        /**
         * Acts only when the device shares an alias with the current speaker. It marks that
         * speaker CANCELLED, records it as failed, and clears current and registering. It does not
         * start a pass; callers that want to continue call startConnecting().
         */
        public synchronized void cancelConnection(final SetupDevice device) {
            if (currentSpeaker != null && currentSpeaker.sharesAlias(device)) {
                log.logWithLevel("cancel connection : " + currentSpeaker.toString(), 1);

                networkSharing.closeSharing();

                currentSpeaker.setProgressState(SetupProgressState.CANCELLED);
                adapter.notifyDataSetChanged();

                log.logWithLevel("connection timeout: " + currentSpeaker.toString(), 1);
                failedSpeakers.add(currentSpeaker);
                currentSpeaker = null;
                registering = false;
            }
        }

        /**
         * Builds a new list on each call, so clearing the controller's list later in
         * abortConnection() leaves the returned list intact.
         */
        public final ArrayList<SpeakerInfo> getConnectedSpeakers() {
            final ArrayList<SpeakerInfo> speakers = new ArrayList<>();

            for (SetupDevice speaker : connectedSpeakers) {
                speakers.add(speaker.toDeviceInfo());
            }

            return speakers;
        }

        /**
         * Same steps as cancelConnection(), except the state becomes CONNECTION_FAIL.
         * onDeviceDisconnected() uses it.
         */
        public synchronized void failConnection(final SetupDevice device) {
            if (currentSpeaker != null && currentSpeaker.sharesAlias(device)) {
                log.logWithLevel("connection failed: " + currentSpeaker.toString(), 1);

                networkSharing.closeSharing();

                currentSpeaker.setProgressState(SetupProgressState.CONNECTION_FAIL);
                adapter.notifyDataSetChanged();

                log.logWithLevel("connection timeout: " + currentSpeaker.toString(), 1);
                failedSpeakers.add(currentSpeaker);
                currentSpeaker = null;
                registering = false;
            }
        }
    }

    /**
     * Keeps at most one network share open. Mode 0 sends the wired request to the stored portal
     * address. Mode 1 sends the wireless request to each wireless route.
     */
    private class NetworkSharing {
        private int mode;
        private InetSocketAddress portalAddress;
        private volatile boolean sharing = false;

        /**
         * Mode 1 targets routes that are isMusicFlow() with network type 1, and returns true even
         * when no route matches. Mode 0 throws if portal is null. Any other mode sends nothing and
         * returns false.
         */
        private boolean sendShareRequest(int mode, InetSocketAddress portal, boolean open) {
            if (mode == 1) {
                log.logWithLevel(!open ? "close share network          : [WIRELESS]"
                                                : "open", 1);

                // send the sharing request to every speaker connected by wireless
                for (MusicFlowRoute route : getMediaRouteMap().values()) {

                    if (route.isMusicFlow()) {

                        if (route.getNetworkType() == 1) {
                            log.logWithLevel("                            : [WIRELESS] send request to " + route.getSocketAddress().toString(), 1);
                            AsyncSocketManager.getInstance().send(route.getSocketAddress(), new ShareNetworkWirelessRequest(open));
                        }
                    }
                }

                return true;
            } else if (mode == 0) {
                if (portal == null)
                    throw new NullPointerException("Mesh wired portal address is null.");

                log.logWithLevel(!open ? "close share network          : [WIRED]"
                                              : "open", 1);
                log.logWithLevel("                            : [WIRED] send request to " + portal.toString(), 1);
                AsyncSocketManager.getInstance().send(portal, new ShareNetworkWiredRequest(open));
                return true;
            }

            return false;
        }

        /**
         * Sends a close request only when a share is open and clears the flag once the request is
         * sent. A second close, for example abortConnection() after cancelConnection(), only logs
         * and returns false.
         */
        public boolean closeSharing() {
            if (sharing && sendShareRequest(mode, portalAddress, false)) {
                sharing = false;
                return true;
            }

            log.log("Invalid state: no network sharing opened");
            return false;
        }

        /**
         * Refuses while a share is open. The portal is kept only for mode 0 and set to null
         * otherwise, so mode 1 works without one.
         */
        public boolean openSharing(int mode, InetSocketAddress portal) {
            if (sharing) {
                log.log("Invalid state: previous network sharing not closed - " + this.mode + String.valueOf(portalAddress));
                return false;
            }

            this.mode = mode;
            portalAddress = null;

            if (mode == 0) {
                if (portal == null)
                    throw new NullPointerException("Mesh wired portal address is null.");
                portalAddress = portal;
            }

            // The flag is set only when a request was sent. A mode other than 0 or 1 returns false
            // and leaves sharing closed.
            if (sendShareRequest(this.mode, portalAddress, true)) {
                sharing = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Creates a new controller for this fragment instance. When the saved state lists at least one
     * connected speaker, it posts a switch to the completion screen with that saved list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        connector = new ConnectionController();

        if (null != savedInstanceState) {
            if (savedInstanceState.getInt("key_connected_speaker_count") > 0) {
                showSpeakerList(savedInstanceState.<SpeakerInfo>getParcelableArrayList(
                        "key_connected_speaker_array"
                ));
            }
        }

        deviceList.initialize();
        adapter = new SpeakerListAdapter(context, deviceList);
        // Stable ids keep rows matched to devices across the frequent notifyDataSetChanged()
        // calls.
        adapter.setHasStableIds(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_setup_connect_speakers, container, false);

        // hide refresh button
        rootView.findViewById(R.id.refresh_button).setVisibility(View.GONE);

        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        title.setText(R.string.new_setup_connection_title);
        // The spoken description is the title, the title label and then "1".
        title.setContentDescription(getString(R.string.new_setup_connection_title)
                                            + ", " + getString(R.string.label_title) + "1");

        // setup list view
        RecyclerView listview = (RecyclerView) rootView.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setLayoutManager(new LinearLayoutManager(context));
        listview.setHasFixedSize(false);
        // With no item animator, each notifyDataSetChanged() redraws the rows without change
        // animations.
        listview.setItemAnimator(null);

        // setup cancel button
        Button cancel = (Button) rootView.findViewById(R.id.btn_bottom_left);
        cancel.setText(R.string.setup_prev);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelRequested();
            }
        });

        // setup connect button
        Button next = (Button) rootView.findViewById(R.id.btn_bottom_right);
        next.setText(R.string.setup_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextRequested();
            }
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Consumes the back key so that leaving this screen always goes through the cancel dialog.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onCancelRequested();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    /**
     * On OK, cancelled is set before aborting, so later startConnecting() and
     * showConnectionFailDialog() calls do nothing while the activity goes back.
     */
    private AlertDialog createCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.cancel_connection).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelled = true;
                connector.abortConnection();
                mActivityReference.get().onBackPressed();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Shown through the handler so that key, button and activity-result callers all open the
     * dialog on the main thread.
     */
    private void onCancelRequested() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showCancelDialog();
            }
        });
    }

    /**
     * Only shows the connecting notice; the passes keep running on their own.
     */
    private void onNextRequested() {
        showConnectingDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the new SSID and password are stored both in the fields and in networkInfo.
        // The pass then restarts with ignoreStatus true, because the speaker that hit the bad
        // password is still current. Any other result opens the cancel dialog unless setup has
        // already finished.
        if (requestCode == 543) {
            if (resultCode == Activity.RESULT_OK) {
                String ssid = data.getStringExtra("wireless_ssid");
                String password = data.getStringExtra("wireless_password");

                this.ssid = ssid;
                this.passphrase = password;
                networkInfo.setWirelessCredentials(ssid, password);
                passwordPrompted = true;

                startConnecting(true);

            } else if (!setupComplete) {
                onCancelRequested();
            }
        }
    }

    /**
     * When no speakers were collected and deviceList has entries, the run starts over. Otherwise
     * the completion screen replaces this fragment, which includes the case where onStop() copied
     * connected speakers during an earlier visit.
     */
    @Override
    public void onStart() {
        super.onStart();
        SetupProcessActivity.setConnectingStep();

        if (connectedSpeakers.isEmpty() && !deviceList.isEmpty()) {
            cancelled = false;
            deviceList.resetSessions(false);
            setupComplete = false;
            startConnecting(false);
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, SetupCompleteFragment.newInstance(connectedSpeakers))
                    .commit();
        }
    }

    /**
     * Setting cancelled first keeps posted callbacks from starting new passes or fail dialogs
     * after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // for preventing duplication of UI handler
        cancelled = true;

        // If setup was interrupted after two speakers registered, both are copied here, and the
        // next onStart() goes straight to the completion screen. If none had registered, the list
        // stays empty and the next onStart() restarts the run.
        if (!setupComplete && connectedSpeakers.isEmpty()) {
            connectedSpeakers.addAll(connector.getConnectedSpeakers());
            deviceList.setActive(false);
            deviceList.setCompleted(true);
        }

        timer.reset();
        connector.abortConnection();
    }

    /**
     * The dialog's only button dismisses it.
     */
    protected AlertDialog createConnectingDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Multiroom);

        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.new_setup_guide_connecting_title)))
                .setMessage(R.string.new_setup_guide_connecting)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo.State state) {
        switch (state) {
            case DISCONNECTING:
            case DISCONNECTED:
                return;
        }
    }

    /**
     * Reacts only to the password, cancel and failure states. Every other state just leaves the
     * timer running.
     */
    private void handleConnectionState(final SetupDevice device) {

        // The timer is stopped so that no timeout fires while the password prompt is open. The
        // prompt's result later reaches onActivityResult().
        if (device.getProgressState() == SetupProgressState.INVALID_PASSWORD) {
            log.logWithLevel("De-authenticated: open password dialog", 1);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (device) {
                        device.setProgressState(SetupProgressState.WAITING);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            timer.cancelTicks();
            log.logWithLevel("stop timer for CONNECTION   : " + timer.toString(), 1);

            showPasswordDialog(ssid, savedSecurityType, true);

        } else if (device.getProgressState() == SetupProgressState.CANCELLED) {

            // The cancel itself is posted so that it runs after this handler task, which closes
            // sharing and records the device as failed.
            timer.cancelTicks();
            log.logWithLevel("stop timer for CONNECTION   : " + timer.toString(), 1);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    connector.cancelConnection(device);
                }
            });

        } else if (device.getProgressState() == SetupProgressState.CONNECTION_FAIL
                || device.getProgressState() == SetupProgressState.FAIL_NOT_DEFINED
                || device.getProgressState() == SetupProgressState.NETWORK_NOT_FOUND) {

            // Failure notifications skip the retry count and go straight to the dialog, where the
            // user chooses Retry or Cancel.
            timer.cancelTicks();
            log.logWithLevel("stop timer for CONNECTION   : " + timer.toString(), 1);
            showConnectionFailDialog(device);
        }
    }

    @Override
    public void onCharacteristicChanged(final EzSetupGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Acts only during the connecting step and only for the notification characteristic. The
        // first byte is an ASCII status digit.
        if (SetupProcessActivity.isConnectingStep() && characteristic.getUuid().equals(EzSetupUuids.notificationCharacteristic)) {
            final byte[] data = characteristic.getValue();
            SetupProgressState state = SetupProgressState.WAITING;
            log.logWithLevel("Notification: [" + gatt.getDeviceName() + "] " + ConnectionStatusText.describeState(data[0]), 2);

            // '0' and '1' return before any UI update. A byte outside '0' to '8' falls through
            // with the state still WAITING.
            switch (data[0]) {
                case '0':
                case '1':
                    return;
                case '2':
                    state = SetupProgressState.CONNECTED_TO_NETWORK;

                    // Each pair of bytes forms an unsigned big-endian 16-bit value. For example,
                    // data[1] = 0x01 and data[2] = 0x2C give meshId = 300. A status of '2' therefore
                    // needs at least 5 bytes.
                    int meshId = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                    int meshChannel = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                    networkInfo.updateWireless(1, meshId, meshChannel);

                    log.logWithLevel("Notification: [" + gatt.getDeviceName() + "] " + networkInfo.toString(), 2);
                    break;
                case '3':
                    state = SetupProgressState.INVALID_PASSWORD;
                    break;
                case '4':
                    state = SetupProgressState.SEARCHING_FOR_NETWORK;
                    break;
                case '5':
                    state = SetupProgressState.CONNECTING_TO_NETWORK;
                    break;
                case '6':
                    state = SetupProgressState.NETWORK_NOT_FOUND;
                    break;
                case '7':
                    state = SetupProgressState.FAIL_NOT_DEFINED;
                    break;
                case '8':
                    state = SetupProgressState.CONNECTION_FAIL;
                    break;
            }

            // Copied into a final local so that the posted runnable can read it.
            final SetupProgressState progress = state;

            // The device is looked up by BLE address on the main thread. Devices no longer in
            // deviceList are ignored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SetupDevice device = deviceList.findByDevice(gatt.getDevice());

                    if (device != null) {
                        device.setProgressState(progress);
                        adapter.notifyDataSetChanged();
                        handleConnectionState(device);
                    }
                }
            });
        }
    }

    /**
     * Logs every write made during the connecting step, but only writes to the command
     * characteristic change the device state.
     */
    @Override
    public void onCharacteristicWritten(final EzSetupGatt gatt, BluetoothGattCharacteristic characteristic,
            final String data, boolean success) {

        if (SetupProcessActivity.isConnectingStep()) {
            log.logWithLevel(String.format("Data written: [%s] %s -> [%s]", gatt.getDeviceName(), EzSetupUuids.describeUuid(characteristic.getUuid()), data), 2);

            if (!characteristic.getUuid().equals(EzSetupUuids.commandCharacteristic))
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    SetupDevice device = deviceList.findByDevice(gatt.getDevice());
                    if (device != null) {
                        SetupProgressState next;

                        synchronized (this) {

                            // Values other than those listed, such as "3", "6" or "7", leave the
                            // state unchanged, but the adapter is still refreshed.
                            switch (data) {
                                case "0":
                                case "1":
                                case "2":
                                case "4":
                                case "5":
                                    next = SetupProgressState.COMMAND_WRITTEN;
                                    device.setProgressState(next);
                                    break;
                                case "8":
                                    next = SetupProgressState.WAITING;
                                    device.setProgressState(next);
                                    break;
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Only logs the value as hex, or an empty string when the value is null.
     */
    @Override
    public void onCharacteristicReadResult(final EzSetupGatt gatt, BluetoothGattCharacteristic characteristic, boolean success) {
        byte[] data = characteristic.getValue();
        log.logWithLevel(String.format("Data read   : [%s] %s", gatt.getDeviceName(), data == null ? "" : GattClient.bytesToHex(data)), 2);
    }

    /**
     * Ignores devices that are not in deviceList and devices already seen on the network, since
     * those continue through route updates. Otherwise it clears the preferred flag, fails the
     * device if it is the current one, and starts a pass that may replace it.
     */
    @Override
    public void onDeviceDisconnected(EzSetupGatt gatt) {
        final SetupDevice device = deviceList.findByDevice(gatt.getDevice());

        if (device == null)
            return;

        if (!device.isNetworkSeen()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    device.setPreferred(false);
                    connector.failConnection(device);
                    startConnecting(true);
                }
            });
        }
    }

    /**
     * The list parameter is captured by the posted runnable, and the fragment is replaced through
     * the activity's support fragment manager.
     */
    private void showSpeakerList(ArrayList<SpeakerInfo> speakers) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                (mActivityReference.get())
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, SetupCompleteFragment.newInstance(speakers))
                        .commit();
            }
        });
    }

    /**
     * Checks cancelled at post time and runs connectSpeakers() on the main thread after the
     * current callback returns, so a pass never runs inside a controller method.
     */
    private void startConnecting(final boolean ignoreStatus) {
        if (!cancelled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectSpeakers(ignoreStatus);
                }
            });
        }
    }

    /**
     * The dialog can only be closed by its buttons. Retry resumes the same device. Cancel records
     * it as cancelled and starts a pass that moves on to the next device.
     */
    private void showConnectionFailDialog(final SetupDevice device) {
        String message = String.format(context.getResources().getString(R.string.new_setup_connection_fail_message), device.getModelName());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.new_setup_connection_fail_title)))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        connector.resumeConnection(device);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                connector.cancelConnection(device);
                startConnecting(true);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // Not shown after the run was stopped or aborted, so a late timeout or failure produces no
        // dialog.
        if (!cancelled)
            dialog.show();
    }

    /**
     * Walks deviceList in order, handing devices to the controller. It stops at the first one
     * that must be waited on.
     */
    private synchronized void connectSpeakers(boolean ignoreStatus) {
        log.printSeparator();

        // The loop indexes deviceList directly, so each pass reads the devices' current states.
        List<SetupDevice> list = deviceList;

        for (int i = 0; i < list.size(); i++) {
            SetupDevice device = list.get(i);

            // Unavailable devices are skipped and never block the pass.
            if (!device.isAvailable())
                continue;

            // Always passes false here, so a device that is already on the network but not yet
            // registered holds the pass even after a resume request.
            if (device.isNetworkSeen()) {
                log.log(String.format("[%02d/%02d] already on the network. (%s)",
                                      (i + 1),
                                      list.size(),
                                      device.getSocketAddress().toString()));

                // A false result ends this pass. The next pass is started by a completed
                // registration, a Retry or Cancel in the fail dialog, a password result, or
                // onDeviceDisconnected().
                if (!connector.startConnection(device, false)) {
                    return;
                }
            } else if (device.hasSession()) {
                // A device in WAITING with a session gets its network details sent, unless another
                // speaker still holds the controller.
                if (device.getProgressState() == SetupProgressState.WAITING) {
                    log.log(String.format("[%02d/%02d] not on the network. Try to connect. (%s)",
                                          (i + 1),
                                          list.size(),
                                          device.toString()));

                    if (!connector.startConnection(device, ignoreStatus)) {
                        log.printSeparator();
                        return;
                    }
                } else if (device.getProgressState().getStage() != 0) {
                    log.log(String.format("[%02d/%02d] on connecting. Wait. (%s)",
                                          (i + 1),
                                          list.size(),
                                          device.toString()));

                    if (!connector.startConnection(device, ignoreStatus)) {
                        log.printSeparator();
                        return;
                    }
                } else {
                    log.log(String.format("[%02d/%02d] failed to connect. Try next. (%s)",
                                          (i + 1),
                                          list.size(),
                                          device.toString()));
                }
            } else {
                log.log(String.format("[%02d/%02d] Gatt not connected. (%s)",
                                      (i + 1),
                                      list.size(),
                                      device.toString()));
            }
        }

        log.printSeparator();
        // Reached only when every device was skipped or already registered, because any device
        // that needs waiting on returns earlier.
        finishConnection();
    }

    @Override
    public void onBluetoothStateChanged(int state, int prevState) {

    }

    /**
     * Posts one task per route. Each task updates deviceList from a route that isMusicFlow() and
     * then lets the controller check whether the route completes the current connection.
     */
    private void refreshSpeakers() {
        for (final MusicFlowRoute route : getMediaRouteMap().values()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (route.isMusicFlow()) {

                        if (!route.isRegistered())
                            log.log("<<_<___<_______< speaker info updated: \n" + route.toString());

                        deviceList.refreshFromRoute(route);
                        connector.onRouteUpdated(route);
                    }
                }
            });
        }
    }

    /**
     * The order matters here. The controller's results are read and logged, then copied, and only
     * then cleared by abortConnection(). Dialogs are dismissed before the completion screen is
     * posted.
     */
    private void finishConnection() {
        timer.cancelTicks();

        log.printSeparator();
        log.log("Connection Process Complete");

        ArrayList<SpeakerInfo> devices = connector.getConnectedSpeakers();
        log.logWithLevel(String.format("connected speakers: %d", devices.size()), 1);
        for (SpeakerInfo speaker : devices) {
            log.logWithLevel(speaker.toString(), 2);
        }

        // Read directly from the controller field because abortConnection() empties it a few lines
        // below.
        ArrayList<SetupDevice> failedSpeakers = connector.failedSpeakers;
        log.logWithLevel(String.format("cancelled speakers: %d", failedSpeakers.size()), 1);
        for (SetupDevice speaker : failedSpeakers) {
            log.logWithLevel(speaker.getSerialNumber(), 2);
        }

        log.printSeparator();

        setupComplete = true;

        // devices is a new list built by getConnectedSpeakers(), so the clear in abortConnection()
        // does not affect this copy.
        connectedSpeakers.addAll(devices);
        connector.abortConnection();
        deviceList.setCompleted(true);
        dismissConnectingDialog();
        dismissCancelDialog();
        deviceList.sendConnectAll(false);

        showSpeakerList(connectedSpeakers);
    }

    /**
     * Creates the dialog on first use and shows it only if it is not already visible.
     */
    protected void showConnectingDialog() {
        if (null == connectingDialog) {
            connectingDialog = createConnectingDialog();
        }

        if (!connectingDialog.isShowing()) {
            connectingDialog.show();
        }
    }

    protected void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    protected void showCancelDialog() {
        if (null == cancelDialog) {
            cancelDialog = createCancelDialog();
        }

        if (!cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }

    protected void dismissCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }

    /**
     * Same handling as one refreshSpeakers() task, applied to a newly found route.
     */
    @Override
    public void onRouteAdded(final MusicFlowRoute route) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (route.isMusicFlow()) {
                    deviceList.refreshFromRoute(route);
                    connector.onRouteUpdated(route);
                }
            }
        });
    }

    /**
     * Saves only when fewer speakers are connected than deviceList holds. With 2 of 3 connected it
     * saves 2 and onCreate() restores them. With 3 of 3 nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<SpeakerInfo> connectedSpeakers = connector.getConnectedSpeakers();
        if (connectedSpeakers.size() != deviceList.size()) {
            outState.putInt("key_connected_speaker_count", connectedSpeakers.size());
            outState.putParcelableArrayList("key_connected_speaker_array", connectedSpeakers);
        }

        super.onSaveInstanceState(outState);
    }
}
