/*
 * Wraps a MediaRouter route and keeps speaker state in the extras Bundle that route.getExtras()
 * returned at construction. All reads and writes go to that one Bundle object. Static helpers
 * classify routes as remote app speakers, live-audio routes or Bluetooth routes, and find a
 * group's master among known routes. toBundle and fromBundle move a RouteDevice to and from the
 * same extras keys, so the provider side and this wrapper share one format. updateFrom fills the
 * extras from a product info response, and broadcastSync sends a Bundle of updates inside this
 * app. When a key is absent, the getters return Bundle defaults: 0, false, null, or an empty
 * string for the version strings.
 */
package com.lge.media.musicflow.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.volume.VolumeConverter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

public class MusicFlowRoute {

    /**
     * Never null; the constructor rejects a null route.
     */
    private MediaRouter.RouteInfo route;
    /**
     * Taken once in the constructor and never fetched from the route again, so every setter below
     * changes this object.
     */
    private Bundle extras;

    /**
     * Package-private; outside callers use fromRoute. A null route throws IllegalArgumentException
     * before any field is set.
     */
    MusicFlowRoute(MediaRouter.RouteInfo route) {
        if (route == null) throw new IllegalArgumentException();
        this.route = route;
        this.extras = route.getExtras();
    }

    public static MusicFlowRoute fromRoute(MediaRouter.RouteInfo route) {
        return new MusicFlowRoute(route);
    }

    public static boolean isMusicFlowRoute(MediaRouter.RouteInfo route) {
        // Null gives false instead of throwing. Both tests must pass: a local route whose provider
        // package has the app prefix is still rejected, and so is a remote route from another
        // package.
        return (null != route)
                && (MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE == route.getPlaybackType())
                && route.getProvider().getPackageName().startsWith("com.lge.media.musicflow");
    }

    public static boolean supportsLiveAudio(MediaRouter.RouteInfo info) {
        // Unlike isMusicFlowRoute there is no null check, so info must be non-null. It is true for
        // any route that declares the LIVE_AUDIO control category, and for any route whose
        // provider package is exactly "android", even without that category.
        return info.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")
                || "android".equals(info.getProvider().getPackageName());
    }

    public MusicFlowRoute resolveMaster(Map<UUID, MusicFlowRoute> all) {
        // Same lookup as the static form, with this route as the client.
        return resolveMaster(all, this);
    }

    /**
     * For a slave speaker, returns the master of its group if one is known; otherwise the route itself.
     */
    public static MusicFlowRoute resolveMaster(Map<UUID, MusicFlowRoute> all,
            MusicFlowRoute client) {
        // Only app speakers whose role is SLAVE or SURROUND_SLAVE are looked up; masters,
        // transmitters and other routes come back unchanged.
        if (client.isMusicFlow() && client.isSlave()) {
            int groupId = client.getGroupId();
            // The first candidate in the map's iteration order wins. For example, a slave with
            // group id 3 and a MASTER route with group id 3 returns that master. If no master
            // shares the id, including when the group key is missing and both sides read 0 against
            // a different id, the loop falls through and the client itself is returned.
            for (MusicFlowRoute mfRoute : all.values()) {
                ProductInfoResponse.Role role = mfRoute.getRole();
                if (groupId == mfRoute.getGroupId() && (role == ProductInfoResponse.Role.MASTER
                        || role == ProductInfoResponse.Role.SURROUND_MASTER)) {
                    return mfRoute;
                }
            }
        }
        return client;
    }

    /**
     * Sync device state between service and route
     */
    public static void broadcastSync(Context context, UUID id, Bundle updates) {
        Intent intent = new Intent("com.lge.media.musicflow.sync_devices");
        // setPackage limits delivery to receivers inside this app. The route id travels as a UUID
        // string, so a null id throws NullPointerException before anything is sent.
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.lge.media.musicflow.route_id", id.toString());
        intent.putExtra("com.lge.media.musicflow.routeinfo", updates);
        context.sendBroadcast(intent);
    }

    public String getDisplayName() {
        // App speakers use the stored extras_name, which toBundle, updateFrom and setName write;
        // it can be null if none of those ran. Other routes use the router's own name.
        return isMusicFlow() ? extras.getString("extras_name") : route.getName();
    }

