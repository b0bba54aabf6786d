/*
 * Base fragment for screens that show or use speaker routes, built on the route map held by
 * MediaRouteService. On create it registers mUpdateInfoListener with AsyncSocketManager. Speaker
 * notifications are replayed on the main thread onto the matching MusicFlowRoute objects, or
 * turned into toasts and local broadcasts. Product-info, version and Bluetooth-connection requests
 * go out over the socket manager, and their callbacks are kept in per-address maps until
 * onDestroy. App and speaker update checks run on a static background thread that reports to
 * whichever fragment's handler onStart last put in the static mHandlerCache; update dialogs show
 * at once or wait in DialogQueue. Launching an app over Bluetooth chains an adapter-enable
 * request, an A2DP check, a socket handshake with the speaker and the A2DP connect.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteDiscoveryFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.util.BluetoothA2dpUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.image.ImageCacheManager;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.permission.PermissionRequestDialog;
import com.lge.media.musicflow.permission.PermissionSettingDialog;
import com.lge.media.musicflow.playback.PlaybackFragment;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.playlists.userplaylists.AddToPlaylistFragment;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.BluetoothConnectionRequest;
import com.lge.media.musicflow.route.model.BluetoothConnectionResponse;
import com.lge.media.musicflow.route.model.C4AGroupCancelResponse;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.FunctionSetRequest;
import com.lge.media.musicflow.route.model.InitializeResponse;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.MuteChangeResponse;
import com.lge.media.musicflow.route.model.NetworkStatusResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SpeakerChannelChangeResponse;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.VolumeChangeResponse;
import com.lge.media.musicflow.settings.advanced.MeshNetworkScanFragment;
import com.lge.media.musicflow.settings.advanced.MeshNetworkStartFragment;
import com.lge.media.musicflow.settings.updates.appupdate.AppUpdateDialog;
import com.lge.media.musicflow.settings.updates.dialog.SpeakerUpdateDialog;
import com.lge.media.musicflow.settings.updates.dialog.SpeakerUpdateDialog2;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment;
import com.lge.media.musicflow.settings.updates.items.UpdateVersion;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.setup.AddProductActivity;
import com.lge.media.musicflow.setup.AgreementActivity;
import com.lge.media.musicflow.setup.SetupWelcomeActivity;
import com.lge.media.musicflow.setup.ezsetup.BaseSetupActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.setup.googlecast.SetupGoogleCastActivity;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;
import com.lge.media.musicflow.setup.update.NeedUpdateFragment;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.volume.VolumeDialog;
import com.lge.media.musicflow.widget.BluetoothEnableDialog;
import com.lge.media.musicflow.widget.DialogQueue;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route discovery comes from the parent fragment, using the selector set in the constructor and
 * the discovery flag from onPrepareCallbackFlags. Subclasses plug in through protected hooks such
 * as updateSpeakerList and getRegion, and through the listener-registration wrappers.
 */
