/*
 * Base class for the setup steps: it holds Wi-Fi credentials and the chosen product type in static
 * fields that every step fragment shares, and it moves between steps by replacing the container
 * fragment and recording each step on the back stack. Between onStart and onStop it listens for
 * route events. When a route is added, getRouteState reads the network type of the first
 * unregistered route, and onRouteAdded uses that type to pick which connecting screen to show.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;

import java.util.Collection;

public class BaseSetupFragment extends SpeakerRouteFragment implements
        MediaRouteService.RouteListener {

    public static final String TAG = "q";
    /**
     * These are static, so a value set by one step, such as wifiSsid filled in by loadWifiSsid,
     * can be read by every later step fragment.
     */
    public static String wifiSsid, wifiPassword, wifiSecurityType;
    /**
     * Stays SMARTAUDIO until the Next button in ProductSelectFragment copies the checked list item
     * into it.
     */
    public static SpeakerType selectedProductType = SpeakerType.SMARTAUDIO;

    /**
     * The text must contain the placeholder string setup_wireless_wifi_icon; the characters of
     * that placeholder are covered by an ImageSpan showing the Wi-Fi bitmap, so the icon draws in
     * their place.
     */
    protected CharSequence buildWifiIconText(Resources res, String text) {
        String wifiIconText = res.getString(R.string.setup_wireless_wifi_icon);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_wiz_wifi_01);
        ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);

        stringBuilder.setSpan(imageSpan,
                text.indexOf(wifiIconText),
                text.indexOf(wifiIconText) + wifiIconText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    /**
     * The tag is used both as the fragment tag and as the back-stack name. commitAllowingStateLoss
     * lets the transaction run even after the activity has saved its state.
     */
    public void replaceFragment(android.support.v4.app.Fragment fragment, String tag) {
        mActivityReference.get().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Returns the network type of the first unregistered route in the map's iteration order, or -1
     * when every route is registered or the map is empty. For example, one registered route plus
     * one unregistered route of type 1 gives 1.
     */
    protected int getRouteState() {
        int state = -1;
        Collection<MusicFlowRoute> routes = getMediaRouteMap().values();

        for (MusicFlowRoute route : routes) {
            if (!route.isRegistered()) {
                state = route.getNetworkType();
                break;
            }
        }

        return state;
    }

    protected void showConnectingWithNewSpeaker() {
        ConnectSpeakerFragment connectSpeakerFragment = ConnectSpeakerFragment.newInstance();
        Bundle args = new Bundle();
        // Marks the next screen as part of adding a new speaker, which showConnecting does not do.
        args.putBoolean("arg_adding_a_new_speaker", true);
        connectSpeakerFragment.setArguments(args);
        replaceFragment(connectSpeakerFragment,
                getString(SetupIndex.CONNECTION_CONNECTING.stringResId));
    }

    protected void showConnecting() {
        replaceFragment(ConnectSpeakerFragment.newInstance(),
                getString(SetupIndex.CONNECTION_CONNECTING.stringResId));
    }

    /**
     * Returns true only when Wi-Fi info with a non-null SSID is available, and stores that SSID in
     * the shared static wifiSsid.
     */
    public boolean loadWifiSsid() {
        WifiManager wifiManager = (WifiManager)mActivityReference.get().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null ){
            WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
            if(currentWifiInfo == null || currentWifiInfo.getSSID() == null){
                return false;
            } else {
                wifiSsid = currentWifiInfo.getSSID();
                // strip the surrounding quotes
                if (wifiSsid.indexOf('\"') > -1) {
                    wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        // Type 0 shows the plain connecting screen and types 1 or 2 show it flagged as a new
        // speaker; -1 (no unregistered route) and any other value leave the screen unchanged.
        switch (getRouteState()) {
            case 0:
                showConnecting();
                break;
            case 1:
            case 2:
                showConnectingWithNewSpeaker();
                break;
        }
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
        // Registering here and unregistering in onStop means route callbacks only arrive while the
        // fragment is started.
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onStop() {
        MediaRouteService.removeRouteListener(this);
        super.onStop();
    }

    public String getProductName(){
        int productNameResId = 0;
        // Each handled type maps to its name string; any other type returns an empty string.
        switch (selectedProductType) {
            case SMARTAUDIO:
                productNameResId = R.string.setup_smart_audio;
                break;
            case SOUNDBAR:
                productNameResId = R.string.setup_sound_bar;
                break;
            case PORTABLE:
                productNameResId = R.string.setup_portable;
                break;
            case BRIDGE:
                productNameResId = R.string.setup_bridge;
                break;
            default:
                return "";
        }
        return getString(productNameResId);
    }
}
