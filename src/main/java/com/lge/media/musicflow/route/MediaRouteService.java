/*
 * Connects the app's playback service to networked speakers through MediaRouter. It keeps the
 * discovered speaker routes in a static UUID map and reacts as routes are added, removed, selected
 * and unselected. Play, pause and seek go to the selected route as MediaControlIntent requests,
 * while skips, mode changes and queue edits go as socket messages through AsyncSocketManager.
 * Socket messages from the selected speaker update playerStatus and the current track on the main
 * thread, and queues are pulled from or pushed to a speaker in chunks. A static routeChangeFlags
 * bitmask carries a pending route switch from selectRouteAndSession or selectOrReplayRoute into
 * the router callbacks, which read and clear its bits. Wi-Fi, Bluetooth and BLE events tune socket
 * timeouts, tear down connections and, when seamless play is on, switch automatically to nearby
 * speakers.
 */
package com.lge.media.musicflow.route;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.lge.media.musicflow.DummyActivity;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaApplication;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyPlayer;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.bleseamless.A2dpManager;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.BleSeamlessClient;
import com.lge.media.musicflow.route.bleseamless.SpeakerModel;
import com.lge.media.musicflow.route.model.AddPlaylistRequest;
import com.lge.media.musicflow.route.model.AddPlaylistResponse;
import com.lge.media.musicflow.route.model.AlarmStateResponse;
import com.lge.media.musicflow.route.model.ContentsProviderInfoResponse;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.DeletePlaylistRequest;
import com.lge.media.musicflow.route.model.FunctionInfoRequest;
import com.lge.media.musicflow.route.model.GoogleCastInitialRequest;
import com.lge.media.musicflow.route.model.GoogleCastTosRequest;
import com.lge.media.musicflow.route.model.GoogleCastTosResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.MuteSetRequest;
import com.lge.media.musicflow.route.model.PlayCmdRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.PlayTimeSetRequest;
import com.lge.media.musicflow.route.model.PlaylistChangeResponse;
import com.lge.media.musicflow.route.model.PlaylistTransRequest;
import com.lge.media.musicflow.route.model.PlaylistTransResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.ProductInfoUpdateResponse;
import com.lge.media.musicflow.route.model.ReturnLGGroupRequest;
import com.lge.media.musicflow.route.model.SpeakerAddResponse;
import com.lge.media.musicflow.route.model.SpeakerNameChangeResponse;
import com.lge.media.musicflow.server.MediaLibraryServer;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.upnp.MultiroomUpnpService;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.SoundEffectPlayer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides extending the playback service, it receives BLE scan results (onDevicesFound,
 * onBleServiceBound) and Bluetooth connection outcomes (onDeviceConnected, onConnectFailed). These
 * drive the seamless route switching further down.
 */