public class SpeakerRouteFragment extends MediaRouteDiscoveryFragment {
    public static final String ACTION_SYNC_DEVICES = "com.lge.media.musicflow.sync_devices";
    public static final String ACTION_REFRESH_DEVICES = "com.lge.media.musicflow.refresh_devices";
    public static final String ACTION_START_UPNP_SERVICE = "com.lge.media.musicflow.start_upnp_service";
    public static final String ACTION_UPDATE_TIMELINE = "action_update_timeline";
    public static final String ACTION_UPDATE_USER_PLAYLISTS = "action_update_user_playlists";
    public static final String ACTION_UPDATE_FAVORITES = "action_update_favorites";
    public static final String ACTION_UPDATE_MOST_PLAYED = "action_update_most_played";
    /**
     * Within this class, ACTION_UPDATE_VERSION and ACTION_UPDATE_GROUP_ID are the two actions sent
     * with Context.sendBroadcast, limited to the app's own package and carrying EXTRAS_ROUTE_ID as
     * the route UUID string. ACTION_REFRESH_QUEUE and ACTION_UPDATE_USER_PLAYLISTS go out through
     * LocalBroadcastManager.
     */
    public static final String ACTION_UPDATE_VERSION = "com.lge.media.musicflow.update_version";
    public static final String ACTION_UPDATE_GROUP_ID = "com.lge.media.musicflow.update_group_id";
    public static final String ACTION_UPDATE_VOLUME = "com.lge.media.musicflow.update_volume";
    public static final String ACTION_REFRESH_QUEUE = "now_playing_list";
    public static final String EXTRAS_UUID_LIST = "com.lge.media.musicflow.uuid_list";
    public static final String EXTRAS_ROUTE_ID = "com.lge.media.musicflow.route_id";
    public static final String EXTRAS_BE_VERSION = "com.lge.media.musicflow.be_version";
    public static final String EXTRAS_GROUP_ID = "com.lge.media.musicflow.group_id";
    public static final String EXTRAS_ROUTE_VOLUME = "com.lge.media.musicflow.volume";
    public static final String EXTRAS_ROUTE_INFO = "com.lge.media.musicflow.routeinfo";
    public static final String MUSICLIBRARY_GUIDE_POPUP_SHOWN_KEY = "musiclibrary_guide_popup_shown_key";
    /**
     * The three MUSICLIBRARY_TERMINATED values are joined into one calendar cutoff in
     * needToShowMusicLibraryTerminatedGuideDialog. The month is stored one-based and is shifted
     * down by one there.
     */
    public static final int MUSICLIBRARY_TERMINATED_YEAR = 2017;
    public static final int MUSICLIBRARY_TERMINATED_MONTH = 1;
    public static final int MUSICLIBRARY_TERMINATIED_DAY = 5;
    private static final String TAG = "l";
    /**
     * These are the `what` codes handled by mVersionCheckHandler. Each sender checks hasMessages
     * first, so at most one of each code is pending on the shared handler at a time.
     */
    private static final int SPEAKER_VERSION_CHECK_MESSAGE = 2;
    private static final int VERSION_CHECK_MESSAGE = 1;
    /**
     * This is the only key used in mHandlerCache. onStart overwrites it, so version-check results
     * reach the handler of the fragment that started most recently.
     */
    private static final String KEY_HANDLER = "key_handler";
    /**
     * mUpdateInfoListener is registered for these notification types in onCreate and removed for
     * the same array in onDestroy. The listener then picks its branch by the runtime class of each
     * message, not by this list.
     */
    private static final RouteMessageType[] LISTEN_MESSAGES = {
            RouteMessageType.UPDATE_COMPLETE,
            RouteMessageType.FACTORY_SET,
            RouteMessageType.VOLUME_CHANGE,
            RouteMessageType.MUTE_CHANGE,
            RouteMessageType.NET_STATUS_NOTI,
            RouteMessageType.SPK_CH_NOTI,
            RouteMessageType.FUNC_INFO,
            RouteMessageType.C4A_GROUP_CANCEL_NOTI,
    };
    /**
     * Passed to Status.startResolutionForResult with the activity. The result therefore goes to
     * the host activity, and it is not one of the cases in this fragment's onActivityResult
     * switch.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 999;
    /**
     * The map is static and shared by every instance. onStart clears it and stores only the
     * current fragment's handler. Every reader checks for null and for a missing KEY_HANDLER
     * before using the entry.
     */
    public static Map<String, Handler> mHandlerCache = new ConcurrentHashMap<>();
    /**
     * The delay, in milliseconds, before SPEAKER_VERSION_CHECK_MESSAGE is delivered, both after an
     * app version check and after a newly added speaker is reported.
     */
    public static final int DELAY_TIME = 2000;
    /**
     * The field is static and is reassigned from the "shared_prefs" file in every onCreate.
     * addProduct, onStart, processSpeakerUpdate and the developer-mode check all read it, so an
     * instance must have passed onCreate before any of them runs.
     */
    protected static SharedPreferences mPreferences;
    /**
     * Holds the most recent guide dialog created by showUpdateAlertDialog(). It is kept static so
     * that showUpdateAlertDialog(true), running on any instance, can find and dismiss a dialog
     * that is still showing before it shows a new one.
     */
    public static SpeakerUpdateDialog mSpeakerUpdateGuideDialog;
    /**
     * The field is non-null while a checkVersion thread runs, which keeps checkVersion and
     * processSpeakerUpdate from starting overlapping checks. onStop interrupts and clears it under
     * the class lock, and the thread clears it itself when it ends.
     */
    public static Thread checkVersionThread;
    /**
     * Set in onAttach and cleared in onDetach. Methods that call get() without a null check assume
     * the fragment is still attached.
     */
    protected WeakReference<MediaBaseActivity> mActivityReference;
    /**
     * Built only once in setGoogleApiClient, together with locationSettingsRequest.
     * checkLocationSetting needs both, so it must run after that setup.
     */
    protected GoogleApiClient googleApiClient;
    protected LocationSettingsRequest locationSettingsRequest;
    /**
     * A single Toast built on the application context in onCreate. The toastMessage overloads swap
     * its text and duration, so a new message replaces the one on screen instead of stacking, and
     * onDestroy cancels it.
     */
    private Toast mToast;
    /**
     * At most one is registered at a time. requestBluetoothConnection unregisters any earlier
     * listener before it registers a new one. Whichever runs first, the Bluetooth response handler
     * or this listener's own handleMessage, unregisters it and clears the field.
     */
    private AsyncSocketManager.AbstractMessageCallback mParsingErrorListener;
    /**
     * Becomes true when the Bluetooth settings screen is opened. While it is true, onStart reruns
     * launchPackageWithBluetooth with runningPackageName, and the A2DP callback neither starts a
     * new connection nor shows the already-connected dialog. That callback resets it to false at
     * its end.
     */
    private boolean wasSettingActivityLaunched;
    /**
     * The last package given to launchPackageWithBluetooth. onStart uses it to resume the launch
     * after the user returns from Bluetooth settings.
     */
    private String runningPackageName;
    /** Waits for Bluetooth to turn on after the enable request; dropped when the user declines. */
    private BroadcastReceiver bluetoothOnReceiver;
    /**
     * Its value decides the flag sent in each ProductInfoRequest: false sends true, and true sends
     * false. When it is true, processSpeakerUpdate returns without doing anything.
     */
    private boolean mProductInfoOption = false;
    /**
     * Counts outstanding show requests for the toolbar progress wheel. setProgressBarVisibility
     * hides the wheel only when this count falls back to zero.
     */
    protected int mProgressBarRequested = 0;
    /**
     * Set by connectToBluetoothDevice before the profile proxy connects. The A2DP state receiver
     * uses it to ignore state changes from any other device.
     */
    private String mBluetoothA2dpAddress = "";
    /**
     * Holds one SystemVersionResponse callback per speaker socket address, so a second request to
     * the same address replaces the first entry. onDestroy clears the map.
     */
    protected Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<SystemVersionResponse>>
            mVersionInfoDataCallbackCache = new HashMap<>();
    /**
     * Holds product-info and Bluetooth-connection callbacks in one map keyed by socket address. A
     * Bluetooth request to a speaker therefore replaces any product-info callback stored for that
     * address, and the other way round.
     */
    protected Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>>
            mDataCallbackCache = new HashMap<>();
    /**
     * Messages arrive on the socket manager's delivery thread. Each one is reposted to the main
     * looper and dropped if the host activity is gone by the time it runs.
     */
    private AsyncSocketManager.MessageCallback mUpdateInfoListener = new AsyncSocketManager.MessageCallback() {

        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {

            // Posting to the main looper makes the route changes, toasts and sliding-pane calls
            // below run on the UI thread, whatever thread delivered the socket message.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if(null != mActivityReference && null != mActivityReference.get()) {
                        if (message instanceof UpdateCompleteResponse) {
                            UpdateCompleteResponse response = (UpdateCompleteResponse) message;
                            // Only a successful result clears the global updating flag. A failed
                            // update leaves it set, so showAppUpdateGuideDialog and
                            // showUpdateAlertDialog keep holding back their dialogs.
                            if (response.getUpdateResult()) UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                        } else if (message instanceof InitializeResponse) {
                            InitializeResponse response = (InitializeResponse) message;
                            // Only acted on when the result is OK and the sender's full socket
                            // address equals the selected speaker's. An initialize reply from any
                            // other speaker is ignored.
                            if (response.isResultOk() &&
                                    address.equals(getSelectedRouteSocketAddress())) {
                                MediaRouteService.onSpeakerInitialized();
                                // Passes an empty list to the play service with false. The local
                                // broadcast that follows then asks the now-playing views to
                                // reload.
                                MediaBaseActivity.getMediaPlayService().enqueue(new LinkedList<AudioItem>(), false);
                                mActivityReference.get().hideSlidingUpPane();
                                sendLocalBroadcast(ACTION_REFRESH_QUEUE);
                            }
                        } else if (message instanceof VolumeChangeResponse) {
                            VolumeChangeResponse response = (VolumeChangeResponse) message;
                            // Routes are matched on IP address only, so the port is ignored. The
                            // first match gets the new volume, and a message from an unknown
                            // address changes nothing. The mute, channel and function branches
                            // below follow the same pattern.
                            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                                if (address.getAddress().equals(route.getAddress())) {
                                    route.setVolume(response.getVolume());
                                    break;
                                }
                            }
                        } else if (message instanceof MuteChangeResponse) {
                            MuteChangeResponse response = (MuteChangeResponse) message;
                            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                                if (address.getAddress().equals(route.getAddress())) {
                                    route.setMute(response.getMute());
                                    break;
                                }
                            }
                        } else if (message instanceof NetworkStatusResponse) {
                            NetworkStatusResponse response = (NetworkStatusResponse) message;
                            // getSelectedRouteGroupId may also broadcast ACTION_UPDATE_GROUP_ID if
                            // the selected route's group id differs from the one in the route map.
                            int currentRouteGroupId = getSelectedRouteGroupId();
                            if (getActivity() != null &&
                                    response.getStatus() == 5 && currentRouteGroupId != 0) {
                                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                                    if (address.getAddress().equals(route.getAddress()) &&
                                            currentRouteGroupId == route.getGroupId()) {
                                        toastMessage(R.string.network_status);
                                        break;
                                    }
                                }
                            }
                        } else if (message instanceof SpeakerChannelChangeResponse) {
                            SpeakerChannelChangeResponse response = (SpeakerChannelChangeResponse) message;
                            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                                if (address.getAddress().equals(route.getAddress())) {
                                    route.setChannel(response.getChannel());
                                    break;
                                }
                            }
                        } else if (message instanceof FunctionInfoResponse) {
                            FunctionInfoResponse response = (FunctionInfoResponse) message;
                            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                                if (address.getAddress().equals(route.getAddress())) {
                                    route.setFunction(response.getFunction());
                                    break;
                                }
                            }
                        } else if (message instanceof C4AGroupCancelResponse) {
                            // The sender's address is not used here. The toast depends only on the
                            // currently selected route being a MusicFlow route of model type 5.
                            MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
                            if (getActivity() != null && route.isMusicFlow() &&
                                    route.getModelType() == 5) {
                                toastMessage(R.string.group_destroy_for_google_cast);
                            }
                        }
                    }
                }
            });
        }
    };
    protected View mEmptyView;
    protected TextView mEmptyTextView;
    protected View mPermissionView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. The
     * checkVersion thread and the delayed speaker check are delivered there through mHandlerCache.
     */
    private final Handler mVersionCheckHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VERSION_CHECK_MESSAGE:
                    // The terminate-app dialog and the app-update guide are checked one after the
                    // other, so both can appear for the same result. Both read static state that
                    // UpdateVersionCheckAPI filled in on the checkVersion thread.
                    if (UpdateVersionCheckAPI.needToUpdateTerminateApplication()) {
                        showTerminateAppDialog(UpdateVersionCheckAPI.terminateVersion);
                    }
                    if (UpdateVersionCheckAPI.needToUpdateApplication()) {
                        showAppUpdateGuideDialog();
                    }
                    // The speaker check is scheduled on the shared cache handler, which may belong
                    // to a different fragment than this one. The hasMessages test keeps a second
                    // delayed check from being queued.
                    if(UpdateVersionCheckAPI.needToUpdateSpeakers() &&
                            mHandlerCache != null &&
                            mHandlerCache.get(KEY_HANDLER) != null  &&
                            !mHandlerCache.get(KEY_HANDLER).hasMessages(SPEAKER_VERSION_CHECK_MESSAGE)) {
                        mHandlerCache.get(KEY_HANDLER).sendEmptyMessageDelayed(SPEAKER_VERSION_CHECK_MESSAGE, DELAY_TIME);
                    }
                    break;

                case SPEAKER_VERSION_CHECK_MESSAGE:
                    // Speaker versions are checked again after the delay. The false argument sends
                    // the dialog through the queue-aware path in showUpdateAlertDialog.
                    if(UpdateVersionCheckAPI.needToUpdateSpeakers()) showUpdateAlertDialog(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The selector is taken from MediaRouteService's static state while the fragment is being
     * constructed, so it must be available before any subclass is created.
     */
    public SpeakerRouteFragment() {
        super();
        setRouteSelector(getMediaRouteSelector());
    }


    /**
     * Selects the first route in the map whose Bluetooth address matches and which is not the
     * current route. resolveMaster is applied first, so a detected group member selects its
     * group's master. Nothing happens when no route service is available or no route matches.
     */
    public static void detectedNearSpeaker(String address) {
        Log.d(TAG, "detectedNearSpeaker: " + address);
        MediaRouteService mediaRouteService = MediaBaseActivity.getMediaRouteService();
        if(null != mediaRouteService) {
            MusicFlowRoute currentRoute = mediaRouteService.getCurrentRoute();
            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                if (!route.getRouteId().equals(currentRoute.getRouteId()) && route.getBtAddress().equals(address)) {
                    mediaRouteService.selectRouteAndSession(route.resolveMaster(getMediaRouteMap()).getRouteInfo());
                    return;
                }
            }
        }
    }

    /**
     * Returns the service's device map itself, not a copy, so every lookup here reads the live set
     * of discovered routes.
     */
    protected static Map<UUID, MusicFlowRoute> getMediaRouteMap() {
        return MediaRouteService.getDevices();
    }

    protected static MediaRouteSelector getMediaRouteSelector() {
        return MediaRouteService.getRouteSelector();
    }

    /**
     * Returns true for the first enabled route whose model type is non-zero. hasSpeakersWithBridge
     * below drops the model-type test and accepts any enabled route.
     */
    public static boolean hasSpeakers() {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            boolean connected = route.isEnabled();
            int type = route.getModelType();

            if (connected && type != 0) return true;
        }

        return false;
    }

    public static boolean hasSpeakersWithBridge() {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            boolean connected = route.isEnabled();

            if (connected) return true;
        }

        return false;
    }

    /**
     * A route counts only if it is a MusicFlow route, is enabled, is not a transmitter and has the
     * INDIVIDUAL, MASTER or SURROUND_MASTER role. Any other role is skipped.
     */
    public static boolean hasSpeakersWithoutTX() {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            if (route.isMusicFlow() && route.isEnabled() && !route.isTransmitter()) {
                switch (route.getRole()) {
                    case INDIVIDUAL:
                    case MASTER:
                    case SURROUND_MASTER:
                        return true;
                    default:
                        break;
                }
            }
        }

        return false;
    }

    /**
     * Compares the UUID's string form without regard to case and skips routes that have no UUID. A
     * null argument makes every comparison false, so the method then returns null.
     */
    protected static MusicFlowRoute findMediaRoute(String uuidStr) {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            UUID uuid = route.getUuid();
            if (uuid != null && uuid.toString().equalsIgnoreCase(uuidStr)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Compares UUID objects with equals. The result is null when no route matches or when the
     * argument is null.
     */
    protected static MusicFlowRoute findMediaRoute(UUID uuid) {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            UUID routeUuid = route.getUuid();
            if (routeUuid != null && routeUuid.equals(uuid)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Both callbacks are empty. checkLocationSetting acts only on the settings result, not on the
     * client's connection state.
     */
    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks() {
        return new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnected(Bundle bundle) {
            }
        };
    }

    private GoogleApiClient.OnConnectionFailedListener getConnectionFailListener() {
        return new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
            }
        };
    }

    /**
     * Collects every enabled route with a non-zero model type, paired with a flag that is true
     * when its network type is 0, and returns the first after sorting. Example: A (type 0, address
     * a), B (type 1) and C (type 0, address c) sort as A and C by DeviceUtils.compareAddresses,
     * then B. The result is null when no route qualifies.
     */
    protected static InetAddress getDatabaseRouteAddress() {
        List<Pair<InetAddress, Boolean>> pairs = new ArrayList<>();
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            boolean connected = route.isEnabled();
            int type = route.getModelType();
            if (connected && type != 0) {
                pairs.add(new Pair<>(route.getAddress(),
                        route.getNetworkType() == 0));
            }
        }

        // Routes whose connection type is 0 come first, the rest are ordered by address.
        Collections.sort(pairs, new Comparator<Pair<InetAddress, Boolean>>() {
            @Override
            public int compare(Pair<InetAddress, Boolean> entry1, Pair<InetAddress, Boolean> entry2) {
                // The == test on Boolean objects works because autoboxing uses Boolean.valueOf,
                // which returns the shared TRUE and FALSE instances for every pair built above.
                if (entry1.second == entry2.second) {
                    return DeviceUtils.compareAddresses(entry1.first, entry2.first);
                } else {
                    return entry1.second ? -1 : 1;
                }
            }
        });
        if (!pairs.isEmpty()) {
            return pairs.get(0).first;
        }
        return null;
    }

    /**
     * True when the attached activity is one of the listed setup or agreement activities. Update
     * dialogs are queued instead of shown there, and processSpeakerUpdate is skipped. A cleared
     * reference yields null, which fails every instanceof, so the result is false.
     */
    private boolean isSetupWizardReferences() {

        MediaBaseActivity activity = mActivityReference.get();
        boolean isAvailable = false;
        if (activity instanceof AddProductActivity || activity instanceof SetupWelcomeActivity ||
                activity instanceof SoundBarActivity   ||
                activity instanceof SetupGoogleCastActivity || activity instanceof SetupUpdateCheckActivity ||
                activity instanceof BaseSetupActivity || activity instanceof AgreementActivity ) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Setup type 1001 is used when the phone has Bluetooth LE, the ".ezsetup.activated" preference
     * is on (the default) and the adapter is on. If the adapter is off, the enable dialog goes on
     * to 1001 when Bluetooth comes on and falls back to 1000 when enabling fails. Without LE, or
     * with the preference off, type 1000 is used directly.
     */
    protected void addProduct() {
        final MediaBaseActivity activity = mActivityReference.get();

        if (activity != null) {
            int type;
            if (DeviceUtils.hasBluetoothLe(activity.getApplicationContext()) &&
                    mPreferences.getBoolean(".ezsetup.activated", true)) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    new BluetoothEnableDialog(activity,
                            R.string.new_setup_bluetooth_request_title,
                            R.string.new_setup_bluetooth_request_message) {
                        @Override
                        protected void onBluetoothOn() {
                            startPrepareSetupActivity(activity, 1001);
                        }

                        @Override
                        protected void onEnableFailed() {
                            startPrepareSetupActivity(activity, 1000);
                        }
                    }.showDialog();
                    return;
                }
                type = 1001;
            } else {
                type = 1000;
            }
            startPrepareSetupActivity(activity, type);
        }
    }

    /**
     * The playlist picker gets this fragment as its target with request code 120. Case 120 in
     * onActivityResult then refreshes the loaders and broadcasts the playlist change.
     */
    public void addToUserPlaylistDialog(AudioItem item) {
        FragmentManager fm = getFragmentManager();
        AddToPlaylistFragment dialog = AddToPlaylistFragment.newInstanceForTrack(item);
        dialog.setTargetFragment(this, 120);
        dialog.show(fm,"");
    }

    /**
     * The settings check runs asynchronously with the client and request built in
     * setGoogleApiClient. Only RESOLUTION_REQUIRED leads to action, and every other status code is
     * ignored.
     */
    protected void checkLocationSetting() {
        PendingResult<LocationSettingsResult>
                result = LocationServices.SettingsApi.checkLocationSettings(
                googleApiClient, locationSettingsRequest);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The user can fix the location settings through the system dialog.
                        try {
                            status.startResolutionForResult(getActivity(), REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns true when the current track's service blocks playback. Subtype 3 asks
     * RhapsodyPlayer.checkAccountExpired. Subtype 6 shows the subscription popup and returns true
     * for a non-premium user. With no current track, or any other subtype, it returns false.
     */
    protected boolean checkServiceAccountExpired() {
        AudioItem item = PlaybackService2.getCurrentTrack();
        if (item != null) {
            int mediaSubType = item.getMediaSubType();
            if (mediaSubType == 3) {
                return RhapsodyPlayer.checkAccountExpired(getActivity());
            } else if (mediaSubType == 6) {
                if (!JukeAccountManager.getInstance().isPremiumUser()) {
                    JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the target device is already connected, the connected callback runs at once. Otherwise
     * every other connected A2DP device is disconnected first. The state receiver is registered
     * before connect is called so that the resulting change cannot be missed.
     */
    protected void connectToBluetoothA2dpDevice(Context context,
            final BluetoothA2dp a2dp,
            BluetoothDevice device, BluetoothConnectCallback callback) {
        final List<BluetoothDevice> devices = a2dp.getConnectedDevices();
        if (devices.contains(device)) {
            callback.onBluetoothConnected();
        } else {
            if (!devices.isEmpty()) {
                for (BluetoothDevice connectedDevice : devices) {
                    BluetoothA2dpUtils.disconnect(a2dp, connectedDevice);
                }
            }

            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                            // Filters on mBluetoothA2dpAddress rather than on the device
                            // parameter. Connecting or disconnecting states fall to the default
                            // case, and the receiver stays registered until the device reaches
                            // CONNECTED or DISCONNECTED. Each of those unregisters it and calls
                            // exactly one callback method.
                            if (device != null && mBluetoothA2dpAddress.equals(device.getAddress())) {
                                int state = extras.getInt(BluetoothProfile.EXTRA_STATE);
                                switch (state) {
                                    case BluetoothProfile.STATE_DISCONNECTED:
                                        context.unregisterReceiver(this);
                                        callback.onBluetoothConnectFailed();
                                        break;
                                    case BluetoothProfile.STATE_CONNECTED:
                                        context.unregisterReceiver(this);
                                        callback.onBluetoothConnected();
                                        break;
                                    default:
                                }
                            }
                        }
                    }
                }
            }, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
            BluetoothA2dpUtils.connect(a2dp, device);
        }
    }

    /**
     * The target address is stored before the profile proxy is requested, because the A2DP
     * receiver set up in connectToBluetoothA2dpDevice compares against it.
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    protected void connectToBluetoothDevice(Context context,
                                            String btAddress, BluetoothConnectCallback callback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(btAddress);

        mBluetoothA2dpAddress = btAddress;
        adapter.getProfileProxy(context, new WeakReference<>(new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                    connectToBluetoothA2dpDevice(context, a2dp, device, callback);
                }

                // The proxy is closed as soon as the disconnect and connect calls have been made.
                // The outcome then arrives only through the state-change receiver registered
                // above.
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }).get(), BluetoothProfile.A2DP);
    }

    /**
     * Sends one product-info request per route in the map. fetchProductInfo(UUID, MusicFlowRoute)
     * skips routes that are not MusicFlow routes.
     */
    protected void fetchAllProductInfo() {
        Map<UUID, MusicFlowRoute> routes = getMediaRouteMap();
        for (Map.Entry<UUID, MusicFlowRoute> entry : routes.entrySet()) {
            fetchProductInfo(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Uses only the first route whose IP address matches. An address with no matching route sends
     * nothing.
     */
    protected void fetchProductInfo(InetAddress address) {
        Map<UUID, MusicFlowRoute> routes = getMediaRouteMap();
        for (Map.Entry<UUID, MusicFlowRoute> entry : routes.entrySet()) {
            MusicFlowRoute route = entry.getValue();
            if (address.equals(route.getAddress())) {
                fetchProductInfo(entry.getKey(), route);
                break;
            }
        }
    }

    /**
     * The callback carries the route's UUID and socket address, and the reply is passed to
     * updateSpeakerList, which does nothing in this class. Storing the callback in
     * mDataCallbackCache replaces any earlier callback for the same address.
     */
    protected void fetchProductInfo(UUID uuid, MusicFlowRoute route) {
        if (route.isMusicFlow()) {
            InetSocketAddress socketAddress = route.getSocketAddress();
            ProductInfoCallback callback = new ProductInfoCallback(uuid, socketAddress);
            mDataCallbackCache.put(socketAddress, callback);

            // The request flag is the inverse of mProductInfoOption.
            if(mProductInfoOption) {
                AsyncSocketManager.getInstance().sendWithCallback(socketAddress,
                        new ProductInfoRequest(false, MediaBaseActivity.mDeviceUniqueId), callback);
            } else {
                AsyncSocketManager.getInstance().sendWithCallback(socketAddress,
                        new ProductInfoRequest(true, MediaBaseActivity.mDeviceUniqueId), callback);
            }
        }
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Returns null when the fragment is detached or the package lookup fails. checkVersion calls
     * this from its background thread and skips the server check when it gets null.
     */
    protected String getAppVersion() {
        Context context = getActivity();
        String versionName = null;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                    versionName = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Works like getDatabaseRouteAddress, but showOnly=true also admits routes with model type 0.
     * It returns the whole pair so the caller learns whether the chosen route has network type 0.
     * Sorting compares the IP part of each socket address.
     */
    protected Pair<InetSocketAddress, Boolean> getDatabaseRouteSocketAddress(boolean showOnly) {
        List<Pair<InetSocketAddress, Boolean>> pairs = new ArrayList<>();

        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            final boolean connected = route.isEnabled();
            final int type = route.getModelType();
            if (showOnly == true || type != 0) {
                if (connected) {
                    pairs.add(new Pair<>(route.getSocketAddress(),
                            route.getNetworkType() == 0));
                }
            }
        }

        Collections.sort(pairs, new Comparator<Pair<InetSocketAddress, Boolean>>() {
            @Override
            public int compare(Pair<InetSocketAddress, Boolean> entry1, Pair<InetSocketAddress, Boolean> entry2) {
                if (entry1.second == entry2.second) {
                    return DeviceUtils.compareAddresses(entry1.first.getAddress(), entry2.first.getAddress());
                } else {
                    return entry1.second ? -1 : 1;
                }
            }
        });
        if (!pairs.isEmpty()) {
            return pairs.get(0);
        }
        return null;
    }

    /**
     * Returns null here. The value is passed to both UpdateVersionCheckAPI calls in checkVersion,
     * and subclasses may override it to supply a region.
     */
    protected String getRegion() {
        return null;
    }

    /**
     * Returns null when the selected route is not a MusicFlow route. onStart and onStop treat null
     * as meaning no speaker is selected.
     */
    protected InetAddress getSelectedRouteAddress() {
        MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        if (route.isMusicFlow()) {
            return route.getAddress();
        }
        return null;
    }

    /**
     * The selected RouteInfo may carry an older group id than the route map. The method finds the
     * map entry with the same Bluetooth address and prefers the map's id, broadcasting it when the
     * two differ. Example: selected says 0 and the map says 7, so 7 is broadcast and returned.
     * Without a MusicFlow selection or a matching entry, the result is 0.
     */
    protected int getSelectedRouteGroupId() {
        MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        if(musicFlowRoute.isMusicFlow()) {
            int localGroupId = musicFlowRoute.getGroupId();
            for(MusicFlowRoute route : getMediaRouteMap().values()) {
                if(musicFlowRoute.getBtAddress().equals(route.getBtAddress())) {
                    if(localGroupId != route.getGroupId()) {
                        sendBroadcastActionGroupId(route.getAddress(), route.getGroupId());
                        return route.getGroupId();
                    }
                    return localGroupId;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the full socket address of the selected speaker. mUpdateInfoListener compares this
     * against the sender of an InitializeResponse.
     */
    public InetSocketAddress getSelectedRouteSocketAddress() {
        MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        if (route.isMusicFlow()) {
            return route.getSocketAddress();
        }
        return null;
    }

    protected boolean isDeveloperModeEnabled() {
        return mPreferences.getBoolean(".developer.enabled", false);
    }

    /**
     * Queues a GET request through the ImageCacheManager request queue. The "de" country code sets
     * needToAddJuke to true; any other code leaves the flag as it was, while a JSON error or a
     * network error sets it to false.
     */
    public void isJukeAvailable() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        ImageCacheManager.getInstance(getActivity()).addRequest("http://juke.api.247e.com", new StringRequest(
                Request.Method.GET, "http://juke.api.247e.com",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            String clientCountryCode = result.getString("clientCountryCode");

                            if ("de".equals(clientCountryCode)) OnlineServiceFragment.needToAddJuke = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OnlineServiceFragment.needToAddJuke = false;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                OnlineServiceFragment.needToAddJuke = false;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }

    /**
     * The package name is stored before anything else so that onStart can retry after a trip to
     * Bluetooth settings. An empty name does nothing. A non-MusicFlow route launches the app at
     * once with the activity context. For a MusicFlow route, the path depends on whether the
     * adapter is on and whether the speaker's Bluetooth address is valid.
     */
    protected void launchPackageWithBluetooth(final String packageName) {
        runningPackageName = packageName;
        Context appContext = getActivity().getApplicationContext();

        if (!TextUtils.isEmpty(packageName)) {
            final MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
            if (route.isMusicFlow()) {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                final String btAddress = route.getBtAddress();

                // When Bluetooth is off, the receiver is registered before the enable request is
                // shown. It unregisters on STATE_ON and then continues with connectBluetooth.
                // Other state changes leave it registered; onActivityResult drops it when the user
                // declines the request.
                if (!adapter.isEnabled()) {
                    // The receiver is kept in bluetoothOnReceiver so that onActivityResult can
                    // unregister it if the user declines the enable request.
                    appContext.registerReceiver(bluetoothOnReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                                    if (state == BluetoothAdapter.STATE_ON) {
                                        context.unregisterReceiver(this);
                                        bluetoothOnReceiver = null;
                                        connectBluetooth(context, route, packageName);
                                    }
                                }
                            }
                        }
                    }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    final Context context = appContext;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.bluetooth_turning_on,
                                    Toast.LENGTH_LONG).show();

                            // Started in this task, as a new task would answer it with a cancel at once.
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, MultiroomDialogFragment.ENABLE_BLUETOOTH);
                        }
                    });
                    return;
                } else {
                    // An invalid speaker Bluetooth address skips the A2DP steps and falls through
                    // to launching the app directly with the application context.
                    if (BluetoothAdapter.checkBluetoothAddress(btAddress)) {
                        final BluetoothDevice device = adapter.getRemoteDevice(btAddress);
                        final Context context = appContext;
                        adapter.getProfileProxy(appContext, new WeakReference<>(new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                // Continues only for the A2DP profile while the activity is alive.
                                // No connected devices starts a new connection. The speaker
                                // already connected switches its function to Bluetooth and
                                // launches the app. Another device connected asks the user before
                                // replacing it.
                                if (profile == BluetoothProfile.A2DP && null != mActivityReference && null != mActivityReference.get()) {
                                    final BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                                    List<BluetoothDevice> devices = a2dp.getConnectedDevices();

                                    if (devices.isEmpty()) {
                                        // After a return from Bluetooth settings with nothing
                                        // connected, no new connection attempt is started. The
                                        // flag is cleared at the end of this callback.
                                        if(!wasSettingActivityLaunched) connectBluetooth(context, route, packageName);
                                    } else if (devices.contains(device)) {
                                        AsyncSocketManager.getInstance()
                                                .send(route.getSocketAddress(), new FunctionSetRequest(SourceType.BLUETOOTH));
                                        DeviceUtils.launchApp(context, packageName);
                                    } else if (!wasSettingActivityLaunched) {
                                        new AlertDialog.Builder(mActivityReference.get(), R.style.AlertDialog_Multiroom)
                                                .setCustomTitle(DeviceUtils.createTitleView(mActivityReference.get(), getString(R.string.bt_fi_connection_title)))
                                                .setMessage(getString(R.string.bt_fi_already_connected, route.getDisplayName()))
                                                .setPositiveButton(R.string.bt_fi_continue, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // On Android 10 and later, a speaker that is not
                                                        // bonded while other devices are bonded sends the
                                                        // user to system Bluetooth settings. Otherwise all
                                                        // current A2DP devices are dropped and the speaker
                                                        // handshake starts.
                                                        if(needToGotoSettings(route)) {
                                                            wasSettingActivityLaunched = true;
                                                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                                        } else {
                                                            List<BluetoothDevice> devices = a2dp.getConnectedDevices();
                                                            if (!devices.isEmpty()) {
                                                                for (BluetoothDevice device : devices) {
                                                                    BluetoothA2dpUtils.disconnect(a2dp, device);
                                                                }
                                                            }
                                                            requestBluetoothConnection(context, route, packageName);
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                                // The proxy is closed and the settings flag reset after every
                                // proxy callback, so the onStart retry happens once per trip to
                                // settings.
                                adapter.closeProfileProxy(profile, proxy);
                                wasSettingActivityLaunched = false;
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                            }
                        }).get(), BluetoothProfile.A2DP);
                        return;
                    }
                }
            } else {
                appContext = getActivity();
            }

            // The application context is used when a MusicFlow route had an invalid Bluetooth
            // address. The activity context is used for other routes.
            DeviceUtils.launchApp(appContext, packageName);
        }
    }

    /**
     * True only when the shown-flag preference is unset and the app was installed on or before the
     * cutoff date made from the constants. The install time is read through the attached activity.
     */
    protected boolean needToShowMusicLibraryTerminatedGuideDialog() {
        boolean isChecked = mPreferences.getBoolean(MUSICLIBRARY_GUIDE_POPUP_SHOWN_KEY, false);

        // Calendar months are zero-based.
        return  (!isChecked && DeviceUtils.getInstallTime(mActivityReference.get()) <=
                new GregorianCalendar(MUSICLIBRARY_TERMINATED_YEAR, MUSICLIBRARY_TERMINATED_MONTH - 1, MUSICLIBRARY_TERMINATIED_DAY).getTimeInMillis());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 120:
                // Request 120 comes from the playlist picker started in addToUserPlaylistDialog. A
                // positive result force-reloads loader 0 if it exists, broadcasts the playlist
                // change and shows a confirmation toast.
                Bundle result = data.getExtras();
                if (result.getBoolean("result_add_to_playlist", false)) {
                    Loader<Object> loader = getLoaderManager().getLoader(0);
                    if(null != loader) loader.forceLoad();
                    sendLocalBroadcast(SpeakerRouteFragment.ACTION_UPDATE_USER_PLAYLISTS);
                    toastMessage(R.string.added_to_playlist);
                }
                break;
            // When any of these queued dialogs closes, the next entry in DialogQueue is shown, so
            // update prompts appear one after another.
            case MultiroomDialogFragment.APP_UPDATE_DIALOG_REQUEST_CODE:
            case MultiroomDialogFragment.SPEAKER_UPDATING_DIALOG_REQUEST_CODE:
            case MultiroomDialogFragment.SPEAKER_UPDATE_DAILOG_REQUEST_CODE:
            case MultiroomDialogFragment.MUSIC_LIBRARY_TERMINATED_DIALOG_REQUEST_CODE:
                showNextDialog();
                break;
            case MultiroomDialogFragment.ENABLE_BLUETOOTH:
                // Declined: Bluetooth stays off, so nothing waits for it to turn on.
                if (resultCode != Activity.RESULT_OK && bluetoothOnReceiver != null) {
                    getActivity().getApplicationContext().unregisterReceiver(bluetoothOnReceiver);
                    bluetoothOnReceiver = null;
                }
                break;
            default:
                break;
        }
    }


    /**
     * The host is cast to MediaBaseActivity, so attaching to any other activity type throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityReference = new WeakReference<>((MediaBaseActivity) getActivity());
    }

    /**
     * The listener registration here is paired with removeMessageCallbacks in onDestroy. The toast
     * uses the application context so that it does not hold on to the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getActivity().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        AsyncSocketManager.getInstance().addMessageCallbacks(
                LISTEN_MESSAGES, mUpdateInfoListener);
        mToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    /**
     * Only selection is handled. A newly selected route is handed to MediaBaseActivity to set up
     * its play services, and added, removed or unselected routes are ignored.
     */
    @Override
    public MediaRouter.Callback onCreateCallback() {
        return new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
                MusicFlowRoute route = MusicFlowRoute.fromRoute(info);
                MediaBaseActivity.setMediaPlayServices(route);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            }
        };
    }

    /**
     * Pending callbacks are dropped and the socket listener is removed before the parent's
     * teardown, so no replies reach this fragment afterwards.
     */
    @Override
    public void onDestroy() {
        mToast.cancel();
        mDataCallbackCache.clear();
        mVersionInfoDataCallbackCache.clear();

        AsyncSocketManager.getInstance().removeMessageCallbacks(
                LISTEN_MESSAGES, mUpdateInfoListener);
        super.onDestroy();
    }

    /**
     * One hide is counted for this fragment while the activity reference is still valid, then the
     * reference is cleared so that later callbacks skip their UI work.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        setProgressBarVisibility(false);
        mActivityReference.clear();
    }

    /**
     * Asks MediaRouter to keep active discovery running while this fragment is started.
     */
    @Override
    public int onPrepareCallbackFlags() {
        int callbackFlags = MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;

        return callbackFlags;
    }

    /**
     * MediaRouteService.active works as a flag meaning the app came back from the background:
     * onStop sets it, and fragments other than PlaybackFragment reset it here after use. Version
     * checks need the terms-of-use and cast agreements and either that flag or no cached version.
     * Product info is fetched only on such a return with a speaker selected and no update dialog
     * showing.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(MediaRouteService.active) {
            isJukeAvailable();
        }

        // This fragment's handler becomes the only entry, so version results from any thread go to
        // it from now on.
        if(null != mHandlerCache) {
            mHandlerCache.clear();
            mHandlerCache.put(KEY_HANDLER, mVersionCheckHandler);
        } else {
            mHandlerCache = new ConcurrentHashMap<>();
        }

        if(mPreferences.getBoolean("terms_of_use", false) &&
                mPreferences.getBoolean("agree_google_cast", false)) {

            if((MediaRouteService.active || null == UpdateVersionCheckAPI.mUpdateVersion) &&
                    !(this instanceof PlaybackFragment)) {
                if(MediaRouteService.active && null != getSelectedRouteAddress() &&
                        !isUpdatingDialogShowing()) {
                    fetchAllProductInfo();
                }
                checkVersion();
            }
        }

        if(!(this instanceof PlaybackFragment)) {
            MediaRouteService.active = false;
        }

        // Resumes the Bluetooth app launch after the user comes back from system Bluetooth
        // settings.
        if(wasSettingActivityLaunched) launchPackageWithBluetooth(runningPackageName);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The steps run only when none of the app's own activities is on top, meaning the app left
        // the foreground. The cached version and the dialog queue are reset, the version thread is
        // stopped, and onStart is told to check again on return.
        if(null != getActivity() && !DeviceUtils.isTopActivityInOwnApp(getActivity())) {
            UpdateVersionCheckAPI.mUpdateVersion = null;
            MediaRouteService.active = true;
            DialogQueue.clear();

            synchronized (SpeakerRouteFragment.class) {
                if(null != checkVersionThread) {
                    checkVersionThread.interrupt();
                    checkVersionThread = null;
                }
            }

            if(null != getSelectedRouteAddress()) {
                UpdateVersionCheckAPI.updateCheck(true);
            }
        }
    }


    /**
     * Does nothing when mProductInfoOption is set, during setup, or before both agreements are
     * accepted. A speaker reporting that it is updating gets the updating dialog. Otherwise, a
     * newly added speaker schedules a delayed speaker check, but only when no version thread is
     * running and neither message is already pending.
     */
    protected void processSpeakerUpdate(ProductInfoResponse response) {

        if(!mProductInfoOption && !isSetupWizardReferences() &&
                mPreferences.getBoolean("terms_of_use", false)
                && mPreferences.getBoolean("agree_google_cast", false)) {

            if (response.getUpdateStatus()) showUpdatingDialog();
            else if(UpdateVersionCheckAPI.checkIsSpeakerNewlyAdded() && checkVersionThread == null &&
                    mHandlerCache != null && mHandlerCache.get(KEY_HANDLER) != null &&
                    !mHandlerCache.get(KEY_HANDLER).hasMessages(VERSION_CHECK_MESSAGE) &&
                    !mHandlerCache.get(KEY_HANDLER).hasMessages(SPEAKER_VERSION_CHECK_MESSAGE)) {

                mHandlerCache.get(KEY_HANDLER).sendEmptyMessageDelayed(SPEAKER_VERSION_CHECK_MESSAGE, DELAY_TIME);
            }
        }
    }

    /**
     * This wrapper and the one below add listeners to the socket manager singleton. Callers must
     * remove them through the matching unregister wrappers, or they stay registered after the
     * fragment is gone.
     */
    protected void registerSocketMessageListener(RouteMessageType type,
                                                 AsyncSocketManager.MessageCallback callback) {
        AsyncSocketManager.getInstance().addMessageCallback(type, callback);
    }

    protected void registerSocketMessagesListener(RouteMessageType[] types,
                                                  AsyncSocketManager.MessageCallback callback) {
        AsyncSocketManager.getInstance().addMessageCallbacks(types, callback);
    }

    /**
     * The speaker is asked over its socket to accept a Bluetooth connection, and the phone's A2DP
     * connection follows once the reply is positive. The progress wheel is shown once before
     * sending, and each outcome in the callbacks hides it once. If the adapter is off, the whole
     * exchange waits until Bluetooth reports STATE_ON.
     */
    protected void requestBluetoothConnection(final Context context,
            final MusicFlowRoute route, final String packageName) {
        final InetSocketAddress address = route.getSocketAddress();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothConnectionRequest request = new BluetoothConnectionRequest(adapter);
        final String btAddress = route.getBtAddress();

        final AsyncSocketManager.ResponseCallback<?> callback =
                new AsyncSocketManager.ResponseCallback<BluetoothConnectionResponse>() {
                    // The error listener is dropped first so that its handleMessage cannot also
                    // launch the app for this same exchange.
                    protected void handleConnectionResponse(BluetoothConnectionResponse response) {

                        if(null != mParsingErrorListener) {
                            mParsingErrorListener.unregister();
                            mParsingErrorListener = null;
                        }
                        if(response.isResultOk()) {
                            connectToBluetoothDevice(context, btAddress,
                                    new BluetoothConnectCallback() {
                                        @Override
                                        public void onBluetoothConnected() {
                                            setProgressBarVisibility(false);
                                            DeviceUtils.launchApp(context, packageName);
                                        }

                                        @Override
                                        public void onBluetoothConnectFailed() {
                                            setProgressBarVisibility(false);
                                        }
                                    });
                        } else {
                            setProgressBarVisibility(false);
                        }
                    }

                    @Override
                    public void onMessageReceived(BluetoothConnectionResponse response) {
                        handleConnectionResponse(response);
                    }
                };
        setProgressBarVisibility(true);

        if (adapter.isEnabled()) {
            if(null != mParsingErrorListener) mParsingErrorListener.unregister();
            // If the socket manager invokes this listener with an address before the speaker
            // replies, the handshake is abandoned and the app is launched without the Bluetooth
            // connection. The identity check clears the field only if no newer listener has
            // replaced this one.
            mParsingErrorListener = new AsyncSocketManager.AbstractMessageCallback() {
                @Override
                public void handleMessage(InetSocketAddress address) {
                    unregister();
                    if(mParsingErrorListener == this) mParsingErrorListener = null;
                    setProgressBarVisibility(false);
                    DeviceUtils.launchApp(context, packageName);
                }
            };
            mParsingErrorListener.register();
            // The callback is stored before sending so that it is held for the address by the time
            // the reply can arrive.
            mDataCallbackCache.put(address, callback);
            AsyncSocketManager.getInstance().sendWithCallback(address, request, callback);
        } else {
            // The same listener, cache and send steps are deferred until the adapter reports
            // STATE_ON. The receiver is stored in bluetoothOnReceiver so that a declined enable
            // request can unregister it.
            context.registerReceiver(bluetoothOnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                            if (state == BluetoothAdapter.STATE_ON) {
                                context.unregisterReceiver(this);
                                bluetoothOnReceiver = null;
                                if(null != mParsingErrorListener) mParsingErrorListener.unregister();
                                mParsingErrorListener =
                                        new AsyncSocketManager.AbstractMessageCallback() {
                                            @Override
                                            public void handleMessage(InetSocketAddress address) {
                                                unregister();
                                                if(mParsingErrorListener == this) mParsingErrorListener = null;
                                                setProgressBarVisibility(false);
                                                DeviceUtils.launchApp(context, packageName);
                                            }
                                        };
                                mParsingErrorListener.register();
                                mDataCallbackCache.put(address, callback);
                                AsyncSocketManager.getInstance()
                                        .sendWithCallback(address, request, callback);
                            }
                        }
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            // The enable request is started through this fragment so that its result reaches the
            // ENABLE_BLUETOOTH case of onActivityResult.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.bluetooth_turning_on,
                            Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                        startActivityForResult(intent, MultiroomDialogFragment.ENABLE_BLUETOOTH);
                }
            });
        }
    }

    /**
     * Records the checked flag in PermissionUtils before asking, so the result handler can read
     * it. The fragment's own requestPermissions sends the answer back to this fragment.
     */
    protected void requestPermission(String[] permissions, int requestCode, boolean checked) {
        PermissionUtils.storageAllowed = checked;
        requestPermissions(permissions, requestCode);

    }


    /**
     * Posts to the main looper, so callers on any thread can trigger a discovery refresh. Nothing
     * happens when no route service is available.
     */
    public void scanSpeakers() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaRouteService mediaRouteService = MediaBaseActivity.getMediaRouteService();
                if(null != mediaRouteService) mediaRouteService.refreshDiscovery();
            }
        });
    }

    /**
     * Picks the first enabled, non-default route from the same provider as the default route, and
     * otherwise selects the default route. Example: provider routes [default, disabled X, enabled
     * Y] select Y.
     */
    protected void selectDefaultRoute() {
        MediaRouter.RouteInfo defaultRoute = getMediaRouter().getDefaultRoute();
        List<MediaRouter.RouteInfo> routes = defaultRoute.getProvider().getRoutes();
        for(MediaRouter.RouteInfo route : routes) {
            if(route.isDefault() || !route.isEnabled()) continue;

            route.select();
            return;
        }

        defaultRoute.select();
    }

    /**
     * Broadcasts for the first route with the given IP, and only while attached and with a
     * non-empty map. It calls getUuid().toString(), so the matched route must have a UUID.
     */
    public void sendBroadcastActionGroupId(InetAddress address, int groupId) {
        if(null != mActivityReference && null != mActivityReference.get() && !getMediaRouteMap().isEmpty()) {
            for(Map.Entry<UUID, MusicFlowRoute> entry : getMediaRouteMap().entrySet()) {
                if(address.equals(entry.getValue().getAddress())) {
                    Context context = mActivityReference.get().getApplicationContext();
                    Intent intent = new Intent(ACTION_UPDATE_GROUP_ID);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(EXTRAS_ROUTE_ID, entry.getValue().getUuid().toString());
                    intent.putExtra(EXTRAS_GROUP_ID, groupId);
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    /**
     * Broadcasts the backend version for the first route with the given IP. It needs an attached
     * activity and a route UUID, like the group-id broadcast above.
     */
    public void sendBroadcastActionVersion(InetAddress address, String version) {
        if(null != mActivityReference && null != mActivityReference.get()) {
            for(MusicFlowRoute route : getMediaRouteMap().values()) {
                if(address.equals(route.getAddress())) {
                    Context context = mActivityReference.get().getApplicationContext();
                    Intent intent = new Intent(ACTION_UPDATE_VERSION);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(EXTRAS_ROUTE_ID, route.getUuid().toString());
                    intent.putExtra(EXTRAS_BE_VERSION, version);
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    /**
     * Delivers only to receivers registered with LocalBroadcastManager in this process. It uses
     * getActivity, so it needs the fragment to be attached.
     */
    protected void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(action));
    }

    /**
     * The InetSocketAddress(String, int) constructor tries to resolve the hostname, so this
     * overload may do a name lookup on the calling thread.
     */
    protected void sendMultiroomRequest(String hostname, int port,
            MultiroomRequest<?> msg, AsyncSocketManager.ResponseCallback<?> callback) {
        sendMultiroomRequest(new InetSocketAddress(hostname, port), msg, callback);
    }

    protected void sendMultiroomRequest(InetSocketAddress address,
            MultiroomRequest<?> msg, AsyncSocketManager.ResponseCallback<?> callback) {
        // A null address sends nothing and leaves the callback unused.
        if (address != null) {
            AsyncSocketManager.getInstance().sendWithCallback(address, msg, callback);
        }
    }

    /**
     * The focus event is sent 500 ms later, on the UI thread.
     */
    protected void setAccessibilityFocus( final View view) {
        Runnable runnable = new Runnable() {
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };

        view.postDelayed(runnable, 500);
    }
    /**
     * Replaces the default title with an inflated custom view. The title's spoken description is
     * built from the title text and the label string.
     */
    protected void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_actionbar, null);
        TextView titleView = (TextView) view.findViewById(R.id.title_text);
        titleView.setText(title);
        titleView.setContentDescription(title+", "+getString(R.string.label_title)+1);
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    protected void setCustomActionBar(CharSequence title, CharSequence subtitle) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_actionbar_with_subtitle, null);

        TextView titleView = (TextView) view.findViewById(R.id.title_text);
        titleView.setText(title);
        titleView.setContentDescription(title+", "+getString(R.string.label_title)+1);

        TextView subTitleView = (TextView) view.findViewById(R.id.sub_title_text);
        subTitleView.setText(subtitle);
        // TextUtils.isEmpty treats null like an empty string, so a missing subtitle hides its
        // view.
        subTitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Only makes the empty view visible. No method in this class hides it again.
     */
    protected void setEmptyView() {
        if (mEmptyView != null) mEmptyView.setVisibility(View.VISIBLE);
    }

    protected void setGoogleApiClient(Context context) {

        // Builds the client and settings request only on the first call, and later calls do
        // nothing. The high-accuracy, one-second location request is used only to build the
        // settings request passed to checkLocationSetting.
        if(null == googleApiClient) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(getConnectionCallbacks())
                    .addOnConnectionFailedListener(getConnectionFailListener())
                    .addApi(LocationServices.API)
                    .build();
            LocationRequest locationRequest = new LocationRequest();

            locationRequest.setInterval(1000L);
            locationRequest.setFastestInterval(1000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            locationSettingsRequest = builder.build();
        }
    }

    /**
     * The method is synchronized so that callbacks on different threads update the counter
     * consistently. A show is counted only while the activity is attached, and a hide never takes
     * the count below zero. Example: show, show, hide leaves the count at 1 and the wheel visible;
     * one more hide brings it to 0 and hides the wheel.
     */
    protected synchronized void setProgressBarVisibility(boolean visibility) {
        if (visibility) {
            if(null != mActivityReference && null != mActivityReference.get()) {
                mProgressBarRequested++;
                mActivityReference.get().showToolbarProgressWheel(true);
            }
        } else {
            if (mProgressBarRequested > 0) {
                mProgressBarRequested--;
            }
            if (mProgressBarRequested == 0 &&
                    (null != mActivityReference && null != mActivityReference.get())) {
                mActivityReference.get().showToolbarProgressWheel(false);
            }
        }
    }

    /**
     * Runs on the main thread. It does nothing if an updating or update dialog is already showing,
     * or inside NeedUpdateFragment. A pending speaker guide is removed first because the updating
     * dialog replaces it. The dialog is then shown at once, or queued as "updating_dialog" while
     * another queued dialog is up. Exceptions, including those from a detached activity, are only
     * printed.
     */
    protected void setUpdatingDialog() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try{
                    if(!isUpdatingDialogShowing() &&
                            !(SpeakerRouteFragment.this instanceof NeedUpdateFragment)) {
                        DialogQueue.removeSpeakerUpdateGuide();

                        if (!DialogQueue.isDialogShowing()) {
                            final SpeakerUpdateDialog2 dialog = SpeakerUpdateDialog2.newInstance();
                            dialog.setTargetFragment(SpeakerRouteFragment.this, MultiroomDialogFragment.SPEAKER_UPDATING_DIALOG_REQUEST_CODE);
                            FragmentManager fm = mActivityReference.get().getSupportFragmentManager();
                            dialog.show(fm, "updating_dialog");
                        } else {
                            DialogQueue.enqueue(new DialogQueue.DialogEntry("updating_dialog",
                                    52,
                                    DialogQueue.DialogEntry.DialogState.PENDING));
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the no-speaker prompt on the main thread. Connect starts addProduct's setup flow, and
     * Cancel only closes the dialog.
     */
    protected void showAlertDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
                builder.setMessage(getString(R.string.no_speaker_description)).setCancelable(true)
                        .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addProduct();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * True only while the reference still holds an activity that is not finishing. The dialog
     * methods use this before showing anything.
     */
    private boolean isActivityReferenceAvailable() {

        boolean isAvailable = false;
        if(null != mActivityReference && null != mActivityReference.get() &&
                !mActivityReference.get().isFinishing()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Checks the static guide dialog, so it sees a dialog shown by any instance.
     */
    private boolean isSpeakerUpdateDialogShowing() {

        if(null != mSpeakerUpdateGuideDialog && null != mSpeakerUpdateGuideDialog.getDialog() &&
                mSpeakerUpdateGuideDialog.getDialog().isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * True if either the "updating_dialog" or the "update_dialog" fragment currently has a showing
     * dialog. It dereferences the activity reference, so it needs the fragment to be attached.
     */
    private boolean isUpdatingDialogShowing() {

        FragmentManager supportFragmentManager = mActivityReference.get().getSupportFragmentManager();
        SpeakerUpdateDialog2 updatingDialog = (SpeakerUpdateDialog2) supportFragmentManager.findFragmentByTag(
                "updating_dialog");
        // The setup's update check shows an UpdateInfoDialog under the same tag.
        MultiroomDialogFragment updateDialog = (MultiroomDialogFragment) supportFragmentManager.findFragmentByTag(
                "update_dialog");

        if((null != updatingDialog && null != updatingDialog.getDialog() &&
                updatingDialog.getDialog().isShowing()) ||
                (null != updateDialog && null != updateDialog.getDialog() &&
                        updateDialog.getDialog().isShowing())) {
            return true;
        }
        return false;
    }

    /**
     * Request code MUSIC_LIBRARY_TERMINATED_DIALOG_REQUEST_CODE sends the close back through
     * onActivityResult, which then shows the next queued dialog.
     */
    protected void showMusicLibraryTerminatedGuideDialog() {
        MusicLibraryTerminatedDialog dialog = MusicLibraryTerminatedDialog.newInstance();
        dialog.setTargetFragment(this, MultiroomDialogFragment.MUSIC_LIBRARY_TERMINATED_DIALOG_REQUEST_CODE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dialog.show(fm, "music_library_terminated_guide_dialog");
    }

    /**
     * True only on Android 10 or later, when some devices are bonded but the speaker is not one of
     * them. Example: bonded {headset} without the speaker gives true; no bonded devices at all
     * gives false.
     */
    private boolean needToGotoSettings(MusicFlowRoute route) {
        final Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && bondedDevices.size() > 0 &&
                !bondedDevices.contains(BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(route.getBtAddress()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Peeks at the head of the queue without removing it. An "updating_dialog" entry whose update
     * has finished is removed, and the method recurses to the next entry. Unknown tags stay in
     * place.
     */
    public void showNextDialog() {
        String tag = DialogQueue.peekTag();
        if (tag != null) {
            switch (tag) {
                case "updating_dialog":
                    if(UpdateVersionCheckAPI.isSpeakerBeingUpdated) {
                        showUpdatingDialog();
                    } else {
                        DialogQueue.removeByTag(tag);
                        showNextDialog();
                    }
                    break;
                case "speaker_update_guide_dialog":
                    showUpdateAlertDialog(false);
                    break;
                case "app_update_guide_dialog":
                    showAppUpdateGuideDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the guide now only when no speaker update is running, no queued dialog is showing, the
     * activity is usable and no setup activity is on top. In every other case it is queued for
     * showNextDialog.
     */
    private void showAppUpdateGuideDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!UpdateVersionCheckAPI.isSpeakerBeingUpdated && !DialogQueue.isDialogShowing() &&
                            isActivityReferenceAvailable() && !isSetupWizardReferences()) {
                        final AppUpdateDialog appUpdateDialog = AppUpdateDialog.newInstance();
                        appUpdateDialog.setTargetFragment(SpeakerRouteFragment.this, MultiroomDialogFragment.APP_UPDATE_DIALOG_REQUEST_CODE);
                        appUpdateDialog.show(mActivityReference.get().getSupportFragmentManager(),
                                "app_update_guide_dialog");
                    } else {
                        DialogQueue.enqueue(new DialogQueue.DialogEntry("app_update_guide_dialog",
                            51,
                                DialogQueue.DialogEntry.DialogState.PENDING));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shown without a target fragment, so its close does not pass through this fragment's
     * onActivityResult.
     */
    public void showPermissionEnablePopup() {
        PermissionSettingDialog dialog = PermissionSettingDialog.newInstance();
        dialog.show(getActivity().getSupportFragmentManager(), "permission_enable_dialog");
    }

    /**
     * Targets this fragment with request code 100, which reaches the default case of
     * onActivityResult in this class.
     */
    public void showPermissionRequestPopup(String[] permissions, int requestCode) {
        PermissionRequestDialog dialog = PermissionRequestDialog.newInstance(permissions, requestCode);
        dialog.setTargetFragment(this, 100);
        dialog.show(getActivity().getSupportFragmentManager(), "permission_warning_dialog");
    }


    /**
     * The dialog's message is the given version string, and OK only dismisses it. Showing runs on
     * the main looper.
     */
    protected void showTerminateAppDialog(final String version) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivityReference.get());
                builder.setMessage(version).setCancelable(true)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Creates a new guide dialog on every call and stores it in the static field. Its request code
     * sends the close back to showNextDialog. Show failures, such as a missing fragment manager,
     * are only printed.
     */
    public void showUpdateAlertDialog() {
        try{
            mSpeakerUpdateGuideDialog = SpeakerUpdateDialog.newInstance();
            mSpeakerUpdateGuideDialog.setTargetFragment(SpeakerRouteFragment.this, MultiroomDialogFragment.SPEAKER_UPDATE_DAILOG_REQUEST_CODE);
            mSpeakerUpdateGuideDialog.show(getFragmentManager(), "speaker_update_guide_dialog");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a speaker update runs, and checks that flag again inside the posted task
     * because it may change in between. true replaces any guide already showing. false queues the
     * guide in update or mesh screens, during setup, when a dialog is showing or when the activity
     * is unusable, and shows it otherwise.
     */
    public void showUpdateAlertDialog(final boolean status) {

        if(!UpdateVersionCheckAPI.isSpeakerBeingUpdated) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (status) {
                            if (isSpeakerUpdateDialogShowing()) {
                                mSpeakerUpdateGuideDialog.dismissAllowingStateLoss();
                            }
                            showUpdateAlertDialog();
                        } else {
                            if (SpeakerRouteFragment.this instanceof UpdateSettingFragment ||
                                    SpeakerRouteFragment.this instanceof MeshNetworkStartFragment ||
                                    SpeakerRouteFragment.this instanceof MeshNetworkScanFragment ||
                                    DialogQueue.isDialogShowing() || UpdateVersionCheckAPI.isSpeakerBeingUpdated ||
                                    !isActivityReferenceAvailable() || isSetupWizardReferences()) {
                                DialogQueue.enqueue(new DialogQueue.DialogEntry("speaker_update_guide_dialog",
                                        53,
                                        DialogQueue.DialogEntry.DialogState.PENDING));
                            } else {
                                showUpdateAlertDialog();
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The flag is set before posting, so update guides requested in the meantime are already held
     * back.
     */
    protected void showUpdatingDialog() {
        if (!UpdateVersionCheckAPI.isSpeakerBeingUpdated) UpdateVersionCheckAPI.isSpeakerBeingUpdated = true;
        setUpdatingDialog();
    }

    /**
     * A new dialog is shown when no "volume_dialog" fragment exists or its dialog has been hidden.
     * An existing fragment whose getDialog() is null does not lead to a new one.
     */
    public void showVolumeDialog() {
        VolumeDialog dialog =
                (VolumeDialog) mActivityReference.get().getSupportFragmentManager().findFragmentByTag("volume_dialog");
        if (dialog == null || (dialog.getDialog() != null && !dialog.getDialog().isShowing())) {
            final VolumeDialog volumeDialog = VolumeDialog.newInstance();
            volumeDialog.setTargetFragment(this, MultiroomDialogFragment.VOLUME_DIALOG_REQUEST_CODE);
            FragmentManager fm = mActivityReference.get().getSupportFragmentManager();
            volumeDialog.show(fm, "volume_dialog");
        }
    }

    /**
     * The options bundle is not used, and the call becomes a plain startActivityForResult.
     */
    public void startActivityForResultCompat(Intent intent, int requestCode, Bundle options) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only types 1000 and 1001 are accepted, and any other value throws IllegalArgumentException.
     * The activity is started with request code 16, which reaches the default case of this class's
     * onActivityResult.
     */
    private void startPrepareSetupActivity(final Context context, final int type) {
        if (type == 1001 || type == 1000) {
            Intent intent = new Intent(context, PrepareSetupActivity.class);
            intent.putExtra(".setup_type", type);
            startActivityForResult(intent, 16);
        } else {
            throw new IllegalArgumentException("Setup type is invalid " + type);
        }
    }

    protected void startFragment(Fragment fragment) {
        FragmentManager supportFragmentManager = mActivityReference.get().getSupportFragmentManager();
        // commitAllowingStateLoss lets the replacement go through after the activity has saved its
        // state, instead of throwing.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void toastMessage(int messageId) {
        toastMessage(messageId, Toast.LENGTH_SHORT);
    }

    public void toastMessage(int messageId, int duration) {

        if (mToast != null && isAdded()) {
            // Any positive duration means LENGTH_LONG. Since LENGTH_SHORT is 0 and LENGTH_LONG is
            // 1, passing either constant keeps it. Nothing is shown when the fragment is not
            // added.
            mToast.setDuration(duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mToast.setText(messageId);
            mToast.show();
        }
    }

    public void toastMessage(CharSequence text) {
        toastMessage(text, Toast.LENGTH_SHORT);
    }

    public void toastMessage(CharSequence text, int duration) {

        if (mToast != null && isAdded()) {
            // Same duration rule as the resource overload: any positive value gives a long toast,
            // and zero or less gives a short one.
            mToast.setDuration(duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * This wrapper and the one below remove listeners added through the register wrappers above.
     */
    protected void unregisterSocketMessageListener(RouteMessageType type,
                                                   AsyncSocketManager.MessageCallback callback) {
        AsyncSocketManager.getInstance().removeMessageCallback(type, callback);
    }

    protected void unregisterSocketMessagesListener(RouteMessageType[] types,
            AsyncSocketManager.MessageCallback callback) {
        AsyncSocketManager.getInstance().removeMessageCallbacks(types, callback);
    }

    /**
     * Receives every product-info reply through ProductInfoCallback and is empty in this class.
     * The synchronized modifier lets subclass overrides update their lists from the socket
     * callback thread.
     */
    protected synchronized void updateSpeakerList(UUID uuid, InetSocketAddress address, ProductInfoResponse response) {

    }

    /**
     * Sends a SystemVersionRequest. An OK reply stores the backend version on the first route with
     * the same IP and broadcasts ACTION_UPDATE_VERSION. The cast is needed because the callback is
     * held through a wildcard type. It replaces any earlier version callback for that address.
     */
    protected void updateVersionInfo(InetSocketAddress socketAddress) {

        final AsyncSocketManager.ResponseCallback<?> callback =
                new AsyncSocketManager.ResponseCallback<SystemVersionResponse>() {
                    public void handleVersionResponse(SystemVersionResponse response) {
                        if(response.isResultOk()) {
                            InetAddress address = socketAddress.getAddress();
                            for(MusicFlowRoute route : getMediaRouteMap().values()) {
                                if(address.equals(route.getAddress())) {
                                    route.setBeVersion(response.getBackendVersion());
                                    sendBroadcastActionVersion(address, response.getBackendVersion());
                                    break;
                                }
                            }
                        }
                    }
                    @Override
                    public void onMessageReceived(SystemVersionResponse response) {
                        handleVersionResponse(response);
                    }
                };
        mVersionInfoDataCallbackCache.put(socketAddress, (AsyncSocketManager.ResponseCallback<SystemVersionResponse>) callback);
        AsyncSocketManager.getInstance().sendWithCallback(socketAddress, new SystemVersionRequest(), callback);
    }

    /**
     * connectToBluetoothA2dpDevice calls exactly one of these methods per attempt, once the device
     * reaches a final connected or disconnected state.
     */
    protected interface BluetoothConnectCallback {
        void onBluetoothConnected();
        void onBluetoothConnectFailed();
    }

    /**
     * Keeps the UUID and address from request time, so the reply is passed to updateSpeakerList
     * with the route it was asked for.
     */
    protected class ProductInfoCallback implements AsyncSocketManager.ResponseCallback<ProductInfoResponse> {
        private UUID productUuid;
        private InetSocketAddress productAddress;

        ProductInfoCallback(UUID uuid, InetSocketAddress address) {
            productUuid = uuid;
            productAddress = address;
        }

        public void onProductInfo(ProductInfoResponse response) {
            updateSpeakerList(productUuid, productAddress, response);
        }

        @Override
        public void onMessageReceived(ProductInfoResponse response) {
            onProductInfo(response);
        }
    }

    /**
     * Starts only on network types 1 or 0 and when no check thread is stored. The thread asks
     * UpdateVersionCheckAPI for the terminate version, then the update version. When an update
     * version comes back and no VERSION_CHECK_MESSAGE is pending, it signals the shared handler,
     * which then reads the API's static results on the handler's thread.
     */
    private void checkVersion() {
        int networkType = DeviceUtils.getActiveNetworkType(mActivityReference.get().getApplicationContext());
        if ((networkType == 1 || networkType == 0) && checkVersionThread == null) {
            checkVersionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String appVersion = getAppVersion();
                    final String region = getRegion();
                    final boolean developerModeEnabled = isDeveloperModeEnabled();
                    if(appVersion != null) {

                        UpdateVersionCheckAPI.getTerminateVersion(appVersion, developerModeEnabled, region);
                        UpdateVersion version = UpdateVersionCheckAPI.getVersion(appVersion, developerModeEnabled, region);
                        if(null != version && mHandlerCache != null &&
                                mHandlerCache.get(KEY_HANDLER) != null &&
                                !mHandlerCache.get(KEY_HANDLER).hasMessages(VERSION_CHECK_MESSAGE)) {
                            mHandlerCache.get(KEY_HANDLER).sendEmptyMessage(VERSION_CHECK_MESSAGE);
                        }
                    }
                    // The thread clears the static field itself while it still holds this thread,
                    // so a later checkVersion can start a new one.
                    synchronized (SpeakerRouteFragment.class) {
                        if (checkVersionThread == Thread.currentThread()) checkVersionThread = null;
                    }
                }
            });
            checkVersionThread.start();
        }
    }

    /**
     * On Android 10 and later, a speaker that is not bonded while other devices are bonded leads
     * to a dialog that opens system Bluetooth settings and marks the pending retry. Otherwise the
     * speaker handshake starts with the application context.
     */
    private void connectBluetooth(Context context, MusicFlowRoute route, String packageName) {

        if(needToGotoSettings(route)) {
            new AlertDialog.Builder(mActivityReference.get(), R.style.AlertDialog_Multiroom)
                    .setCustomTitle(DeviceUtils.createTitleView(mActivityReference.get(), getString(R.string.bt_fi_connection_title)))
                    .setMessage(getString(R.string.bt_fi_new_connection, route.getDisplayName()))
                    .setPositiveButton(R.string.bt_fi_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wasSettingActivityLaunched = true;
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            requestBluetoothConnection(context.getApplicationContext(), route, packageName);
        }
    }

}
