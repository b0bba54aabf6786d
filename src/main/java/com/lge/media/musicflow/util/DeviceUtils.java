/*
 * Static helpers, never instantiated, covering network state, local addresses, media scanning,
 * package checks, duration and digit formatting, and accessibility flags. Most methods stand alone
 * and take a Context for system services. Shared state is small: a reflective TextLine cache field
 * and a digit-label table set once in the static initializer, plus the Wi-Fi callback that
 * requestWifiNetwork keeps between calls. When the active network is not Wi-Fi, requestWifiNetwork
 * binds the process to Wi-Fi, and getActiveNetworkType then reports that bound network on Lollipop
 * and later. findWlanAddress feeds getLocalIpAddress, launchApp falls back to showInstallDialog,
 * and scanForMediaId reports through MediaScanListener.
 */
package com.lge.media.musicflow.util;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lge.media.musicflow.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class DeviceUtils {
    /**
     * Null when the reflective lookup fails, which turns clearTextLineCache into a no-op.
     */
    private static final Field textLineCacheField;
    /**
     * Indexed by digit value, so digitLabels[7] is the label for seven; only localizeDigits reads
     * it.
     */
    private static final int[] digitLabels;

    static {
        // Reflective handle on TextLine's static cache, cleared by clearTextLineCache()
        Field cache = null;
        try {
            cache = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            cache.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned once after the try so the final field is set exactly once, to null on any
        // failure.
        textLineCacheField = cache;

        digitLabels = new int[]{R.string.label_zero, R.string.label_one,
                R.string.label_two, R.string.label_three, R.string.label_four,
                R.string.label_five, R.string.label_six, R.string.label_seven,
                R.string.label_eight, R.string.label_nine};
    }

    /**
     * Keeps the second half of the decimal text when it has an even length above two, e.g. 1234
     * gives "34" and so 34; 12 and 123 come back unchanged.
     */
    public static int extractHalf(int number) {
        String digits = Integer.toString(number);
        if (digits != null) {
            int length = digits.length();
            if (length > 2 && length % 2 == 0) {
                number = Integer.parseInt(digits.substring(length / 2));
            }
        }

        return number;
    }

    /**
     * Returns a ConnectivityManager TYPE_ constant for a connected network, or -1 when there is no
     * network info or it is not connected.
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo ni = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Prefers the process-default network, which requestWifiNetwork's callback may
                // have set, over the system's active network.
                Network net = ConnectivityManager.getProcessDefaultNetwork();
                if (net != null) {
                    ni = connectivityManager.getNetworkInfo(net);
                } else {
                    ni = connectivityManager.getActiveNetworkInfo();
                }
            } else {
                ni = connectivityManager.getActiveNetworkInfo();
            }
        }

        if (ni == null || !ni.isConnected()) {
            return -1;
        }

        return ni.getType();
    }

    /**
     * Resolves a theme attribute against the application's manifest theme, not the caller's theme.
     * The result is def when the attribute has no colour, and 0 when the package lookup fails.
     */
    public static int getThemeColor(final Context context, final int id, final int def) {
        int color = 0;

        String packageName = context.getPackageName();
        try {
            Context appContext = context.createPackageContext(packageName, 0);

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            // A fresh package context has no app theme applied, so the manifest theme must be set
            // before attributes are resolved.
            appContext.setTheme(appInfo.theme);

            Resources.Theme theme = appContext.getTheme();

            TypedArray ta = theme.obtainStyledAttributes(new int[]{id});
            color = ta.getColor(0, def);
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Only a stored 1 counts as true; a stored 2 gives false.
     */
    private static boolean queryBooleanValue(
            Context context, Uri uri, String name, boolean defValue) {
        int value = queryIntValue(context, uri, name, (defValue ? 1 : 0));
        return value == 1;
    }

    /**
     * Looks up a settings-style table by its name column and reads the value column of the first
     * matching row. The cursor is closed in finally even on the early return.
     */
    private static int queryIntValue(Context context, Uri uri, String name, int defValue) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, null, "name = ?",
                    new String[]{name}, null);
            // No cursor or no matching row falls back to the caller's default.
            if ((cursor == null) || !cursor.moveToFirst()) {
                return defValue;
            }

            int valueIndex = cursor.getColumnIndex("value");
            return cursor.getInt(valueIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Orders all IPv4 addresses (4 bytes) before IPv6 (16 bytes), then compares byte by byte as
     * unsigned values.
     */
    public static int compareAddresses(InetAddress addr1, InetAddress addr2) {

        byte[] ba1 = addr1.getAddress();
        byte[] ba2 = addr2.getAddress();

        // general ordering: ipv4 before ipv6
        if (ba1.length < ba2.length) {
            return (-1);
        }
        if (ba1.length > ba2.length) {
            return (1);
        }

        // we have 2 ipv4 or 2 ipv6 addresses, so compare them
        for (int i = 0; i < ba1.length; i++) {
            // Masking makes 200 compare above 1; as a signed byte, 200 would be -56.
            int b1 = ba1[i] & 0xff;
            int b2 = ba2[i] & 0xff;
            if (b1 < b2) {
                return (-1);
            } else if (b1 > b2) {
                return (1);
            }
        }
        return (0);
    }

    /**
     * A plain prefix test, so the bare collection URI without the trailing slash does not match.
     */
    public static boolean isExternalAudioUri(Uri uri) {
        String uriString = uri.toString();
        return uriString.startsWith("content://media/external/audio/media/");
    }

    /**
     * Epoch milliseconds of first install, or -1 for a null activity, missing info or a failed
     * lookup.
     */
    public static long getInstallTime(Activity act) {
        if (act == null) {
            return -1;
        }
        try {
            PackageInfo pInfo =
                    act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return (pInfo != null) ? pInfo.firstInstallTime : -1;
        } catch (PackageManager.NameNotFoundException ee) {
            ee.printStackTrace();
        }
        return -1;
    }

    /**
     * Turns "HH:mm:ss" text into milliseconds, e.g. "01:02:03" gives (3600+120+3)*1000 = 3723000.
     * Unparseable text leaves all fields zero and returns 0.
     */
    public static long parseTimeToMillis(String duration) {

        long millis;
        int hou = 0;
        int min = 0;
        int sec = 0;

        // The parser and Calendar both use the default time zone, so the hour read back matches
        // the text. Parsing is lenient, so "25:00:00" rolls into the next day and reads back as
        // hour 1.
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date date;
        Calendar cal;
        try {
            date = format.parse(duration);
            cal = Calendar.getInstance();
            cal.setTime(date);
            hou = cal.get(Calendar.HOUR_OF_DAY);
            min = cal.get(Calendar.MINUTE);
            sec = cal.get(Calendar.SECOND);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        millis = (hou * 3600 + min * 60 + sec) * 1000;

        return millis;
    }

    /**
     * Returns a detached in-memory copy, or null when the source has no rows. The source is left
     * after its last row and is not closed.
     */
    public static Cursor copyCursor(Cursor c) {

        if (!c.moveToFirst()) {
            return null;
        }

        String[] columns = c.getColumnNames();
        int count = c.getColumnCount();
        MatrixCursor copy = new MatrixCursor(columns, c.getCount());
        int[] columnsIndexes = new int[count];

        for (int i = 0; i < count; i++) {
            columnsIndexes[i] = c.getColumnIndex(columns[i]);
        }
        while (!c.isAfterLast()) {
            MatrixCursor.RowBuilder rb = copy.newRow();
            for (int i = 0; i < count; i++) {
                // Floats and integers keep their numeric types; every other type, null included,
                // is copied through getString.
                int type = c.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        rb.add(c.getFloat(columnsIndexes[i]));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        rb.add(c.getLong(columnsIndexes[i]));
                        break;
                    default:
                        rb.add(c.getString(columnsIndexes[i]));
                        break;
                }
            }
            c.moveToNext();
        }
        return copy;
    }

    /**
     * Inflated without a parent, so the caller attaches the view, for example as a dialog's custom
     * title.
     */
    public static View createTitleView(Activity context, String title) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_common_title, null);
        TextView titleText = (TextView) view.findViewById(R.id.dialog_title_text);
        titleText.setText(title);
        // The spoken description is the title, the localized title label and a trailing "1".
        titleText.setContentDescription(title + ", " + context.getString(R.string.label_title) + "1");
        return view;
    }

    /**
     * Returns the Wi-Fi address as text ready for a URL host, or a fixed fallback address when
     * none is found.
     */
    public static String getLocalIpAddress() {
        InetAddress address = findWlanAddress();
        if (address == null) {
            return "192.168.43.1";
        }

        String result = address.getHostAddress();

        boolean isIpv6 = address instanceof Inet6Address;

        if (isIpv6) {
            // Drops the IPv6 scope suffix and wraps the address in brackets as URL host syntax
            // needs, e.g. "fe:1::2%wlan0" becomes "[fe:1::2]".
            if (result.contains("%")) {
                result = result.substring(0, result.indexOf("%"));
            }
            result = "[" + result + "]";
        }

        return result;
    }

    /**
     * Builds clock-style text: 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". Minutes are
     * zero-padded only when an hour part precedes them.
     */
    public static String formatDuration(long durationMs) {
        int totalSeconds = (int) (durationMs / 1000);

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            builder.append(hours).append(":");

            if (minutes < 10) {
                builder.append("0");
            }
        }

        builder.append(minutes).append(":");

        if (seconds < 10) {
            builder.append("0");
        }

        builder.append(seconds);

        return builder.toString();
    }

    /**
     * Builds text such as 3725000 ms giving 1 + plural-hour label, 2 + plural-minute label, 5 +
     * plural-second label. Zero hours or minutes are left out, but seconds always appear. The
     * counts 0 and 1 take the singular labels.
     */
    public static String formatDurationLocalized(Context context, long durationMs) {
        int totalSeconds = (int) (durationMs / 1000);

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            builder.append(hours).append(context.getString(
                    hours > 1 ? R.string.label_more_than_one_hour : R.string.label_hour));
        }

        if (minutes > 0) {
            builder.append(minutes).append(context.getString(
                    minutes > 1 ? R.string.label_more_than_one_minute : R.string.label_minute));
        }

        builder.append(seconds).append(context.getString(
                seconds > 1 ? R.string.label_more_than_one_second : R.string.label_second));

        return builder.toString();
    }

    /**
     * Checks the array from its end, so PSK wins when both tokens appear; capabilities with
     * neither token report "Open".
     */
    public static String getSecurityType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;

        String[] securityType = {"WEP", "PSK"};

        String returnStr = "Open";

        for (int i = securityType.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityType[i])) {
                returnStr = securityType[i];
                break;
            }
        }
        return returnStr;
    }

    /**
     * Canonicalises the parent directory first, then appends the unresolved file name and
     * canonicalises the whole. Returns an empty string on IOException.
     */
    public static String getCanonicalPath2(File file) {

        String path = "";
        try {
            File newFile = file;
            // A file with no parent, such as a bare relative name, is canonicalised as given.
            if (file.getParent() != null) {
                File rootPath = file.getParentFile().getCanonicalFile();
                newFile = new File(rootPath, file.getName());
            }
            path = newFile.getCanonicalFile().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void openUrlResource(Context context, int urlResId) {
        if (context != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(urlResId))));

        }
    }

    /**
     * Scans the file behind uri.getPath() and hands its media-store id to the listener, e.g. a
     * result URI ending "/42" gives 42.
     */
    public static void scanForMediaId(final Context context, Uri uri, final MediaScanListener listener) {

        final String path = getCanonicalPath2(new File(uri.getPath()));
        // The anonymous client connects from its own initializer, so no reference needs keeping.
        // The scan starts only after the connection callback fires.
        new MediaScannerConnection.MediaScannerConnectionClient() {

            private MediaScannerConnection scannerConnection = null;

            {
                scannerConnection =
                        new MediaScannerConnection(context, this);
                scannerConnection.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                scannerConnection.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                // A null result URI means no id, so the listener is not called, but the connection
                // is still closed.
                if (uri != null) {
                    long id = Long.parseLong(uri.toString()
                            .substring(uri.toString().lastIndexOf('/') + 1));
                    listener.onMediaIdReady(id);
                }
                scannerConnection.disconnect();
            }
        };
    }

    /**
     * Opens the package's launch intent when the app is installed and enabled; otherwise offers
     * the store page through showInstallDialog.
     */
    public static void launchApp(Context context, String packageName) {

        PackageManager manager = context.getPackageManager();

        if (isAppEnabled(context, packageName)) {
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } else {
            showInstallDialog(context, packageName);
        }

    }

    /**
     * On Lollipop and later, moves the background drawable's ripple hotspot to each touch point.
     * This replaces any existing touch listener on the view.
     */
    public static void attachRippleTouch(final View rippleView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((rippleView != null) && (rippleView.getBackground() != null)) {
                rippleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        rippleView.getBackground().setHotspot(event.getX(), event.getY());

                        // Returning false leaves the event to the view's normal click and press
                        // handling.
                        return false;
                    }
                });
            }
        }
    }

    // Sets the view's importance for accessibility: auto when visible, else hides it and its descendants
    public static void setVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }

        ViewCompat.setImportantForAccessibility(view, visible
                ? ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    // Marks the view as not important for accessibility
    public static void setGone(View view) {
        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // Marks the view as important for accessibility
    public static void setHidden(View view) {
        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public static boolean isSdkBelow(int sdkVersion) {
        return Build.VERSION.SDK_INT < sdkVersion;
    }

    /**
     * An app that is not installed reports false, as does one installed but disabled.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Takes the first non-loopback IPv4 address on interface "wlan0". Addresses whose text starts
     * with "fe80" are skipped, and the last other IPv6 address is kept as the answer when no IPv4
     * shows up.
     */
    public static InetAddress findWlanAddress() {
        InetAddress inetAddress = null;

        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

            NetworkInterface networkInterface;
            while (enumeration.hasMoreElements()) {
                networkInterface = enumeration.nextElement();
                Enumeration<InetAddress> adds = networkInterface.getInetAddresses();
                while (adds.hasMoreElements()) {
                    InetAddress candidate = adds.nextElement();
                    if (!candidate.isLoopbackAddress() && "wlan0".equals(networkInterface.getName())) {
                        if (candidate.getHostAddress().startsWith("fe80")) {
                            continue;
                        }
                        if (candidate instanceof Inet4Address) {
                            return candidate;
                        }
                        inetAddress = candidate;
                    }
                }
            }
            if (inetAddress == null) {
                // No wlan0 interface (a host other than the phone): the address the Wi-Fi connection reports.
                int ip = ((WifiManager) ActivityThread.currentApplication().getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                }
            }
        } catch (IOException socketException) {
            socketException.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * The one outstanding Wi-Fi request, kept so the next requestWifiNetwork call can unregister
     * it before registering a new one.
     */
    private static ConnectivityManager.NetworkCallback wifiNetworkCallback;

    /**
     * Binds the whole process to Wi-Fi while another network is active, so its sockets use Wi-Fi.
     * The callback stays registered until the next call replaces it. Any failure is only printed.
     */
    public static void requestWifiNetwork(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Nothing to do without an active network or when Wi-Fi is already active.
                if ((info == null) || (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                    return;
                }

                if (wifiNetworkCallback != null) {
                    ConnectivityManager.NetworkCallback previous = wifiNetworkCallback;
                    // The field is cleared before unregistering, so a throw inside
                    // unregisterNetworkCallback does not leave a stale callback recorded.
                    wifiNetworkCallback = null;
                    connectivityManager.unregisterNetworkCallback(previous);
                }

                final ConnectivityManager.NetworkCallback callback =
                        new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                // Marshmallow and later use bindProcessToNetwork; Lollipop only
                                // has the static setProcessDefaultNetwork.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    connectivityManager.bindProcessToNetwork(network);
                                } else {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                            }
                        };
                connectivityManager.requestNetwork(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build(),
                        callback);
                wifiNetworkCallback = callback;
            } else {
                // Before Lollipop there are no network callbacks, so Wi-Fi is made the preferred
                // network type instead.
                int preference = connectivityManager.getNetworkPreference();
                if (preference != ConnectivityManager.TYPE_WIFI) {
                    connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, including "1e3", "NaN", "Infinity" and
     * surrounding whitespace.
     */
    public static boolean isNumeric(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Sets each slot of TextLine's static cache array to null through reflection, dropping the
     * cached objects. It silently does nothing when the field or its value cannot be read.
     */
    public static void clearTextLineCache() {
        Field cacheField = textLineCacheField;
        if (cacheField == null) {
            return;
        }

        Object cacheValue = null;
        try {
            cacheValue = cacheField.get(null);
        } catch (Exception ignored) {

        }

        if (cacheValue != null) {
            int arrayLength = Array.getLength(cacheValue);
            for (int i = 0; i < arrayLength; i++) {
                Array.set(cacheValue, i, null);
            }
        }
    }

    public static void showInstallDialog(final Context context, final String packageName) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.no_app_installed))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Reads the named integer from the system settings table and returns false when it is absent.
     */
    public static boolean isUphoEnabled(Context context) {
        return queryBooleanValue(context, Settings.System.CONTENT_URI, "lgupho_enabled", false);
    }

    /**
     * Walks the string one character at a time (substring(i, ++i) also advances i). Digits become
     * their labels, "." becomes the point label, and everything else passes through, so "3.5"
     * gives label_three + label_point + label_five.
     */
    public static String localizeDigits(Context context, String numString) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < numString.length(); ) {
            String s = numString.substring(i, ++i);
            try {
                // Integer.parseInt also accepts single non-ASCII Unicode digits, so those are
                // mapped to the same labels.
                int num = Integer.parseInt(s);
                if (num >= 0 && num < 10) {
                    builder.append(context.getString(digitLabels[num]));
                }
            } catch (NumberFormatException nfe) {
                if (".".equals(s)) {
                    s = context.getString(R.string.label_point);
                }
                builder.append(s);
            }
        }
        return builder.toString();
    }

    /**
     * Requires both a large-or-bigger screen layout and no telephony phone type, so a large phone
     * counts as not a tablet.
     */
    public static boolean isTablet(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        boolean isTabletPhone = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

        return isLargeScreen && isTabletPhone;
    }

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is shown or input is otherwise restricted.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns the top component of the most recent task, or null when the list is empty.
     */
    public static ComponentName getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (!runningTaskInfo.isEmpty()) {
            return runningTaskInfo.get(0).topActivity;
        }
        return null;
    }

    /**
     * False when there is no top activity or it belongs to another package.
     */
    public static boolean isTopActivityInOwnApp(Context context) {
        ComponentName componentName = getTopActivity(context);
        return componentName != null && componentName.getPackageName().equals(context.getPackageName());
    }

    /**
     * True when the sensor service reports a default accelerometer.
     */
    public static boolean hasAccelerometer(Context context) {
        return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Callback for scanForMediaId. It is called only when the scan yields a URI, with the numeric
     * last segment of that URI.
     */
    public interface MediaScanListener {
        public void onMediaIdReady(long mediaId);
    }
}