public final class MediaRouteService extends PlaybackService2
        implements BleSeamlessClient.BleSeamlessListener, A2dpManager.ConnectionListener {
    private static final String logTag = "MediaRouteService";

    /**
     * Speaker routes keyed by UUID and shared by every instance. onRouteAdded first removes any
     * entry with the same InetAddress, so one speaker that is re-announced under a new UUID keeps
     * only one entry. The concurrent map lets socket callback threads iterate it while the main
     * thread edits it.
     */
    private static Map<UUID, MusicFlowRoute> devices = new ConcurrentHashMap<>();
    /**
     * Matches any route that offers live audio or remote playback. The same selector is used to
     * register the router callback, to build the active-scan discovery request and to check the
     * selected route after a switch.
     */
    private static MediaRouteSelector routeSelector = new MediaRouteSelector.Builder().
            addControlCategory("android.media.intent.category.LIVE_AUDIO").
            addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").
            build();

    /**
     * Within this class it is only ever set to false, when the Wi-Fi receiver sees a disconnect.
     */
    public static boolean wifiConnected = false;

    /**
     * Session and item ids come from the result of the last ACTION_PLAY request. They stay null
     * until that result arrives and after releaseRouteSession, and fetchStatus does nothing while
     * either one is null.
     */
    private String sessionId;
    private String itemId;
    /**
     * Holds one response callback per speaker address. Each new request to the same address
     * replaces the previous entry, so only the latest callback is held here. onDestroy empties it.
     */
    private Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * The list that a queue download is filling for each speaker. startPlaylistTransfer stores the
     * same LinkedList that becomes the service queue, so the chunks appended here show up directly
     * in the playing queue.
     */
    private Map<InetSocketAddress, List<AudioItem>> playlistsByAddress = new ConcurrentHashMap<>();

    private MediaRouter mediaRouter;
    private MediaRouter.Callback routeCallback;
    /**
     * Last known state of the remote player. onCreate sets it to CANCELED, so the comparisons in
     * playInfoListener and isPlaying never see null after creation.
     */
    private MediaItemStatus playerStatus = null;

    /**
     * Listeners are held weakly so that registering does not keep them alive. Entries whose
     * referent has been collected stay in the list and are skipped when events are sent.
     */
    private static List<WeakReference<RouteListener>> listeners = Collections.synchronizedList(new ArrayList<WeakReference<RouteListener>>());

    // Route change flags
    private static final int RESELECT_DEFAULT = 2;
    private static final int TOGGLE_PLAYING = 4;
    private static final int PLAYBACK_STYLE = 8;

    /**
     * Set as a whole by selectRouteAndSession and selectOrReplayRoute. The router callbacks then
     * clear it bit by bit as each step of the switch is handled, and resetRouteChangeFlags clears
     * it all at once.
     */
    private static int routeChangeFlags = 0;

    /**
     * Id of the last speaker route that onRouteSelected handled as a new selection. A later
     * selection with the same id is treated as a reselection and only reloads the queue.
     * isTargetRoute also uses it to select that speaker again when its route reappears.
     */
    private static String lastRouteId = null;

    // Suffix of a speaker's MAC address (without colons) to select as soon as its route appears
    private static String targetMacSuffix;

    public static boolean routingEnabled = true;

    // Reset to true when MainActivity really finishes
    public static boolean isFirstStart = true;

    // The send-to-speaker prompt is shown once per process
    public static boolean sendDialogShown = false;

    // Playback runs on the phone rather than on a speaker's own source
    private static boolean localPlayback = true;

    // Speakers MultiroomRemotePlayService has discovered and connected
    static int expectedRouteCount = 0;

    /**
     * Time window in milliseconds after refreshDiscovery during which isScanning reports true.
     */
    private static final long SCAN_DURATION = 3000L;
    /**
     * Zero until the first refresh, so isScanning is false before any discovery has been
     * requested.
     */
    private static long scanStartTime = 0;

    /**
     * Both callbacks are empty. The binding exists only so that BIND_AUTO_CREATE creates the route
     * provider service and keeps it running until onDestroy unbinds it.
     */
    private ServiceConnection multiroomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {}
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * Message types that are routed to playInfoListener. The listener dispatches on the Java class
     * of the decoded message, not on these type values.
     */
    private static final RouteMessageType[] playRouteTypes = {
            RouteMessageType.PLAY_INFO, RouteMessageType.PLAY_INFO_REQ,
            RouteMessageType.PLAYLIST_CHANGE,
            RouteMessageType.CP_INFO_REQ,
            RouteMessageType.ALARM_STATE_NOTI
    };

    /**
     * Handles playback reports from speakers. It may be called on a socket thread, so all work is
     * posted to the main looper, where the router callbacks also change playerStatus and the
     * current track.
     */
    private AsyncSocketManager.MessageCallback playInfoListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reports from any speaker other than the selected one are dropped. When the
                    // selected route is not a speaker, getCurrentSocketAddress returns null and
                    // every report is dropped.
                    if (!address.equals(getCurrentSocketAddress())) {
                        return;
                    }
                    if (message instanceof PlayInfoResponse) {
                        PlayInfoResponse response = (PlayInfoResponse) message;

                        AudioItem item = response.getTrack(MediaRouteService.this);
                        AudioItem currentTrack = getCurrentTrack();
                        // A track whose media id is -1 is shown with its stream URL as its title.
                        if (currentTrack != null && currentTrack.getMediaId() == -1) {
                            currentTrack.setTitle(currentTrack.getStreamUrl(getApplicationContext()));
                        }
                        // Any difference in track, index, state, position or duration counts as a
                        // change. For example, with the same track and index but a reported
                        // position of 12000 against a stored 11000, changed is true and the status
                        // is published again. Identical reports are ignored.
                        boolean changed = item.compareById(currentTrack) != 0
                                || response.getIndex() != getCurrentIndex()
                                || response.getPlayState() != playerStatus.getPlaybackState()
                                || response.getPosition() != playerStatus.getContentPosition()
                                || response.getDuration() != playerStatus.getContentDuration();

                        if (changed) {
                            // The index is set before the track, so that the track is stored
                            // against the index the speaker reported.
                            setRadioMode(false);
                            setCurrentIndex(response.getIndex());
                            setCurrentTrack(item);
                            // onTrackPrepared runs only while the speaker reports PLAYING, so a
                            // paused report updates the track without starting the progress
                            // handling.
                            if (response.getPlayState() == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                                onTrackPrepared(item, response.getPosition());
                            }
                            playerStatus = new MediaItemStatus.Builder(response.getPlayState())
                                    .setContentDuration(response.getDuration())
                                    .setContentPosition(response.getPosition())
                                    .build();
                            publishStatus(playerStatus);
                        }
                    } else if (message instanceof PlaylistChangeResponse) {
                        // The speaker's queue changed, so the whole queue is downloaded again
                        // starting at index 0.
                        startPlaylistTransfer(address);
                    } else if (message instanceof ContentsProviderInfoResponse) {
                        ContentsProviderInfoResponse response = (ContentsProviderInfoResponse) message;
                        // Reports with a failed result are ignored. On success the reported track,
                        // radio mode, state, position and duration replace the local ones.
                        if (response.isResultOk()) {
                            AudioItem item = response.getTrack();
                            setCurrentTrack(item);
                            if (response.getPlayState() == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                                onTrackPrepared(item, response.getPosition());
                            }
                            if (response.isRadio()) {
                                setRadioMode(true);
                            } else {
                                setRadioMode(false);
                            }
                            playerStatus = new MediaItemStatus.Builder(response.getPlayState())
                                    .setContentDuration(response.getDuration())
                                    .setContentPosition(response.getPosition())
                                    .build();
                            publishStatus(playerStatus);
                        }
                    } else if (message instanceof AlarmStateResponse) {
                    	AlarmStateResponse response = (AlarmStateResponse)message;
                        // When an alarm is on, any earlier alarm function is cleared and set
                        // again. A placeholder item is then shown, titled with the alarm source
                        // name and using the alarm icon resource as its index, and the status is
                        // forced to PLAYING.
                        if (response.isAlarmOn()) {
                        	resetAlarmState();
                        	setFunction(SourceType.ALARM.id, true);
							AudioItem item = AudioItem.empty();
							item.setTitle(getString(SourceType.ALARM.titleRes));
							item.setIndex(SourceType.ALARM.speakerIconRes);
							setCurrentTrack(item);
                            applyAlarmState();
                        } else {
                        	// When the alarm turns off, the state is only reset if the alarm
                        	// source is currently selected, and then the foreground notification
                        	// may be shown again.
                        	if (getSourceType().isAlarmSelected()) {
                        		resetAlarmState();
                        		startForegroundIfNeeded();
                        	}
                        }
                    }
                }
            });
        }
    };

    /**
     * Message types about a speaker's identity, handled by productInfoListener.
     */
    private static final RouteMessageType[] speakerRouteTypes = {
            RouteMessageType.PRODUCT_INFO_UPDATE,
            RouteMessageType.SPK_NAME_CHANGE,
            RouteMessageType.SPK_ADD_NOTI
    };

    /**
     * Runs directly on the thread that delivers the message, without posting to the main looper.
     */
    private AsyncSocketManager.MessageCallback productInfoListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(InetSocketAddress address, Object message) {
    	    // When a speaker reports updated info or an added speaker, and its address belongs to
    	    // a known route, a fresh ProductInfoRequest is sent back to that address. The request
    	    // carries this device's unique id.
    	    if (message instanceof ProductInfoUpdateResponse || message instanceof SpeakerAddResponse) {
                for (MusicFlowRoute route : getDevices().values()) {
                    if ( address.equals(route.getSocketAddress())) {
                        AsyncSocketManager.getInstance().send(address, new ProductInfoRequest(true, MediaBaseActivity.getDeviceUniqueId()));
                        break;
                    }
                }
            } else if (message instanceof SpeakerNameChangeResponse) {
                // A rename updates the name and icon of the first route at that address. The new
                // route extras are then broadcast under its UUID.
                SpeakerNameChangeResponse response = (SpeakerNameChangeResponse) message;

                for (Map.Entry<UUID, MusicFlowRoute> entry : getDevices().entrySet()) {
                    MusicFlowRoute route = entry.getValue();
                    if (address.equals(route.getSocketAddress())) {
                        route.setName(response.getName());
                        route.setIcon(response.getIcon());

                        MusicFlowRoute.broadcastSync(getApplicationContext(), entry.getKey(), route.getExtras());
                        break;
                    }
                }
            }
        }
    };

    /**
     * Posted to the main looper, like playInfoListener. Only a socket to the selected speaker
     * changes the status, to INVALIDATED, but the socket_closed broadcast goes out for every
     * address.
     */
    private AsyncSocketManager.DisconnectListener socketClosedListener = new AsyncSocketManager.DisconnectListener() {
        @Override
        public void onDisconnected(final InetSocketAddress address) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (address.equals(getCurrentSocketAddress())) {
                        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_INVALIDATED).build();
                        publishStatus(playerStatus);
                    }

                    sendSocketClosed(address);
                }
            });
        }
    };


    /**
     * True from startPlaylistTransfer until the chunk that has no items after it arrives. A failed
     * or out-of-order response stops the chain and leaves it true until clear() or
     * onSpeakerInitialized resets it.
     */
    private static boolean playlistTransferring = false;

    /**
     * True from sendPlaylist until the final chunk is acknowledged, and reset by clear() and
     * onSpeakerInitialized.
     */
    private static boolean addingPlaylist = false;

    /**
     * Previous RSSI reading. Starting at -127 means the first weak reading after startup does not
     * send the weak-signal broadcast.
     */
    private int lastRssi = -127;
    /**
     * Reacts to Wi-Fi connectivity changes and signal strength changes, both registered in
     * onCreate.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    switch (networkInfo.getState()) {
                        case CONNECTED:
                            // A reconnect while the app is in the background does not restart the
                            // library server or the notification.
                            if (MediaApplication.isInForeground()) {
                                onWifiConnected();
                            }
                            break;

                        // On disconnect the teardown runs in this order: stop the library server,
                        // clear wifiConnected, drop the notification, close all speaker sockets
                        // and forget the remote session ids.
                        case DISCONNECTED:
                            if (dataManager != null) {
                                dataManager.stop(MediaRouteService.this);
                            }

                            wifiConnected = false;

                            stopForegroundNotification();

                            AsyncSocketManager.getInstance().disconnectAll();
                            releaseRouteSession();
                            break;

                        default:
                            break;
                    }
                }
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int rssi = wifiInfo.getRssi();
                    // The RSSI buckets set the ping timeout. At -60 or above it is 20000; from -61
                    // to -70 it is 30000; from -71 to -126 it is 40000. A reading of -127 leaves
                    // the timeout unchanged.
                    if (rssi >= -60) {
                        AsyncSocketManager.getInstance().setPingTimeout(20000L);
                    } else if (rssi < -60 && rssi >= -70 ) {
                        AsyncSocketManager.getInstance().setPingTimeout(30000L);
                    } else if (-127 < rssi && rssi < -70 ) {
                        AsyncSocketManager.getInstance().setPingTimeout(40000L);

                        // The weak-signal broadcast is sent only when the signal crosses below
                        // -70. For example, readings of -65 then -75 send it, but a following -80
                        // does not, because lastRssi is already -75.
                        if (lastRssi >= -70) {
                            LocalBroadcastManager.getInstance(MediaRouteService.this).
                                    sendBroadcast(new Intent("com.lge.media.musicflow.weak_wifi_signal"));
                        }
                    }
                    lastRssi = rssi;
                }
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the service. The posts to it from onDevicesFound and onRouteAdded run there.
     */
    private Handler handler = new Handler();
    private Vibrator vibrator = null;

    /**
     * Seamless play settings. They are shared statically and loaded from preferences in
     * onBleServiceBound.
     */
    private static boolean vibrationEnabled = false;
    /**
     * BLE devices whose signal strength is below this value are dropped in onDevicesFound.
     */
    private static int rssiThreshold = 0;
    private static boolean btSpeakerSupport = false;
    private static boolean pairedDeviceOnly = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The router and callback must exist before any other method runs, because
        // getCurrentRoute, the select methods and onDestroy all use mediaRouter.
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        routeCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(logTag, "onRouteAdded()   : " + route);

                // Every route, including the phone's own and Bluetooth routes, is wrapped.
                // isMusicFlow() separates the speaker routes from the rest.
                MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(route);
                if (musicFlowRoute.isMusicFlow()) {
                    UUID id = musicFlowRoute.getUuid();
                    InetAddress address = musicFlowRoute.getAddress();
                    // Removes any older entry at the same IP before the new UUID is stored, so the
                    // map never holds two routes for one address.
                    Iterator<MusicFlowRoute> iterator = devices.values().iterator();
                    while (iterator.hasNext()) {
                        MusicFlowRoute item = iterator.next();
                        if (address.equals(item.getAddress())) {
                            iterator.remove();
                        }
                    }
                    devices.put(id, musicFlowRoute);
                    for (WeakReference<RouteListener> listener: listeners) {
                        if (listener != null && listener.get() != null) {
                            listener.get().onRouteAdded(musicFlowRoute);
                        }
                    }

                    // The route is selected automatically when it matches the pending MAC suffix
                    // or the last selected speaker id.
                    if (isTargetRoute(route)) {
                        mediaRouter.selectRoute(route);
                    }
                    // A registered speaker that has not yet accepted the cast terms is asked for
                    // its terms state when it appears.
                    if (musicFlowRoute.isRegistered() && !musicFlowRoute.getGoogleTos()) {
                        requestGoogleCastTos(musicFlowRoute.getUuid(), musicFlowRoute.getSocketAddress(), musicFlowRoute);
                    }
                } else if (route.isDefault() || MusicFlowRoute.supportsLiveAudio(route)) {
                    if (pendingBtConnect) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectBluetoothRoute();
                            }
                        });
                    }
                }
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(logTag, "onRouteRemoved() : " + route);

                MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(route);
                if (musicFlowRoute.isMusicFlow()) {
                    // If the removed route is the selected one, playback is stopped before the
                    // entry and listeners are cleared. The status is then set to CANCELED.
                    if (getCurrentRoute().getRouteId().equals(route.getId())) {
                        stop();
                    }
                    UUID id = musicFlowRoute.getUuid();
                    if (devices.containsKey(id)) {
                        devices.remove(id);
                    }
                    for (WeakReference<RouteListener> listener: listeners) {
                        if (listener != null && listener.get() != null) {
                            listener.get().onRouteRemoved(musicFlowRoute);
                        }
                    }
                    if (getCurrentRoute().getRouteId().equals(musicFlowRoute.getRouteId())) {
                        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_CANCELED).build();
                        publishStatus(playerStatus);
                    }
                }
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(logTag, "onRouteSelected() : " + route);

                MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(route);
                if (musicFlowRoute.isMusicFlow()) {

                    boolean needReturnLGGroup = false;
                    // When a group master is selected, each member of its group whose function is
                    // C4A is sent a ReturnLGGroupRequest. needReturnLGGroup records that at least
                    // one was sent.
                    if (musicFlowRoute.getRole() == ProductInfoResponse.Role.MASTER) {
                        for (MusicFlowRoute groupMember: getDevices().values()) {
                            if (groupMember.getGroupId() == musicFlowRoute.getGroupId() && groupMember.getFunction() == SourceType.C4A.id) {
                                AsyncSocketManager.getInstance().send(groupMember.getSocketAddress(), new ReturnLGGroupRequest());
                                needReturnLGGroup = true;
                            }
                        }
                    }

                    String routeId = musicFlowRoute.getRouteId();
                    InetSocketAddress address = musicFlowRoute.getSocketAddress();
                    // Paired with PlayTimeSetRequest(false) in onRouteUnselected, so only the
                    // selected speaker has this turned on.
                    AsyncSocketManager.getInstance().send(address, new PlayTimeSetRequest(true));

                    // A new route id counts as a real switch. Selecting the same id again only
                    // reloads the queue, on the else branch.
                    if (!routeId.equals(lastRouteId)) {
                        lastRouteId = routeId;

                        // When a switch was requested through the flags and the inherited active
                        // flag is false, the current track is replayed on the new speaker. With
                        // PLAYBACK_STYLE set it starts at 0, otherwise at the local position. For
                        // example, flags 10 give offset 0 and leave 2, and the last bit is cleared
                        // below.
                        if ((routeChangeFlags & RESELECT_DEFAULT) != 0 && !active) {
                            long offset;

                            if ((routeChangeFlags & PLAYBACK_STYLE) != 0) {
                                routeChangeFlags &= ~PLAYBACK_STYLE;
                                offset = 0;
                            } else {
                                offset = getPosition();
                            }
                            playCurrentTrackFrom(offset);
                        } else {
                            // FunctionInfoRequest is skipped only when a group return was sent and
                            // the source is already C4A. In every other case the speaker is asked
                            // for its function before its queue is pulled.
                            if ( needReturnLGGroup && getSourceType() != SourceType.C4A ) {
                                AsyncSocketManager.getInstance().send(address, new FunctionInfoRequest());
                            } else if (!needReturnLGGroup) {
                                AsyncSocketManager.getInstance().send(address, new FunctionInfoRequest());
                            }
                            startPlaylistTransfer(address);
                        }
                        for (WeakReference<RouteListener> listener: listeners) {
                            if (listener != null && listener.get() != null) {
                                listener.get().onRouteSelected(musicFlowRoute);
                            }
                        }
                        routeChangeFlags &= ~RESELECT_DEFAULT;
                    } else {
                        startPlaylistTransfer(address);
                    }

                    // Hands the media session to the router so that it controls the speaker.
                    // Without a framework session, audio focus is requested instead, unless a
                    // cast-function speaker is known.
                    if (mediaSession != null) {
                        if (mediaSession.getMediaSession() != null) {
                            router.setMediaSession(mediaSession.getMediaSession());
                        } else if (!hasCastFunctionSpeaker()) {
                            audioManager.requestAudioFocus(MainActivity.getPlaybackService(),
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        }
                    }
                } else if (route.isDefault() || MusicFlowRoute.supportsLiveAudio(route)) {
                    if (mediaSession != null) {
                        router.setMediaSession(null);
                        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, getPosition(), 1f).build());
                    }
                    // A requested switch back resumes the local player. A selection that was not
                    // requested grabs focus (unless a cast-function speaker exists) and drops the
                    // remote session and status.
                    if ((routeChangeFlags & RESELECT_DEFAULT) != 0) {
                        MainActivity.getPlaybackService().resume();
                        routeChangeFlags &= ~RESELECT_DEFAULT;
                    } else {
                        if (!hasCastFunctionSpeaker()) {
                            audioManager.requestAudioFocus(MainActivity.getPlaybackService(),
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        }
                        resetPlayback();
                    }
                    // Listeners also receive this event for non-speaker routes, as a route whose
                    // isMusicFlow() is false.
                    for (WeakReference<RouteListener> listener: listeners) {
                        if (listener != null && listener.get() != null) {
                            listener.get().onRouteSelected(musicFlowRoute);
                        }
                    }
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(logTag, "onRouteUnselected() : " + route);

                MusicFlowRoute musicFlowRoute = MusicFlowRoute.fromRoute(route);
                // Time reports are turned off first. A switch with TOGGLE_PLAYING then pauses the
                // old speaker and clears that bit. Any other unselect marks remote playback
                // CANCELED.
                if (musicFlowRoute.isMusicFlow()) {
                    InetSocketAddress address = musicFlowRoute.getSocketAddress();
                    AsyncSocketManager.getInstance().send(address, new PlayTimeSetRequest(false));
                    for (WeakReference<RouteListener> listener: listeners) {
                        if (listener != null && listener.get() != null) {
                            listener.get().onRouteUnselected(musicFlowRoute);
                        }
                    }

                    if ((routeChangeFlags & TOGGLE_PLAYING) != 0) {
                        AsyncSocketManager.getInstance().send(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PAUSE));
                        routeChangeFlags &= ~TOGGLE_PLAYING;
                    } else {
                        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_CANCELED).build();
                        publishStatus(playerStatus);
                    }
                } else if (route.isDefault() || MusicFlowRoute.supportsLiveAudio(route)) {
                    PlaybackService playbackService = MediaBaseActivity.getPlaybackService();
                    if (playbackService != null && playbackService.isPlaying()) {
                        playbackService.pause();
                    }
                }
            }
        };
        // The callback is registered before the default route is selected, so the service starts
        // on the phone's own output.
        mediaRouter.addCallback(routeSelector, routeCallback);
        mediaRouter.getDefaultRoute().select();

        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_CANCELED).build();

        // AsyncSocketManager is itself a RouteListener, so it receives the same route events as
        // the UI. Each registration here is undone in onDestroy.
        addRouteListener(AsyncSocketManager.getInstance());
        AsyncSocketManager.getInstance().addMessageCallbacks(playRouteTypes, playInfoListener);
        AsyncSocketManager.getInstance().addMessageCallbacks(speakerRouteTypes, productInfoListener);
        AsyncSocketManager.getInstance().addDisconnectListener(socketClosedListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);

        // Starts the discovery and remote play services and binds the route provider service that
        // supplies the speaker routes.
        startService(new Intent(this, MultiroomUpnpService.class));
        startService(new Intent(this, MultiroomRemotePlayService.class));
        Intent intent = new Intent(this, MultiroomMediaRouteProviderService.class);
        intent.setAction(MediaRouteProviderService.SERVICE_INTERFACE);
        bindService(intent, multiroomConnection, BIND_AUTO_CREATE);

        // The library server is started here only when Wi-Fi is the active network. Otherwise
        // onWifiConnected creates it later.
        if (DeviceUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
            dataManager = MediaLibraryServer.create(this);
            dataManager.startRefreshThread(this);
        }

        initDeezerFavorite();
        initJukeLogin();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Obtains the sound-effect singleton now, and playConnectionFeedback reuses it.
        SoundEffectPlayer.getInstance(this);

        SpeakerModel.loadSettings(this);

        // The shake action is always listened for. Bluetooth state and screen events, and the
        // seamless start, stop and default-route actions, are added only when seamless play is
        // enabled. The same receiver object serves both the system registration and the local
        // registration.
        IntentFilter seamlessFilter = new IntentFilter();
        seamlessFilter.addAction("com.lge.media.musicflow.phone_shaked");
        if (isSeamlessEnabled()) {
            IntentFilter seamlessBtFilter = new IntentFilter();
            seamlessBtFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            seamlessBtFilter.addAction(Intent.ACTION_SCREEN_ON);
            seamlessBtFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(seamlessReceiver, seamlessBtFilter);

            seamlessFilter.addAction("com.lge.media.musicflow.seamless.start");
            seamlessFilter.addAction("com.lge.media.musicflow.seamless.stop");
            seamlessFilter.addAction("com.lge.media.musicflow.default.route");

            seamlessManager.start(this, 0);
            // The seamless router listener is attached now only if Bluetooth is already on.
            // Otherwise the Bluetooth state branch of seamlessReceiver attaches it when Bluetooth
            // turns on.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                seamlessRouter.addListener(MediaRouteService.this);
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(seamlessReceiver, seamlessFilter);
    }

    /**
     * Undoes onCreate: it stops the library server, seamless scanning, the helper services and the
     * binding, removes the socket registrations, closes all sockets, and finally removes the
     * router callback.
     */
    @Override
    public void onDestroy() {
        pendingRequests.clear();

        if (dataManager != null) {
            dataManager.resetState(getApplicationContext());
            dataManager = null;
        }

        if (isSeamlessEnabled()) {
            seamlessRouter.removeListener(this);
            seamlessManager.stop(this);

            unregisterReceiver(seamlessReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seamlessReceiver);

        stopService(new Intent(this, MultiroomRemotePlayService.class));
        stopService(new Intent(this, MultiroomUpnpService.class));
        unbindService(multiroomConnection);

        removeRouteListener(AsyncSocketManager.getInstance());
        AsyncSocketManager.getInstance().removeMessageCallbacks(playRouteTypes, playInfoListener);
        AsyncSocketManager.getInstance().removeMessageCallbacks(speakerRouteTypes, productInfoListener);
        AsyncSocketManager.getInstance().removeDisconnectListener(socketClosedListener);
        AsyncSocketManager.getInstance().disconnectAll();

        unregisterReceiver(wifiReceiver);

        if (routeCallback != null) {
            mediaRouter.removeCallback(routeCallback);
            routeCallback = null;
        }
        super.onDestroy();
    }

    /**
     * When the task is swiped away, a placeholder activity is started in a new task.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent intent = new Intent(this, DummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Implementations are held weakly, so a registered listener must be referenced elsewhere to
     * keep receiving events. Added, removed and unselected events fire only for speakers; selected
     * events also fire for other routes.
     */
    public interface RouteListener {
        public void onRouteAdded(MusicFlowRoute musicFlowRoute);
        public void onRouteRemoved(MusicFlowRoute musicFlowRoute);
        public void onRouteSelected(MusicFlowRoute musicFlowRoute);
        public void onRouteUnselected(MusicFlowRoute musicFlowRoute);
    }

    /**
     * Null until Wi-Fi is available, and reset to null in onDestroy.
     */
    public static MediaLibraryServer dataManager;

    /**
     * Returns the live shared map, so callers see every later change and can change it themselves.
     */
    public static Map<UUID, MusicFlowRoute> getDevices() {
        return devices;
    }


    public static MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    public static boolean isPlaylistTransferring() { return playlistTransferring; }

    public MusicFlowRoute getCurrentRoute() {
        return MusicFlowRoute.fromRoute(mediaRouter.getSelectedRoute());
    }

    public static boolean isAddingPlaylist() { return addingPlaylist; }

    /**
     * Returns null when the selected route is not a speaker. Many send calls below pass this
     * result straight to AsyncSocketManager.
     */
    public InetSocketAddress getCurrentSocketAddress() {
        MusicFlowRoute musicFlowRoute = getCurrentRoute();
        if (musicFlowRoute.isMusicFlow()) {
            return musicFlowRoute.getSocketAddress();
        }
        return null;
    }

    public static void resetRouteChangeFlags() {
        routeChangeFlags = 0;
    }

    public static void clearLastRouteId() {
        lastRouteId = null;
    }

    /**
     * A route switch asked for by selectRouteAndSession/selectOrReplayRoute is pending until the
     * new route is selected.
     */
    public static boolean isRouteChanging() {
        return (routeChangeFlags & RESELECT_DEFAULT) != 0;
    }

    /**
     * For example, after a refresh at time t this returns true at t+2999 and false from t+3000
     * onward.
     */
    public static boolean isScanning() {
        return System.currentTimeMillis() - scanStartTime < SCAN_DURATION;
    }

    public static int getExpectedRouteCount() {
        return expectedRouteCount;
    }

    public static void setLocalPlayback(boolean local) {
        localPlayback = local;
    }

    /**
     * The selected speaker was factory-reset: forget its selection and the queue transfer state.
     */
    public static void onSpeakerInitialized() {
        lastRouteId = null;
        playlistTransferring = false;
        addingPlaylist = false;
    }

    /**
     * Discovers the speakers again, keeping the known ones.
     */
    public void refreshDiscovery() {
        // Starting a refresh also restarts the isScanning window.
        scanStartTime = System.currentTimeMillis();
        Intent intent = new Intent("com.lge.media.musicflow.refresh_devices");
        intent.setPackage(getPackageName());
        // The UUID list extra is added only when at least one speaker is known. The broadcast is
        // limited to this app's package.
        if (!devices.isEmpty()) {
            ArrayList<String> uuidList = new ArrayList<>(devices.size());
            for (UUID id : devices.keySet()) {
                uuidList.add(id.toString());
            }
            intent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
        }
        sendBroadcast(intent);
    }

    /**
     * Does nothing when no speaker is selected.
     */
    public void pauseSelectedRoute() {
        InetSocketAddress address = getCurrentSocketAddress();
        if (address != null) {
            AsyncSocketManager.getInstance().send(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PAUSE));
        }
    }

    /**
     * Always targets the route that is selected at call time, so a request made during a switch
     * goes to whichever route is selected at that moment.
     */
    private void sendControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        getCurrentRoute().sendControlRequest(intent, callback);
    }

    public void initDeezerFavorite() {
        DeezerFavoriteInfo.getInstance().initDeezerFavorite(getApplicationContext());
    }

    private void initJukeLogin() {
        JukeAccountManager.getInstance().initLoginProcess(getApplicationContext());
    }

    /**
     * The session id is read into the intent before releaseRouteSession clears it. A successful
     * stop moves to the fallback route and stops the service; an error only stops the service.
     */
    public void stopRemotePlayback() {
        Intent intent = new Intent(MediaControlIntent.ACTION_STOP);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);

        sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                selectDefaultRoute();
                stopSelf();
            }
            @Override
            public void onError(String error, Bundle data) {
            	stopSelf();
            }
        });
        releaseRouteSession();
        resetAlarmState();
    }

    /**
     * Flips active scanning on this app's own route provider. A provider with no discovery request
     * yet gets active scanning turned on.
     */
    public void toggleActiveScan() {
        for (MediaRouter.ProviderInfo info : mediaRouter.getProviders()) {
            if (getPackageName().equals(info.getPackageName())) {
                MediaRouteProvider provider = info.getProviderInstance();
                MediaRouteDiscoveryRequest discoveryRequest = provider.getDiscoveryRequest();
                boolean enableActiveScan = discoveryRequest == null || !discoveryRequest.isActiveScan();

                provider.setDiscoveryRequest(new MediaRouteDiscoveryRequest(routeSelector, enableActiveScan));
                break;
            }
        }
    }

    /**
     * Despite its name, this prefers the first enabled non-default route from the default route's
     * provider, such as a Bluetooth route. Only when there is none does it select the default
     * route itself. The work is posted to the main looper.
     */
    private void selectDefaultRoute() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MediaRouter.RouteInfo route = mediaRouter.getDefaultRoute();
                List<MediaRouter.RouteInfo> availableRoutes = route.getProvider().getRoutes();
                for (MediaRouter.RouteInfo availableRoute : availableRoutes) {
                    if (! availableRoute.isDefault() && availableRoute.isEnabled()) {
                        availableRoute.select();
                        return;
                    }
                }
                route.select();
            }
        });
    }

    /**
     * Asks the route for the status of the current item. Without both a session id and an item id
     * there is nothing to query.
     */
    private void fetchStatus() {
        if (sessionId == null || itemId == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(MediaControlIntent.ACTION_GET_STATUS);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);

        sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                playerStatus = MediaItemStatus.fromBundle(data);
                if (playerStatus != null) {
                    String itemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
                    // When the speaker now reports a different non-empty item id, it replaces the
                    // stored one so that later seeks target the right item.
                    if (itemId != null && !itemId.isEmpty() && !MediaRouteService.this.itemId.equals(itemId)) {
                        MediaRouteService.this.itemId = itemId;
                    }
                    publishStatus(playerStatus);
                }
            }
        });
    }

    /**
     * Plays the connection sound, then vibrates for 70 ms only when the vibration setting is on.
     */
    private void playConnectionFeedback() {
        SoundEffectPlayer.getInstance(this).play(SoundEffectPlayer.SoundEffect.CONNECTION_SUCCESS, 0);
        if (vibrator != null && vibrationEnabled) {
            vibrator.vibrate(70);
        }
    }

    /**
     * Moves to the default route only when a speaker is selected and local playback is running,
     * and gives connection feedback when it does.
     */
    private void returnToDefaultRoute() {
        MusicFlowRoute musicFlowRoute = getCurrentRoute();
        if (!mediaRouter.getDefaultRoute().getId().equals(musicFlowRoute.getRouteId())) {
            if (MediaBaseActivity.getMediaPlayService().isPlaying()) {
                selectRouteAndSession(mediaRouter.getDefaultRoute());
                playConnectionFeedback();
            }
        }
    }

    /**
     * Selects the first non-default live-audio route and resumes playback on it, then clears
     * pendingBtConnect. If no such route exists yet, the flag stays set and onRouteAdded retries
     * when one appears.
     */
    private void selectBluetoothRoute() {
        if (!isSeamlessEnabled()) {
            return;
        }
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (route.isDefault() || !MusicFlowRoute.supportsLiveAudio(route)) {
                continue;
            }
            if (!route.isSelected()) {
                Log.d(logTag, "-------------------- Route to speaker: " + route.getName());
                playConnectionFeedback();
                selectRouteAndSession(route);
            } else {
                Log.d(logTag, "-------------------- Already selected: " + route.getName());
            }
            PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();
            if (mediaPlayService != null) {
                mediaPlayService.resume();
            }
            pendingBtConnect = false;
            return;
        }
    }

    /**
     * Set while a Bluetooth connection started by connectBluetoothSpeaker is in progress, and
     * cleared by selectBluetoothRoute or onConnectFailed.
     */
    private boolean pendingBtConnect = false;

    /**
     * Matches the name without regard to case against each speaker's Bluetooth friendly name and
     * returns the first match. An empty or null name returns null.
     */
    private MusicFlowRoute findDeviceByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (MusicFlowRoute musicFlowRoute : devices.values()) {
            if (name.equalsIgnoreCase(musicFlowRoute.getBtFriendlyName())) {
                return musicFlowRoute;
            }
        }
        return null;
    }

    /**
     * A matched speaker is resolved to its group master before switching. It returns true whenever
     * a speaker matched, even when no switch happened because that route is already selected or
     * disabled, so the caller stops looking at further devices.
     */
    private boolean switchToSeamlessDevice(BleDeviceInfo bleDeviceInfo) {
        MusicFlowRoute musicFlowRoute = findDevice(bleDeviceInfo);
        if (musicFlowRoute != null) {
            musicFlowRoute = MusicFlowRoute.resolveMaster(devices, musicFlowRoute);
            if (!musicFlowRoute.getRouteId().equals(getCurrentRoute().getRouteId()) && musicFlowRoute.isEnabled()) {
                selectRouteAndSession(musicFlowRoute.getRouteInfo());
                playConnectionFeedback();
                Log.d(logTag, "Seamless Play: switching to " + musicFlowRoute.getDisplayName());
            }
            return true;
        }
        return false;
    }

    /**
     * Handles local seamless actions and, when seamless play is enabled, system Bluetooth and
     * screen events.
     */
    private BroadcastReceiver seamlessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "Seamless Play Broadcast Receiver: " + action);
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.lge.media.musicflow.seamless.start":
                case Intent.ACTION_SCREEN_ON:
                    PlaybackService2.updateSeamlessScan();
                    break;
                case "com.lge.media.musicflow.seamless.stop":
                case Intent.ACTION_SCREEN_OFF:
                    PlaybackService2.stopSeamlessScan();
                    break;
                case "com.lge.media.musicflow.default.route":
                case "com.lge.media.musicflow.phone_shaked":
                    returnToDefaultRoute();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    Log.d(logTag, "=== BT state: " + previousState + " --> " + newState);

                    // When Bluetooth turns off, the listener is detached and the scan stops. They
                    // are restored only on a TURNING_ON to ON transition, not on other transitions
                    // into ON.
                    if (newState == BluetoothAdapter.STATE_TURNING_OFF || newState == BluetoothAdapter.STATE_OFF) {
                        seamlessRouter.removeListener(MediaRouteService.this);
                        PlaybackService2.stopSeamlessScan();
                    } else if (newState == BluetoothAdapter.STATE_ON && previousState == BluetoothAdapter.STATE_TURNING_ON) {
                        seamlessRouter.addListener(MediaRouteService.this);
                        PlaybackService2.updateSeamlessScan();
                    }
                    break;
            }
        }
    };

    public MediaRouteService() {
        // Sets the inherited updateDelay to 1000.
        updateDelay = 1000;
    }

    @Override
    public boolean resume() {
        // A remote source type is resumed with a socket PLAY command. Otherwise a PAUSED player is
        // resumed with ACTION_RESUME, and a FINISHED or CANCELED one replays the current index
        // from the local position. In other states only listeners are notified. The method returns
        // false on every path.
        if (getSourceType().isRemoteSource()) {
            AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PLAY));
        } else {
            int playState = playerStatus.getPlaybackState();
            if (playState == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                Intent intent = new Intent(MediaControlIntent.ACTION_RESUME);
                intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);

                sendControlRequest(intent, null);
            } else if (playState == MediaItemStatus.PLAYBACK_STATE_FINISHED || playState == MediaItemStatus.PLAYBACK_STATE_CANCELED) {
                play(getCurrentIndex(), getPosition());
            }
            notifyPlaybackChanged();
        }
        return false;
    }

    @Override
    public boolean pause() {
        Intent intent = new Intent(MediaControlIntent.ACTION_PAUSE);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);

        sendControlRequest(intent, null);

        stopSeamlessScan();
        return false;
    }

    @Override
    public void stop() {

        Intent intent = new Intent(MediaControlIntent.ACTION_STOP);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);

        sendControlRequest(intent, null);

        stopSeamlessScan();
    }

    /**
     * The transfer flags are cleared first, so that chunk callbacks still in flight stop their
     * chains. A DeletePlaylistRequest with no arguments then empties the speaker's queue.
     */
    @Override
    public void clear() {
        playlistTransferring = false;
        addingPlaylist = false;
        super.clear();

        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new DeletePlaylistRequest());
    }

    @Override
    public void playFrom(int index, long time) {
        // Unlike play, the whole local queue is pushed to the speaker once it accepts the track.
        playItemAt(index, time, true);
    }

    @Override
    public void play(int index, long time) {
        playItemAt(index, time, false);
    }

    public void playItemAt(int position, long offset, boolean sendPlaylistAfter) {
        // An out-of-range position does nothing. For example, with 5 items, index 5 or -1 is
        // ignored.
        if (position >= 0 && position < playlist.size()) {
            playCurrentTrack(position, offset, sendPlaylistAfter);
        }
    }

    /**
     * Downloads the speaker's queue one chunk at a time. A chunk is appended only when its start
     * index equals the current list size. For example, with 50 items already stored, a chunk
     * starting at 50 is appended and the next request starts at getNextItemIndex, while a chunk
     * starting at 0 is ignored and the chain stops. A now_playing_list broadcast follows each
     * appended chunk.
     */
    private void requestPlaylist(final InetSocketAddress address, int offset) {
        AsyncSocketManager.ResponseCallback<?> callback = new AsyncSocketManager.ResponseCallback() {
            @Override
            public void onMessageReceived(MultiroomResponse response) {
                onPlaylistResponse((PlaylistTransResponse) response);
            }

            public void onPlaylistResponse(PlaylistTransResponse response) {
                // Responses that arrive after the transfer was cancelled through
                // playlistTransferring are discarded.
                if (playlistTransferring) {
                    if (response.isResultOk()) {
                        List<AudioItem> currentList = playlistsByAddress.get(address);
                        if (currentList.size() == response.getStartItemIndex()) {
                            currentList.addAll(response.getPlaylist(MediaRouteService.this));

                            if (response.itemRemains()) {
                                requestPlaylist(address, response.getNextItemIndex());
                            } else {
                                playlistTransferring = false;
                            }
                            LocalBroadcastManager.getInstance(MediaRouteService.this).
                                    sendBroadcast(new Intent("now_playing_list"));
                        }
                    }
                }
            }
        };
        pendingRequests.put(address, callback);
        AsyncSocketManager.getInstance().sendWithCallback(address,
                new PlaylistTransRequest(offset), callback);
    }

    /**
     * Replaces the service queue with an empty list at once, so the UI shows an empty queue until
     * chunks arrive. A null address does nothing.
     */
    public void startPlaylistTransfer(InetSocketAddress address) {
        if (address != null) {
            playlistTransferring = true;

            playlist = new LinkedList<>();
            playlistsByAddress.put(address, playlist);

            requestPlaylist(address, 0);
        }
    }

    /**
     * Maximum number of items sent in one AddPlaylistRequest.
     */
    private static final int ADD_COUNT = 100;

    /**
     * Sends the items from startIndex up to 100 further, or to the end of the list. For example,
     * 250 items go as 0-99 with position NEW, then 100-199 and 200-249 with position END. After
     * the third acknowledgement newIndex is 300, which is at least 250, so addingPlaylist becomes
     * false.
     */
    private void addPlaylistChunk(final InetSocketAddress address, final List<AudioItem> playlist, final int startIndex, final AddPlaylistRequest.Position position) {
        AsyncSocketManager.ResponseCallback<?> callback = new AsyncSocketManager.ResponseCallback() {
            @Override
            public void onMessageReceived(MultiroomResponse response) {
                onAddPlaylistResponse((AddPlaylistResponse) response);
            }

            public void onAddPlaylistResponse(AddPlaylistResponse response) {
                // The chain continues only while adding is still enabled and the snapshot still
                // holds the same items as the live queue. If the queue changes mid-transfer, the
                // chain stops.
                if (addingPlaylist && AudioItem.sameItems(playlist, MediaRouteService.playlist)) {
                    if (response.isResultOk()) {
                        final int newIndex = startIndex + ADD_COUNT;
                        if (newIndex < playlist.size()) {
                            // The next chunk is sent from a new thread rather than from the
                            // response callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    addPlaylistChunk(address, playlist, newIndex, AddPlaylistRequest.Position.END);
                                }
                            }).start();
                        } else {
                            addingPlaylist = false;
                        }
                    }
                }
            }
        };

        int endIndex = Math.min(playlist.size(), startIndex + ADD_COUNT);
        List<AudioItem> chunk = playlist.subList(startIndex, endIndex);
        pendingRequests.put(address, callback);

        AsyncSocketManager.getInstance().sendWithCallback(address,
                new AddPlaylistRequest(this, position, chunk, startIndex, playlist.size()), callback);
    }

    private void playCurrentTrack(int index, long offset, final boolean sendPlaylistAfter) {
        // The static index is set first, because getCurrentTrack reads it.
        MediaRouteService.currentIndex = index;

        final AudioItem item = getCurrentTrack();
        if (item == null) {
            return;
        }
        // Nothing is sent for a track without a stream URL.
        if (item.getStreamUrl(this).isEmpty()) {
            return;
        }
        try {
            // The metadata travels as a JSON string in EXTRA_ITEM_METADATA. The speaker gets
            // title, artist, art, index, source and sub-type with every request.
            JSONObject json = new JSONObject();
            json.put("title", item.getTitle());
            json.put("artist", item.getArtist());
            json.put("albumart", item.getArtUrl(getApplicationContext()));
            json.put("play_index", MediaRouteService.currentIndex);
            json.put("source", item.getMediaType());
            json.put("album_title", item.getAlbum());
            json.put("cp_type", item.getMediaSubType());

            // Sub-type 6 items carry their own tokens. The account manager's tokens are used when
            // the item's are empty.
            if (item.getMediaSubType() == 6) {
                JukeTokenItem tokenItem = (JukeTokenItem)item;
                String token2 = tokenItem.getAccessToken();
                String refreshtoken2 = tokenItem.getRefreshToken();

                json.put("accessToken", TextUtils.isEmpty(token2) ?
                        JukeAccountManager.getInstance().getAccessToken() : token2);

                json.put("refreshToken", TextUtils.isEmpty(refreshtoken2) ?
                        JukeAccountManager.getInstance().getRefreshToken() : refreshtoken2);

                json.put("object_id", tokenItem.getName());
                json.put("duration", item.getDuration());
            } else if (item.getMediaSubType() == 3) {

            	TrackIdItem trackIdItem = (TrackIdItem)item;

	            RhapsodyAccountManager manager = RhapsodyAccountManager.getInstance(getApplicationContext());

	            if (manager.isAccountExpired()) {
	            	RhapsodyMessage.expireDialogFromService(getApplicationContext());
	                return;
	            }

			    json.put("contentsType", trackIdItem.getTitle3());
	            json.put("logon", manager.getLoginId());
	            json.put("password", manager.getLoginPassword());
	            json.put("cobrandId", manager.getCobrandIdEncoded());
	            json.put("trackId", trackIdItem.getTrackId());
	            json.put("clientType", manager.getAccountType());

                // The composer field is used as actionId when it is non-empty. Otherwise the value
                // is "1001" when the track id contains "Tra" or "tra", and "1002" when it does
                // not.
                String actionId = trackIdItem.getComposer();
                if (actionId.length() != 0) {
                    json.put("actionId", actionId);
                } else {
                    json.put("actionId", trackIdItem.getTrackId().contains("Tra") || trackIdItem.getTrackId().contains("tra") ? "1001" : "1002");
		        }

                String url = item.getStreamUrl(this);
		        // The item's data URI is cut at the first /TRACKID/ marker. For example,
		        // a/b/TRACKID/c keeps a/b.
		        if (url.contains("/TRACKID/")) {
			        item.setDataUri(url.split("/TRACKID/")[0]);
		        }

                json.put("playConfirm", RhapsodyPlayer.getPlayConfirm());
            } else {
                // All other sub-types identify the track by its numeric media id, as a string.
                json.put("object_id", String.valueOf(item.getMediaId() ));
            }

            Intent intent = new Intent(MediaControlIntent.ACTION_PLAY);
            intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            intent.setData(Uri.parse(item.getStreamUrl(this)));
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, json.toString());
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_POSITION, offset);

            sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
                @Override
                public void onError(String error, Bundle data) {
                    Log.e("Playback", "Stop sending playing list by error");
                }

                @Override
                public void onResult(Bundle data) {
                    // The ids returned by the route are kept for the later pause, seek, stop and
                    // status requests.
                    sessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                    itemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);

                    // The queue is pushed only after the speaker has accepted the current track.
                    if (sendPlaylistAfter) {
                        sendPlaylist();
                    }
                }
            });
        } catch (JSONException e) {
            // On a JSON failure nothing is sent, and the index set above stays in place.
            e.printStackTrace();
        }
    }

    public void playCurrentTrackFrom(long offset) {
        // Replays the current index from the given offset and pushes the queue afterwards.
        playCurrentTrack(getCurrentIndex(), offset, true);
    }

    @Override
    protected void onTrackPrepared(AudioItem item, long position) {
        super.onTrackPrepared(item, position);

        // On Lollipop and later, the media session is handed to the router once a track is
        // prepared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null) {
            mediaRouter.setMediaSession(mediaSession.getMediaSession());
        }
    }

    public static void addRouteListener(MediaRouteService.RouteListener listener) {
        // Compares by identity, so registering the same listener twice has no effect.
        Iterator<WeakReference<RouteListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<RouteListener> ref = iterator.next();
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes only the first entry that refers to this listener.
     */
    public static void removeRouteListener(MediaRouteService.RouteListener listener) {
        Iterator<WeakReference<RouteListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<RouteListener> ref = iterator.next();
            if (ref.get() == listener) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Failed responses are ignored. The first route at the address is updated, and the change is
     * broadcast only when the play service is available.
     */
    public static void updateProductInfo(InetSocketAddress address, ProductInfoResponse response) {
        if (!response.isResultOk()) {
            return;
        }
        for (Map.Entry<UUID, MusicFlowRoute> entry : getDevices().entrySet()) {
            MusicFlowRoute route = entry.getValue();
            if (address.equals(route.getSocketAddress())) {
                route.updateFrom(address, response);
                PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();
                if (mediaPlayService != null) {
                    MusicFlowRoute.broadcastSync(mediaPlayService.getApplicationContext(), entry.getKey(), route.getExtras());
                }
                return;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        if (playerStatus != null) {
            int state = playerStatus.getPlaybackState();
            // BUFFERING and PENDING also count as playing, so the controls stay in the playing
            // state while a speaker loads.
            return state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                    || state == MediaItemStatus.PLAYBACK_STATE_BUFFERING
                    || state == MediaItemStatus.PLAYBACK_STATE_PENDING;
        }
        return false;
    }

    @Override
    public boolean isPaused() {
        return playerStatus != null
                && playerStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PAUSED;
    }

    @Override
    public boolean seek(long offset) {
        // Seeks within the current session and item through the route, then notifies listeners. It
        // returns false.
        Intent intent = new Intent(MediaControlIntent.ACTION_SEEK);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_POSITION, offset);

        sendControlRequest(intent, null);

        notifyPlaybackChanged();
        return false;
    }

    @Override
    public boolean skipNext(boolean autoAdvance) {
        // Skips are sent over the socket with the repeat mode's ordinal, and the speaker picks the
        // next track. The method returns true.
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new PlayCmdRequest(PlayCmdRequest.PlayCtrl.NEXT_SKIP, getRepeatMode().ordinal()));
        notifyPlaybackChanged();
        return true;
    }

    @Override
    public void skipPrevious() {
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PREV_SKIP, getRepeatMode().ordinal()));
        notifyPlaybackChanged();
    }

    @Override
    public void toggleRepeat() {
        // The super call runs first, so that the new repeat mode is the one sent to the speaker.
        super.toggleRepeat();
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new PlayCmdRequest(PlayCmdRequest.PlayCtrl.REPEAT, getRepeatMode().ordinal()));
    }

    @Override
    public void toggleShuffle() {
        // The shuffle mode is likewise toggled locally before the new value is sent.
        super.toggleShuffle();
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new PlayCmdRequest(PlayCmdRequest.PlayCtrl.SHUFFLE, getShuffleMode()));
    }

    @Override
    public void addLast(AudioItem item) {
        // The local queue is updated first, then the speaker is told to add the item at the end.
        super.addLast(new AudioItem(item));

        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new AddPlaylistRequest(this, AddPlaylistRequest.Position.END, item));
    }

    @Override
    public void addLast(List<AudioItem> items) {
        super.addLast(items);

        // The whole list goes in one request covering positions 0 to items.size(), unlike
        // sendPlaylist, which sends chunks of 100.
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new AddPlaylistRequest(this, AddPlaylistRequest.Position.END, items, 0, items.size()));
    }

    @Override
    public void addNext(AudioItem item) {
        super.addNext(new AudioItem(item));

        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new AddPlaylistRequest(this, AddPlaylistRequest.Position.NEXT, item));
    }

    @Override
    public void addNext(List<AudioItem> items) {
        super.addNext(items);
        // Inserts the items after the current track, both locally and on the speaker.
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new AddPlaylistRequest(this, AddPlaylistRequest.Position.NEXT, items, 0, items.size()));
    }

    @Override
    public void removeAt(int position) {
        super.removeAt(position);

        // The speaker receives the same position that was removed locally.
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new DeletePlaylistRequest(position));
    }

    @Override
    public void removeItems(List<Integer> positions) {
        super.removeItems(positions);

        // The current index is sent with the positions, so the speaker can keep the playing item
        // in line.
        AsyncSocketManager.getInstance().send(getCurrentSocketAddress(), new DeletePlaylistRequest(positions, getCurrentIndex()));
    }

    /**
     * Does nothing without a selected speaker. An empty queue clears the speaker's queue;
     * otherwise a snapshot of the queue is sent in chunks, starting with position NEW.
     */
    public void sendPlaylist() {
        final InetSocketAddress address = getCurrentSocketAddress();
        if (address != null) {
            if (playlist.isEmpty()) {
                AsyncSocketManager.getInstance().send(address, new DeletePlaylistRequest());
            } else {
                addingPlaylist = true;
                addPlaylistChunk(address, new ArrayList<>(playlist), 0, AddPlaylistRequest.Position.NEW);
            }
        }
    }

    @Override
    public void enqueue(List<AudioItem> items) {
        enqueue(items, false);
    }

    @Override
    public void shutdown() {
        // The order is: pick the fallback route, forget the session, clear any alarm function,
        // then stop the service.
        selectDefaultRoute();
        releaseRouteSession();
        resetAlarmState();
        stopSelf();
    }

    @Override
    public void refreshStatus() {
        fetchStatus();
    }

    public MusicFlowRoute findDevice(BleDeviceInfo device) {
        // BLE devices are matched by name against each speaker's Bluetooth friendly name.
        return findDeviceByName(device.getName());
    }

    private void connectBluetoothSpeaker(BleDeviceInfo device) {
        // Only when seamless play and Bluetooth speaker support are enabled, and only below
        // Android M. With paired-only set, unbonded addresses are skipped.
        if (isSeamlessEnabled() && btSpeakerSupport && DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
            String address = device.getAddress();
            if (address != null) {
                if (pairedDeviceOnly &&
                        !seamlessRouter.isBondedAddress(address)) {
                    return;
                }
                // The route selected before the connect is remembered, so onConnectFailed can
                // return to it.
                pendingRoute = getCurrentRoute();

                BluetoothDevice bluetoothDevice = seamlessRouter.getConnectedDevice();
                // If that speaker is already connected, its route is selected now. Otherwise the
                // connection is started and onRouteAdded finishes the selection when the new audio
                // route appears.
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equalsIgnoreCase(address)) {
                    Log.d(logTag, "-------------------- Already connected speaker");
                    selectBluetoothRoute();
                } else {
                    Log.d(logTag, "-------------------- Connecting to speaker");
                    pendingBtConnect = true;
                    seamlessRouter.connectAddress(address);
                }
            }
        }
    }

    private void handleSeamlessDevices(List<BleDeviceInfo> deviceInfoList) {
        // Devices are handled in their natural sort order, and the first device that leads to a
        // switch or a connect ends the loop.
        Collections.sort(deviceInfoList);

        for (int i = 0; i < deviceInfoList.size(); i++) {
            BleDeviceInfo bleDeviceInfo = deviceInfoList.get(i);

            switch (bleDeviceInfo.getDeviceType().getGroup()) {
                // Group 1 devices switch to a matching speaker, or the loop moves on to the next
                // device. Group 2 devices always end the loop after a connect attempt.
                case 1:
                    if (switchToSeamlessDevice(bleDeviceInfo)) {
                        return;
                    }
                    break;
                case 2:
                    connectBluetoothSpeaker(bleDeviceInfo);
                    return;
                default:
                    if (isUnregisteredSpeaker(bleDeviceInfo)) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Tries the same switch as for a speaker and logs a warning when a matching route was found.
     */
    private boolean isUnregisteredSpeaker(BleDeviceInfo bleDeviceInfo) {
        boolean supported = switchToSeamlessDevice(bleDeviceInfo);
        if (supported) {
            Log.w(logTag, String.format("BT [%s] is a multi-room speaker not registered yet. Update app.", bleDeviceInfo.getAddress()));
        }
        return supported;
    }

    private static boolean isTargetRoute(MediaRouter.RouteInfo route) {
        // Colons are stripped from the route's MAC before the suffix test, so the suffix must be
        // given without colons. A match clears targetMacSuffix, so the selection happens only
        // once.
        if (MusicFlowRoute.isMusicFlowRoute(route)) {
            String macAddress = MusicFlowRoute.fromRoute(route).getMacAddress();
            if (targetMacSuffix != null && !targetMacSuffix.trim().isEmpty()
                    && macAddress.replaceAll(":", "").trim().endsWith(targetMacSuffix)) {
                targetMacSuffix = null;
                return true;
            }
        }
        // Otherwise a route is a target only when it is the last selected speaker.
        return lastRouteId != null && lastRouteId.equals(route.getId());
    }

    public void selectRouteAndSession(MediaRouter.RouteInfo route) {
        // Sets flags 2|4 = 6, so the old speaker is paused and the new route resumes playback. A
        // non-speaker target clears lastRouteId, so returning to the same speaker later counts as
        // a new route.
        routeChangeFlags = RESELECT_DEFAULT | TOGGLE_PLAYING;
        if (!MusicFlowRoute.isMusicFlowRoute(route)) {
            lastRouteId = null;
        }
        notifyPlaybackChanged();
        mediaRouter.selectRoute(route);
        // Checks the selected route against the selector after the selection.
        mediaRouter.updateSelectedRoute(routeSelector);
    }

    public void selectOrReplayRoute(MediaRouter.RouteInfo route, boolean pauseCurrent) {
        // Reselecting the current route replays instead of switching. A speaker restarts the
        // current track from 0 with the queue; the phone resumes if playing, otherwise plays the
        // current index from 0, and then forgets the last speaker id.
        if (mediaRouter.getSelectedRoute().equals(route)) {
            if (MusicFlowRoute.isMusicFlowRoute(route)) {
                playCurrentTrack(getCurrentIndex(), 0L, true);
            } else {
                PlaybackService playbackService = MainActivity.getPlaybackService();
                if (playbackService.isPlaying()) {
                    playbackService.resume();
                } else {
                    playbackService.playFrom(getCurrentIndex(), 0L);
                }
                clearLastRouteId();
            }
        } else {
            // A switch replays from 0 because PLAYBACK_STYLE is set. TOGGLE_PLAYING, which pauses
            // the old speaker, is added only when pauseCurrent is true, giving flags 14; otherwise
            // the flags are 10.
            routeChangeFlags = pauseCurrent
                    ? RESELECT_DEFAULT | TOGGLE_PLAYING | PLAYBACK_STYLE
                    : RESELECT_DEFAULT | PLAYBACK_STYLE;
            mediaRouter.selectRoute(route);
            mediaRouter.updateSelectedRoute(routeSelector);
        }
    }

    public void selectRoute(MediaRouter.RouteInfo route) {
        mediaRouter.selectRoute(route);
    }

    /**
     * On a successful reply, a speaker that reports its terms as not accepted also gets the
     * initial setup request. In both success cases the route is marked accepted and its extras are
     * broadcast. A failed reply changes nothing.
     */
    public void requestGoogleCastTos(final UUID id, final InetSocketAddress address, final MusicFlowRoute route) {
        AsyncSocketManager.ResponseCallback<?> callback = new AsyncSocketManager.ResponseCallback() {
            @Override
            public void onMessageReceived(MultiroomResponse response) {
                onTosResponse((GoogleCastTosResponse) response);
            }

            public void onTosResponse(GoogleCastTosResponse response) {
                if (response.isResultOk()) {
                    if (!response.getTos()) {
                        sendGoogleCastInitial(address);
                    }
                    route.acceptGoogleTos();
                    MusicFlowRoute.broadcastSync(getApplicationContext(), id, route.getExtras());
                }
            }
        };
        pendingRequests.put(address, callback);
        AsyncSocketManager.getInstance().sendWithCallback(address, new GoogleCastTosRequest(), callback);
    }

    private void sendGoogleCastInitial(InetSocketAddress address) {
        // Reads the stored agreement and time zone. With no stored zone it falls back to the zone
        // id of the device's default calendar.
        boolean agreed = preferences.getBoolean("agree_google_cast", false);
        String timeZoneId = preferences.getString("date_time_set_time_zone_id", null);
        String zone = timeZoneId == null ? new GregorianCalendar().getTimeZone().getID() : timeZoneId;
        AsyncSocketManager.getInstance().send(address, new GoogleCastInitialRequest(agreed, true, zone));
    }

    @Override
    public void sendMuteState(InetSocketAddress address) {
        // Sends the current mute state, and notifies mute listeners only when the speaker confirms
        // it.
        AsyncSocketManager.ResponseCallback<?> callback = new AsyncSocketManager.ResponseCallback() {
            @Override
            public void onMessageReceived(MultiroomResponse response) {
                onMuteResponse((DefaultResponse) response);
            }

            public void onMuteResponse(DefaultResponse response) {
                if (response.isResultOk()) {
                    notifyMuteChanged();
                }
            }
        };
        pendingRequests.put(address, callback);
        AsyncSocketManager.getInstance().sendWithCallback(address, new MuteSetRequest(isMuted()), callback);
    }

    /**
     * True when any known speaker reports the C4A function. Route selection then skips requesting
     * audio focus.
     */
    public boolean hasCastFunctionSpeaker() {
        for (MusicFlowRoute musicFlowRoute : devices.values()) {
            if (musicFlowRoute.getFunction() == SourceType.C4A.id) {
                return true;
            }
        }
        return false;
    }

    public void startForegroundIfNeeded() {
        // The notification is shown only on Wi-Fi and only when the app is in the background.
        if (DeviceUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
            if (!MediaApplication.isInForeground()) {
                notificationController.show(this);
            }
        }
    }

    private void releaseRouteSession() {
        sessionId = null;
        itemId = null;
    }

    /**
     * Forgets the remote session and sets the status to CANCELED without publishing it.
     */
    private void resetPlayback() {
        releaseRouteSession();
        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_CANCELED).build();
    }

    private void resetAlarmState() {
        if (getSourceType().isAlarmSelected()) {
            setFunction(SourceType.ALARM.id, false);
        }
    }

    /**
     * Forces a PLAYING status and publishes it, so the controls treat the alarm as playing.
     */
    private void applyAlarmState() {
        playerStatus = new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING).build();
        publishStatus(playerStatus);
    }

    public void stopForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    public void onWifiConnected() {
        // Creates a new library server and starts its refresh thread each time this is called,
        // then may show the notification.
        dataManager = MediaLibraryServer.create(this);
        dataManager.startRefreshThread(this);
        startForegroundIfNeeded();
    }

    public static void setRssiThreshold(int rssiThreshold) {
        MediaRouteService.rssiThreshold = rssiThreshold;
    }

    public static void setVibrationEnabled(boolean vibrationEnabled) {
        MediaRouteService.vibrationEnabled = vibrationEnabled;
    }

    public static void setBtSpeakerSupport(boolean btSpeakerSupport) {
        MediaRouteService.btSpeakerSupport = btSpeakerSupport;
    }

    public static void setPairedDeviceOnly(boolean pairedDeviceOnly) {
        MediaRouteService.pairedDeviceOnly = pairedDeviceOnly;
    }

    @Override
    public void onBleServiceBound() {
        // Default settings are: seamless off, threshold -45, vibration on, Bluetooth speakers
        // supported, and all devices allowed rather than paired ones only. The scan is updated
        // afterwards to apply them.
        setSeamlessEnabled(preferences.getBoolean("seamless_play.enabled", false));
        setRssiThreshold(preferences.getInt("seamless_play.rssi_threshold", -45));
        setVibrationEnabled(preferences.getBoolean("seamless_play.vibration", true));
        setBtSpeakerSupport(preferences.getBoolean("seamless_play.bt_speaker.support", true));
        setPairedDeviceOnly(preferences.getBoolean("seamless_play.bt_speaker.paired_device_only", false));

        updateSeamlessScan();

        Log.d(logTag, "MediaRouteService bound BleSeamlessService.");
    }

    @Override
    public void onDevicesFound(Collection<BleDeviceInfo> devices) {
        // Scan results are ignored unless local playback is running, the keyguard is unlocked and
        // the app is in the foreground.
        if (!MediaBaseActivity.getMediaPlayService().isPlaying() || DeviceUtils.isKeyguardLocked(this) || !MediaApplication.isInForeground()) {
            return;
        }

        // Devices below the threshold are removed from the passed collection itself. For example,
        // with the threshold at -45, a device at -50 is removed and one at -40 is kept.
        Iterator<BleDeviceInfo> iterator = devices.iterator();
        while (iterator.hasNext()) {
            BleDeviceInfo bleDeviceInfo = iterator.next();
            if (bleDeviceInfo.getSignalStrength() < rssiThreshold) {
                iterator.remove();
            }
        }

        if (devices.size() > 0) {
            // A copy is handed to the handler, so handling runs on its looper, apart from the scan
            // callback.
            final List<BleDeviceInfo> deviceList = new ArrayList<>(devices);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSeamlessDevices(deviceList);
                }
            });
        }
    }

    /**
     * The route to return to if a Bluetooth connect fails. It is set by connectBluetoothSpeaker.
     */
    MusicFlowRoute pendingRoute = null;

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        Log.d(logTag, "-------------------- Device connected: " + bluetoothDevice.getAddress());
        // Only listeners are notified here. The route switch follows when the router reports the
        // new audio route.
        notifyPlaybackChanged();
    }

    @Override
    public void onConnectFailed(BluetoothDevice bluetoothDevice) {
        pendingBtConnect = false;
        // The pending connect is cancelled and playback goes back to the route that was selected
        // before, or to the default route when none was recorded.
        selectRouteAndSession(pendingRoute != null ? pendingRoute.getRouteInfo() : mediaRouter.getDefaultRoute());
    }

    @Override
    public void onBufferingChanged(int state) {
        super.onBufferingChanged(state);
        // On Lollipop and later, the session is marked as playing at the local position and
        // detached from the router.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, getPosition(), 1f).build());
            }
            mediaRouter.setMediaSession(null);
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {

    }

    private void sendSocketClosed(InetSocketAddress address) {
        Intent intent = new Intent("com.lge.media.musicflow.socket_closed");
        // Only the host address string goes in the extra, and the broadcast is limited to this
        // app's package.
        intent.putExtra("com.lge.media.musicflow.socket_address", address.getAddress().getHostAddress());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
