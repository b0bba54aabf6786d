/*
 * Shared base for setup fragments. It builds the overflow popup menu, draws inline icons into
 * instruction text, and matches scanned BLE speakers against registered routes. It also drives the
 * Wi-Fi prompt flow: checkWifiAndPrompt shows a dialog targeted at this fragment, onActivityResult
 * receives the dialog's answer, and the fragment then either opens system Wi-Fi settings or
 * finishes the host activity with RESULT_OK. Between onStart and onStop the fragment is registered
 * both as a state listener on the host BaseSetupActivity and as a route listener on
 * MediaRouteService. The route callbacks and menu handling are empty defaults for subclasses to
 * override.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.setup.steps.dialog.WifiConnectionDialog;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.BluetoothRequestDialog;

import java.util.ArrayList;
import java.util.Map;

public abstract class BaseSetupFragment extends SpeakerRouteFragment
        implements
            PopupMenu.OnMenuItemClickListener,
            View.OnClickListener,
            MediaRouteService.RouteListener,
            BaseSetupActivity.StateListener {
    /**
     * Inflates whatever getMenuResId returns, so a subclass can swap the menu by overriding that
     * one method. Item clicks come back to onMenuItemClick.
     */
    protected PopupMenu createMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.setOnMenuItemClickListener(this);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(getMenuResId(), menu.getMenu());

        return menu;
    }

    /**
     * Replaces every occurrence of the Wi-Fi and function placeholder strings with an ImageSpan.
     * The text stays unchanged and the span only covers the placeholder's characters. For example,
     * a placeholder of length 3 found at offsets 5 and 20 gets spans over [5,8) and [20,23). Each
     * bitmap is decoded once and shared by all of its spans.
     */
    public CharSequence expandIcons(Resources res, String msg) {
        MediaBaseActivity activity = mActivityReference.get();
        String wifiIcon = res.getString(R.string.setup_wireless_wifi_icon);
        String featureIcon = res.getString(R.string.setup_function_icon);

        SpannableStringBuilder builder = new SpannableStringBuilder(msg);

        if (msg.contains(wifiIcon)) {
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_wiz_wifi_01);
            int index = -1;
            // index starts at -1 so the first search begins at 0. Each later search resumes one
            // character after the previous match, so every occurrence is found and the loop stops
            // when indexOf returns -1.
            while ((index = msg.indexOf(wifiIcon, ++index)) != -1) {
                ImageSpan imageSpan = new ImageSpan(activity, bitmap);
                builder.setSpan(imageSpan, index, index + wifiIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (msg.contains(featureIcon)) {
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_wiz_function);
            int index = -1;
            while ((index = msg.indexOf(featureIcon, ++index)) != -1) {
                ImageSpan imageSpan = new ImageSpan(activity, bitmap);
                builder.setSpan(imageSpan, index, index + featureIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }

    protected void showWifiTurnOnDialog(BaseSetupFragment fragment) {
        MediaBaseActivity context = mActivityReference.get();
        if (context != null) {
            WifiConnectionDialog wifiTurnOnDialog = WifiConnectionDialog.newInstance();
            wifiTurnOnDialog.setTargetFragment(fragment, MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE);
            wifiTurnOnDialog.show(context.getSupportFragmentManager(), "wifi_turn_on_dialog");
        }
    }

    /**
     * Below API level M a device is matched by Bluetooth address suffix; from M onward it is
     * matched by friendly name. findRouteForDevice uses the same split.
     */
    protected boolean isDeviceConnected(BleDeviceInfo bleDevice) {
        if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
            String address = bleDevice.getAddress();
            return hasConnectedRouteEndingWith(address);
        } else {
            String friendlyName = bleDevice.getName();
            return hasConnectedRouteNamed(friendlyName);
        }
    }

    /**
     * Drops the first character of the given address, upper-cases the rest, and accepts a
     * registered route whose Bluetooth address ends with that remainder. For example, "A1:B2:C3"
     * becomes "1:B2:C3", which also matches a route address of "F1:B2:C3". Routes with an empty
     * address are skipped.
     */
    protected boolean hasConnectedRouteEndingWith(String macAddress) {
        String addressEnd = macAddress.substring(1).toUpperCase();

        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            if (route.isRegistered() && !TextUtils.isEmpty(route.getBtAddress())) {
                if (route.getBtAddress().toUpperCase().endsWith(addressEnd)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first registered route from MediaRouteService.getDevices that matches, or null
     * if none does. The address lookup needs an exact case-insensitive match, unlike the suffix
     * test in hasConnectedRouteEndingWith.
     */
    protected MusicFlowRoute findRouteForDevice(BleDeviceInfo bleDevice) {
        if (DeviceUtils.isSdkBelow(Build.VERSION_CODES.M)) {
            String address = bleDevice.getAddress();
            return findRouteByAddress(address);
        } else {
            String friendlyName = bleDevice.getName();
            return findRouteByAlias(friendlyName);
        }
    }

    /**
     * Both dialog helpers do nothing while the activity reference is cleared. The dialog's result
     * is delivered to the given target fragment's onActivityResult under the request code passed
     * here.
     */
    protected void showBluetoothRequestDialog(BaseSetupFragment fragment) {
        MediaBaseActivity context = mActivityReference.get();
        if (context != null) {
            BluetoothRequestDialog bluetoothRequestDialog = BluetoothRequestDialog.newInstance("");
            bluetoothRequestDialog.setTargetFragment(fragment, 9983);
            bluetoothRequestDialog.show(context.getSupportFragmentManager(), BluetoothRequestDialog.TAG);
        }
    }

    /**
     * Equality ignores case; registered routes without a friendly name are never matched.
     */
    protected boolean hasConnectedRouteNamed(String friendlyName) {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            if (route.isRegistered() && !TextUtils.isEmpty(route.getBtFriendlyName())) {
                if (route.getBtFriendlyName().equalsIgnoreCase(friendlyName)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected MusicFlowRoute findRouteByAddress(String address) {
        MusicFlowRoute foundDevice = null;

        // Reads the service's device map, not getMediaRouteMap, and keeps the first registered hit
        // in iteration order.
        Map<?, MusicFlowRoute> deviceMap = MediaRouteService.getDevices();

        for (MusicFlowRoute device : deviceMap.values()) {
            if (device.isRegistered()) {
                String deviceAddress = device.getBtAddress();
                if (deviceAddress != null && deviceAddress.equalsIgnoreCase(address)) {
                    foundDevice = device;
                    break;
                }
            }
        }
        return foundDevice;
    }

    protected MusicFlowRoute findRouteByAlias(String alias) {
        MusicFlowRoute foundDevice = null;

        Map<?, MusicFlowRoute> deviceMap = MediaRouteService.getDevices();

        for (MusicFlowRoute device : deviceMap.values()) {
            if (device.isRegistered()) {
                String deviceName = device.getBtFriendlyName();
                if (deviceName != null && deviceName.equalsIgnoreCase(alias)) {
                    foundDevice = device;
                    break;
                }
            }
        }
        return foundDevice;
    }

    protected int getMenuResId() {
        return R.menu.ab_setup;
    }

    /**
     * Sends a broadcast limited to this app's package. The uuid list extra is attached only when
     * MediaRouteService.getDevices is non-empty; otherwise receivers get the action with no list.
     */
    protected void broadcastDeviceList() {
        Context context = mActivityReference.get();
        if (context != null) {
            Intent broadcastIntent = new Intent("com.lge.media.musicflow.refresh_devices");
            broadcastIntent.setPackage(context.getPackageName());

            if (!MediaRouteService.getDevices().isEmpty()) {
                ArrayList<String> uuidList = new ArrayList<>(getMediaRouteMap().size());
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    uuidList.add(route.getUuid().toString());
                }

                broadcastIntent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
            }

            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Returns quietly only when Wi-Fi is enabled and the active network is Wi-Fi. Otherwise it
     * shows the turn-on dialog, whose answer arrives in onActivityResult under
     * WIFI_TURN_ON_DIALOG_REQUEST_CODE.
     */
    protected void checkWifiAndPrompt() {
        MediaBaseActivity activity = mActivityReference.get();
        if (activity != null) {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifi.isWifiEnabled() && DeviceUtils.getActiveNetworkType(activity) == ConnectivityManager.TYPE_WIFI) {
                return;
            }

            showWifiTurnOnDialog(this);
        }
    }

    /**
     * Enables Wi-Fi first if it is off, then opens the system Wi-Fi settings screen in either
     * case.
     */
    protected void openWifiSettings() {
        MediaBaseActivity activity = mActivityReference.get();
        if (activity != null) {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            }

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    protected void finishWithOk() {
        Activity activity = mActivityReference.get();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, activity.getIntent());
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the Wi-Fi dialog, OK_RESULT_CODE leads to Wi-Fi settings and any other result
        // finishes the host with RESULT_OK. For request 113, result 200 opens the IP settings
        // screen, 201 finishes, and other results are ignored.
        switch (requestCode) {
        case MultiroomDialogFragment.WIFI_TURN_ON_DIALOG_REQUEST_CODE:
            if (resultCode == MultiroomDialogFragment.OK_RESULT_CODE) {
                openWifiSettings();
            } else {
                finishWithOk();
            }
            break;
        case 113:
            if (resultCode == 200) {
                startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
            } else if (resultCode == 201) {
                finishWithOk();
            }
            break;

        }
    }

    @Override
    public void onClick(View anchor) {
        // Each click builds a fresh popup menu anchored at the clicked view.
        createMenu(anchor).show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {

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

    /**
     * Casts the host to BaseSetupActivity, so this fragment has to live in that activity type.
     * onStop undoes both registrations in the same order.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((BaseSetupActivity) mActivityReference.get()).addListener(this);
        MediaRouteService.addRouteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((BaseSetupActivity) mActivityReference.get()).removeListener(this);
        MediaRouteService.removeRouteListener(this);
    }
}
