/*
 * Runs as a bound Android service that finds networked speakers, keeps a table of those it has
 * connected to, and forwards playback and volume commands to them for a client that registers a
 * Messenger. Discovery has two feeds: UPnP registry events from a bound UPnP service, and a
 * datagram probe sent by IPv4 broadcast or IPv6 multicast depending on the Wi-Fi address family.
 * Probe replies go through onSpeakerDiscovered, which opens a connection to the speaker on port
 * 9741 before recording it. Advertisements heard on port 20000 and renderer entries from the
 * registry only add placeholders to pendingDevices and trigger another probe. Every client
 * notification goes through sendMessage as a Message whose what code marks the event, and a
 * broadcast receiver turns connectivity changes and app-wide intents into rediscovery, teardown or
 * relayed messages.
 */
package com.lge.media.musicflow.route;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v7.media.MediaItemStatus;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.lge.media.musicflow.MediaApplication;
import com.lge.media.musicflow.route.MultiroomRouteProvider.RouteDevice;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.LocalPlayUrlRequest;
import com.lge.media.musicflow.route.model.LocalTimeSearchRequest;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.PlayCmdRequest;
import com.lge.media.musicflow.route.model.PlayInfoRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.ShareHomeSsidRequest;
import com.lge.media.musicflow.route.model.VolumeDownRequest;
import com.lge.media.musicflow.route.model.VolumeSetRequest;
import com.lge.media.musicflow.route.model.VolumeUpRequest;
import com.lge.media.musicflow.route.protocol.MessageParser;
import com.lge.media.musicflow.route.discovery.SpeakerInfo;
import com.lge.media.musicflow.route.remote.MultiroomRemotePlayStub;
import com.lge.media.musicflow.server.MediaLibraryServer;
import com.lge.media.musicflow.upnp.DiscoveredDevice;
import com.lge.media.musicflow.upnp.MultiroomUpnpService;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.SectionLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the UPnP registry listener once the UPnP service connects, so registry add, update
 * and remove events feed the same device tables as the datagram discovery.
 */
public class MultiroomRemotePlayService extends Service implements RegistryListener {

    private static final String TAG = MultiroomRemotePlayService.class.getSimpleName();
    /**
     * Probe sent by both discovery paths to port 9742; receiveTask compares incoming multicast
     * text against it to skip copies of its own probe.
     */
    private static final byte[] discoveryPayload = { '_', '_', '_', '_', 'W' };
    /**
     * Static so getUpnpService and isUpnpBound can expose the connection without an instance; null
     * until onServiceConnected, and reset to null on disconnect or registry shutdown.
     */
    protected static AndroidUpnpService upnpService;
    private static boolean upnpBound = false;
    /**
     * Target of the playback commands (start, pause, resume, stop, seek, status); set by addRoute,
     * cleared by removeRoute and whenever the matching device is removed.
     */
    private RouteDevice selectedDevice;

    private SectionLogger logger = new SectionLogger(MultiroomRemotePlayService.class.getSimpleName(), " + +");
    /**
     * Addresses being probed. Entries are placeholders added by advertisements or UPnP renderers,
     * and they are removed when a connection attempt finishes or fails, or when the reply turns
     * out to come from this phone.
     */
    private Map<InetAddress, RouteDevice> pendingDevices = new ConcurrentHashMap<>();
    /**
     * Speakers with an open connection, keyed by address; its size is copied into
     * MediaRouteService.expectedRouteCount after adds and removals. Both maps are concurrent
     * because socket callbacks, the registry listener, the binder and the receiver all touch them.
     */
    private Map<InetAddress, RouteDevice> discoveredDevices = new ConcurrentHashMap<>();
    /**
     * Set by registerClient; while it is null, sendMessage drops messages, broadcastCallback
     * discards replies and handleDeviceAdded ignores renderers.
     */
    private Messenger clientMessenger;

    /**
     * IPv4 probe socket; replies to the probe arrive on it and go to broadcastCallback.
     */
    private AsyncDatagramSocket broadcastSocket = null;

    /**
     * IPv6 discovery socket bound to port 9742 and joined to multicastAddress; created lazily by
     * makeMulticastSocket and reset to null by receiveTask on exit, so the next round builds a
     * fresh one.
     */
    private MulticastSocket multicastSocket;
    /**
     * IPv4 listener on port 20000 for speaker advertisements.
     */
    private AsyncDatagramSocket advertiseSocket = null;
    /**
     * Runs receiveTask; a terminated thread is replaced in multicastIpv6 because a Java Thread
     * can't be started twice.
     */
    private Thread receiverThread = null;

    /**
     * IPv6 advertisement socket on port 20000, created and closed by ipv6ReceiveTask.
     */
    private MulticastSocket ipv6Socket;
    // The setting multiroom.broadcast.address points discovery elsewhere (e.g. a speaker stand-in on this machine).
    public static String broadcastAddress = System.getProperty("multiroom.broadcast.address", "255.255.255.255");
    /**
     * Group used by both IPv6 sockets: for the probe on port 9742 and for advertisements on port
     * 20000.
     */
    static String multicastAddress = "FF05::1";

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called on the main thread when the bind made in onCreate or startUpnpService completes;
        // it seeds the device tables from the registry and then starts discovery.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            logger.logWithLevel("Upnp service connected", 1);
            upnpService = (AndroidUpnpService) service;
            // The media library server is created on the first connection and then reused through
            // MediaRouteService.
            if (MediaRouteService.dataManager == null) {
                MediaRouteService.dataManager = MediaLibraryServer.create(MultiroomRemotePlayService.this);
            }
            // Add our local device to the registry
            if (MediaRouteService.dataManager.getDevice() != null) {
                upnpService.getRegistry().addDevice(MediaRouteService.dataManager.getDevice().getDevice());
            }
            // Now add all devices to the list we already know about
            upnpService.getRegistry().addListener(MultiroomRemotePlayService.this);
            // Replays devices already in the registry through the same callbacks the registry
            // would call.
            for (Device device : upnpService.getControlPoint().getRegistry().getDevices()) {
                if (device instanceof LocalDevice) {
                    localDeviceAdded(upnpService.getRegistry(), (LocalDevice) device);
                } else {
                    remoteDeviceAdded(upnpService.getRegistry(), (RemoteDevice) device);
                }
            }
            // After the registry is seeded, a fresh UPnP search runs alongside the datagram probe
            // and the advertisement listener.
            upnpService.getControlPoint().search();

