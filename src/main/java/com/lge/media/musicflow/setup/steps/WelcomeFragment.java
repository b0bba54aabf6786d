/*
 * Last setup screen, shown while connected speakers are tracked in a static list. While started, a
 * timer sends product-info requests every 10 seconds to every MusicFlow route that has extras.
 * Each route add or remove prunes speakers with no current route, then requests product info from
 * every route with a callback for each address. Those callbacks add registered, non-bridge
 * speakers that are not yet in the list. The right button finishes setup, and the left button
 * checks Wi-Fi and either shows a dialog or starts adding another product. Dialog results come
 * back through onActivityResult under the request codes given to setTargetFragment.
 */
package com.lge.media.musicflow.setup.steps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.setup.googlecast.SetupGoogleCastActivity;
import com.lge.media.musicflow.setup.steps.dialog.SmartWifiOffDialog;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;

public class WelcomeFragment extends SpeakerRouteFragment implements
        MediaRouteService.RouteListener {

    /**
     * Static, so the list outlives each fragment instance. It is written from timer and callback
     * threads, so iteration locks the list itself, as the synchronized method-level wrapper does
     * not cover iterators.
     */
    private static List<SpeakerInfo2> connectedSpeakers = Collections.synchronizedList(new ArrayList<>());

    /**
     * A new Timer is created on every onStart and cancelled in onStop, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer scanTimer;

    /**
     * Keyed by socket address, so a later request to the same address replaces the earlier
     * callback in this map; keys are held weakly.
     */
    private WeakHashMap<InetSocketAddress, ProductInfoCallback> callbacksByAddress = new WeakHashMap<>();

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    /**
     * OK opens a specific settings activity when that package is enabled, and the system Wi-Fi
     * settings otherwise. SKIP posts finishSetup(false) to the main looper, so it runs on the main
     * thread after the current dispatch completes.
     */
    private void handleSmartWifiDialogResult(int resultCode) {
        if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
            Intent moveIntent = new Intent();
            if (DeviceUtils.isAppEnabled(getActivity(), "com.lguplus.ho_client_impl")) {
                moveIntent.setClassName("com.lguplus.ho_client_impl", "com.lguplus.ho_client_impl.SettingsActivity");
            } else {
                moveIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }
            startActivity(moveIntent);
        } else if (resultCode == MultiroomDialogFragment.SKIP_RESULT_CODE) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    finishSetup(false);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * OK turns Wi-Fi on if it is off and then opens the Wi-Fi settings; any other result code does
     * nothing.
     */
    private void handleWifiTurnOnResult(int resultCode) {
        if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
            WifiManager wifi = (WifiManager) mActivityReference.get().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            }
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * true shows the Google Cast intro unless learn_google_cast is already true, then finishes
     * with RESULT_OK; false asks the activity to add another product and leaves it open.
     */
    public void finishSetup(boolean exitSetup) {
        if (exitSetup) {
            if (!mPreferences.getBoolean("learn_google_cast", false)) {
                Intent setupGoogleCastIntent = new Intent(mActivityReference.get(),
                        SetupGoogleCastActivity.class);
                startActivity(setupGoogleCastIntent);
            }
            mActivityReference.get().setResult(Activity.RESULT_OK);
            mActivityReference.get().finish();
        } else {
            mActivityReference.get().addProduct();
        }
    }

    /**
     * Called from the timer thread. It uses plain send, so this fragment registers no callback for
     * these requests.
     */
    public void requestProductInfo() {
        Collection<MusicFlowRoute> routes = getMediaRouteMap().values();
        for (MusicFlowRoute route : routes) {
            if (route.isMusicFlow() && route.getExtras() != null) {
                AsyncSocketManager.getInstance().send(
                        route.getSocketAddress(),
                        new ProductInfoRequest(false, MediaBaseActivity.getDeviceUniqueId())
                );
            }
        }
        scanSpeakers();
    }

    public void removeStaleSpeakers() {
        // Speakers whose deviceUuid is no longer a key in the route map are removed under the list
        // lock; then the requests are sent again for every route still present.
        synchronized (connectedSpeakers) {
            Iterator<SpeakerInfo2> iterator = connectedSpeakers.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speaker = iterator.next();
                // if we don't have a current route for the speaker's id, remove it
                if (!this.getMediaRouteMap().containsKey(speaker.deviceUuid)) {
                    iterator.remove();
                }
            }
        }

        fetchProductInfoForRoutes();
    }

    /**
     * Start request cycle again for all routes
     */
    protected void fetchProductInfoForRoutes() {
        Iterator<Map.Entry<UUID, MusicFlowRoute>> iter = this.getMediaRouteMap().entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<UUID, MusicFlowRoute> entry = iter.next();
            UUID id = entry.getKey();
            MusicFlowRoute route = entry.getValue();
            InetSocketAddress address = route.getSocketAddress();
            // Each callback remembers the route id instead of the address, so a response can be
            // matched back to its route entry and a SpeakerInfo2 built from it.
            ProductInfoCallback callback = new ProductInfoCallback(id);
            callbacksByAddress.put(address, callback);
            AsyncSocketManager.getInstance().sendWithCallback(
                    address,
                    new ProductInfoRequest(false, MediaBaseActivity.getDeviceUniqueId()),
                    callback
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These request codes are the ones passed to setTargetFragment when the dialogs are shown
        // in onCreateView.
        switch (requestCode) {
            case MultiroomDialogFragment.SMART_WIFI_TURN_OFF_DIALOG_REQUEST_CODE:
                handleSmartWifiDialogResult(resultCode);
                break;
            case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE:
                handleWifiTurnOnResult(resultCode);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_setup_welcome, container, false);
        Button btnRight = ((Button) v.findViewById(android.R.id.button2));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSetup(true);
            }
        });

        Button btnLeft = ((Button) v.findViewById(android.R.id.button1));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity reference can be cleared, so the click is ignored when there is no
                // activity.
                if (mActivityReference != null && mActivityReference.get() != null) {
                    WifiManager wifi = (WifiManager) mActivityReference.get().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

                    // If Wi-Fi is on and is the active network, the next check decides whether the
                    // smart Wi-Fi dialog is needed; otherwise the user is asked to turn Wi-Fi on.
                    if (wifi.isWifiEnabled() && DeviceUtils.getActiveNetworkType(mActivityReference.get().getApplicationContext()) == ConnectivityManager.TYPE_WIFI) {
                        if (DeviceUtils.isUphoEnabled(mActivityReference.get().getApplicationContext())) {
                            SmartWifiOffDialog smartWiFiDialog = SmartWifiOffDialog.newInstance();
                            smartWiFiDialog.setTargetFragment(WelcomeFragment.this, MultiroomDialogFragment.SMART_WIFI_TURN_OFF_DIALOG_REQUEST_CODE);
                            smartWiFiDialog.show(mActivityReference.get().getSupportFragmentManager(), "smart_wifi_turn_off_dialog");
                        } else {
                            finishSetup(false);
                        }
                    } else {
                        WifiConnectionDialog dialog = WifiConnectionDialog.newInstance();
                        dialog.setTargetFragment(WelcomeFragment.this, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
                        dialog.show(mActivityReference.get().getSupportFragmentManager(), "wifi_turn_on_dialog");
                    }
                }
            }
        });

        setAccessibilityFocus(v.findViewById(R.id.title_layout));
        return v;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        removeStaleSpeakers();
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
        removeStaleSpeakers();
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
        MediaRouteService.addRouteListener(this);

        scanTimer = new Timer();
        // The first run is immediate (delay 0) and then repeats every 10000 ms on the timer's
        // background thread, not the main thread.
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestProductInfo();
            }
        }, 0, 10000);

    }

    @Override
    public void onStop() {
        MediaRouteService.removeRouteListener(this);

        if (scanTimer != null) {
            // Cancelling stops future runs; the listener is removed first, so no route callback
            // can arrive after the fragment stops.
            scanTimer.cancel();
        }

        super.onStop();
    }

    private class ProductInfoCallback implements AsyncSocketManager.ResponseCallback {

        private UUID routeId;

        ProductInfoCallback(UUID routeId) {
            this.routeId = routeId;
        }

        public void onProductInfoReceived(ProductInfoResponse response) {
            // Null, failed, unregistered and bridge responses are ignored.
            if (response != null && response.isResultOk() && response.isRegistered() && !response.isBridge()) {
                boolean speakerAlreadyAdded = false;
                // The duplicate check matches on routeId while holding the list lock.
                synchronized (connectedSpeakers) {
                    for (SpeakerInfo2 speakerInfo : connectedSpeakers) {
                        if (speakerInfo.deviceUuid.equals(routeId)) {
                            speakerAlreadyAdded = true;
                            break;
                        }
                    }
                }

                if (!speakerAlreadyAdded) {
                    MusicFlowRoute route = getMediaRouteMap().get(routeId);
                    // The route may have disappeared before the response arrived; in that case the
                    // response is dropped.
                    if (route == null) {
                        return;
                    }
                    InetSocketAddress socketAddress = route.getSocketAddress();

                    // add the new speaker
                    SpeakerInfo2 newSpeakerInfo = new SpeakerInfo2(
                            routeId,
                            response,
                            socketAddress
                    );
                    connectedSpeakers.add(newSpeakerInfo);
                }
            }
        }

        @Override
        public void onMessageReceived(MultiroomResponse response) {
            // The cast relies on this callback being registered only for ProductInfoRequest sends
            // in fetchProductInfoForRoutes.
            onProductInfoReceived((ProductInfoResponse) response);
        }
    }



}
