/*
 * Base for multiroom speaker dialogs. Subclasses build the content in createDialog, and
 * onCreateDialog wraps it in an AlertDialog whose key listener turns volume keys into volume
 * requests. Those requests go through AsyncSocketManager to the selected speaker, or to every
 * route sharing its group id. Product-info requests flow back through ProductInfoCallback into
 * updateSpeakerList, and generic requests flow back from writeToSocket into updateData, with one
 * cached callback per socket address. The activity is held weakly from onAttach to onDetach, and
 * the update listener is registered in onCreate and removed in onDestroy. Holding a volume key
 * starts a Timer that repeats the request every 500 ms until the key is released or the fragment
 * is destroyed.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.VolumeDownRequest;
import com.lge.media.musicflow.route.model.VolumeUpRequest;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.volume.VolumeDialog;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Multiroom dialog fragment
 */
public abstract class MultiroomDialogFragment extends DialogFragment {

    /**
     * Request codes for dialog results. The only one this class uses itself is
     * VOLUME_DIALOG_REQUEST_CODE, as the target-fragment code of the volume dialog.
     */
    public static final int APP_UPDATE_DIALOG_REQUEST_CODE = 51;
    public static final int SPEAKER_UPDATING_DIALOG_REQUEST_CODE = 52;
    public static final int SPEAKER_UPDATE_DAILOG_REQUEST_CODE = 53;
    public static final int ALARM_DURATION_DIALOG_REQUEST_CODE = 100;
    public static final int ALARM_PLAYLIST_DIALOG_REQUEST_CODE = 101;
    public static final int ALARM_SETTING_DIALOG_ADD_REQUEST_CODE = 102;
    public static final int ALARM_SETTING_DIALOG_MODIFY_REQUEST_CODE = 103;
    public static final int ALARM_SOUND_DIALOG_REQUEST_CODE = 104;
    public static final int SPEAKERLIST_DIALOG_POSITION_REQUEST_CODE = 105;
    public static final int TIMER_DIALOG_REQUEST_CODE = 106;
    public static final int AUTO_UPDATE_REQUEST_CODE = 107;
    public static final int CHANNEL_DIALOG_REQUEST_CODE = 108;
    public static final int SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE = 109;
    public static final int INITIALIZE_DIALOG_REQUEST_CODE = 110;
    public static final int UDPATE_DIALOG_REQUEST_CODE = 111;
    public static final int WIFI_TURN_ON_DIALOG_REQUEST_CODE = 112;
    public static final int INTERNET_UNAVAILABLE_DIALOG_REQUEST_CODE = 113;
    public static final int SMART_WIFI_TURN_OFF_DIALOG_REQUEST_CODE = 114;
    public static final int DEEZER_PLAYLIST_DIALOG_REQUEST_CODE = 115;
    public static final int PROGRESS_SETTING_DIALOG_REQUEST_CODE = 116;
    public static final int MUSIC_LIBRARY_DIALOG_REQUEST_CODE = 119;
    public static final int MUSIC_LIBRARY_TERMINATED_DIALOG_REQUEST_CODE = 50;
    public static final int NAVIGATION_DIALOG_REQUEST_CODE = 118;
    public static final int VOLUME_DIALOG_REQUEST_CODE = 121;
    public static final int TIMEZONE_SELECTION_REQUEST_CODE = 122;
    public static final int TIME_SETTING_REQUEST_CODE = 123;
    public static final int DATE_SETTING_REQUEST_CODE = 124;
    public static final int DATE_FORMAT_SETTING_REQUEST_CODE = 125;
    public static final int DATABASE_FULL_DIALOG_REQUEST_CODE = 126;
    /**
     * Result codes: 200 for OK, 201 for cancel, 202 for skip.
     */
    public static final int CANCEL_RESULT_CODE = 201;
    public static final int OK_RESULT_CODE = 200;
    public final static int SKIP_RESULT_CODE = 202;
    public static final int ENABLE_BLUETOOTH = 127;
    public static final int ADD_PACKAGES_DIALOG_REQUEST_CODE = 130;
    public static final int EXTERNAL_EQUALIZER_DIALOG_REQUEST_CODE = 131;
    public static final int TONE_CONTROL_DIALOG_REQUEST_CODE = 132;
    public static final int BT_PARTY_MODE_SETTING_DIALOG_REQUEST_CODE = 133;
    public static final int REAR_SPEAKER_LEVEL_SETTING_DIALOG_REQUEST_CODE = 134;
    public static final int IP_INFORMATION_DIALOG_REQUEST_CODE = 135;
    public final static int JUKE_TERMINATION_DIALOG_REQUEST_CODE = 136;
    public final static int CP_TERMINATION_DIALOG_REQUEST_CODE = 137;
    public static final int PERMISSION_REQUEST_CODE = 134;