            broadcastToSpeakers();
            listenAdvertise();
        }

        public void onServiceDisconnected(ComponentName className) {
            logger.logWithLevel("Upnp service disconnected", 1);
            // Clearing the handle and the media server map keeps getUpnpService and
            // getMediaServers from returning entries of the lost connection.
            upnpService = null;
            upnpBound = false;
            mediaServers.clear();
        }
    };
    /**
     * Media servers discovered so far, keyed by UDN.
     */
    private static Map<UDN, DiscoveredDevice> mediaServers = new ConcurrentHashMap<>();

//    ------------------------------------ MulticastSocket ------------------------------------------------

    Runnable sendPingTask = new Runnable() {
        // Sends one probe to multicastAddress on port 9742 from the shared multicast socket,
        // creating that socket first if receiveTask hasn't yet; any failure is only logged.
        @Override
        public void run() {
            try {
                InetAddress address = InetAddress.getByName(multicastAddress); // multicast
                logger.logWithLevel("multicastAddress " + address.toString(), 2);

                if (multicastSocket == null) {
                    makeMulticastSocket(address);
                }

                DatagramPacket pingPacket = new DatagramPacket(discoveryPayload, discoveryPayload.length, address, 9742);
                multicastSocket.send(pingPacket);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable receiveTask = new Runnable() {
        @Override
        public void run() {
            // Reads the IPv6 discovery socket until ipv4Listening is cleared or the socket fails;
            // each packet other than an echo of discoveryPayload is handed to onSpeakerDiscovered
            // on the main looper.
            InetAddress address = null;
            try {
                address = InetAddress.getByName(multicastAddress); // multicast
                logger.logWithLevel("multicastAddress " + address.toString(), 2);

                if (multicastSocket == null) {
                    makeMulticastSocket(address);
                }

                while (ipv4Listening) {
                    // A new buffer per packet matters because the posted Runnable reads
                    // packet.getData() later, while this loop may already be blocked in the next
                    // receive.
                    byte[] data = new byte[1024];
                    final DatagramPacket packet = new DatagramPacket(data, data.length);

                    multicastSocket.receive(packet);
                    // The whole 1024-byte buffer is decoded and trimmed, so the trailing zero
                    // bytes after a shorter datagram are dropped before comparing.
                    String msg = new String(packet.getData()).trim();

                    Log.e(TAG, "ip :" + packet.getAddress() + " received : " + msg);

                    // Copies of this service's own probe come back through the joined group and
                    // are skipped here.
                    if (!new String(discoveryPayload).equals(msg)) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onSpeakerDiscovered(packet.getAddress(), new ByteBufferList(packet.getData()));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop and clears the flag, including the one thrown when
                // releaseDatagramSockets closes the socket during a receive.
                e.printStackTrace();
                ipv4Listening = false;
            } finally {
                // Leaves the group, closes the socket and nulls the field so makeMulticastSocket
                // builds a new socket next time.
                if (multicastSocket != null) {
                    if (address != null) {
                        try {
                            multicastSocket.leaveGroup(address);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    multicastSocket.close();
                    multicastSocket = null;
                }
            }
        }
    };

    /**
     * Synchronized and returns early when a socket exists, so sendPingTask and receiveTask, on
     * separate threads, can't both create one; it binds port 9742, uses wlan0 for multicast when
     * that interface exists, and joins multicastAddress.
     */
    private synchronized void makeMulticastSocket(InetAddress address) throws IOException {
        if (multicastSocket != null) {
            return;
        }
        logger.logWithLevel("makeMulticastSocket " + address.toString(), 2);
        multicastSocket = new MulticastSocket(9742);
        NetworkInterface ni = findWlanInterface();
        if (ni != null) {
            multicastSocket.setNetworkInterface(ni);
        }

        address = InetAddress.getByName(multicastAddress);
        multicastSocket.joinGroup(address);
    }

    /**
     * Returns the first interface named wlan0, or null when there is none or the interface list
     * can't be read.
     */
    public static NetworkInterface findWlanInterface() {
        Enumeration<NetworkInterface> enumeration = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        //wlan0
        while (enumeration != null && enumeration.hasMoreElements()) {
            NetworkInterface iface = enumeration.nextElement();
            if (iface.getName().equals("wlan0")) {
                return iface;
            }
        }
        return null;
    }

    private com.koushikdutta.async.callback.DataCallback broadcastCallback = new com.koushikdutta.async.callback.DataCallback() {
        @Override
        public synchronized void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
            // Receives replies to the IPv4 probe. Without a registered client the reply is dropped
            // and every pending placeholder is cleared, so a probe answered before registerClient
            // leaves nothing pending.
            Log.d(TAG, "mDatagramCallback()");

            if (clientMessenger == null) {
                Log.d(TAG, "Listener is null");
                pendingDevices.clear();
                return;
            }
            // The emitter is the probe socket itself, so the sender's address comes from its
            // remote address.
            InetAddress addr = ((AsyncDatagramSocket) emitter).getRemoteAddress().getAddress();

            onSpeakerDiscovered(addr, data);
        }
    };

//    ------------------------------------ MulticastSocket ------------------------------------------------

    private void onSpeakerDiscovered(InetAddress addr, ByteBufferList data) {
        // Turns one probe reply into a connected RouteDevice, identified both by the sender
        // address and by the speaker id parsed by SpeakerInfo; a reply from this phone only clears
        // its placeholder.
        final InetSocketAddress socketAddr = new InetSocketAddress(addr, 9741);
        SpeakerInfo speaker = SpeakerInfo.from(socketAddr, data);
        logger.logWithLevel("Speaker discovered: " + speaker.toString(), 1);
        if (speaker.isLocal()) {
            // Ignore local device
            pendingDevices.remove(addr);
            return;
        }

        // Drop an entry that has the same id under a different IP address.
        for (Map.Entry<InetAddress, RouteDevice> entry : discoveredDevices.entrySet()) {
            RouteDevice device = entry.getValue();
            String uuid = device.routeId;

            // Example: id X was recorded at address A and now replies from B; the entry at A is
            // removed (the client gets message 2) and A's placeholder is dropped, then B is not in
            // discoveredDevices, so a new connection is made. Only the first such entry is
            // removed.
            if (uuid.equals(speaker.getId().toString())) {
                if (!device.address.equals(addr)) {
                    removeRouteDevice(device);
                    pendingDevices.remove(device.address);
                    break;
                }
            }
        }

        // Check if already discovered -- IP-based
        boolean shouldConnect = discoveredDevices.containsKey(addr);
        // From here shouldConnect being true means the address already holds this same speaker id,
        // and nothing further is done; a different id at the same address is removed first and
        // then handled as new.
        if (shouldConnect) {
            // remove if different speaker has same address
            if (!discoveredDevices.get(addr).routeId.equals(speaker.getId().toString())) {
                removeDeviceByHost(addr.getHostAddress());
                shouldConnect = false;
            }
        }

        if (!shouldConnect) {
            final RouteDevice device = new RouteDevice(addr, speaker);

            // Connects to port 9741 through AsyncSocketManager; the device is recorded only on
            // success, and the placeholder is removed in both outcomes.
            AsyncSocketManager.getInstance().connect(socketAddr,
                    new com.koushikdutta.async.callback.ConnectCallback() {
                        @Override
                        public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                            if (ex != null) {
                                pendingDevices.remove(addr);
                                return;
                            }
                            // Sound bars are also sent the current home SSID through markAlive.
                            if (device.modelType == ProductInfoResponse.MODEL_TYPE_SOUND_BAR) {
                                markAlive(socketAddr);
                            }
                            discoveredDevices.put(addr, device);
                            MediaRouteService.expectedRouteCount = discoveredDevices.size();

                            // Message code 1 carries the new device as a parcelable under
                            // "device".
                            Message msg = Message.obtain(null, 1, 0, 0);
                            msg.getData().putParcelable("device", device);
                            sendMessage(msg);

                            pendingDevices.remove(addr);
                        }
                    });

        }
    }

    private com.koushikdutta.async.callback.DataCallback advertiseCallback = new com.koushikdutta.async.callback.DataCallback() {
        @Override
        public void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
            // Advertisements on port 20000 are parsed by MessageParser into host addresses for
            // onAdvertiseResponse.
            onAdvertiseResponse(MessageParser.parse(data));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The bind result is kept in upnpBound so onDestroy and the connectivity handler unbind
        // only when a binding exists.
        upnpBound = bindService(new Intent(MultiroomRemotePlayService.this,
                MultiroomUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // The receiver covers rediscovery and teardown triggers (socket closed, refresh,
        // connectivity change, UPnP start) plus state updates that are relayed to the client as
        // messages 6 to 9.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.media.musicflow.socket_closed");
        filter.addAction("com.lge.media.musicflow.refresh_devices");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        filter.addAction("com.lge.media.musicflow.update_group_id");
        filter.addAction("com.lge.media.musicflow.update_volume");
        filter.addAction("com.lge.media.musicflow.update_version");
        filter.addAction("com.lge.media.musicflow.sync_devices");

        filter.addAction("com.lge.media.musicflow.start_upnp_service");
        // Only the app itself and the system hold this signature permission, so other apps can't
        // send these actions.
        registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    /**
     * Reply callbacks for startRoute, keyed by speaker address; a later startRoute to the same
     * address replaces the earlier entry, and onDestroy clears the map.
     */
    private Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> pendingResponses = new HashMap<>();

    @Override
    public void onDestroy() {
        // Teardown order: unbind UPnP and unregister the receiver, whose actions can reopen
        // sockets, before the listeners and discovery sockets are closed.
        pendingResponses.clear();
        if (upnpBound) {
            upnpBound = false;
            unbindService(serviceConnection);
        }
        unregisterReceiver(receiver);
        stopListening();
        releaseDatagramSockets();

        super.onDestroy();
    }

    /**
     * One command for a speaker: its address, the request, and an optional callback for the reply,
     * null when no reply is handled.
     */
    private class Request {
        InetSocketAddress address;
        MultiroomRequest<?> request;
        AsyncSocketManager.ResponseCallback callback;

        Request(InetSocketAddress address, MultiroomRequest<?> request) {
            this(address, request, null);
        }

        Request(InetSocketAddress address, MultiroomRequest<?> request, AsyncSocketManager.ResponseCallback callback) {
            this.address = address;
            this.request = request;
            this.callback = callback;
        }
    }

    /**
     * Hands its Request to AsyncSocketManager.sendWithCallback when run.
     */
    private class RequestThread extends Thread {
        private Request pending;

        public RequestThread(Request pending) {
            this.pending = pending;
        }

        @Override
        public void run() {
            AsyncSocketManager.getInstance().sendWithCallback(pending.address, pending.request, pending.callback);
        }
    }

    /**
     * Client-facing API. Playback calls target selectedDevice and do nothing when none is
     * selected; volume calls instead match every discovered device whose routeId is a substring of
     * the given id.
     */
    private final MultiroomRemotePlayStub binder = new MultiroomRemotePlayStub() {
        @Override
        public void registerClient(Messenger messenger) {
            // Discovery is started here because replies and renderer events are ignored while no
            // client is registered.
            clientMessenger = messenger;

            broadcastToSpeakers();
            listenAdvertise();
        }

        @Override
        public void addRoute(String routeId) {
            for (RouteDevice device : discoveredDevices.values()) {
                // Matching is by substring, so the given id may carry extra text around the
                // device's routeId; the first match wins.
                if (routeId.contains(device.routeId)) {
                    selectedDevice = device;
                    final InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);

                    // The connection is opened from the main looper, and its result is not checked
                    // here.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AsyncSocketManager.getInstance().connect(address, new com.koushikdutta.async.callback.ConnectCallback() {
                                @Override
                                public void onConnectCompleted(Exception ex, AsyncSocket socket) {

                                }
                            });
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public void removeRoute(String routeId) {
            // Clears the selection whatever routeId is passed.
            selectedDevice = null;
        }

        @Override
        public void stepVolume(boolean up, String routeId) {
            if (routeId != null) {
                for (RouteDevice device : discoveredDevices.values()) {
                    // There is no break, so every device whose id is contained in routeId gets the
                    // step.
                    if (routeId.contains(device.routeId)) {
                        InetSocketAddress address = new InetSocketAddress(device.address, 9741);

                        new RequestThread(new Request(address, up ? new VolumeUpRequest() : new VolumeDownRequest())).run();
                    }
                }
            }
        }

        @Override
        public void getStatus(String sessionId, String itemId, final int hash) {
            // Asks the selected speaker for play info. Only an OK reply produces message 3 with
            // the item id, a MediaItemStatus bundle and the caller's hash; a failed reply produces
            // no message.
            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);

                new RequestThread(new Request(address, new PlayInfoRequest(),
                        new AsyncSocketManager.ResponseCallback() {
                            public void handlePlayInfo(PlayInfoResponse response) {
                                if (response.isResultOk()) {
                                    Message msg = Message.obtain(null, 3, 0, 0);

                                    // Play state, position and duration come straight from the
                                    // speaker's response.
                                    MediaItemStatus.Builder builder = new MediaItemStatus.Builder(response.getPlayState())
                                            .setContentPosition(response.getPosition())
                                            .setContentDuration(response.getDuration());

                                    msg.getData().putString("android.media.intent.extra.ITEM_ID", response.getUri());
                                    msg.getData().putBundle("media_item_status", builder.build().asBundle());
                                    // The hash is echoed back so the client can tie this status to
                                    // its request.
                                    msg.getData().putInt("hash", hash);

                                    sendMessage(msg);
                                }
                            }

                            @Override
                            public void onMessageReceived(MultiroomResponse message) {
                                handlePlayInfo((PlayInfoResponse) message);
                            }
                        })).run();
            }
        }

        @Override
        public void setRoutePosition(String sessionId, String itemId, long position) {
            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);
                // Seeks by sending a LocalTimeSearchRequest with the position; no reply is
                // handled.
                new RequestThread(new Request(address, new LocalTimeSearchRequest(position))).run();

            }
        }

        @Override
        public void startRoute(String url, String metadata, long position, int hash) throws RemoteException {

            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);
                try {
                    // Metadata must be a JSON object string; a parse failure reaches the caller as
                    // a RemoteException and nothing is sent.
                    JSONObject metadataJson = new JSONObject(metadata);

                    DefaultResponseCallback callback = new DefaultResponseCallback(hash);
                    // The callback is registered under the speaker address before the request goes
                    // out.
                    pendingResponses.put(address, callback);
                    new RequestThread(new Request(address, new LocalPlayUrlRequest(url, metadataJson, position), callback)).run();
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new RemoteException();
                }

            }
        }

        @Override
        public void pauseRoute(String routeId) {
            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);

                // Pause, resume and stop ignore routeId and send the matching PlayCmdRequest
                // control to selectedDevice.
                new RequestThread(new Request(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PAUSE))).run();
            }
        }

        @Override
        public void resumeRoute(String routeId) {

            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);
                new RequestThread(new Request(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PLAY))).run();
            }
        }

        @Override
        public void stopRoute(String routeId) {

            if (selectedDevice != null) {
                InetSocketAddress address = new InetSocketAddress(selectedDevice.address, 9741);
                new RequestThread(new Request(address, new PlayCmdRequest(PlayCmdRequest.PlayCtrl.STOP))).run();

            }
        }

        @Override
        public void setVolume(int level, String routeId) {

            if (routeId != null) {
                for (RouteDevice device : discoveredDevices.values()) {
                    if (routeId.contains(device.routeId)) {
                        InetSocketAddress address = new InetSocketAddress(device.address, 9741);

                        // As in stepVolume, every matching device gets the level.
                        new RequestThread(new Request(address, new VolumeSetRequest(level, 0))).run();
                    }
                }
            }
        }

        // Reports the outcome of startRoute: message 5 when the speaker answers OK, message 4
        // otherwise, each carrying the hash given to startRoute.
        class DefaultResponseCallback implements AsyncSocketManager.ResponseCallback {
            private int hash;

            DefaultResponseCallback(int hash) {
                this.hash = hash;
            }

            public void handleResponse(DefaultResponse response) {
                Message msg;
                if (response.isResultOk()) {
                    msg = Message.obtain(null, 5, 0, 0);
                } else {
                    msg = Message.obtain(null, 4, 0, 0);
                }
                msg.getData().putInt("hash", hash);
                sendMessage(msg);

            }

            @Override
            public void onMessageReceived(MultiroomResponse message) {
                handleResponse((DefaultResponse) message);
            }

        }

    };


    /**
     * Single exit for client messages; with no registered client the message is dropped, and a
     * send failure is only logged.
     */
    private void sendMessage(Message msg) {
        try {
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg;

            if ("com.lge.media.musicflow.socket_closed".equals(action)) {
                // Drops the discovered device whose host text equals the closed socket's address.
                String host = intent.getStringExtra("com.lge.media.musicflow.socket_address");
                removeDeviceByHost(host);
            } else if ("com.lge.media.musicflow.refresh_devices".equals(action)) {

                // The list holds ids to keep. Example: discovered A, B and C with list [A, C]; the
                // copy loses A and C, leaving [B], which removeDevices removes. A missing or empty
                // list removes every device.
                ArrayList<String> list = intent.getStringArrayListExtra("com.lge.media.musicflow.uuid_list");
                if (list != null && !list.isEmpty()) {
                    // Iterating a copy lets the iterator remove entries without touching
                    // discoveredDevices.
                    List<RouteDevice> discovered = new ArrayList<>(discoveredDevices.values());
                    for (Iterator<RouteDevice> iterator = discovered.iterator(); iterator.hasNext(); ) {
                        RouteDevice device = iterator.next();

                        if (list.contains(device.routeId)) {
                            iterator.remove();
                        }
                    }
                    removeDevices(discovered);
                } else {
                    removeAllDevices();
                }

                // A new discovery round and the advertisement listener then pick up the remaining
                // and new speakers.
                broadcastToSpeakers();
                listenAdvertise();

            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi changes are handled.
                if (netInfo == null ||
                        netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }
                WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
                // When Wi-Fi is not connected, only the DISCONNECTED state tears down; other
                // states such as connecting return without change.
                if (wifiInfo == null ||
                        !(netInfo.getState() == NetworkInfo.State.CONNECTED)) {
                    if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {

                        // Unbinds only when bound, then stops the started UPnP service and closes
                        // all listeners and discovery sockets.
                        if (upnpService != null && upnpBound) {
                            unbindService(serviceConnection);
                            upnpBound = false;
                        }
                        stopService(new Intent(MultiroomRemotePlayService.this,
                                MultiroomUpnpService.class));
                        stopListening();
                        releaseDatagramSockets();
                    }
                    return;
                }

                // Reconnection restarts UPnP only while the app is in the foreground.
                if (!MediaApplication.isInForeground()) {
                    return;
                }

                // The SSID is passed with any quotes; startUpnpService only tests for null and for
                // the setup network name, which its contains check finds either way.
                String ssid = wifiInfo.getSSID();
                startUpnpService(  ssid,  context );
                listenAdvertise();

            } else if ("com.lge.media.musicflow.update_group_id".equals(action)) {

                // Relayed as message 6; a missing group id becomes -1.
                String routeId = intent.getStringExtra("com.lge.media.musicflow.route_id");
                int groupId = intent.getIntExtra("com.lge.media.musicflow.group_id", -1);

                msg = Message.obtain(null, 6, 0, 0);
                msg.getData().putString("com.lge.media.musicflow.route_id", routeId);
                msg.getData().putInt("com.lge.media.musicflow.group_id", groupId);

                sendMessage(msg);

            } else if ("com.lge.media.musicflow.update_volume".equals(action)) {

                // Relayed as message 7; a missing volume becomes -1.
                String routeId = intent.getStringExtra("com.lge.media.musicflow.route_id");
                int volume = intent.getIntExtra("com.lge.media.musicflow.volume", -1);

                msg = Message.obtain(null, 7, 0, 0);
                msg.getData().putString("com.lge.media.musicflow.route_id", routeId);
                msg.getData().putInt("com.lge.media.musicflow.volume", volume);

                sendMessage(msg);

            } else if ("com.lge.media.musicflow.update_version".equals(action)) {

                // Relayed as message 8 with the route id and version string.
                String routeId = intent.getStringExtra("com.lge.media.musicflow.route_id");
                String version = intent.getStringExtra("com.lge.media.musicflow.be_version");

                msg = Message.obtain(null, 8, 0, 0);
                msg.getData().putString("com.lge.media.musicflow.route_id", routeId);
                msg.getData().putString("com.lge.media.musicflow.be_version", version);

                sendMessage(msg);
            } else if ("com.lge.media.musicflow.sync_devices".equals(action)) {

                // Relayed as message 9 with the route info bundle passed on unchanged.
                String routeId = intent.getStringExtra("com.lge.media.musicflow.route_id");
                Bundle routeInfo = intent.getBundleExtra("com.lge.media.musicflow.routeinfo");

                msg = Message.obtain(null, 9, 0, 0);

                msg.getData().putString("com.lge.media.musicflow.route_id", routeId);
                msg.getData().putBundle("com.lge.media.musicflow.routeinfo", routeInfo);

                sendMessage(msg);

            } else if ("com.lge.media.musicflow.start_upnp_service".equals(action)) {

                WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
                if ( wifiInfo == null || wifiInfo.getSSID() == null) {
                    return;
                }

                String ssid = wifiInfo.getSSID();

                // Strips surrounding quotes: the quoted string "Home" becomes Home. Any quote in
                // the name triggers this, and it removes the first and last characters.
                if (ssid.indexOf('\"') > -1) {
                    ssid = ssid.substring(1, ssid.length() -1);
                }

                startUpnpService(  ssid,  context );
                return;
            }
        }
    };

    /**
     * Removes the first discovered device whose address text equals host, clearing the selection
     * if that device was selected.
     */
    private void removeDeviceByHost(final String host) {

        for (Map.Entry<InetAddress, RouteDevice> entry : discoveredDevices.entrySet()) {
            if (host.equals(entry.getValue().address.getHostAddress())) {
                RouteDevice device = entry.getValue();
                removeRouteDevice(device);
                if (device.equals(selectedDevice)) {
                    selectedDevice = null;
                }
                break;
            }
        }
    }

    /**
     * Ignores a null SSID or one containing the setup network name; otherwise requests the Wi-Fi
     * network and, 3000 ms later on the main looper, starts the UPnP service and binds to it.
     * Starting as well as binding keeps the service running past an unbind, so the disconnect path
     * also calls stopService.
     */
    private void startUpnpService(String ssid, Context context) {
        if ( ssid == null || ssid.contains("MusicFlow_Setup")) {
            return;
        }

        DeviceUtils.requestWifiNetwork(context);

        logger.logWithLevel("startUpnpService", 1);

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.logWithLevel("startService: upnp", 1);
                    startService(new Intent(MultiroomRemotePlayService.this,
                            MultiroomUpnpService.class));
                    upnpBound = bindService(new Intent(MultiroomRemotePlayService.this,
                            MultiroomUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }, 3000);
        } catch (Exception e) {
            Log.d(TAG, "handler", e);
        }

    }

    /**
     * Runs for every added, updated or replayed registry device. An unseen UPnP MediaServer with a
     * ContentDirectory service is stored by UDN and announced with status 1. A remote
     * MediaRenderer with RenderingControl, seen while a client is registered, gets a placeholder
     * in pendingDevices and a probe; the speaker's reply completes it through onSpeakerDiscovered.
     */
    private void handleDeviceAdded(Device device) {
        logger.logWithLevel("deviceAdded", 1);

        if (device.findService(new UDAServiceId("ContentDirectory")) != null &&
                "schemas-upnp-org".equals(device.getType().getNamespace()) &&
                "MediaServer".equals(device.getType().getType()) &&
                !mediaServers.containsKey(device.getIdentity().getUdn())) {
            mediaServers.put(device.getIdentity().getUdn(), new DiscoveredDevice(device));
            Intent intent = new Intent("com.lge.media.musicflow.upnp.media_server_changed");
            intent.putExtra("status", 1);
            sendBroadcast(intent);
        }

        if (findService(device,"RenderingControl") == null) {
            return;
        }

        if (clientMessenger == null) {
            return;
        }

        if (device.getType().getType().equals("MediaRenderer") && device instanceof RemoteDevice) {
            InetAddress addr;
            try {
                // The speaker's address is the host of its description URL; an unresolvable host
                // ends processing.
                addr = InetAddress.getByName(((RemoteDevice) device).getIdentity().getDescriptorURL().getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return;
            }
            // Connected speakers are not probed again, so repeated update events for them change
            // nothing.
            if (discoveredDevices.containsKey(addr)) {
                return;
            }

            pendingDevices.put(addr, new RouteDevice(addr));

            broadcastToSpeakers();
        }
    }

    /**
     * Looks up a service by type name in the schemas-upnp-org namespace.
     */
    private org.jupnp.model.meta.Service findService(Device device, String name) {
        ServiceType serviceType = new ServiceType("schemas-upnp-org", name);
        return device.findService(serviceType);
    }

    /**
     * Returns whether the UPnP service is bound.
     */
    public static boolean isUpnpBound() {
        return upnpBound;
    }

    /**
     * Returns the UPnP service handle.
     */
    public static AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * Updates take the same path as additions, whose checks skip devices already known.
     */
    private void onDeviceUpdated(Device device) {
        handleDeviceAdded(device);
    }

    /**
     * Returns the discovered media servers.
     */
    public static Map<UDN, DiscoveredDevice> getMediaServers() {
        // Returns the shared concurrent map itself, so callers see later additions and removals.
        return mediaServers;
    }

    /**
     * Picks the probe by Wi-Fi address family, IPv4 broadcast or IPv6 multicast; with no Wi-Fi
     * address neither runs.
     */
    private void broadcastToSpeakers() {
        logger.logWithLevel("broadcastToSpeakers", 1);
        InetAddress address = DeviceUtils.findWlanAddress();
        logger.logWithLevel("address : " + address, 2);
        if (address instanceof Inet4Address) {
            broadcastIpv4();
        } else if (address instanceof Inet6Address) {
            multicastIpv6();
        }
    }

    private void broadcastIpv4() {
        logger.logWithLevel("broadcast", 1);
        // Probes only when the active network is Wi-Fi.
        if (DeviceUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_WIFI) {

            InetAddress address = null;
            try {
                // broadcastAddress may come from the system property; an unresolvable value skips
                // the probe.
                address = InetAddress.getByName(broadcastAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if (address == null) {
                return;
            }

            logger.logWithLevel("broadcastAddress " + address.toString(), 2);

            DatagramSocket socket = null;
            try {
                // An AsyncDatagramSocket is "open" only once connected; an unconnected one is reused until closed.
                if (broadcastSocket != null &&
                        !((DatagramSocket) broadcastSocket.getSocket()).isClosed()) {
                    socket = (DatagramSocket) broadcastSocket.getSocket();
                } else {
                    broadcastSocket = AsyncServer.getDefault().openDatagram();
                    socket = (DatagramSocket) broadcastSocket.getSocket();
                }
                // Broadcast permission is set on every call because the socket may have just been
                // opened.
                socket.setBroadcast(true);

                broadcastSocket.setDataCallback(broadcastCallback);
                // Replies come back to this same socket and reach broadcastCallback.
                broadcastSocket.send(address.getHostAddress(),9742, ByteBuffer.wrap(discoveryPayload));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void multicastIpv6() {
        logger.logWithLevel("multicast", 1);

        // A new thread is made only when none exists or the last one finished, and started only if
        // not already running, so repeated probes don't start a second reader beside a live one;
        // the probe itself goes out on its own thread on each call.
        if (receiverThread == null || receiverThread.getState() == Thread.State.TERMINATED) {
            receiverThread = new Thread(receiveTask);
        }

        if (!receiverThread.isAlive()) {
            logger.logWithLevel("receiverThread start!!", 1);
            // The flag is set before start so the loop doesn't exit at once after an earlier
            // release cleared it.
            ipv4Listening = true;
            receiverThread.start();
        }

        new Thread(sendPingTask).start();
    }

    /**
     * Same address-family choice as broadcastToSpeakers, applied to the advertisement listener.
     */
    private void listenAdvertise() {
        logger.logWithLevel("listenAdvertise", 1);
        InetAddress address = DeviceUtils.findWlanAddress();
        logger.logWithLevel("address : " + address, 2);
        if (address instanceof Inet4Address) {
            listenAdvertiseIpv4();
        } else if (address instanceof Inet6Address) {
            listenAdvertiseIpv6();
        }
    }

    private synchronized void listenAdvertiseIpv4() {
        logger.logWithLevel("listenAdvertiseForIPV4", 1);
        if (DeviceUtils.getActiveNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
            logger.logWithLevel("Advertise open", 2);
            try {

                // The port 20000 socket is opened with address reuse and kept while open; later
                // calls only reattach the callback.
                if (advertiseSocket == null ||
                        ((DatagramSocket) advertiseSocket.getSocket()).isClosed()) {
                    advertiseSocket = AsyncServer.getDefault().openDatagram(new InetSocketAddress(20000), true);
                }

                advertiseSocket.setDataCallback(advertiseCallback);

                DatagramSocket socket = (DatagramSocket) advertiseSocket.getSocket();

                socket.setBroadcast(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Thread advertiseThread = null;
    /**
     * Loop flag for ipv6ReceiveTask; cleared by stopListening or by any receive failure.
     */
    boolean ipv6Listening = true;

    /**
     * Starts ipv6ReceiveTask on a new thread unless one is already running, in the same way
     * multicastIpv6 manages receiveTask.
     */
    private synchronized void listenAdvertiseIpv6() {
        logger.logWithLevel("listenAdvertiseForIPV6", 1);

        if (advertiseThread == null || advertiseThread.getState() == Thread.State.TERMINATED) {
            advertiseThread = new Thread(ipv6ReceiveTask);
        }

        if (!advertiseThread.isAlive()) {
            logger.logWithLevel("advertiseThread start!!", 1);
            ipv6Listening = true;
            advertiseThread.start();
        }
    }

    /**
     * Closes the advertisement listeners for both families. Clearing ipv6Listening and closing the
     * socket ends the blocking receive, since an interrupt alone doesn't unblock a DatagramSocket
     * receive.
     */
    private synchronized void stopListening() {
        logger.logWithLevel("stop listen", 1);
        if (advertiseSocket != null) {
            advertiseSocket.close();
            advertiseSocket = null;
        }

        if (advertiseThread != null) {
            advertiseThread.interrupt();
            advertiseThread = null;
        }

        if (ipv6Socket != null) {
            ipv6Listening = false;
            ipv6Socket.close();
            ipv6Socket = null;
        }
    }

    /**
     * Closes the discovery side: the IPv4 probe socket, the advertisement socket if still open,
     * and the IPv6 discovery socket, clearing ipv4Listening so receiveTask exits.
     */
    private void releaseDatagramSockets() {
        logger.logWithLevel("release Datagram Socket", 1);


        if (broadcastSocket != null) {
            broadcastSocket.close();
            broadcastSocket = null;
        }

        if (advertiseSocket != null) {
            advertiseSocket.close();
            advertiseSocket = null;
        }

        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }

        if (multicastSocket != null) {
            ipv4Listening = false;
            multicastSocket.close();
            multicastSocket = null;
        }
    }

    Runnable ipv6ReceiveTask = new Runnable() {
        @Override
        public void run() {
            // Same loop as receiveTask but on port 20000, with no echo filtering: every packet is
            // parsed into hosts and passed to onAdvertiseResponse on the main looper.
            InetAddress address = null;
            try {
                address = InetAddress.getByName(multicastAddress); // multicast
                logger.logWithLevel("multicastAddress " + address.toString(), 2);

                if (ipv6Socket == null) {
                    ipv6Socket = new MulticastSocket(20000);
                    NetworkInterface ni = findWlanInterface();
                    if (ni != null) {
                        ipv6Socket.setNetworkInterface(ni);
                    }
                    
                    address = InetAddress.getByName(multicastAddress);

                    ipv6Socket.joinGroup(address);
                }

                while (ipv6Listening) {
                    byte[] data = new byte[1024];
                    final DatagramPacket packet = new DatagramPacket(data, data.length);

                    ipv6Socket.receive(packet);
                    String msg = new String(packet.getData()).trim();

                    Log.e(TAG, "ip :" + packet.getAddress() + " received : " + msg);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onAdvertiseResponse(MessageParser.parse(new ByteBufferList(packet.getData())));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                ipv6Listening = false;
            } finally {
                // Leaves the group, closes and nulls the socket so the next listenAdvertiseIpv6
                // run builds it again.
                if (ipv6Socket != null) {
                    if (address != null) {
                        try {
                            ipv6Socket.leaveGroup(address);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ipv6Socket.close();
                    ipv6Socket = null;
                }
            }
        }
    };

    /**
     * Handles an advertisement listing hosts. Every listed host is marked alive at port 9741
     * through AsyncSocketManager; then the first host neither pending nor discovered gets a
     * placeholder and triggers a probe, and the loop stops, so one advertisement sends at most one
     * probe.
     */
    private void onAdvertiseResponse(List<InetAddress> hosts) {

        for (InetAddress host : hosts) {
            AsyncSocketManager.getInstance().markAlive(new InetSocketAddress(host, 9741));
        }

        for (InetAddress host : hosts) {
            if (!pendingDevices.containsKey(host) &&
                    !discoveredDevices.containsKey(host)) {
                logger.logWithLevel("advertise response: " + host.toString(), 1);
                pendingDevices.put(host, new RouteDevice(host));
                broadcastToSpeakers();
                break;
            }
        }
    }

    /**
     * Sends a removal for every discovered device and clears the selection if it was among them;
     * whether each entry leaves discoveredDevices is decided by removeRouteDevice.
     */
    private void removeAllDevices() {
        for (Map.Entry<InetAddress, RouteDevice> entry : discoveredDevices.entrySet()) {
            removeRouteDevice(entry.getValue());
            if (entry.getValue().equals(selectedDevice)) {
                selectedDevice = null;
            }
        }
    }

    /**
     * Same as removeAllDevices, limited to devices in the given list, compared with equals.
     */
    private void removeDevices(List<RouteDevice> discovered) {
        for (Map.Entry<InetAddress, RouteDevice> entry : discoveredDevices.entrySet()) {
            if (discovered.contains(entry.getValue())) {
                removeRouteDevice(entry.getValue());
                if (entry.getValue().equals(selectedDevice)) {
                    selectedDevice = null;
                }
            }
        }
    }

    /**
     * Always sends message 2 with the device id. The entry leaves discoveredDevices, and
     * expectedRouteCount is refreshed, only when both name and modelName are non-empty.
     */
    public void removeRouteDevice(RouteDevice device) {

        logger.logWithLevel("deviceRemoved", 1);

        Message msg = Message.obtain(null, 2, 0, 0);
        msg.getData().putString("id", device.routeId);


        if (!TextUtils.isEmpty(device.name) && !TextUtils.isEmpty(device.modelName)) {
            discoveredDevices.remove(device.address);
            MediaRouteService.expectedRouteCount = discoveredDevices.size();
        }

        sendMessage(msg);
    }

    /**
     * Sends the current Wi-Fi SSID, without surrounding quotes, to the speaker as a
     * ShareHomeSsidRequest; does nothing unless Wi-Fi is connected and an SSID is known.
     */
    public void markAlive(InetSocketAddress addr) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();

        if (netInfo == null || !netInfo.isConnected() ||
                wifiInfo == null || wifiInfo.getSSID() == null) {
            return;
        }

        String ssid = wifiInfo.getSSID();
        if (ssid.indexOf('\"') > -1) {
            ssid = ssid.substring(1, ssid.length() -1);
        }

        AsyncSocketManager.getInstance().send(addr, new ShareHomeSsidRequest(ssid, 0));
    }

    /**
     * Registry removal: a remote MediaRenderer is mapped to its discovered speaker by descriptor
     * host and removed; a MediaServer with a UDN is dropped from mediaServers and announced with
     * status 0 and its UDN. Other device types are ignored.
     */
    public void removeRouteDevice(Device device) {
        logger.logWithLevel("deviceRemoved", 1);

        if (device.getType().getType().equals("MediaRenderer") && device instanceof RemoteDevice) {
            InetAddress addr;
            try {
                addr = InetAddress.getByName(((RemoteDevice) device).getIdentity().getDescriptorURL().getHost());
                RouteDevice routeDevice = discoveredDevices.get(addr);
                if (routeDevice != null) {
                    removeRouteDevice(routeDevice);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else if (device.getType().getType().equals("MediaServer") && device.getIdentity().getUdn() != null) {

            mediaServers.remove(device.getIdentity().getUdn());
            Intent intent = new Intent("com.lge.media.musicflow.upnp.media_server_changed");
            intent.putExtra("status", 0);
            intent.putExtra("udn", device.getIdentity().getUdn().toString());
            sendBroadcast(intent);
        }
    }


    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {

    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {

    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        handleDeviceAdded(device);
    }

    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
        onDeviceUpdated(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        removeRouteDevice(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        handleDeviceAdded(device);

        // The local-device notice is limited to this app's package.
        Intent intent = new Intent("com.lge.media.musicflow.local_device_added");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        removeRouteDevice(device);
    }

    @Override
    public void beforeShutdown(Registry registry) {
        // Empties the registry and clears the static handle and the media server map, so nothing
        // from the stopped UPnP stack stays visible.
        registry.removeAllRemoteDevices();
        registry.removeAllLocalDevices();
        upnpService = null;
        mediaServers.clear();
    }

    @Override
    public void afterShutdown() {

    }

    /**
     * Loop flag for receiveTask, the IPv6 discovery reader; set by multicastIpv6 and cleared by
     * releaseDatagramSockets or by a receive failure.
     */
    boolean ipv4Listening = true;

}