    public InetSocketAddress getSocketAddress() {
        // A missing port key gives port 0. With a null address, InetSocketAddress falls back to
        // the wildcard address instead of failing.
        return new InetSocketAddress(getAddress(), extras.getInt("extras_port"));
    }

    public InetAddress getAddress() {
        return (InetAddress) extras.getSerializable("extras_address");
    }

    public int getPort()  {
        return extras.getInt("extras_port");
    }

    public UUID getUuid() {
        String id = getRouteId();
        // Route ids look like "<prefix>MultiroomMediaRouteProviderService:<uuid>". The text after
        // the separator is parsed as a UUID, so a malformed suffix makes UUID.fromString throw
        // IllegalArgumentException.
        String routeProviderId =
                MultiroomMediaRouteProviderService.class.getSimpleName() + ":";
        if (id.contains(routeProviderId)) {
            return UUID.fromString(id.split(routeProviderId)[1]);
        } else {
            // Ids from other providers do not contain the separator and yield null.
            return null;
        }
    }

    public boolean isDefault() {
        return route.isDefault();
    }

    public boolean isEnabled() {
        return route.isEnabled();
    }

    public boolean isMusicFlow() {
        return isMusicFlowRoute(route);
    }

    public boolean isSlave() {
        // A missing extras_spk_type reads as 0 and maps through ProductInfoResponse.getRole like
        // any other value.
        ProductInfoResponse.Role role = getRole();
        return role == ProductInfoResponse.Role.SLAVE
                || role == ProductInfoResponse.Role.SURROUND_SLAVE;
    }

    public boolean isSelected() {
        return route.isSelected();
    }

    public boolean isLiveAudio() {
        return supportsLiveAudio(route);
    }

    /**
     * A Bluetooth (A2DP) route: live audio, but neither a Music Flow speaker nor the phone itself.
     */
    public boolean isBluetooth() {
        return !isMusicFlow() && !isDefault() && isLiveAudio();
    }

    public boolean isTransmitter() {
        // Only TX_MASTER counts; every other role, including MASTER, gives false.
        return getRole() == ProductInfoResponse.Role.TX_MASTER;
    }

    public String getRouteId() {
        return route.getId();
    }

    public void select() {
        route.select();
    }

