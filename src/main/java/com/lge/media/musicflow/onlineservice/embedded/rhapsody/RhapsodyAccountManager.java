/*
 * Process-wide store of the Rhapsody login state, kept in the private shared-preferences file
 * "LOGIN". The getters read straight from preferences on each call, with defaults. Each setter
 * writes one key through apply, and reset clears most keys together.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RhapsodyAccountManager {

	private static final String PREFERENCE_NAME = "LOGIN";
	private static final String KEY_COBRAND_ID = "COBRAND_ID";
	private static final String KEY_CLIENT_TYPE = "CLIENT_TYPE";
	private static final String KEY_LOGIN_ID = "LOGIN_ID";
	private static final String KEY_LOGIN_PASSWORD = "LOGIN_PASSWORD";
	private static final String KEY_SESSIONN_ID = "SESSIONN_ID";
	private static final String KEY_IS_LOGINED = "IS_LOGINED";
	private static final String KEY_REMEMBER_LOGIN_ID = "REMEMBER_LOGIN_ID";
	private static final String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	private SharedPreferences prefs;
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully built
	 * instance to other threads.
	 */
	static volatile RhapsodyAccountManager mInstance;

	private RhapsodyAccountManager(Context ctx) {
		// The application context is used so the singleton keeps no reference to the calling
		// Activity.
		prefs = ctx.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the context passed on the first call is used; contexts passed on later calls are
	 * ignored.
	 */
	public static RhapsodyAccountManager getInstance(Context ctx) {
		if (mInstance == null) {
			synchronized (RhapsodyAccountManager.class) {
				if (mInstance == null) {
					mInstance = new RhapsodyAccountManager(ctx);
				}
			}
		}
		return mInstance;
	}

	public String getAccountType() {
		// Defaults to an empty string, unlike the other string getters, which default to null, so
		// isAccountExpired can call equalsIgnoreCase without a null check.
		return prefs.getString(KEY_ACCOUNT_TYPE, "");
	}

	public String getClientType() {
		return prefs.getString(KEY_CLIENT_TYPE, null);
	}

	public String getCobrandId() {
		return prefs.getString(KEY_COBRAND_ID, null);
	}

	/**
	 * Returns the cobrand id URL-encoded as UTF-8, or an empty string when none is stored; if the
	 * encoding is unsupported, the raw value is returned.
	 */
	public String getCobrandIdEncoded(){
		String encoded = "";
		try {
			encoded = URLEncoder.encode(prefs.getString(KEY_COBRAND_ID, ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = prefs.getString(KEY_COBRAND_ID, "");
		}
		return encoded;
	}

	public boolean getIsLoggedIn() {
		return prefs.getBoolean(KEY_IS_LOGINED, false);
	}

	public String getLoginId() {
		return prefs.getString(KEY_LOGIN_ID, null);
	}

	public String getLoginPassword() {
        return prefs.getString(KEY_LOGIN_PASSWORD, null);
	}

	public boolean getRememberLogin() {
		return prefs.getBoolean(KEY_REMEMBER_LOGIN_ID, false);
	}

	public String getSessionId() {
        return prefs.getString(KEY_SESSIONN_ID, null);
	}

	/**
	 * Compared case-insensitively; only this one account type counts as expired, and an unset type
	 * does not.
	 */
	public boolean isAccountExpired() {
		return getAccountType().equalsIgnoreCase("RHAPSODY_25");
	}

	public void reset() {
		SharedPreferences.Editor editor = prefs.edit();
		// The session id and remember-login flag are not removed, so they survive a reset; apply
		// updates memory at once and writes to disk in the background.
		editor.remove(KEY_COBRAND_ID).remove(KEY_CLIENT_TYPE).remove(KEY_LOGIN_ID).remove(KEY_LOGIN_PASSWORD)
		.remove(KEY_IS_LOGINED).remove(KEY_ACCOUNT_TYPE).apply();
	}

	public void setAccountType(String accountType) {
		prefs.edit().putString(KEY_ACCOUNT_TYPE, accountType).apply();
	}

	public void setClientType(String clientType) {
		prefs.edit().putString(KEY_CLIENT_TYPE, clientType).apply();
	}

	public void setCobrandId(String cobrandId) {
		prefs.edit().putString(KEY_COBRAND_ID, cobrandId).apply();
	}

	public void setIsLogined(boolean isLogined) {
		prefs.edit().putBoolean(KEY_IS_LOGINED, isLogined).apply();
	}

	public void setLoginId(String id) {
		prefs.edit().putString(KEY_LOGIN_ID, id).apply();
	}

	public void setLoginPassword(String password) {
		prefs.edit().putString(KEY_LOGIN_PASSWORD, password).apply();
	}

        public void setSessionId(String sessionId) {
		prefs.edit().putString(KEY_SESSIONN_ID, sessionId).apply();
	}

}
