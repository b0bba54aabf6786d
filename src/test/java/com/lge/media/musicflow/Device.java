package com.lge.media.musicflow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.koushikdutta.async.AsyncServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * What a real phone has and Robolectric's does not: a device id, the app's install time with the
 * permissions granted at install and, on demand, a Wi-Fi connection.
 */
public final class Device {
    private Device() {
    }

    /** The runtime permissions of the manifest, which wait for the user; Android grants the others at install. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!RUNTIME_PERMISSIONS.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b7c9e01a34d68");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
    }

    private static boolean networkTraffic;

    /** Wi-Fi is switched on and is the active network. */
    public static void joinWifi() {
        if (!networkTraffic) {
            // AndroidAsync's loop (2.2.1) can miss the wake-up for work posted from another thread and sleep
            // until its next socket event, which a phone's network traffic brings soon: here a tick does.
            networkTraffic = true;
            AsyncServer.getDefault().post(new Runnable() {
                @Override
                public void run() {
                    AsyncServer.getDefault().postDelayed(this, 100);
                }
            });
        }
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Joined to the home Wi-Fi "Home" (also for the speakers' SSID sharing) with this machine's loopback
     * address 127.0.0.1 as the phone's address, where the speaker stand-in (stubs/speaker) is reached.
     */
    public static void joinHomeWifi() throws UnknownHostException {
        joinWifi();
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone leaves the Wi-Fi: the system says so with its connectivity broadcast. */
    public static void leaveWifi() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo gone = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, gone);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, gone));
    }
}