    public void sendControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        route.sendControlRequest(intent, callback);
    }

    public MediaRouter.RouteInfo getRouteInfo() {
        return route;
    }

    public Bundle getExtras() {
        return extras;
    }

    public static Bundle toBundle(MultiroomRouteProvider.RouteDevice device) {
        // Writes every RouteDevice field under the keys the getters of this class read, so a
        // bundle built here can serve as route extras.
        Bundle bundle = new Bundle();

        bundle.putSerializable("extras_address", device.address);
        bundle.putInt("extras_port", device.port);
        bundle.putString("extras_bt_address", device.btAddress);
        bundle.putString("extras_name", device.name);
        bundle.putInt("extras_icon", device.icon);
        bundle.putInt("extras_network_type", device.networkType);
        bundle.putIntArray("extras_eq_list", device.eqList);
        bundle.putBoolean("extras_registered", device.registered);
        bundle.putInt("extras_model_type", device.modelType);
        bundle.putInt("extras_protocol_version", device.protocolVersion);
        bundle.putBoolean("extras_update", device.update);
        bundle.putInt("extras_group_id", device.groupId);
        bundle.putInt("extras_spk_type", device.speakerType);
        bundle.putBoolean("extras_demo", device.demo);
        bundle.putIntArray("extras_function_list", device.functionList);
        bundle.putInt("extras_function", device.function);
        bundle.putString("extras_model_name", device.modelName);
        bundle.putString("extras_region", device.region);
        bundle.putBoolean("extras_newly_added", device.newlyAdded);
        bundle.putBoolean("extras_google_tos", device.googleTos);
        // Volume is stored after VolumeConverter.convert, while fromBundle reads extras_volume
        // back without converting it, so the two directions do not undo each other.
        bundle.putInt("extras_volume",
                VolumeConverter.convert(device.volume));
        bundle.putBoolean("extras_mute", device.mute);
        bundle.putInt("extras_channel", device.channel);
        bundle.putBoolean("extras_new_device", device.newDevice);
        bundle.putInt("extras_mesh_network_id", device.meshNetworkId);
        bundle.putInt("extras_mesh_network_channel", device.meshChannel);
        bundle.putString("extras_wired_mac_address", device.wiredMacAddress);
        bundle.putString("extras_wireless_mac_address", device.wirelessMacAddress);
        bundle.putString("extras_bt_friendly_name", device.btFriendlyName);
        bundle.putInt("extras_encrypted", device.encrypted);
        bundle.putInt("extras_model_number", device.modelNumber);
        // Empty or null version strings are left out instead of stored, so the key is absent and
        // the getters below return "".
        if (!TextUtils.isEmpty(device.beVersion)) {
            bundle.putString("extras_be_version", device.beVersion);
        }
        if (!TextUtils.isEmpty(device.micomVersion)) {
            bundle.putString("extras_micom_version", device.micomVersion);
        }
        if (!TextUtils.isEmpty(device.dspVersion)) {
            bundle.putString("extras_dsp_version", device.dspVersion);
        }
        if (!TextUtils.isEmpty(device.hdmiVersion)) {
            bundle.putString("extras_hdmi_version", device.hdmiVersion);
        }

        return bundle;
    }

    /**
     * Fields read with the current value as default keep that value when the key is missing.
     * address, name, modelName, region, btAddress, eqList, functionList, function,
     * newlyAdded, googleTos and newDevice have no such default, so a missing key resets them to null,
     * 0 or false.
     */
    public static void fromBundle(MultiroomRouteProvider.RouteDevice device, Bundle bundle) {
        device.address = (InetAddress) bundle.getSerializable("extras_address");
        device.registered = bundle.getBoolean("extras_registered", device.registered);
        device.modelName = bundle.getString("extras_model_name");
        device.region = bundle.getString("extras_region");
        device.icon = bundle.getInt("extras_icon", device.icon);
        device.name = bundle.getString("extras_name");
        device.groupId = bundle.getInt("extras_group_id", device.groupId);
        device.btAddress = bundle.getString("extras_bt_address");
        device.eqList = bundle.getIntArray("extras_eq_list");
        device.protocolVersion = bundle.getInt("extras_protocol_version", device.protocolVersion);
        device.update = bundle.getBoolean("extras_update", device.update);
        device.speakerType = bundle.getInt("extras_spk_type", device.speakerType);
        device.demo = bundle.getBoolean("extras_demo", device.demo);
        device.functionList = bundle.getIntArray("extras_function_list");
        device.function = bundle.getInt("extras_function");
        device.networkType = bundle.getInt("extras_network_type", device.networkType);
        // Read as stored, with the device's current volume kept when the key is absent; no
        // VolumeConverter step here.
        device.volume = bundle.getInt("extras_volume", device.volume);
        device.mute = bundle.getBoolean("extras_mute", device.mute);
        device.channel = bundle.getInt("extras_channel", device.channel);
        device.newlyAdded = bundle.getBoolean("extras_newly_added");
        device.googleTos = bundle.getBoolean("extras_google_tos");
        device.newDevice = bundle.getBoolean("extras_new_device");
        device.meshNetworkId = bundle.getInt("extras_mesh_network_id", device.meshNetworkId);
        device.meshChannel = bundle.getInt("extras_mesh_network_channel", device.meshChannel);
        device.wiredMacAddress = bundle.getString("extras_wired_mac_address", device.wiredMacAddress);
        device.wirelessMacAddress = bundle.getString("extras_wireless_mac_address", device.wirelessMacAddress);
        device.btFriendlyName = bundle.getString("extras_bt_friendly_name", device.btFriendlyName);
        device.encrypted = bundle.getInt("extras_encrypted", device.encrypted);
        device.modelNumber = bundle.getInt("extras_model_number", device.modelNumber);
        // An empty or missing version in the bundle leaves the device's existing version
        // untouched, which matches toBundle leaving empty versions out.
        String tempBeVersion = bundle.getString("extras_be_version");
        if (!TextUtils.isEmpty(tempBeVersion)) {
            device.beVersion = tempBeVersion;
        }
        String tempMicomVersion = bundle.getString("extras_micom_version");
        if (!TextUtils.isEmpty(tempMicomVersion)) {
            device.micomVersion = tempMicomVersion;
        }
        String tempDspVersion = bundle.getString("extras_dsp_version");
        if (!TextUtils.isEmpty(tempDspVersion)) {
            device.dspVersion = tempDspVersion;
        }
        String tempHdmiVersion = bundle.getString("extras_hdmi_version");
        if (!TextUtils.isEmpty(tempHdmiVersion)) {
            device.hdmiVersion = tempHdmiVersion;
        }
    }

    public ProductInfoResponse.Role getRole() {
        // Recomputed on every call from the stored speaker type, so a later extras update changes
        // the role without extra bookkeeping.
        return ProductInfoResponse.getRole(getSpkType());
    }

    public int getSpkType() {
        return extras.getInt("extras_spk_type");
    }

    public int getChannel() {
        return extras.getInt("extras_channel");
    }

    public int getMeshNetworkId() {
        return extras.getInt("extras_mesh_network_id", 0);
    }

    public int getMeshNetworkChannel() {
        return extras.getInt("extras_mesh_network_channel", 0);
    }

    public void setNewDevice(boolean isNew) {
        extras.putBoolean("extras_new_device", isNew);
    }

    public boolean isNewDevice() {
        return extras.getBoolean("extras_new_device");
    }

    public int getModelType() {
        return extras.getInt("extras_model_type");
    }

    public int getNetworkType() {
        return extras.getInt("extras_network_type");
    }

    public int getIcon() {
        return extras.getInt("extras_icon");
    }

    public int getGroupId() {
        return extras.getInt("extras_group_id", 0);
    }

    public String getModelName() {
        return extras.getString("extras_model_name");
    }

    public boolean isRegistered() {
        return extras.getBoolean("extras_registered");
    }

    public void setRegistered() {
        extras.putBoolean("extras_registered", true);
    }

    public String getBeVersion() {
        return extras.getString("extras_be_version", "");
    }

    public String getBtFriendlyName() {
        return extras.getString("extras_bt_friendly_name");
    }

    public String getMicomVersion() {
        return extras.getString("extras_micom_version", "");
    }

    public String getDspVersion() {
        return extras.getString("extras_dsp_version", "");
    }

    public String getHdmiVersion() {
        return extras.getString("extras_hdmi_version", "");
    }

    public int getEncrypted() {
        return extras.getInt("extras_encrypted");
    }

    public int getModelNumber() {
        // Returns 0 when the route supplied no extras Bundle.
        if (extras != null) {
            return extras.getInt("extras_model_number");
        } else {
            return 0;
        }
    }

    public void setVolume(int volume) {
        // A new volume also clears mute, so raising or lowering volume unmutes. The value is
        // stored as given, with no VolumeConverter step, unlike toBundle and updateFrom.
        extras.putInt("extras_volume", volume);
        extras.putBoolean("extras_mute", false);
    }

    public int getVolume() {
        return extras.getInt("extras_volume");
    }

    public void setMute(boolean mute) {
        extras.putBoolean("extras_mute", mute);
    }

    public boolean isMute() {
        return extras.getBoolean("extras_mute");
    }

    public void setChannel(int channel) {
        extras.putInt("extras_channel", channel);
    }

    public void setFunction(int function) {
        extras.putInt("extras_function", function);
    }

    public int getFunction() {
        return extras.getInt("extras_function");
    }

    public int[] getFunctionList() {
        return extras.getIntArray("extras_function_list");
    }

    public void updateFrom(InetSocketAddress address, ProductInfoResponse info) {
        // Address, port, registration flag, model name, region and model number are written for
        // every response, registered or not.
        extras.putSerializable("extras_address", address.getAddress());
        extras.putInt("extras_port", address.getPort());
        extras.putBoolean("extras_registered", info.isRegistered());
        extras.putString("extras_model_name", info.getModelName());
        extras.putString("extras_region", info.getRegion());
        extras.putInt("extras_model_number", info.getModelNumber());
        // Product details are read only for registered speakers. For an unregistered one, the
        // earlier name, group id, role, volume and other per-product keys stay as they were.
        if (info.isRegistered()) {
            ProductInfoResponse.Info product = info.getProductInfo();
            extras.putInt("extras_icon", product.icon);
            extras.putString("extras_name", product.name);
            extras.putInt("extras_group_id", product.groupid);
            extras.putString("extras_bt_address", product.btmac);
            extras.putIntArray("extras_eq_list", product.eqlist);
            // extras_ledset is written only here; toBundle and fromBundle do not carry it, and
            // this class has no getter for it.
            extras.putBoolean("extras_ledset", product.ledset);
            extras.putInt("extras_protocol_version", info.getProtocolVersion());
            extras.putBoolean("extras_update", product.update);
            extras.putInt("extras_spk_type", product.spktype);
            extras.putBoolean("extras_demo", product.demo);
            extras.putIntArray("extras_function_list", product.functionlist);
            extras.putInt("extras_function", product.function);
            // The product volume goes through the same VolumeConverter step as toBundle, so both
            // sources store the same scale.
            extras.putInt("extras_volume",
                    VolumeConverter.convert(product.vol));
            extras.putBoolean("extras_mute", product.mute);
            extras.putInt("extras_channel", product.channel);
            // An empty product version keeps any version already stored instead of clearing it.
            if (!TextUtils.isEmpty(product.bever)) {
                extras.putString("extras_be_version", product.bever);
            }
        }
        // Writing only on change leaves the same end value as an unconditional put; a missing key
        // reads as 0 for the comparison.
        if (extras.getInt("extras_network_type") != info.getNetworkType()) {
            extras.putInt("extras_network_type", info.getNetworkType());
        }
    }

    public void setAddress(InetAddress address) {
        extras.putSerializable("extras_address", address);
    }

    public void setBeVersion(String beVersion) {
        extras.putString("extras_be_version", beVersion);
    }

    /**
     * One-way flag: this class has no method that resets extras_google_tos to false.
     */
    public void acceptGoogleTos() {
        extras.putBoolean("extras_google_tos", true);
    }

    public void setName(String name) {
        extras.putString("extras_name", name);
    }

    public void setIcon(int icon) {
        extras.putInt("extras_icon", icon);
    }

    /**
     * MAC of the interface the speaker is on: wired for network type 0, wireless otherwise.
     */
    public String getMacAddress() {
        return extras.getString(getNetworkType() == ProductInfoResponse.NETWORK_WIRED ? "extras_wired_mac_address" : "extras_wireless_mac_address");
    }

    public String getBtAddress() {
        return extras.getString("extras_bt_address");
    }

    public boolean isBridge() {
        // Compared against the stored model type, which reads as 0 when absent.
        return getModelType() == ProductInfoResponse.MODEL_TYPE_BRIDGE;
    }

    public boolean getGoogleTos() {
        return extras.getBoolean("extras_google_tos");
    }

    public int[] getEqList() {
        return extras.getIntArray("extras_eq_list");
    }

    public void setNewlyAdded(boolean isNew) {
        extras.putBoolean("extras_newly_added", isNew);
    }

    public boolean isNewlyAdded() {
        return extras.getBoolean("extras_newly_added");
    }

    @Override
    public final String toString() {
        // The multi-line text combines the display name, model type and name, socket address,
        // network type, flags, UUID, Bluetooth and mesh fields, and the four version strings. The
        // mesh id uses %04d, so an id of 7 prints as 0007 followed by the channel in brackets.
        return String.format(
                "%s - %s %s\n" + "%s (%s) %s %s\n" + "%s\n" + "UUID: %s\n"
                        + "bluetooth: %s [%s]\n" + "mesh net:  %04d [%d]\n" + "BE ver: %s"
                        + "MICOM ver: %s" + "DSP ver: %s" + "HDMI ver: %s",
                getDisplayName(), ProductInfoResponse.modelTypeToString(getModelType()),
                getModelName(), getSocketAddress().toString(),
                ProductInfoResponse.networkTypeToString(getNetworkType()),
                isMusicFlow() ? "multi-room" : "non multi-room", isBridge() ? " - bridge" : "",
                isRegistered() ? "registered" : "un-registered", getUuid().toString(),
                getBtAddress(), getBtFriendlyName(), getMeshNetworkId(), getMeshNetworkChannel(),
                getBeVersion(), getMicomVersion(), getDspVersion(), getHdmiVersion());
    }

}
