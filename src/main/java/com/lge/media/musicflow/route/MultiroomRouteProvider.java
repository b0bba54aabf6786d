/*
 * Publishes the speakers reported by a bound remote playback service as remote-playback media
 * routes, and forwards route selection, volume and playback commands back to that service. Binding
 * starts in the constructor. When discovery is requested, the provider's messenger is registered
 * with the service, either at once or through the onConnected hook once the connection arrives.
 * The service answers through that messenger: dispatchMessage adds, removes and updates entries in
 * the routes map, rebuilds the published descriptor with publishRoutes, and completes control
 * requests parked in pendingCallbacks under a random int key. Route controllers read and change
 * the same routes map, so the volumes they store are the ones published next.
 */
package com.lge.media.musicflow.route;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.discovery.SpeakerInfo;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.volume.VolumeConverter;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Holds three pieces of shared state: the service proxy (null while unbound), the routes map that
 * publishRoutes turns into the descriptor, and the callbacks that wait for a reply from the
 * service.
 */
final class MultiroomRouteProvider extends MediaRouteProvider {

    /**
     * Control filters attached to every published route; built once in the static initializer
     * below.
     */
    static private final ArrayList<IntentFilter> routeFilters;

    /**
     * Proxy to the remote service, set in onServiceConnected and cleared on disconnect; each call
     * site checks it for null and skips the remote call when it is.
     */
    MultiroomRemotePlayService2 service;
    /**
     * Known speakers keyed by routeId. Entries are the same RouteDevice objects that controllers
     * change for volume and that dispatchMessage updates in place, so a change shows up in the
     * next publishRoutes.
     */
    private HashMap<String, RouteDevice> routes = new HashMap<>();
    /**
     * Control requests that wait for an asynchronous answer from the service, keyed by the random
     * int sent along as hash; dispatchMessage removes the entry when a reply with that hash
     * arrives.
     */
    private SparseArray<Pair<Intent, MediaRouter.ControlRequestCallback>> pendingCallbacks =
            new SparseArray<>();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface turns the raw binder into the typed proxy used for all remote calls.
            service = MultiroomRemotePlayService2.Stub.asInterface(binder);

