/*
 * Base for setup screens that share one set of static state: the device list, the best known
 * network info, and the phone's current SSID, BSSID, network id and passphrase. Each attached
 * fragment is kept in a static list. One static GATT listener passes every EzSetupGatt event to
 * each listed fragment through empty hooks that subclasses override. For speakers reached over the
 * network, updateSpeakerList records the network type and address, onSpeakerReady asks the speaker
 * for its network info, and the reply is merged into networkInfo.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.NetworkInfoRequest;
import com.lge.media.musicflow.route.model.NetworkInfoResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupGatt;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.SectionLogger;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class WifiSetupFragment extends BaseSetupFragment {
    private static final String TAG = "r";
    protected static final SectionLogger log = new SectionLogger("EzSetup", "----");
    /**
     * Static, so every setup screen sees the same devices and network info across fragment
     * changes.
     */
    protected static SetupDeviceList deviceList = new SetupDeviceList();
    protected static CurrentNetworkInfo networkInfo = new CurrentNetworkInfo();

    /**
     * Fragments currently attached, added in onAttach and removed in onDetach, so only attached
     * screens receive GATT events.
     */
    private static ArrayList<WifiSetupFragment> fragments = new ArrayList<>();
    /**
     * Each GATT event goes to the hook named for it: a changed value (onCharacteristicRead) to
     * onCharacteristicChanged, a written value (onMessageReceived) to onCharacteristicWritten, a
     * read result (onCharacteristicWrite) to onCharacteristicReadResult, and a disconnect to
     * onDeviceDisconnected.
     */
    private static EzSetupGatt.Listener broadcastListener = new EzSetupGatt.Listener() {
        @Override
        public void onConnected(EzSetupGatt gatt) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onDeviceReady(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onMessageReceived(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic, String value, boolean success) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onCharacteristicWritten(gatt, characteristic, value, success);
            }
        }

        @Override
        public void onCharacteristicWrite(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic, boolean success) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onCharacteristicReadResult(gatt, characteristic, success);
            }
        }

        @Override
        public void onConnectionChanged(EzSetupGatt gatt, boolean connected) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onConnectionChanged(gatt, connected);
            }
        }

        @Override
        public void onDisconnected(EzSetupGatt gatt) {
            for (WifiSetupFragment fragment : fragments) {
                fragment.onDeviceDisconnected(gatt);
            }
        }

    };

    /**
     * Reset to false whenever a password dialog is opened; findNetworkSecurity looks up security
     * only while it is false.
     */
    protected boolean passwordPrompted = false;
    private WifiPasswordDialog passwordDialog = null;

    static protected String passphrase;
    protected static String ssid;
    static protected String savedSecurityType;
    static protected int networkId;
    static protected String bssid;

    protected void onDeviceDisconnected(EzSetupGatt gatt) {
    }

    protected void onCharacteristicChanged(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    protected void onCharacteristicWritten(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic,
                                           String value, boolean success) {
    }

    protected void onCharacteristicReadResult(EzSetupGatt gatt, BluetoothGattCharacteristic characteristic, boolean success) {
    }

    protected void onConnectionChanged(EzSetupGatt gatt, boolean connected) {
    }

    /**
     * Request code 543 routes the dialog's result to this fragment's onActivityResult under that
     * code. A null SSID or type opens nothing.
     */
    protected void showPasswordDialog(String ssid, String authType, boolean madeMistake) {
        if (ssid == null || authType == null)
            return;

        passwordPrompted = false;
        passwordDialog = WifiPasswordDialog.newInstance(ssid, authType, madeMistake);
        passwordDialog.setTargetFragment(this, 543);
        passwordDialog.show(mActivityReference.get().getSupportFragmentManager(), WifiPasswordDialog.TAG);
    }

    /**
     * Only OK responses for a UUID already in the route map are used. The speaker's network type
     * is offered to networkInfo together with the sender's address, which is kept as portal only
     * for type 0, and then onSpeakerReady runs.
     */
    @Override
    protected synchronized void updateSpeakerList(UUID uuid, final InetSocketAddress address, ProductInfoResponse response) {
        if (response.isResultOk()) {
            MusicFlowRoute selectedRoute = getMediaRouteMap().get(uuid);

            if (selectedRoute != null) {
                networkInfo.updateWired(response.getNetworkType(), address);
                onSpeakerReady(selectedRoute);
            }
        }
    }

    /**
     * The callback is kept in mDataCallbackCache under the speaker's address and is also passed to
     * the send call. An OK reply is merged through applyNetworkInfo and logged; any other result
     * only logs that the request is not supported.
     */
    protected void requestNetworkInfo(final InetSocketAddress address) {

        AsyncSocketManager.ResponseCallback messageCallback = new AsyncSocketManager.ResponseCallback() {
            public void handleResponse(NetworkInfoResponse response) {
                if (response.isResultOk()) {
                    applyNetworkInfo(address, response);
                    log.logWithLevel("Setup network info          : response   " + address.toString(), 1);
                    log.logWithLevel("                            : " + networkInfo.toString(), 1);
                } else {
                    log.logWithLevel("Setup network info not supported version", 1);
                }
            }

            @Override
            public void onMessageReceived(MultiroomResponse r) {
                handleResponse((NetworkInfoResponse) r);
            }
        };

        mDataCallbackCache.put(address, messageCallback);
        AsyncSocketManager.getInstance().sendWithCallback(address, new NetworkInfoRequest(), messageCallback);
        log.logWithLevel("Setup network info          : request to " + address.toString(), 1);
    }

    /**
     * Locks the fragment, while applyResponse also locks networkInfo. Returns true when the stored
     * network was improved or its mesh values changed.
     */
    protected synchronized boolean applyNetworkInfo(InetSocketAddress sourceAddress, NetworkInfoResponse response) {
        return networkInfo.applyResponse(sourceAddress, response);
    }

    protected void onDeviceReady(EzSetupGatt gatt) {
    }

    /**
     * By default a ready speaker is asked for its network info; subclasses may replace this step.
     */
    protected void onSpeakerReady(MusicFlowRoute selectedRoute) {
        requestNetworkInfo(selectedRoute.getSocketAddress());
    }

    protected final EzSetupGatt.Listener getBroadcastListener() {
        return broadcastListener;
    }

    /**
     * Returns null and leaves passphrase untouched when the network type is already known (not 99)
     * or deviceList reports allNetworkSeen or hasDirectReady. Returns null and clears passphrase
     * when there is no Wi-Fi connection, a password was already prompted, or no scan result
     * matches. Otherwise returns the security of the first scan result with the current SSID,
     * clearing passphrase only for "Open".
     */
    protected String findNetworkSecurity() {
        // Called first so that the static ssid is current before scan results are compared with
        // it.
        boolean hasWifi = updateCurrentWifi();
        if (networkInfo.getNetworkType() != 99
                || deviceList.allNetworkSeen() || deviceList.hasDirectReady()) {

            return null;
        } else if (hasWifi && !passwordPrompted) {
            WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> wifiResults = wifiManager.getScanResults();
            if (wifiResults != null) {

                for (ScanResult result : wifiResults) {
                    if (result.SSID.equals(ssid)) {

                        Log.w(TAG, result.SSID + " capabilities : " + result.capabilities);
                        String security = DeviceUtils.getSecurityType(result);
                        if (security.equals("Open")) passphrase = null;
                        return security;
                    }
                }
            }
        }
        passphrase = null;
        return null;


    }

    public boolean updateCurrentWifi() {
        WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {

            return false;
        } else {
            // The connection info can wrap the SSID in double quotes, so when a quote is present
            // the first and last characters are dropped; a reported value of "Home" with its
            // quotes becomes Home.
            ssid = wifiInfo.getSSID().indexOf(34) > -1
                    ? wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1) : wifiInfo.getSSID();
            networkId = wifiInfo.getNetworkId();
            bssid = wifiInfo.getBSSID();
            // The SSID is also stored in networkInfo, so its wireless credentials start from the
            // phone's own network.
            networkInfo.setSsid(ssid);

            return true;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The check stops a fragment from being listed twice if it is attached again, which would
        // otherwise deliver each event to it twice.
        if (!fragments.contains(this)) {
            fragments.add(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragments.remove(this);

        // When no setup screen is left, the device list is sent sendConnectAll(false) and emptied,
        // so the next setup starts from an empty list.
        if (fragments.size() == 0) {
            deviceList.sendConnectAll(false);
            deviceList.clear();
        }
    }

    /**
     * Dismissing with state loss allowed lets this run even after the Activity state was saved.
     * The reference is dropped so that a second call does nothing.
     */
    protected void dismissPasswordDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismissAllowingStateLoss();
            passwordDialog = null;
        }
    }
}
