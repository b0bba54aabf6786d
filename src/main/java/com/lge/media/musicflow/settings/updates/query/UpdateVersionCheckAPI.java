/*
 * Asks a version-check server and a CDN which firmware and app versions are available, keeps the
 * answers in static fields, and compares them with the versions that discovered speakers report.
 * getVersion posts a Base64-encoded XML request built by getEntity and decodes the Base64 XML
 * reply. That reply's CDN_URL text names a JSON document, which is then fetched and parsed into
 * mUpdateVersion. getTerminateVersion posts getTerminateEntity the same way, pairs the
 * ";;"-separated CONTENTS and LANGUAGE_CODE values, and stores the entry for the device locale in
 * terminateVersion. The comparison methods only report updates once the matching fetch has filled
 * these fields, and both fetch methods are static synchronized, so they share one class lock and
 * never overlap.
 */
package com.lge.media.musicflow.settings.updates.query;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.settings.updates.items.UpdateVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateVersionCheckAPI {

    public static final String TAG = "VersionCheckAPI";

    /**
     * Sent as the content-type header on every POST from getPostConnection, whose body is the
     * Base64 text written by writeStream.
     */
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String CONTENT_ENCODING = "Accept-Encoding";

    /**
     * Used by getVersion for its first phase. VERSION_CHECK_TERMINATE_URL holds the same address
     * and is used by getTerminateVersion.
     */
    public static final String VERSION_CHECK_URL = "https://cdn.example/servlet/CdnCheckBEInfoCmd.cbec";
    public static final String VERSION_CHECK_TERMINATE_URL = "https://cdn.example/servlet/CdnCheckBEInfoCmd.cbec";
    public static final String BACKEND_VERSION_FOR_ADVANCED_SETTING = "4.910.41121.C";

    public static final String HEADER_CONTENT_TYPE = "content-type";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Used as both connect and read timeout on POST connections, but only as read timeout on GET
     * connections: 30 * 1000 = 30,000 ms.
     */
    private static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
    /**
     * Attempts per phase in getVersion and getTerminateVersion. An attempt whose connection is
     * null uses up a slot without throwing.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Distinct powers of two that getVersionAvailable adds into its result. Each is added at most
     * once, so the sum equals a bitwise OR: a newer BE and DSP give 1 + 4 = 5.
     */
    public static final int BE_BIT = 1;
    public static final int MICOM_BIT = 1 << 1;
    public static final int DSP_BIT = 1 << 2;
    public static final int HDMI_BIT = 1 << 3;

    /**
     * Overwritten by every getVersion and getTerminateVersion call. needToUpdateApplication
     * compares it with the application version in mUpdateVersion.
     */
    public static String mAppVersion;
    /**
     * Replaced by getVersion and set to null when the JSON lacks ver or parsing fails. The getters
     * copy it into a local before the null check, so the check and the later map lookup see the
     * same object even if getVersion replaces it in between.
     */
    public static UpdateVersion mUpdateVersion;
    public static boolean isSpeakerBeingUpdated = false;
    /**
     * getTerminateVersion sets it to the chosen localized value or to null.
     * needToUpdateTerminateApplication only tests it for non-null.
     */
    public static String terminateVersion;

    /**
     * Returns true at the first device in MediaRouteService's map that is flagged newly added, and
     * false for an empty map. updateCheck sets or clears that flag on every device.
     */
    public static boolean checkIsSpeakerNewlyAdded() {
        for (MusicFlowRoute device : MediaRouteService.getDevices().values()) {
            if (device.isNewlyAdded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the XML with a pull parser and returns the first text event seen while the last start
     * tag was CONTENTS. tagName changes only at start tags, so text after the closing tag but
     * before the next start tag still counts. Returns null for null input, for a missing tag, or
     * on any parse exception.
     */
    private static String getCDNLanguage(String content) {
        if (content != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // The string is turned back into UTF-8 bytes, and setInput gets a null encoding so
                // the parser detects it from the bytes or the XML declaration.
                InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                String tagName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;
                        // Text under any other tag falls out of the switch, and the loop moves on
                        // to the next event.
                        case XmlPullParser.TEXT:
                            if (tagName != null && tagName.equals("CONTENTS")) {
                                return parser.getText();
                            }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Same walk as getCDNLanguage, but for LANGUAGE_CODE. getTerminateVersion splits this value on
     * ";;" to key the CONTENTS entries.
     */
    private static String getCDNLanguageCodes(String content) {
        if (content != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                String tagName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (tagName != null && tagName.equals("LANGUAGE_CODE")) {
                                return parser.getText();
                            }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Same walk as getCDNLanguage, but for CDN_URL. getVersion uses the result as the GET address
     * of the JSON document in its second phase.
     */
    private static String getCDNUrl(String content) {
        if (content != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                String tagName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (tagName != null && tagName.equals("CDN_URL")) {
                                return parser.getText();
                            }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Builds the plain XML body that writeStream Base64-encodes before sending. Only imageVersion,
     * ignoreDisable and countryCode vary. For example, ignoreDisable true and country "US" yield
     * <IGNORE_DISABLE>Y</IGNORE_DISABLE><COUNTRY_CODE>US</COUNTRY_CODE>, while a null country
     * sends KR.
     */
    private static String getEntity(String imageVersion, boolean ignoreDisable, String countryCode) {
        StringBuilder builder = new StringBuilder();
        builder.append("<REQUEST>")
                .append("<PRODUCT_ID>").append("P002").append("</PRODUCT_ID>") // P002
                .append("<MODEL_NM>").append("MUSICFLOW").append("</MODEL_NM>")
                .append("<FW_TYPE>").append("Main").append("</FW_TYPE>")
                .append("<IMAGE_VER>").append(imageVersion).append("</IMAGE_VER>")
                .append("<IMAGE_REV>").append("00").append("</IMAGE_REV>")
                .append("<KERNEL_VER>").append("").append("</KERNEL_VER>")
                .append("<ROOTFS_VER>").append("").append("</ROOTFS_VER>") // set empty
                .append("<DEVICE_ID>").append("HTS").append("</DEVICE_ID>")
                .append("<IGNORE_DISABLE>").append(ignoreDisable ? "Y" : "N").append("</IGNORE_DISABLE>")
                .append("<COUNTRY_CODE>").append(countryCode == null ? "KR" : countryCode).append("</COUNTRY_CODE>")
                .append("<SCHEME_TYPE>").append("HTTPS").append("</SCHEME_TYPE>")
                .append("</REQUEST>");

        return builder.toString();
    }

    /**
     * Opens and connects a GET with a keep-alive header; only the read timeout is set here.
     * Returns null for a null URL or when opening or connecting throws an IOException, which
     * includes a malformed URL.
     */
    private static HttpURLConnection getGetConnection(String urlStr) {
        HttpURLConnection connection = null;
        if (urlStr != null) {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection newConnection = (HttpURLConnection) url.openConnection();
                newConnection.setRequestMethod("GET");
                newConnection.setRequestProperty("Connection", "Keep-Alive");
                newConnection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
                newConnection.setDoOutput(false);
                newConnection.connect();
                connection = newConnection;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return connection;
    }

    private static HttpsURLConnection getGetConnectionHTTPS(String urlStr) {
        HttpsURLConnection connection = null;
        if (urlStr != null) {
            try {
                URL url = new URL(urlStr);
                HttpsURLConnection newConnection = (HttpsURLConnection) url.openConnection();
                newConnection.setRequestMethod("GET");
                newConnection.setRequestProperty("Connection", "Keep-Alive");
                newConnection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
                newConnection.setDoOutput(true);
                newConnection.connect();
                connection = newConnection;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return connection;
    }

    /**
     * Returns the newest BE version listed for a model name in the cached mUpdateVersion. Returns
     * null if nothing has been fetched, the map is absent or the model is not listed, and
     * getVersionAvailable then leaves BE_BIT clear.
     */
    public static String getNewBeVersion(String name) {
        UpdateVersion updateVersion = mUpdateVersion;
        if (updateVersion != null) {
            HashMap<String, String> beMap = updateVersion.getBeVersionInfo();
            if (beMap != null) {
                return beMap.get(name);
            }
        }

        return null;
    }

    /**
     * Same lookup as getNewBeVersion, in the DSP map.
     */
    public static String getNewDspVersion(String name) {
        UpdateVersion updateVersion = mUpdateVersion;
        if (updateVersion != null) {
            HashMap<String, String> dspMap = updateVersion.getDspVersionInfo();
            if (dspMap != null) {
                return dspMap.get(name);
            }
        }

        return null;
    }

    /**
     * Same lookup as getNewBeVersion, in the HDMI map.
     */
    public static String getNewHdmiVersion(String name) {
        UpdateVersion updateVersion = mUpdateVersion;
        if (updateVersion != null) {
            HashMap<String, String> hdmiMap = updateVersion.getHdmiVersionInfo();
            if (hdmiMap != null) {
                return hdmiMap.get(name);
            }
        }

        return null;
    }

    /**
     * Same lookup as getNewBeVersion, in the MICOM map.
     */
    public static String getNewMicomVersion(String name) {
        UpdateVersion updateVersion = mUpdateVersion;
        if (updateVersion != null) {
            HashMap<String, String> micomMap = updateVersion.getMicomVersionInfo();
            if (micomMap != null) {
                return micomMap.get(name);
            }
        }

        return null;
    }

    /**
     * Sets up a POST with 30 s connect and read timeouts, caching off and the form content type,
     * but does not connect. The caller's getOutputStream call opens the connection. Returns null
     * only when URL creation or openConnection throws.
     */
    private static HttpURLConnection getPostConnection(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
            connection.setUseCaches(false);
            // setDefaultUseCaches changes the default for URLConnections created afterwards, not
            // only this one.
            connection.setDefaultUseCaches(false);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                connection.addRequestProperty(HEADER_ACCEPT_ENCODING, CONTENT_ENCODING);
            }

            return connection;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the XML body for the localized-version query. Every field except IGNORE_DISABLE and
     * COUNTRY_CODE is fixed, and a null country sends KR, as in getEntity.
     */
    private static String getTerminateEntity(String appVersion, boolean ignoreDisable, String countryCode) {
        StringBuilder builder = new StringBuilder();
        builder.append("<REQUEST>")
                .append("<PRODUCT_ID>").append("P002").append("</PRODUCT_ID>") // P002
                .append("<MODEL_NM>").append("MUSICFLOW").append("</MODEL_NM>")
                .append("<FW_TYPE>").append("VERSION").append("</FW_TYPE>")
                .append("<IMAGE_VER>").append("200000").append("</IMAGE_VER>")
                .append("<IMAGE_REV>").append("A").append("</IMAGE_REV>")
                .append("<KERNEL_VER>").append("").append("</KERNEL_VER>")
                .append("<ROOTFS_VER>").append("").append("</ROOTFS_VER>") // set empty
                .append("<DEVICE_ID>").append("HTS").append("</DEVICE_ID>")
                .append("<IGNORE_DISABLE>").append(ignoreDisable ? "Y" : "N").append("</IGNORE_DISABLE>")
                .append("<COUNTRY_CODE>").append(countryCode == null ? "KR" : countryCode).append("</COUNTRY_CODE>")
                .append("<SCHEME_TYPE>").append("HTTPS").append("</SCHEME_TYPE>")
                .append("<LANGUAGE_CODE>").append("ALL").append("</LANGUAGE_CODE>")
                .append("</REQUEST>");

        return builder.toString();
    }

    /**
     * Uses the same post-and-Base64-decode path as getVersion, then turns the reply into a
     * language-to-value map and picks the entry for the device locale.
     */
    synchronized public static String getTerminateVersion(String appVersion, boolean isAdmin, String countryCode) {
        mAppVersion = appVersion;
        String base64Text = getTerminateEntity(appVersion, isAdmin, countryCode);
        String githubVersion = null;
        String languageCodes = null;

        // Stops early once CONTENTS is non-empty. An exception on the last attempt returns null at
        // once. If all attempts end without content and without throwing, the check below returns
        // null.
        for (int count = 0; count < MAX_RETRY; count++) {
            HttpURLConnection connection = getPostConnection(VERSION_CHECK_TERMINATE_URL);
            if (connection != null) {
                try {
                    writeStream(connection.getOutputStream(), base64Text);
                    String content = readStream(connection.getInputStream(), true);
                    githubVersion = getCDNLanguage(content);
                    languageCodes = getCDNLanguageCodes(content);
                    // TextUtils.isEmpty is true for null too, so this condition just means a
                    // non-empty string.
                    if (githubVersion != null && !TextUtils.isEmpty(githubVersion)) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (count + 1 == MAX_RETRY) {
                        return null;
                    }
                }
            }
        }

        if (githubVersion != null && !TextUtils.isEmpty(githubVersion)) {
            Map<String, String> terminateVersionList = new HashMap<>();
            Map<String, String> languageMap = new HashMap<>();

            // CONTENTS and LANGUAGE_CODE are parallel ";;"-separated lists, and the i-th code keys
            // the i-th content. For example, codes "en-US;;ko" and contents "A;;B" give {en-US=A,
            // ko=B}.
            String[] codes = githubVersion.split(";;");

            if (languageCodes != null && !TextUtils.isEmpty(languageCodes)) {
                String[] languages = languageCodes.split(";;");
                for (int i = 0; i < languages.length; i++) {
                    terminateVersionList.put(languages[i], codes[i]);
                }
            } else {
                // Without language codes no value can be tied to a locale, so the stored result is
                // cleared as well.
                terminateVersion = null;
                return null;
            }
            // Maps the values that Locale.getLanguage returns to the keys used in LANGUAGE_CODE,
            // e.g. "en" to "en-US" and "nb" to "no". The zh-TW and zh-CN keys are reached only
            // through the script check below, because getLanguage returns plain "zh".
            languageMap.put("ko", "ko");
            languageMap.put("en", "en-US");
            languageMap.put("es", "es");
            languageMap.put("de", "de");
            languageMap.put("fr", "fr-FR");
            languageMap.put("ru", "ru");
            languageMap.put("it", "it");
            languageMap.put("pt", "pt-BR");
            languageMap.put("sv", "sv");
            languageMap.put("nl", "nl");
            languageMap.put("da", "da");
            languageMap.put("nb", "no");
            languageMap.put("fi", "fi");
            languageMap.put("tr", "tr");
            languageMap.put("zh-TW", "zh-TW");
            languageMap.put("zh-CN", "zh-CN");

            Log.e(TAG, Locale.getDefault().getCountry());
            Log.e(TAG, Locale.getDefault().toString());
            String language = Locale.getDefault().getLanguage();
            // Locale.toString appends the script after "#", so "zh_CN_#Hans" becomes zh-CN and
            // "zh_TW_#Hant" becomes zh-TW. A plain "zh_CN" keeps "zh", which has no entry and
            // falls back to English.
            if (Locale.getDefault().toString().contains("Hans") && Locale.getDefault().toString().contains("zh")) {
                language = "zh-CN";
            } else if (Locale.getDefault().toString().contains("Hant") && Locale.getDefault().toString().contains("zh")) {
                language = "zh-TW";
            }

            // The mapped locale's entry wins if it is non-empty, then the "en-US" entry, otherwise
            // null. For example, locale "fr" looks up "fr-FR" and falls back to "en-US". An
            // unlisted language such as "ja" goes straight to the "en-US" lookup. Every branch
            // also stores its result in terminateVersion.
            if (languageMap.get(language) != null && !TextUtils.isEmpty(languageMap.get(language))) {
                if (terminateVersionList.get(languageMap.get(language)) != null && !TextUtils.isEmpty(terminateVersionList.get(languageMap.get(language)))) {
                    terminateVersion = terminateVersionList.get(languageMap.get(language));
                    return terminateVersionList.get(languageMap.get(language));
                } else if (terminateVersionList.get(languageMap.get("en")) != null && !TextUtils.isEmpty(terminateVersionList.get(languageMap.get("en")))) {
                    terminateVersion = terminateVersionList.get(languageMap.get("en"));
                    return terminateVersionList.get(languageMap.get("en"));
                } else {
                    terminateVersion = null;
                    return null;
                }
            } else {
                if (terminateVersionList.get(languageMap.get("en")) != null && !TextUtils.isEmpty(terminateVersionList.get(languageMap.get("en")))) {
                    terminateVersion = terminateVersionList.get(languageMap.get("en"));
                    return terminateVersionList.get(languageMap.get("en"));
                } else {
                    terminateVersion = null;
                    return null;
                }
            }

        } else return null;
    }

    /**
     * Works in two phases, each with up to MAX_RETRY attempts. The POST reply is Base64 XML whose
     * CDN_URL is then fetched by GET as plain JSON and parsed by AsyncSocketManager.fromJson. The
     * result is kept only if its ver field is non-null, and it is both stored in mUpdateVersion
     * and returned.
     */
    synchronized public static UpdateVersion getVersion(String appVersion, boolean ignoreDisable, String countryCode) {
        mAppVersion = appVersion;
        String entity = getEntity(appVersion, ignoreDisable, countryCode);
        String url = null;
        HttpURLConnection connection = null;
        // step1. get the url of JSON file that contains all updates information
        for (int count = 0; count < MAX_RETRY; count++) {
            // connection is replaced on each attempt. An attempt whose connection is null moves on
            // without logging.
            connection = getPostConnection(VERSION_CHECK_URL);
            if (connection != null) {
                try {
                    writeStream(connection.getOutputStream(), entity);
                    String content = readStream(connection.getInputStream(), true);
                    url = getCDNUrl(content);
                    // A reply without CDN_URL is not an exception, so the loop just tries again.
                    if (url != null) {
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception is occurred at count" + (count + 1));
                    e.printStackTrace();
                    if (count + 1 == MAX_RETRY) {
                        return null;
                    }
                }
            }
        }

        // url is set only by an attempt whose connection was non-null, so this returns null
        // whenever no attempt produced a URL.
        if (connection == null || url == null) {
            return null;
        }

        // step 2. fetch and parse JSON file from CDN server.
        for (int count = 0; count < MAX_RETRY; count++) {
            connection = getGetConnection(url);
            if (connection != null) {
                try {
                    // false skips Base64 decoding, because the CDN serves the JSON as plain text.
                    String content = readStream(connection.getInputStream(), false);

                    // Written straight to the shared field. It is reset to null below whenever it
                    // is unusable, so after this method returns the field never holds an object
                    // without ver.
                    mUpdateVersion = AsyncSocketManager.fromJson(content, UpdateVersion.class);
                    if (mUpdateVersion != null && mUpdateVersion.ver != null) {
                        // Records on the result whether disabled entries were requested.
                        mUpdateVersion.isAdmin = ignoreDisable;
                        return mUpdateVersion;
                    }
                    mUpdateVersion = null;
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception is occurred at count" + (count + 1));
                    mUpdateVersion = null;
                    e.printStackTrace();
                    if (count + 1 == MAX_RETRY) {
                        return null;
                    }
                }
            }
        }

        // Reached when the last GET attempt did not throw but gave no usable JSON, or when every
        // connection attempt returned null.
        return null;
    }

    /**
     * Builds a bitmask of the components whose listed version is newer than the device's. BE
     * versions are compared after their first two characters, the others whole. All comparisons
     * are String.compareTo, which goes character by character, so equal-width numbers order
     * numerically but "10" sorts before "9". If either side is empty or null, that bit stays
     * clear.
     */
    public static int getVersionAvailable(MusicFlowRoute device) {
        String name = device.getModelName();
        String beCurrent = device.getBeVersion();
        String beLatest = getNewBeVersion(name);
        String micomCurrent = device.getMicomVersion();
        String micomLatest = getNewMicomVersion(name);
        String dspCurrent = device.getDspVersion();
        String dspLatest = getNewDspVersion(name);
        String hdmiCurrent = device.getHdmiVersion();
        String hdmiLatest = getNewHdmiVersion(name);
        int availableMode = 0;

        // Example: latest "4.910.41121.C" becomes "910.41121.C" and current "4.900.1.C" becomes
        // "900.1.C". The first characters match and then '1' beats '0', so BE_BIT is added.
        if (!TextUtils.isEmpty(beCurrent) && !TextUtils.isEmpty(beLatest) &&
                beLatest.substring(2, beLatest.length()).compareTo(beCurrent.substring(2, beCurrent.length())) > 0) {
            availableMode += BE_BIT;
        }

        if (!TextUtils.isEmpty(micomCurrent) && !TextUtils.isEmpty(micomLatest) && micomLatest.compareTo(micomCurrent) > 0) {
            availableMode += MICOM_BIT;
        }

        if (!TextUtils.isEmpty(dspCurrent) && !TextUtils.isEmpty(dspLatest) && dspLatest.compareTo(dspCurrent) > 0) {
            availableMode += DSP_BIT;
        }

        if (!TextUtils.isEmpty(hdmiCurrent) && !TextUtils.isEmpty(hdmiLatest) && hdmiLatest.compareTo(hdmiCurrent) > 0) {
            availableMode += HDMI_BIT;
        }

        return availableMode;
    }

    /**
     * Splits both versions on dots and compares the parts as integers from the left, only when
     * both have the same number of parts, and the first differing part decides. For example,
     * current "1.2.9" and latest "1.3.0" give true at the second part. Equal versions, or "1.2"
     * against "1.2.1", give false. A non-numeric part makes Integer.parseInt throw, and that is
     * not caught here.
     */
    public static boolean needToUpdateApplication() {
        Log.e(TAG, "needToUpdateApplication()...");
        UpdateVersion updateVersion = mUpdateVersion;
        if (updateVersion != null && !TextUtils.isEmpty(mAppVersion) && !TextUtils.isEmpty(updateVersion.getApplicationVersion())) {
            String current = mAppVersion;
            String[] currentNums = current.split("\\.");
            String latest = updateVersion.getApplicationVersion();
            String[] latestNums = latest.split("\\.");

            if (currentNums.length == latestNums.length) {
                for (int i = 0; i < currentNums.length; i++) {
                    if (Integer.parseInt(latestNums[i]) > Integer.parseInt(currentNums[i])) {
                        return true;
                    } else if (Integer.parseInt(latestNums[i]) < Integer.parseInt(currentNums[i])) {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks only registered devices and returns true at the first one with any bit set. Devices
     * with no BE version get an asynchronous query, so a later call may answer differently once
     * the callback has stored their version. With no mUpdateVersion it returns false without
     * querying anything.
     */
    public static boolean needToUpdateSpeakers() {
        if (mUpdateVersion != null) {
            for (MusicFlowRoute device : MediaRouteService.getDevices().values()) {
                if (!device.isRegistered()) {
                    continue;
                }

                if (getVersionAvailable(device) > 0) {
                    return true;
                } else if (TextUtils.isEmpty(device.getBeVersion())) {
                    // no version known yet: query it and store it on the device
                    updateVersionInfo(device.getSocketAddress());
                }
            }
        }

        return false;
    }

    /**
     * Unlike the other overload, this needs no mUpdateVersion. The given version and
     * each device's BE version are compared without their first two characters. Bridges are skipped unless
     * ignoreAccessPoints is true.
     */
    public static boolean needToUpdateSpeakers(String version, boolean ignoreAccessPoints) {
        for (MusicFlowRoute device : MediaRouteService.getDevices().values()) {
            if (!ignoreAccessPoints && device.isBridge()) {
                continue;
            }

            if (!device.isRegistered()) {
                continue;
            }
            String current = device.getBeVersion();
            if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(version)) {
                // Example: version "4.910.41121.C" against current "4.820.5.C" compares
                // "910.41121.C" with "820.5.C"; '9' beats '8', so this returns true.
                if (version.substring(2, version.length()).compareTo(current.substring(2, current.length())) > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Becomes true only after getTerminateVersion stores a non-null value, and stays so until a
     * later call clears it.
     */
    public static boolean needToUpdateTerminateApplication() {
        return terminateVersion != null;
    }

    private static void printVersionInfo(MusicFlowRoute device, String currentBe, String latestBe, String currentMicom,
            String latestMicom, String currentDsp, String latestDsp, String currentHdmi, String latestHdmi) {
        Log.e(TAG, "***************************System version**************************");
        Log.e(TAG, String.format("%s - %s %s\n" +
                        "BE ver: %s - %s\nMICOM ver: %s - %s\nDSP ver: %s - %s\nHDMI ver: %s - %s",
                device.getDisplayName(), ProductInfoResponse.modelTypeToString(device.getModelType()), device.getModelName(),
                currentBe, latestBe, currentMicom, latestMicom, currentDsp, latestDsp, currentHdmi, latestHdmi));
    }

    /**
     * Joins all lines without separators, then closes both the reader and the stream even if
     * reading fails, ignoring errors on close. A null stream yields "". With base64 set, the text
     * is decoded and read as UTF-8, and malformed Base64 throws an IllegalArgumentException that
     * the callers' catch blocks count as a failed attempt.
     */
    private static String readStream(InputStream in, boolean base64) throws IOException {
        BufferedReader br = null;
        StringBuilder builder = new StringBuilder();
        try {
            if (in != null) {
                br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignored
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        if (base64) {
            byte[] bytes = Base64.decode(builder.toString(), Base64.DEFAULT);
            return new String(bytes, "UTF-8");
        } else {
            return builder.toString();
        }
    }

    /**
     * Sets the newly-added flag on every known device to the given value; checkIsSpeakerNewlyAdded
     * reads it back.
     */
    public static void updateCheck(boolean update) {
        for (MusicFlowRoute device : MediaRouteService.getDevices().values()) {
            device.setNewlyAdded(update);
        }
    }

    /**
     * Sends a SystemVersionRequest to the address and returns at once. The callback later stores
     * the reported BE version on the first device whose IP address matches, but only when the
     * response reports success.
     */
    private static void updateVersionInfo(final InetSocketAddress address) {
        AsyncSocketManager.ResponseCallback<SystemVersionResponse> callback = new AsyncSocketManager.ResponseCallback<SystemVersionResponse>() {
            @Override
            public void onMessageReceived(SystemVersionResponse response) {
                if (response.isResultOk()) {
                    for (MusicFlowRoute device : MediaRouteService.getDevices().values()) {
                        // Compares only the InetAddress, so the port in the request address plays
                        // no part in the match.
                        if (address.getAddress().equals(device.getAddress())) {
                            device.setBeVersion(response.getBackendVersion());
                            break;
                        }
                    }
                }
            }
        };

        AsyncSocketManager.getInstance().sendWithCallback(address, new SystemVersionRequest(), callback);
    }

    /**
     * Base64-encodes the text's bytes in the platform default charset and writes them as the
     * request body. Base64.DEFAULT inserts line breaks into longer output. A null stream, or null
     * or empty text, writes nothing.
     */
    private static void writeStream(OutputStream out, String text) throws IOException {
        BufferedWriter bw = null;
        if (out != null && text != null && !text.isEmpty()) {
            try {
                bw = new BufferedWriter(new OutputStreamWriter(out));
                bw.write(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
            } finally {
                if (bw != null) {
                    try {
                        // Flush and close are tried separately, so a failing flush still lets
                        // close and the stream close below run.
                        bw.flush();
                    } catch (IOException e) {
                        // ignored
                    }

                    try {
                        bw.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }

        }
    }
}