            // The hook runs once and is then cleared, so a later reconnection does not repeat it,
            // such as a second registration of the messenger.
            if (onConnected != null) {
                onConnected.run();
                onConnected = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made while this is null are skipped at each call site until the service
            // connects again.
            service = null;
        }
    };

    /**
     * Handed to the service in registerClient; messages the service sends to it arrive on
     * IncomingHandler and end in dispatchMessage.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the provider, and that thread must have one.
     */
    private static class IncomingHandler extends Handler {

        /**
         * Weak, so the messenger held by the remote side does not keep the provider alive;
         * messages that arrive after the provider is collected are dropped.
         */
        private final WeakReference<MultiroomRouteProvider> provider;

        IncomingHandler(MultiroomRouteProvider provider) {
            this.provider = new WeakReference<>(provider);
        }

        @Override
        public void handleMessage(Message msg) {
            if (provider.get() != null) {
                provider.get().dispatchMessage(msg);
            }
        }

    }

    /**
     * Registers the messenger so the service starts sending route messages. It runs directly when
     * the service is already bound, or as the onConnected hook while binding is pending. A null
     * service makes it a no-op, and any exception is only printed.
     */
    private final Runnable registerTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (service != null) {
                    service.registerClient(messenger);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts binding at once with no hook; registration waits for the first non-null discovery
     * request.
     */
    public MultiroomRouteProvider(Context context) {
        super(context);
        bindRemoteService(context, null);
    }

    static {
        // One filter describing what every route accepts: remote playback of http or https audio,
        // with play, pause, seek and stop.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addAction(MediaControlIntent.ACTION_PLAY);
        filter.addAction(MediaControlIntent.ACTION_PAUSE);
        filter.addAction(MediaControlIntent.ACTION_SEEK);
        filter.addAction(MediaControlIntent.ACTION_STOP);
        filter.addDataScheme("http");
        filter.addDataScheme("https");

        // addDataType declares a checked exception, so it is rethrown unchecked; a failure here
        // would abort class initialisation.
        try {
            filter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }

        routeFilters = new ArrayList<>();
        routeFilters.add(filter);
    }

    /**
     * One-shot hook run by onServiceConnected; bindRemoteService overwrites it, so only the latest
     * hook survives until the connection arrives.
     */
    private Runnable onConnected = null;

    /**
     * Parcelable snapshot of one speaker. It arrives from the service in the route-added message
     * and is kept in routes as the mutable local copy.
     */
    static public class RouteDevice implements Parcelable {

        public String routeId;
        public String name;
        public InetAddress address;
        public int port;
        public int volume;
        public int volumeMax;
        public int icon;
        public int networkType;
        public boolean registered;
        public int[] eqList;
        public int modelType;
        public int protocolVersion;
        public boolean update;
        public int groupId;
        public int function;
        public int speakerType;
        public String btAddress;
        public String modelName;
        public String beVersion;
        public String micomVersion;
        public String dspVersion;
        public String hdmiVersion;
        public int[] functionList;
        public String region;
        public boolean googleTos;
        public boolean mute;
        public int channel;
        public boolean newDevice;
        public boolean newlyAdded;
        public boolean demo;
        public int modelNumber;

        /**
         * These fields have initialisers, so the address-only constructor leaves them at zero or
         * empty strings instead of null.
         */
        public int meshNetworkId = 0;
        public int meshChannel = 0;

        public String wiredMacAddress = "";
        public String wirelessMacAddress = "";

        public int encrypted = 0;
        public String btFriendlyName = "";

        /**
         * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
         * moved must change both methods together, or every later value shifts. Booleans travel as
         * ints, where 1 means true.
         */
        private RouteDevice(Parcel source) {
            routeId = source.readString();
            name = source.readString();
            address = (InetAddress) source.readSerializable();

            modelName = source.readString();
            beVersion = source.readString();
            micomVersion = source.readString();
            port = source.readInt();
            volume = source.readInt();
            volumeMax = source.readInt();
            btAddress = source.readString();
            icon = source.readInt();
            networkType = source.readInt();
            registered = source.readInt() == 1;
            eqList = source.createIntArray();
            modelType = source.readInt();
            protocolVersion = source.readInt();
            update = source.readInt() == 1;
            groupId = source.readInt();
            speakerType = source.readInt();
            functionList = source.createIntArray();
            function = source.readInt();
            region = source.readString();
            newlyAdded = source.readInt() == 1;
            googleTos = source.readInt() == 1;
            mute = source.readInt() == 1;
            channel = source.readInt();
            newDevice = source.readInt() == 1;
            meshNetworkId = source.readInt();
            meshChannel = source.readInt();
            wiredMacAddress = source.readString();
            wirelessMacAddress = source.readString();
            btFriendlyName = source.readString();
            encrypted = source.readInt();
            dspVersion = source.readString();
            hdmiVersion = source.readString();
            modelNumber = source.readInt();
            demo = source.readInt() == 1;
        }

        /**
         * Copies each argument as given, and arrays are kept by reference; modelNumber and demo
         * stay at their defaults of 0 and false.
         */
        public RouteDevice(String id, String name, InetAddress address, int port, int volume,
                int maxVolume, String btAddress, int icon, int networkType, boolean registered,
                int[] eqList, int modelType, int protocolVersion, boolean update,
                int groupId, int speakerType, final int[] functionList,
                final int function, final String modelName, final String beVersion,
                final String region, final boolean mute, final int channel,
                final int meshNetworkId, final int meshChannel, final String wiredMacAddress,
                final String wirelessMacAddress, final String btFriendlyName, final String micomVersion,
                final int encrypted, final String dspVersion, final String hdmiVersion) {
            this.routeId = id;
            // A null or empty name falls back to a default display name. New devices start as
            // newly added, without the Google terms and not new.
            this.name = TextUtils.isEmpty(name) ? "Music Flow" : name;
            this.address = address;

            this.modelName = modelName;
            this.beVersion = beVersion;
            this.port = port;
            this.volume = volume;
            this.volumeMax = maxVolume;
            this.btAddress = btAddress;
            this.icon = icon;
            this.networkType = networkType;
            this.registered = registered;
            this.eqList = eqList;
            this.modelType = modelType;
            this.protocolVersion = protocolVersion;
            this.update = update;
            this.groupId = groupId;
            this.speakerType = speakerType;
            this.functionList = functionList;
            this.function = function;
            this.region = region;
            this.newlyAdded = true;
            this.googleTos = false;
            this.mute = mute;
            this.channel = channel;
            this.newDevice = false;
            this.meshNetworkId = meshNetworkId;
            this.meshChannel = meshChannel;
            this.wiredMacAddress = wiredMacAddress;
            this.wirelessMacAddress = wirelessMacAddress;
            this.btFriendlyName = btFriendlyName;
            this.micomVersion = micomVersion;
            this.encrypted = encrypted;
            this.dspVersion = dspVersion;
            this.hdmiVersion = hdmiVersion;
        }

        /**
         * Placeholder device with a fresh random UUID as routeId and only the address set; name,
         * btAddress and the version strings stay null and the numbers stay 0.
         */
        public RouteDevice(final InetAddress address) {
            this.routeId = UUID.randomUUID().toString();
            this.address = address;
        }

        /**
         * Builds a device from discovery data: the id comes from speakerInfo.getId(), port is
         * fixed at 9741 and volumeMax at 100. Some fields change name on the way: meshId becomes
         * meshNetworkId, meshIndex becomes meshChannel, bluetoothName becomes btFriendlyName and
         * extraFlags becomes encrypted.
         */
        public RouteDevice(final InetAddress address, final SpeakerInfo speakerInfo) {
            this(speakerInfo.getId().toString(), speakerInfo.name, address, 9741, speakerInfo.volume,
                    100,
                    speakerInfo.bluetoothMac, speakerInfo.icon, speakerInfo.networkType,
                    speakerInfo.isRegistered(), speakerInfo.eqList,
                    speakerInfo.modelType, speakerInfo.protocolVersion, speakerInfo.update,
                    speakerInfo.groupId, speakerInfo.speakerType,
                    speakerInfo.functionList, speakerInfo.function, speakerInfo.modelName,
                    speakerInfo.beVersion, speakerInfo.region,
                    speakerInfo.mute, speakerInfo.channel, speakerInfo.meshId,
                    speakerInfo.meshIndex, speakerInfo.wiredMac,
                    speakerInfo.wirelessMac, speakerInfo.bluetoothName, speakerInfo.micomVersion,
                    speakerInfo.extraFlags, speakerInfo.dspVersion,
                    speakerInfo.hdmiVersion);
        }

        /**
         * No file descriptors are written, so the flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here defines the wire format read by the private Parcel constructor, and the
         * two lists must stay identical. modelName, beVersion and micomVersion come right after
         * the address, not in declaration order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(routeId);
            dest.writeString(name);
            dest.writeSerializable(address);

            dest.writeString(modelName);
            dest.writeString(beVersion);
            dest.writeString(micomVersion);
            dest.writeInt(port);
            dest.writeInt(volume);
            dest.writeInt(volumeMax);
            dest.writeString(btAddress);
            dest.writeInt(icon);
            dest.writeInt(networkType);
            dest.writeInt(registered ? 1 : 0);
            dest.writeIntArray(eqList);
            dest.writeInt(modelType);
            dest.writeInt(protocolVersion);
            dest.writeInt(update ? 1 : 0);
            dest.writeInt(groupId);
            dest.writeInt(speakerType);
            dest.writeIntArray(functionList);
            dest.writeInt(function);
            dest.writeString(region);
            dest.writeInt(newlyAdded ? 1 : 0);
            dest.writeInt(googleTos ? 1 : 0);
            dest.writeInt(mute ? 1 : 0);
            dest.writeInt(channel);
            dest.writeInt(newDevice ? 1 : 0);
            dest.writeInt(meshNetworkId);
            dest.writeInt(meshChannel);
            dest.writeString(wiredMacAddress);
            dest.writeString(wirelessMacAddress);
            dest.writeString(btFriendlyName);
            dest.writeInt(encrypted);
            dest.writeString(dspVersion);
            dest.writeString(hdmiVersion);
            dest.writeInt(this.modelNumber);
            dest.writeInt(demo ? 1 : 0);
        }

        /**
         * Multi-line debug summary; it calls toString() on address, so the address must be
         * non-null.
         */
        @Override
        public String toString() {
            // %04d zero-pads the mesh network id, so 7 prints as 0007.
            return String.format("%s [%s]: %s\n"
                            + "%s:%s [%s] (%s, %s)\n"
                            + "bt: %s [%s]\n"
                            + "mesh: %04d [%d]\n"
                            + "BE ver: %s\n"
                            + "%s - %s"
                            + "MICOM ver: %s\n"
                            + "DSP ver: %s\n"
                            + "HDMI ver: %s\n",
                    name, routeId, registered ? "registered" : "un-registered",
                    modelName, ProductInfoResponse.modelTypeToString(modelType), region,
                    address.toString(), ProductInfoResponse.networkTypeToString(networkType),
                    btAddress, btFriendlyName,
                    meshNetworkId, meshChannel,
                    beVersion, newlyAdded ? "Newly Added" : "", newDevice ? "New Device" : "",
                    micomVersion, dspVersion, hdmiVersion);
        }

        /**
         * Used by Parcel and Bundle.getParcelable to rebuild devices; createFromParcel and
         * newArray only delegate to the two helper methods.
         */
        public static final Parcelable.Creator<RouteDevice> CREATOR =
                new Parcelable.Creator<RouteDevice>() {
                    public RouteDevice readDevice(Parcel source) {
                        return new RouteDevice(source);
                    }

                    public RouteDevice[] newDeviceArray(int size) {
                        return new RouteDevice[size];
                    }

                    @Override
                    public RouteDevice createFromParcel(Parcel source) {
                        return readDevice(source);
                    }

                    @Override
                    public RouteDevice[] newArray(int size) {
                        return newDeviceArray(size);
                    }
                };
    }

    /**
     * Controllers keep only the routeId and look the device up in routes on each volume call, so
     * they see updates made after they were created.
     */
    public DeviceRouteController createController(String routeId) {
        return new DeviceRouteController(routeId);
    }

    /**
     * Stores the hook before binding so onServiceConnected can run it. The result of bindService
     * is returned, but both callers ignore it.
     */
    private boolean bindRemoteService(Context context, Runnable onConnected) {
        this.onConnected = onConnected;
        return context.bindService(new Intent(context, MultiroomRemotePlayService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Uses the same ServiceConnection that binding registered.
     */
    public void unbindRemoteService() {
        getContext().unbindService(serviceConnection);
    }

    /**
     * Rebuilds the whole descriptor from routes on every call. setDescriptor replaces the previous
     * one, so a route removed from the map disappears from the router. HashMap iteration order is
     * undefined, so route order is not stable.
     */
    private void publishRoutes() {
        final MediaRouteProviderDescriptor.Builder descriptor =
                new MediaRouteProviderDescriptor.Builder();

        for (Map.Entry<String, RouteDevice> entry : routes.entrySet()) {
            final RouteDevice device = entry.getValue();
            // The route volume passes through VolumeConverter, while volumeMax is published
            // unchanged.
            final MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(device.routeId, device.name)
                    .setDescription(getContext().getResources().getString(R.string.route_description))
                    .addControlFilters(routeFilters)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(device.volumeMax)
                    .setVolume(VolumeConverter.toRouteVolume(device.volume))
                    .setExtras(MusicFlowRoute.toBundle(device))
                    .build();
            descriptor.addRoute(route);
        }

        setDescriptor(descriptor.build());
    }

    /**
     * Per-route controller created by the router; it forwards selection, volume and playback
     * commands for its routeId to the service.
     */
    final private class DeviceRouteController extends RouteController {

        final private String routeId;

        public DeviceRouteController(String routeId) {
            this.routeId = routeId;
        }

        @Override
        public void onRelease() {
        }

        /**
         * Selecting asks the service to add this route; with no connected service nothing is sent.
         */
        @Override
        public void onSelect() {
            try {
                if (service != null) {
                    service.addRoute(routeId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clamps the requested volume to 0..volumeMax, then applies it either to this route alone
         * or to every route that shares its nonzero groupId. It updates the stored volumes before
         * publishRoutes republishes them. Example: with volumeMax 100, a request of 120 becomes
         * 100.
         */
        @Override
        public void onSetVolume(int volume) {
            if (volume < 0) {
                volume = 0;
            } else if (volume > routes.get(routeId).volumeMax) {
                volume = routes.get(routeId).volumeMax;
            }

            // groupId 0 means ungrouped here; any other value is shared by all members of a group,
            // this route included.
            final int groupId = routes.get(routeId).groupId;
            try {
                if (groupId == 0) {
                    if (service != null) {
                        // Example: stored 30 and requested 50 give delta 20, so 30 + 20 = 50 is
                        // sent and stored.
                        final int delta = volume - routes.get(routeId).volume;

                        service.setVolume(routes.get(routeId).volume + delta, routes.get(routeId).routeId);
                        routes.get(routeId).volume += delta;
                    }
                } else {
                    // The delta is taken against this route's volume and added to each member's
                    // own volume, which keeps their offsets: with this route at 30 and another
                    // member at 40, a request of 50 moves them to 50 and 60.
                    final int delta = volume - routes.get(routeId).volume;
                    for (Map.Entry<String, RouteDevice> entry : routes.entrySet()) {
                        RouteDevice member = entry.getValue();
                        if (member.groupId == groupId) {
                            if (service != null) {
                                // At the extremes, 0 and this route's volumeMax, every member is
                                // set to the same absolute value instead, so a request of 100 sets
                                // both members to 100.
                                if (volume == 0 || volume == routes.get(routeId).volumeMax) {
                                    service.setVolume(volume, member.routeId);
                                    member.volume = volume;
                                } else {
                                    service.setVolume(member.volume + delta, member.routeId);
                                    member.volume += delta;
                                }
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Republishes even when the remote call threw or no service is bound.
            publishRoutes();
        }

        /**
         * Counterpart of onSelect: asks the service to remove this route.
         */
        @Override
        public void onUnselect() {
            try {
                if (service != null) {
                    service.removeRoute(routeId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the sign of delta is used: each call sends one step per route, up when delta is
         * positive and down when it is zero or negative. Stored volumes are not touched here; they
         * change only when a volume-changed message later reaches dispatchMessage.
         */
        @Override
        public void onUpdateVolume(int delta) {
            try {
                if (service != null) {
                    final int groupId = routes.get(routeId).groupId;
                    if (groupId == 0) {
                        service.stepVolume(delta > 0, routes.get(routeId).routeId);
                    } else {
                        // Grouped routes step every member of the group, this one included.
                        for (Map.Entry<String, RouteDevice> entry : routes.entrySet()) {
                            RouteDevice member = entry.getValue();
                            if (member.groupId == groupId) {
                                service.stepVolume(delta > 0, member.routeId);
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles only remote-playback intents. It returns true for play, pause, resume, stop,
         * seek and get-status. It returns false for anything else, or when a remote call throws,
         * since the catch falls through to the final return.
         */
        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                try {
                    if (intent.getAction().equals(MediaControlIntent.ACTION_PLAY)) {
                        // Play is answered later: the callback is parked and completed in
                        // dispatchMessage.
                        sendPlayRequest(intent, callback);
                        return true;
                    } else if (intent.getAction().equals(MediaControlIntent.ACTION_PAUSE)) {
                        if (service != null) {
                            service.pauseRoute(routeId);
                        }

                        // The route id and the item's data URI are written into the intent so
                        // sendResponse echoes them back as session and item ids; the result is an
                        // error when no service is bound.
                        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, routeId);
                        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, intent.getDataString());
                        sendResponse(intent, callback, service != null);
                        return true;
                    } else if (intent.getAction().equals(MediaControlIntent.ACTION_RESUME)) {
                        if (service != null) {
                            service.resumeRoute(routeId);
                        }
                        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, routeId);
                        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, intent.getDataString());
                        sendResponse(intent, callback, service != null);
                        return true;
                    } else if (intent.getAction().equals(MediaControlIntent.ACTION_STOP)) {
                        if (service != null) {
                            service.stopRoute(routeId);
                        }

                        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, routeId);
                        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, intent.getDataString());
                        sendResponse(intent, callback, service != null);
                        return true;
                    } else if (intent.getAction().equals(MediaControlIntent.ACTION_SEEK)) {
                        // Seek reads the item id and the position (default 0) from the request
                        // itself, and the response echoes the request's own ids.
                        if (service != null) {
                            service.setRoutePosition(routeId,
                                    intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID),
                                    intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_POSITION, 0));
                        }

                        sendResponse(intent, callback, service != null);
                        return true;
                    } else if (intent.getAction().equals(MediaControlIntent.ACTION_GET_STATUS)) {
                        // Status is answered later, through pendingCallbacks.
                        sendGetStatus(intent, callback);
                        return true;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Parks the request under a random int key and asks the service for the status of the given
     * session and item, passing the key along; the reply that carries the same hash completes the
     * callback. A null callback returns before any remote call.
     */
    private void sendGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback)
            throws RemoteException {
        if (callback == null) {
            return;
        }

        if (service != null) {
            Pair<Intent, MediaRouter.ControlRequestCallback> request = new Pair<>(intent, callback);
            int hash = new Random().nextInt();
            pendingCallbacks.put(hash, request);
            service.getStatus(intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID),
                    intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID), hash);
        }
    }

    /**
     * Router entry point; delegates to createController.
     */
    @Override
    public RouteController onCreateRouteController(String routeId) {
        return createController(routeId);
    }

    /**
     * Builds a result holding only the request's session and item ids. success chooses onResult;
     * otherwise onError is called with the message "error" and the same bundle. A null callback
     * means the caller wants no answer.
     */
    private void sendResponse(Intent intent, MediaRouter.ControlRequestCallback callback,
            boolean success) {
        if (callback == null) {
            return;
        }

        Bundle result = new Bundle();
        result.putString(MediaControlIntent.EXTRA_SESSION_ID, intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID));
        result.putString(MediaControlIntent.EXTRA_ITEM_ID, intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID));

        if (success) {
            callback.onResult(result);
        } else {
            callback.onError("error", result);
        }
    }

    /**
     * Parks the callback under a random key, then starts playback of the intent's data URI with
     * its metadata and start position (default 0). The key goes along so the service's reply can
     * find the callback.
     */
    private void sendPlayRequest(Intent intent, MediaRouter.ControlRequestCallback callback)
            throws RemoteException {
        if (service != null) {
            Pair<Intent, MediaRouter.ControlRequestCallback> request = new Pair<>(intent, callback);
            int hash = new Random().nextInt();
            pendingCallbacks.put(hash, request);

            String metaData = intent.hasExtra(MediaControlIntent.EXTRA_ITEM_METADATA) ?
                    intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_METADATA) : null;

            // Playback starts only when the metadata extra is present.
            if (metaData != null) {
                service.startRoute(intent.getDataString(), metaData,
                        intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_POSITION, 0), hash);
            }
        }
    }

    /**
     * Handles service messages by their what code: 1 adds a route, 2 removes one, 6 to 9 update
     * fields of a stored device, and 3 to 5 complete a pending request. Unknown codes are ignored,
     * and updates for a routeId not in routes are dropped.
     */
    public void dispatchMessage(Message msg) {
        final Bundle data = msg.getData();

        switch (msg.what) {
            // route added
            case 1:
                // The bundle must know the RouteDevice class loader before getParcelable can
                // rebuild the device; msg.getData() returns the same bundle as data.
                msg.getData().setClassLoader(RouteDevice.class.getClassLoader());
                RouteDevice device = data.getParcelable("device");
                // An entry with the same routeId is replaced by the new object, so controllers see
                // the fresh values on their next lookup.
                routes.put(device.routeId, device);

                publishRoutes();

                break;
            // route removed
            case 2:
                // Removing an unknown id leaves the map unchanged, and the descriptor is
                // republished either way.
                routes.remove(data.getString("id"));

                publishRoutes();

                break;

            // group id changed
            case 6: {

                final String routeId = data.getString("com.lge.media.musicflow.route_id");
                // -1 means no group value and keeps the stored one; a missing key reads as 0,
                // which is stored. The descriptor is not rebuilt for this change.
                final int groupId = data.getInt("com.lge.media.musicflow.group_id");
                final RouteDevice storedDevice = routes.get(routeId);

                if (storedDevice != null) {
                    if (groupId != -1) {
                        storedDevice.groupId = groupId;
                    }
                }

            }

            break;

            // volume changed
            case 7: {

                final String routeId = data.getString("com.lge.media.musicflow.route_id");
                // Same -1 rule as the group case; a real change is republished so the router shows
                // the new volume.
                final int volume = data.getInt("com.lge.media.musicflow.volume");
                final RouteDevice storedDevice = routes.get(routeId);

                if (storedDevice != null) {
                    if (volume != -1) {
                        storedDevice.volume = volume;
                        publishRoutes();
                    }
                }

            }

            break;

            // BE version changed
            case 8: {

                final String routeId =
                        data.getString("com.lge.media.musicflow.route_id");
                final String beVersion =
                        data.getString("com.lge.media.musicflow.be_version");
                final RouteDevice storedDevice = routes.get(routeId);

                if (storedDevice != null) {
                    // A null or empty version keeps the stored one.
                    if (!TextUtils.isEmpty(beVersion)) {
                        storedDevice.beVersion = beVersion;
                    }
                }

            }

            break;

            // route info changed
            case 9: {

                final String routeId =
                        data.getString("com.lge.media.musicflow.route_id");
                final Bundle routeInfo =
                        data.getBundle("com.lge.media.musicflow.routeinfo");
                final RouteDevice storedDevice = routes.get(routeId);

                if (storedDevice != null) {
                    // The result of fromBundle is not assigned, so any change must be made on
                    // storedDevice itself before the republish.
                    MusicFlowRoute.fromBundle(storedDevice, routeInfo);
                    publishRoutes();
                }

            }

            break;

            // results of pending requests; 4 reports a failure
            case 3:
            case 4:
            case 5:
                // The entry is removed whether or not it was found; a missing hash key reads as 0.
                Pair<Intent, MediaRouter.ControlRequestCallback> pending = pendingCallbacks.get(data.getInt("hash"));
                pendingCallbacks.remove(data.getInt("hash"));

                if (pending != null && pending.second != null) {
                    // The service's status bundle, or an empty one, gets the session and item ids
                    // of the original request, which overwrite any the service sent.
                    Bundle status = data.getBundle("media_item_status");
                    if (status == null) {
                        status = new Bundle();
                    }

                    if (pending.first.hasExtra(MediaControlIntent.EXTRA_SESSION_ID)) {
                        status.putString(MediaControlIntent.EXTRA_SESSION_ID, pending.first.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID));
                    }

                    if (pending.first.hasExtra(MediaControlIntent.EXTRA_ITEM_ID)) {
                        status.putString(MediaControlIntent.EXTRA_ITEM_ID, pending.first.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID));
                    }

                    // Code 4 completes with onError; codes 3 and 5 both complete with onResult.
                    if (msg.what == 4) {
                        pending.second.onError("error", status);
                    } else {
                        pending.second.onResult(status);
                    }
                }
                break;
        }
    }

    /**
     * A null request does nothing. Otherwise the messenger is registered, directly if the service
     * is connected, or by binding again with registerTask as the hook that onServiceConnected runs
     * once. Each non-null change registers again.
     */
    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request != null) {
            if (service == null) {
                bindRemoteService(getContext(), registerTask);
            } else {
                registerTask.run();
            }
        }
    }
}
