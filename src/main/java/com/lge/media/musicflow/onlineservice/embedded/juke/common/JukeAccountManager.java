package com.lge.media.musicflow.onlineservice.embedded.juke.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;

import java.io.IOException;

import javax.crypto.BadPaddingException;

import org.json.JSONException;

/**
 * Juke account information.
 */
public class JukeAccountManager {
    private static final String PREFERENCE_NAME = "JUKE_PREFERENCE";

    private static final String KEY_IS_LOGGED_IN = "KEY_IS_LOGGED_IN";
    private static final String KEY_LOGIN_ID = "KEY_LOGIN_ID";
    private static final String KEY_LOGIN_PASSWORD = "KEY_LOGIN_PASSWORD";
    private static final String KEY_TERMINATION = "KEY_TERMINATION";

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile JukeAccountManager instance = null;

    private String accessToken;
    private String refreshToken;

    private String expiryDate;

    private boolean isActive = false;
    private boolean isRecurring = false;
    private boolean purchased = false;

    /**
     * This is only assigned in initLoginProcess. Every method that reads or writes preferences
     * throws NullPointerException if called before that.
     */
    private SharedPreferences prefs;

    /**
     * Constructor for JukeAccountManager.
     */
    private JukeAccountManager() {
    }

    /**
     * Singleton instance getter.
     *
     * @return instance
     */
    public static JukeAccountManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (JukeAccountManager.class) {
                if (instance == null) {
                    instance = new JukeAccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a access token for server request.
     *
     * @return access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getLoginId() {
        // initLoginProcess passes the stored id and password through JukeStringSecurity.decrypt,
        // so setLoginInfo must be given them in that encrypted form.
        return prefs.getString(KEY_LOGIN_ID, null);
    }

    public String getLoginPassword() {
        return prefs.getString(KEY_LOGIN_PASSWORD, null);
    }

    /**
     * Returns a refresh token for server request.
     *
     * @return refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean getTermination() {
        return prefs.getBoolean(KEY_TERMINATION, false);
    }

    /**
     * Initialize data, send login request if user is logged in.
     *
     * @param context Application context.
     */
    public void initLoginProcess(final Context context) {
        // Preferences are opened through the application context, so this singleton does not hold
        // on to a caller's Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (isLoggedIn()) {
            String id;
            String password;

            try {
                id = JukeStringSecurity.decrypt(getLoginId());
                password = JukeStringSecurity.decrypt(getLoginPassword());
            } catch (BadPaddingException e) {
                getInstance().setLogoutInfo(context);
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Missing or empty credentials skip the login request and leave the logged-in flag
            // unchanged.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(password)) {
                return;
            }

            // Request login
            if (!JukeTokenProcess.getInstance(context).isRunning()) {
                try {
                    JukeTokenProcess.getInstance(context).loginProcess(id, password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks if the user is logged in.
     *
     * @return true if user is logged in.
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Checks if the user is a premium user.
     *
     * @return true if the user is a premium user.
     */
    public boolean isPremiumUser() {
        // Either an active subscription or a purchase counts as premium. isRecurring plays no
        // part.
        return isActive || purchased;
    }

    /**
     * Checks if purchased.
     *
     * @return true if user has purchased a service.
     */
    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Reset member variables.
     */
    public void resetTokenInfo() {
        // Clears only the in-memory token state. Stored login preferences are left as they are.
        accessToken = null;
        refreshToken = null;
        expiryDate = null;
        isActive = false;
        isRecurring = false;
        purchased = false;
    }

    /**
     * Sets an access token for server request.
     *
     * @param token access token
     */
    public void setAccessToken(final String token) {
        accessToken = token;
    }

    public void setExpiryDate(final String expiry) {
        expiryDate = expiry;
    }

    public void setIsActive(final boolean active) {
        isActive = active;
    }

    public void setIsRecurring(final boolean recurring) {
        isRecurring = recurring;
    }

    /**
     * Set login information to preference.
     *
     * @param context  Application context.
     * @param id       User id.
     * @param password User password.
     */
    public void setLoginInfo(final Context context, final String id, final String password) {
        // apply() writes to disk asynchronously. Reads in this process see the new values at once.
        prefs.edit()
                .putString(KEY_LOGIN_ID, id)
                .putString(KEY_LOGIN_PASSWORD, password)
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .apply();
    }

    /**
     * Reset login information and token information to null.
     *
     * @param context Application context.
     */
    public void setLogoutInfo(final Context context) {
        // Putting null removes the key, so getLoginId and getLoginPassword return their null
        // default afterwards.
        prefs.edit()
                .putString(KEY_LOGIN_ID, null)
                .putString(KEY_LOGIN_PASSWORD, null)
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .apply();

        resetTokenInfo();
    }

    public void setPurchased(final boolean subscribed) {
        purchased = subscribed;
    }

    /**
     * Set a refresh token for server request.
     *
     * @param token refresh token
     */
    public void setRefreshToken(final String token) {
        refreshToken = token;
    }

    public void setTermination(final boolean isTerminated) {
        // The termination flag is kept in preferences and survives a restart, unlike the token
        // fields, which live only in memory.
        prefs.edit().putBoolean(KEY_TERMINATION, isTerminated).apply();
    }
}