    /**
     * The same array is passed to both the add in onCreate and the remove in onDestroy, so
     * registration and removal cover the same message types.
     */
    private static final RouteMessageType[] LISTEN_MESSAGES = new RouteMessageType[]{
            RouteMessageType.UPDATE_COMPLETE, RouteMessageType.UPDATE_START
    };
    /**
     * Null before the first onAttach, and the referent is cleared in onDetach. Callers therefore
     * test both the field and get() for null.
     */
    public WeakReference<MediaBaseActivity> mActivityReference;
    /**
     * Entries are matched by deviceUuid. This class only removes entries; adding them is left to
     * overrides such as updateSpeakerList.
     */
    protected List<SpeakerInfo2> mSpeakerInfoList = Collections.synchronizedList(new ArrayList<SpeakerInfo2>());
    /**
     * The request that writeToSocket sends. It must be set before writeToSocket is called.
     */
    public MultiroomRequest<?> mCurrentRequest = null;
    protected SharedPreferences mPreferences = null;
    /**
     * Written on the UI thread and read by VolumeRepeatTask on the timer thread as well as on the
     * UI thread.
     */
    private boolean mHasVolumeKeyPressed = false;
    private boolean mHasVolumeUpPressed = false;
    /**
     * Holds one callback per speaker address, so a new request to the same address replaces the
     * earlier entry. Cleared in onDestroy.
     */
    protected Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> mDataCallbackCache = new HashMap<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>>();
    /**
     * Non-null exactly while a key-repeat is running. setVolumePressed uses null to tell the first
     * key-down from later key-downs.
     */
    private java.util.Timer mVolumeTimer = null;
    /**
     * Unlike the listener built in onCreateDialog, this one steps on each ACTION_DOWN and starts
     * no repeat timer.
     */
    protected final DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // When volume is routed to speakers, every key is consumed, back included. Only when
            // playing locally with PlaybackService2 inactive does back reach onBackPressed.
            if (!MediaBaseActivity.isLocalPlaying() || PlaybackService2.isActive()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                    requestVolume(true);
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                    requestVolume(false);
                }
                return true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return onBackPressed();
                } else {
                    return false;
                }
            }
        }
    };
    private AsyncSocketManager.MessageCallback mUpdateInfoListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress inetSocketAddress, final Object dataResponse) {

            // Messages can arrive off the main thread, so the handling is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mActivityReference != null && mActivityReference.get() != null) {
                        // Only a successful UpdateCompleteResponse clears the updating flag, and
                        // only while an activity is attached. Any other response is ignored.
                        if ((dataResponse instanceof UpdateCompleteResponse)) {
                            if (((UpdateCompleteResponse) dataResponse).getUpdateResult()) {
                                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                            }
                        }
                    }
                }
            });
        }
    };

    private void sendVolumeRequest(InetSocketAddress target, boolean isUp) {
        // Builds a fresh request object for each target speaker.
        AsyncSocketManager.getInstance().send(target, (isUp ? new VolumeUpRequest()
                : new VolumeDownRequest()));
    }

    private void setVolumePressed() {
        mHasVolumeKeyPressed = true;
        // Only the first key-down sends a request at once and starts the timer. Later key-downs
        // while the key is held only set the flag, so the repeat rate comes from the timer and not
        // from key auto-repeat.
        if (mVolumeTimer == null) {
            requestVolume(mHasVolumeUpPressed);
            startTimer();
        }
    }

    private void setVolumeUnPressed() {
        mHasVolumeKeyPressed = false;
        // Also called from onDestroy, so no repeat task keeps firing after the fragment is gone.
        stopTimer();
    }

    private void showVolumeDialog() {
        VolumeDialog dialog =
                (VolumeDialog) mActivityReference.get().getSupportFragmentManager()
                        .findFragmentByTag("volume_dialog");
        // A new dialog is shown only when none exists or the retained one is hidden. A dialog
        // found with a null getDialog() is left alone, and no new one is shown.
        if (dialog == null // Checking there is any volume dialog is running
                || (dialog.getDialog() != null && !dialog.getDialog().isShowing())) { // Disappeared but retained
            dialog = VolumeDialog.newInstance();
            dialog.setTargetFragment(this, VOLUME_DIALOG_REQUEST_CODE);
            dialog.show(mActivityReference.get().getSupportFragmentManager(), "volume_dialog");
        }
    }

    private void startTimer() {
        mVolumeTimer = new java.util.Timer();
        // The first repeat comes 500 ms after the press, then one every 500 ms. Holding the key
        // for 1.6 s sends the initial request plus repeats at 0.5, 1.0 and 1.5 s, four requests in
        // all.
        mVolumeTimer.schedule(new VolumeRepeatTask(), 500, 500);
    }

    private void stopTimer() {
        if (mVolumeTimer != null) {
            mVolumeTimer.cancel();
            // Nulled so that the next press counts as a first press and starts a new timer.
            mVolumeTimer = null;
        }
    }

    /**
     * Drops the first entry with the route's UUID (it breaks after one match), then asks the
     * speaker for fresh product info. A null route does nothing.
     */
    protected void addToList(MusicFlowRoute route) {
        if (route != null) {
            UUID uuid = route.getUuid();
            Iterator<SpeakerInfo2> iterator = mSpeakerInfoList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (speakerInfo.deviceUuid.equals(uuid)) {
                    iterator.remove();
                    break;
                }
            }
            fetchProductInfo(uuid, route);
        }
    }

    /**
     * Returns the content view. It may also configure the builder before onCreateDialog calls
     * setView.
     */
    protected abstract View createDialog(AlertDialog.Builder builder);

    protected void fetchAllProductInfo() {
        // One product-info request per known route. Routes that are not MusicFlow are skipped
        // inside fetchProductInfo.
        Map<UUID, MusicFlowRoute> routes = getMediaRouteMap();
        for (Map.Entry<UUID, MusicFlowRoute> routeEntry : routes.entrySet()) {
            fetchProductInfo(routeEntry.getKey(), routeEntry.getValue());
        }
    }

    protected void fetchProductInfo(UUID id, MusicFlowRoute musicFlowRoute) {
        if (musicFlowRoute.isMusicFlow()) {

            InetSocketAddress socketAddress = musicFlowRoute.getSocketAddress();

            ProductInfoCallback callback = new ProductInfoCallback(id, socketAddress);
            // The callback is cached before sending and replaces any earlier callback for this
            // address. The reply reaches updateSpeakerList with the UUID captured here.
            mDataCallbackCache.put(socketAddress, callback);

            AsyncSocketManager.getInstance().sendWithCallback(socketAddress, new ProductInfoRequest(true, MediaBaseActivity.getDeviceUniqueId()), callback);
        }
    }

    /**
     * Returns 0 when there is no service, the current route is not MusicFlow, or no route in the
     * device map has the same Bluetooth address. If the map's entry has a different group id, that
     * value is broadcast and returned. For example, the current route says 3 and the map says 5: 5
     * is broadcast and returned.
     */
    protected int getGroupId() {
        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        if (service != null) {
            MusicFlowRoute selectedRoute = service.getCurrentRoute();
            if (selectedRoute.isMusicFlow()) {
                int groupId = selectedRoute.getGroupId();
                Map<UUID, MusicFlowRoute> devices = getMediaRouteMap();
                for (MusicFlowRoute route : devices.values()) {
                    // Matched by Bluetooth address, not by UUID.
                    if (selectedRoute.getBtAddress().equals(route.getBtAddress())) {
                        if (groupId != route.getGroupId()) {
                            sendBroadcastActionGroupId(route.getAddress(), route.getGroupId());
                            return route.getGroupId();
                        }
                        return groupId;
                    }
                }
            }
        }
        return 0;
    }

    protected Map<UUID, MusicFlowRoute> getMediaRouteMap() {
        return MediaRouteService.getDevices();
    }

    protected InetAddress getSelectedRouteAddress() {
        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        // Returns null when there is no service or the current route is not MusicFlow.
        if (service != null) {
            MusicFlowRoute selectedRoute = service.getCurrentRoute();
            if (selectedRoute.isMusicFlow()) {
                return selectedRoute.getAddress();
            }
        }
        return null;
    }

    protected InetSocketAddress getSelectedRouteSocketAddress() {
        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        // Same null cases as getSelectedRouteAddress, but returns the socket address used for
        // sending.
        if (service != null) {
            MusicFlowRoute selectedRoute = service.getCurrentRoute();
            if (selectedRoute.isMusicFlow()) {
                return selectedRoute.getSocketAddress();
            }
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MediaBaseActivity; any other host throws
        // ClassCastException.
        mActivityReference = new WeakReference<MediaBaseActivity>((MediaBaseActivity) activity);
    }

    /**
     * The default returns false, so back is not consumed. Subclasses override this to handle back
     * themselves.
     */
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getActivity().getSharedPreferences(
                "shared_prefs", Context.MODE_PRIVATE);
        AsyncSocketManager.getInstance().addMessageCallbacks(LISTEN_MESSAGES, mUpdateInfoListener);

    }

    /**
     * Final, so subclasses shape the dialog only through createDialog and setCanceledTouch.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity act = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AlertDialog_Multiroom);
        View mainDialog = createDialog(builder);
        builder.setView(mainDialog);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                final int action = event.getAction();
                if (!MediaBaseActivity.isLocalPlaying()
                        || PlaybackService2.isActive()) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (action == KeyEvent.ACTION_DOWN) {
                                // The direction is stored before setVolumePressed, because both
                                // the first request and the timer read it.
                                mHasVolumeUpPressed = true;
                                setVolumePressed();
                                return true;
                            } else if (action == KeyEvent.ACTION_UP) {
                                setVolumeUnPressed();
                            }


                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:

                            if (action == KeyEvent.ACTION_DOWN) {
                                mHasVolumeUpPressed = false;
                                setVolumePressed();
                                return true;
                            } else if (action == KeyEvent.ACTION_UP) {
                                setVolumeUnPressed();
                            }


                            break;
                        default:
                            break;
                    }
                }

                // Unlike mKeyListener, back is handled here whatever the playback state is.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return onBackPressed();
                } else {
                    return false;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // A hook; by default it lets a touch outside the dialog cancel it.
        setCanceledTouch(alertDialog);
        return alertDialog;
    }

    @Override
    public void onDestroy() {
        setVolumeUnPressed();
        mDataCallbackCache.clear();
        AsyncSocketManager.getInstance().removeMessageCallbacks(LISTEN_MESSAGES, mUpdateInfoListener);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the referent is cleared; the reference object stays, so the checks that call get()
        // still work.
        mActivityReference.clear();
    }

    /**
     * Broadcast limited to this app's package. With an empty device map the intent is sent without
     * the UUID list extra.
     */
    protected void refreshRouteMap() {
        Context context = getActivity();
        Intent refreshIntent = new Intent("com.lge.media.musicflow.refresh_devices");
        refreshIntent.setPackage(context.getPackageName());
        if (!getMediaRouteMap().isEmpty()) {
            ArrayList<String> refreshList = new ArrayList<String>(getMediaRouteMap().size());
            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                refreshList.add(route.getUuid().toString());
            }
            refreshIntent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", refreshList);
        }

        context.sendBroadcast(refreshIntent);
    }

    /**
     * Empty hook for subclasses; removeFromList calls it.
     */
    protected void refreshView() {
    }  //NOSONAR

    protected void registerSocketMessageListener(final RouteMessageType type, final AsyncSocketManager.MessageCallback listener) {
        AsyncSocketManager.getInstance().addMessageCallback(type, listener);
    }

    protected void registerSocketMessagesListener(final RouteMessageType[] types, final AsyncSocketManager.MessageCallback listener) {
        AsyncSocketManager.getInstance().addMessageCallbacks(types, listener);
    }

    protected void removeFromList(MusicFlowRoute route) {
        // Unlike addToList, this removes every entry matching the UUID. refreshView runs even when
        // the route is null.
        if (route != null) {
            Iterator<SpeakerInfo2> iterator = mSpeakerInfoList.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speakerInfo = iterator.next();
                if (speakerInfo.deviceUuid.equals(route.getUuid())) {
                    iterator.remove();
                }
            }
        }

        refreshView();
    }

    protected void requestVolume(boolean isVolumeUp) {
        // The volume dialog is shown before any request is sent.
        showVolumeDialog();

        // getGroupId is called even when PlaybackService2's group id replaces its result, so its
        // broadcast still takes place.
        int groupId = getGroupId();
        if (PlaybackService2.isActive()) {
            groupId = PlaybackService2.getGroupId();
        }
        // Group 0 sends only to the selected speaker. Otherwise each route with that group id gets
        // its own request; a group 7 with three members gets three requests.
        if (groupId == 0) {
            sendVolumeRequest(getSelectedRouteSocketAddress(), isVolumeUp);
        } else {
            Map<UUID, MusicFlowRoute> devices = getMediaRouteMap();
            for (MusicFlowRoute route : devices.values()) {
                if (groupId == route.getGroupId()) {
                    sendVolumeRequest(route.getSocketAddress(), isVolumeUp);
                }
            }
        }
    }

    public void scanSpeakers() {
        // Posted to the main looper, so this may be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MediaRouteService service = MediaBaseActivity.getMediaRouteService();

                if (service != null) {
                    service.refreshDiscovery();
                }
            }
        });
    }

    public void sendBroadcastActionGroupId(InetAddress addr, int groupId) {
        InetAddress address = addr;
        // Nothing is sent while detached or when no route has this IP address. Only the first
        // matching route is broadcast, with its UUID and the given group id.
        if (mActivityReference != null && mActivityReference.get() != null) {
            if (!getMediaRouteMap().isEmpty()) {
                Set<Map.Entry<UUID, MusicFlowRoute>> musicFlowRouteSet = getMediaRouteMap().entrySet();
                for (Map.Entry<UUID, MusicFlowRoute> musicFlowRouteEntry : musicFlowRouteSet) {
                    if (address.equals(musicFlowRouteEntry.getValue().getAddress())) {
                        MusicFlowRoute musicFlowRoute = musicFlowRouteEntry.getValue();
                        Context context = mActivityReference.get().getApplicationContext();
                        Intent intent = new Intent("com.lge.media.musicflow.update_group_id");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("com.lge.media.musicflow.route_id", musicFlowRoute.getUuid().toString());
                        intent.putExtra("com.lge.media.musicflow.group_id", groupId);
                        context.sendBroadcast(intent);
                        break;
                    }
                }
            }
        }
    }

    protected void setCanceledTouch(Dialog dialog) {
        // Overridable; the default lets a touch outside the dialog cancel it.
        dialog.setCanceledOnTouchOutside(true);
    }

    protected void unregisterSocketMessageListener(final RouteMessageType type, final AsyncSocketManager.MessageCallback listener) {
        AsyncSocketManager.getInstance().removeMessageCallback(type, listener);
    }

    protected void unregisterSocketMessagesListener(final RouteMessageType[] types, final AsyncSocketManager.MessageCallback listener) {
        AsyncSocketManager.getInstance().removeMessageCallbacks(types, listener);
    }

    /**
     * Empty hook that receives each response to a writeToSocket request, together with the address
     * it was sent to.
     */
    public void updateData(MultiroomResponse<?> dataResponse, InetSocketAddress sourceAddr) {
    }

    /**
     * Empty hook that receives each product-info reply, with the route UUID and address captured
     * when the request was sent.
     */
    protected void updateSpeakerList(UUID id, InetSocketAddress sourceAddr,
                                     ProductInfoResponse response) {
    }

    public void writeToSocket(final InetSocketAddress socketAddress) {
        // Captures the address so that updateData knows which speaker replied.
        AsyncSocketManager.ResponseCallback<MultiroomResponse<?>> responseCallback =
                new AsyncSocketManager.ResponseCallback<MultiroomResponse<?>>() {
                    @Override
                    public void onMessageReceived(MultiroomResponse<?> dataResponse) {
                        updateData(dataResponse, socketAddress);
                    }
                };
        // Replaces any cached callback for this address before sending mCurrentRequest.
        mDataCallbackCache.put(socketAddress, responseCallback);
        AsyncSocketManager.getInstance().sendWithCallback(socketAddress, mCurrentRequest, responseCallback);

    }

    /**
     * Repeats the volume request while a volume key is held down.
     */
    class VolumeRepeatTask extends TimerTask {
        @Override
        public void run() {
            // Checked on the timer thread, then again on the UI thread, because the key may be
            // released or the activity detached before the posted runnable runs.
            if (mHasVolumeKeyPressed && mActivityReference != null
                    && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mHasVolumeKeyPressed && mActivityReference != null
                                && mActivityReference.get() != null) {
                            requestVolume(mHasVolumeUpPressed);
                        }
                    }
                });

            }

        }
    }

    /**
     * Carries the UUID and address from send time, so each reply can be tied to its route.
     */
    private class ProductInfoCallback
            implements AsyncSocketManager.ResponseCallback<ProductInfoResponse> {

        private UUID uuid;

        private InetSocketAddress address;

        ProductInfoCallback(final UUID uuid, final InetSocketAddress address) {
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public void onMessageReceived(ProductInfoResponse response) {
            // Passes the reply on to onProductInfoReceived, which forwards it to
            // updateSpeakerList.
            onProductInfoReceived(response);
        }

        public void onProductInfoReceived(ProductInfoResponse response) {
            updateSpeakerList(uuid, address, response);
        }
    }
}
