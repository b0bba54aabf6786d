package com.lge.media.musicflow.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.lge.media.musicflow.LibraryUser;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user adding a speaker does: a phone with Bluetooth LE and location on, the home AP in sight. */
public final class SetupUser {
    private SetupUser() {
    }

    /** Bluetooth LE on, location allowed and on, the home AP "Home" (WPA2) in the Wi-Fi scan. */
    public static void phoneReady() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationReady();
    }

    /** Location allowed and on, the home AP "Home" (WPA2) in the Wi-Fi scan. */
    public static void locationReady() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "02:00:00:00:01:01";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        home.level = -50;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
    }

    /**
     * The phone's Wi-Fi connection as Android reports it: the SSID quoted once (Device.joinHomeWifi's
     * quoted text would be quoted twice), on this machine's loopback address.
     */
    public static void onHomeWifi() throws Exception {
        onWifi("Home");
    }

    /** The phone joins another Wi-Fi (e.g. a speaker's setup AP), still on this machine's loopback address. */
    public static void onWifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:01:01");
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    /** Menu -> "Add speakers": the setup MainActivity opens for it (request 16). */
    public static ActivityController<PrepareSetupActivity> openAddSpeaker(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NavigationActivity menu = Robolectric.buildActivity(NavigationActivity.class, menuIntent).setup().get();
        LibraryUser.idle();
        LibraryUser.click(menu, menu.getString(R.string.navigation_add_speakers));
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        LibraryUser.idle();
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(16, setup.requestCode);
        return Robolectric.buildActivity(PrepareSetupActivity.class, setup.intent).setup();
    }

    /**
     * Menu -> "Add speakers" on a phone without Bluetooth LE: the manual wizard, for a first speaker. The
     * screens opened go to the front of the list (to be closed in that order).
     */
    public static ActivityController<SetupWelcomeActivity> openWizard(MainActivity main, List<ActivityController<?>> screens) {
        ActivityController<PrepareSetupActivity> prepare = openAddSpeaker(main);
        screens.add(prepare);
        ShadowActivity.IntentForResult start = shadowOf(prepare.get()).getNextStartedActivityForResult();
        assertEquals(701, start.requestCode);
        assertEquals(SetupWelcomeActivity.class.getName(), start.intent.getComponent().getClassName());
        ActivityController<SetupWelcomeActivity> wizard = Robolectric.buildActivity(SetupWelcomeActivity.class, start.intent).setup();
        screens.add(0, wizard);
        atDisplayPace();
        return wizard;
    }

    /** The clickable view (or its clickable ancestor) showing this text. */
    public static View find(Activity activity, int textRes) {
        View view = LibraryUser.find(activity.getWindow().getDecorView(), activity.getString(textRes));
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the current step's "next". */
    public static void next(FragmentActivity wizard) {
        step(wizard).getView().findViewById(android.R.id.button2).performClick();
        settle();
    }

    /**
     * From here on frames come at the display's pace, not all at once (the wizard's LED animations lay
     * themselves out again on every frame).
     */
    public static void atDisplayPace() {
        ShadowChoreographer.setPaused(true);
        settle();
    }

    /** Frames pass while the speakers answer on their own threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A few frames pass (a layout pass holds back other work until the display's next frame). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static Fragment step(FragmentActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
