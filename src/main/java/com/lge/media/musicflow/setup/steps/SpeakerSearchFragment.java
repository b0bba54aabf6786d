/*
 * Base setup step that finds unregistered speakers on the local network and hands them to
 * SpeakerListFragment. startTimer sends product-info requests to every known route and starts a
 * one-second tick that counts down from 120. The tick calls scanSpeakers on even counts and
 * re-queries routes on every tenth count; subclasses react through onSearchTick and
 * onSearchTimeout. Each reply reaches ProductInfoCallback on the main thread, which records a
 * speaker under its pet name or a numbered default name, and the first new speaker moves on
 * through finishSetup. onCreate seeds the numbering from existing route names.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.speaker.SpeakerInfo;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SpeakerSearchFragment extends BaseSetupFragment {

    public static final String logTag;
    public String barName;
    public int barNameIndex = 0;
    public int bridgeNameIndex = 0;
    public String bridgeName;
    /**
     * Remaining ticks of the search; at one tick per second, 120 gives about two minutes.
     */
    public int countdown = 120;
    public String musicFlowName;
    public int musicFlowNameIndex = 0;
    public String portableName;
    public int portableNameIndex = 0;

    /**
     * Null in this class, so onStart and onStop register only a listener that a subclass assigns.
     */
    protected AsyncSocketManager.MessageCallback productInfoListener = null;

    /**
     * Gates the tick's work; stopTimer clears it.
     */
    protected boolean searching = true;
    public List<SpeakerInfo> speakers;
    public TextView statusText;

    private final Handler handler = new Handler();

    /**
     * Holds one product-info callback per speaker address. A later request to the same address
     * replaces the earlier entry.
     */
    protected Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> pendingRequests = new HashMap<>();

    /**
     * Counts down at one tick per second. Example from 120: the first tick gives 119 with no scan,
     * the next gives 118 and calls scanSpeakers, and at 110 both scanSpeakers and
     * searchUnregisteredSpeakers run. The tick that finds countdown at 0 calls onSearchTimeout and
     * does not repost, which ends the loop.
     */
    private final Runnable searchTick = new Runnable() {
        @Override
        public void run() {
            if (searching && mActivityReference != null && mActivityReference.get() != null) {
                if (countdown <= 0) {
                    onSearchTimeout();
                    return;
                }

                --countdown;

                onSearchTick();

                if (countdown % 2 == 0) {
                    scanSpeakers();
                }

                if (countdown % 10 == 0) {
                    searchUnregisteredSpeakers();
                }
            } else {
                // The tick still decrements and reposts here, so the countdown keeps running while
                // searching is off or the activity reference is empty.
                --countdown;
            }

            handler.postDelayed(SpeakerSearchFragment.this.searchTick, 1000);
        }
    };

    static {
        logTag = "b";
    }

    /**
     * Duplicates are detected by socket address only. For an address already listed it returns
     * false, so a repeated reply neither adds an entry nor triggers finishSetup again.
     */
    private synchronized boolean addSpeaker(UUID uuid, InetSocketAddress address, int modelType, String modelName, String petName) {
        boolean alreadyExists = false;
        if (speakers == null) {
            speakers = Collections.synchronizedList(new ArrayList<SpeakerInfo>());

        } else {
            for (SpeakerInfo speaker : speakers) {
                if (speaker.address.equals(address)) {
                    alreadyExists = true;
                    break;
                }
            }
        }
        if (!alreadyExists) {
            SpeakerInfo speakerInfo;
            int drawableId = ProductInfoResponse.getModelIcon(modelType);
            // A pet name is used only when it is not one of default_pet_name. Otherwise the name
            // is the type's base name, a space and the type's next counter. Example: with
            // musicFlowNameIndex at 2 after updateNameIndex, a type 1 or 3 speaker is named
            // musicFlowName followed by 3.
            if (petName != null && !isDefaultPetName(petName)) {
                speakerInfo = new SpeakerInfo(uuid, address, petName, drawableId, modelType);
            } else if (modelType == 5) { // Portable
                speakerInfo = new SpeakerInfo(uuid, address, portableName + " " + ++portableNameIndex, drawableId, modelType);
            } else if (modelType == 1 || modelType == 3) {
                speakerInfo = new SpeakerInfo(uuid, address, musicFlowName + " " + ++musicFlowNameIndex, drawableId, modelType);
            } else if (modelType == 2) { // Music Flow Bar
                speakerInfo = new SpeakerInfo(uuid, address, barName + " " + ++barNameIndex, drawableId, modelType);
            } else if (modelType == 0) { // Bridge
                speakerInfo = new SpeakerInfo(uuid, address, bridgeName + " " + ++bridgeNameIndex, drawableId, modelType);
            } else {
                // Any other model type gets the plain music_flow string with no number.
                speakerInfo = new SpeakerInfo(uuid, address, getString(R.string.music_flow), drawableId, modelType);
            }

            speakers.add(speakerInfo);
            return true;
        }
        return false;
    }

    private boolean isDefaultPetName(String petName) {
        boolean isDefaultPetName = false;
        // Uses an exact, case-sensitive match against each entry of default_pet_name.
        for (String s : getResources().getStringArray(R.array.default_pet_name)) {
            if (petName.equals(s)) {
                isDefaultPetName = true;
                break;
            }
        }

        return isDefaultPetName;
    }

    public void searchUnregisteredSpeakers() {
        Log.e(SpeakerSearchFragment.logTag, "searchUnregisteredSpeakers()");

        // Iterates every route, registered or not; addUnregisteredSpeaker decides what to send to
        // each.
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            addUnregisteredSpeaker(pendingRequests, route);
        }
    }

    /**
     * Sets the counter for pivotName to the highest number used by a route named exactly
     * pivotName, a space and a number, so new default names follow existing ones. Example: routes
     * named pivot 2 and pivot 5 set the counter to 5. A route named pivot x, or one with more
     * words after the number, is ignored.
     */
    public void updateNameIndex(String pivotName) {

        int lastSpaceIndex;
        int maxIndex = 0;
        int tempIndex = 0;
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            String routeName = route.getDisplayName();
            // These checks require routeName to start with pivotName and its last space to sit
            // right after pivotName, so everything past that space is a single word.
            if (routeName.contains(pivotName) && routeName.indexOf(pivotName) == 0
                    && routeName.lastIndexOf(" ") == pivotName.length()) {
                lastSpaceIndex = routeName.lastIndexOf(" ");
                String routeIndex = routeName.substring(lastSpaceIndex + 1);
                if (DeviceUtils.isNumeric(routeIndex)) {
                    tempIndex = Integer.parseInt(routeIndex);
                    if (tempIndex > maxIndex) {
                        maxIndex = tempIndex;
                    }
                }
            }
        }

        // With no numbered match the counter is left unchanged. A pivotName equal to none of the
        // four base names changes nothing.
        if (maxIndex > 0) {

            if (pivotName.equals(musicFlowName)){
                musicFlowNameIndex = maxIndex;
            } else if (pivotName.equals(portableName)) {
                portableNameIndex = maxIndex;
            } else if(pivotName.equals(barName)) {
                barNameIndex = maxIndex;
            } else if(pivotName.equals(bridgeName)) {
                bridgeNameIndex = maxIndex;
            }
        }

    }

    public void addUnregisteredSpeaker(Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> pendingRequests,
                                       MusicFlowRoute route) {
        Log.e(SpeakerSearchFragment.logTag, "addUnregisteredSpeaker()");
        InetSocketAddress address = route.getSocketAddress();
        // Registered routes get no product-info request. For an unregistered route, the reply goes
        // to ProductInfoCallback, which is also stored in pendingRequests under the route's
        // address.
        if (!route.isRegistered()) {
            UUID uuid = route.getUuid();
            ProductInfoCallback callback = new ProductInfoCallback(uuid, address);
            pendingRequests.put(address, callback);
            AsyncSocketManager.getInstance().sendWithCallback(address,
                                                              new ProductInfoRequest(false, MediaBaseActivity.getDeviceUniqueId()), callback);
        }
        // Runs for every route, registered or not, whenever its BE version is still empty.
        if (TextUtils.isEmpty(route.getBeVersion())) {
            updateVersionInfo(address);
        }
    }

    public void finishSetup() {
        // Passes a copy of speakers, so later additions here don't change the list held by
        // SpeakerListFragment. The back-stack entry is named with the CONNECTION_DONE string.
        replaceFragment(SpeakerListFragment.newInstance(new ArrayList<SpeakerInfo>(speakers)),
                        this.getString(SetupIndex.CONNECTION_DONE.stringResId));
    }

    /**
     * Hooks for subclasses; both are empty here.
     */
    public void onSearchTimeout() {}

    public void onSearchTick() {}

    /**
     * Restores the full count of 120 but leaves the timer stopped; startTimer must be called to
     * resume.
     */
    public void resetTimer() {
        this.countdown = 120;
        stopTimer();
    }

    public void startTimer() {
        Log.e(SpeakerSearchFragment.logTag, "startTimer()");
        // Skips the search when the number of speakers equals the number of known routes; only the
        // counts are compared. Otherwise the routes are queried at once and the first tick follows
        // 100 ms later.
        if (this.speakers != null && this.speakers.size() > 0
            && this.speakers.size() == this.getMediaRouteMap().size()) {
            this.finishSetup();
        } else {
            this.searchUnregisteredSpeakers();
            this.searching = true;
            this.handler.postDelayed(this.searchTick, 100);
        }
    }

    public void stopTimer() {
        this.searching = false;
        // Removing the posted tick stops the one-second loop.
        this.handler.removeCallbacks(this.searchTick);
    }

    /**
     * Returns the security type of the scan result whose SSID matches wifiSsid, or null.
     * wifiPassword is cleared when that network is "Open" or when no match is found.
     */
    protected String findTargetNetworkSecurity() {
        if (loadWifiSsid()) {
            WifiManager wifiManager = (WifiManager) mActivityReference.get()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                List<ScanResult> scanResults = wifiManager.getScanResults();

                // loadWifiSsid must succeed before this point, because the comparison uses
                // wifiSsid. The first scan result whose SSID is exactly equal is the one used.
                if (!scanResults.isEmpty()) {
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID.equals(SpeakerSearchFragment.wifiSsid)) {
                            String security = DeviceUtils.getSecurityType(scanResult);
                            if (security.equals("Open")) {
                                wifiPassword = null;
                            }

                            return security;
                        }
                    }
                }
            }
        }

        wifiPassword = null;

        return null;
    }

    public String getCurrentSsid() {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) mActivityReference.get().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo connection = wifiManager.getConnectionInfo();

            if (connection != null && connection.getSSID() != null) {
                // WifiInfo reports a UTF-8 SSID wrapped in double quotes. When any quote appears,
                // the first and last characters are dropped, so "Home" becomes Home. No manager or
                // no SSID yields an empty string.
                if (connection.getSSID().indexOf('\"') > -1) {
                    ssid = connection.getSSID().substring(1, connection.getSSID().length() - 1);
                } else {
                    ssid = connection.getSSID();
                }
            }
        }

        return ssid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        musicFlowName = getString(R.string.music_flow);
        portableName = getString(R.string.music_flow_portable);

        bridgeName = getString(R.string.bridge);

        barName = getString(R.string.music_flow_bar);

        // Seeding each counter from existing route names makes new default names continue after
        // the highest number already in use.
        updateNameIndex(musicFlowName);
        updateNameIndex(portableName);

        updateNameIndex(bridgeName);
        updateNameIndex(barName);

        // addSpeaker can also create the list, so either path leaves speakers non-null.
        if (speakers == null) {
            speakers = Collections.synchronizedList(new ArrayList<SpeakerInfo>());
        }
    }

    @Override
    public void onDestroy() {
        // Drops the stored callbacks when the fragment is destroyed.
        this.pendingRequests.clear();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stopping here keeps the tick from calling scanSpeakers and searchUnregisteredSpeakers
        // once the view is gone.
        stopTimer();
        super.onDestroyView();
    }

    /**
     * Remembers which route a product-info request went to, so the reply is recorded under that
     * uuid and address.
     */
    public class ProductInfoCallback implements AsyncSocketManager.ResponseCallback {

        private InetSocketAddress address;

        private UUID uuid;

        ProductInfoCallback(UUID uuid, InetSocketAddress address) {
            this.uuid = uuid;
            this.address = address;
        }

        public void onProductInfo(final ProductInfoResponse info) {
            // The reply is moved to the main looper before the speaker is added and the fragment
            // is replaced.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only a successful reply from a product that is still unregistered is used. A
                    // true from addSpeaker means a new address, which ends the search through
                    // finishSetup.
                    if (info.isResultOk() && !info.isRegistered()) {
                        if (addSpeaker(uuid, address, info.getModelType(),
                                       info.getModelName(), info.getPetName())) {
                            finishSetup();
                        }
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(MultiroomResponse response) {
            // Assumes that the response to a ProductInfoRequest is a ProductInfoResponse.
            onProductInfo((ProductInfoResponse) response);
        }
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        Log.e(logTag, "onRouteAdded()");
        // A newly found route is queried at once instead of waiting for the next tenth-count
        // search.
        addUnregisteredSpeaker(this.pendingRequests, route);
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the remembered last route before asking for a device refresh.
        MediaRouteService.clearLastRouteId();
        if (productInfoListener != null) {
            registerSocketMessageListener(RouteMessageType.PRODUCT_INFO, productInfoListener);
        }
        if (mActivityReference != null && mActivityReference.get() != null) {
            Context context = mActivityReference.get().getApplicationContext();
            Intent intent = new Intent("com.lge.media.musicflow.refresh_devices");
            // setPackage limits delivery of the refresh broadcast to receivers in this app's
            // package.
            intent.setPackage(context.getPackageName());
            // The UUID list extra is added only when routes are known; with an empty route map the
            // intent is sent without it.
            if (!getMediaRouteMap().isEmpty()) {
                ArrayList<String> uuidList = new ArrayList<>(getMediaRouteMap().size());
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    uuidList.add(route.getUuid().toString());
                }
                intent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
            }
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        if (productInfoListener != null) {
            // Unregisters the same listener that onStart registered, before the fragment stops.
            unregisterSocketMessageListener(RouteMessageType.PRODUCT_INFO, productInfoListener);
        }
        super.onStop();
    }
}
