/*
 * Keeps the IHR sign-in state in a private SharedPreferences file named IHR_LOGIN, behind a
 * process-wide singleton. Each getter reads one key with a fixed default, and each setter writes
 * one key and applies the change. reset() removes every key that the setters write.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.content.Context;
import android.content.SharedPreferences;

public class IHRAccountManager {

    // Account related info
    private static final String KEY_LOGIN_ID = "LOGIN_ID";
    /**
     * These key strings are the names stored on disk; renaming one leaves values saved under the
     * old name unreachable.
     */
    private static final String KEY_LOGIN_PASSWORD = "LOGIN_PASSWORD";
    private static final String KEY_SESSIONN_ID = "SESSIONN_ID";
    private static final String KEY_PROFILE_ID = "PROFILE_ID";
    private static final String KEY_COUNTRY_CODE = "COUNTRY_CODE";
    private static final String KEY_IS_LOGINED = "IS_LOGINED";
    private static final String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    private SharedPreferences prefs;
    private static final String PREFERENCE_NAME = "IHR_LOGIN";
    /**
     * volatile lets the outer null test in getInstance see a fully built instance without taking
     * the lock on every call.
     */
    static volatile IHRAccountManager mInstance = null;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static IHRAccountManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (IHRAccountManager.class) {
                if (mInstance == null) {
                    mInstance = new IHRAccountManager(context);
                }
            }
        }

        return mInstance;
    }

    private IHRAccountManager(Context context) {
        // Taking the application context keeps the singleton from holding on to the calling
        // Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults when a key is unset: country code and session id null, login id and password "",
     * profile id -1, logged-in false.
     */
    public String getCountryCode() {
        return prefs.getString(KEY_COUNTRY_CODE, null);
    }

    public String getLoginId() {
        return prefs.getString(KEY_LOGIN_ID, "");
    }

    public String getLoginPassword() {
        return prefs.getString(KEY_LOGIN_PASSWORD, "");
    }

    public int getProfileId() {
        return prefs.getInt(KEY_PROFILE_ID, -1);
    }

    public String getSessionId() {
        return prefs.getString(KEY_SESSIONN_ID, null);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGINED, false);
    }

    /**
     * Removes all seven keys in one edit, including the account type, which only setAccountType
     * writes in this class.
     */
    public void reset() {
        prefs.edit()
                .remove(KEY_LOGIN_ID)
                .remove(KEY_LOGIN_PASSWORD)
                .remove(KEY_SESSIONN_ID)
                .remove(KEY_PROFILE_ID)
                .remove(KEY_COUNTRY_CODE)
                .remove(KEY_IS_LOGINED)
                .remove(KEY_ACCOUNT_TYPE)
                .apply();
    }

    /**
     * Each setter applies its own edit. apply() updates the in-memory values at once and writes to
     * disk later, so a run of setters is not one atomic change.
     */
    public void setAccountType(String type) {
        prefs.edit()
                .putString(KEY_ACCOUNT_TYPE, type)
                .apply();
    }

    public void setCountryCode(String iso) {
        prefs.edit()
                .putString(KEY_COUNTRY_CODE, iso)
                .apply();
    }

    public void setIsLogined(boolean isLogined) {
        prefs.edit()
                .putBoolean(KEY_IS_LOGINED, isLogined)
                .apply();
    }

    public void setLoginId(String loginId) {
        prefs.edit()
                .putString(KEY_LOGIN_ID, loginId)
                .apply();
    }

    public void setLoginPassword(String loginPassword) {
        prefs.edit()
                .putString(KEY_LOGIN_PASSWORD, loginPassword)
                .apply();
    }

    public void setProfileId(int id) {
        prefs.edit()
                .putInt(KEY_PROFILE_ID, id)
                .apply();
    }

    public void setSessionId(String sessionId) {
        prefs.edit()
                .putString(KEY_SESSIONN_ID, sessionId)
                .apply();
    }
}
