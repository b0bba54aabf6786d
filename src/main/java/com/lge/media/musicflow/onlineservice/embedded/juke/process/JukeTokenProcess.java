/*
 * Runs the sign-in chain as one process-wide instance. A password grant or refresh-token grant
 * gets an MSH token, and its access token is exchanged for an STS token. After that, the user's
 * subscriptions are fetched, and purchases too when there is no subscription and no recorded
 * purchase. Before sending, each step records its kind in mRequestType, and onComplete switches on
 * that field to store results in JukeAccountManager and start the next step. Because the instance
 * holds a single mRequestType and listener, a second chain started while one runs overwrites them.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.process;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeBaseAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePurchase;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JukeTokenProcess extends JukeProcessLibrary {
    //client id, client secret
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    //msh-token
    public static final String MSH_TOKEN_URL = "https://msh-360.api.247e.com/oauth/token";
    //sts-token
    public static final String STS_TOKEN_URL = "https://sts.api.247e.com/oauth/token";
    //user information
    public static final String USER_PURCHASE_URL = "https://play.api.247e.com/purchased-music?pageIndex=0";
    public static final String USER_SUBSCRIPTION_URL = "https://purchase.api.247e.com/user-subscriptions";
    //Token Refresh Result
    public static final String TOKEN_PROCESS_SUCCEED = "TOKEN_PROCESS_SUCCEED";
    public static final String TOKEN_PROCESS_FAIL = "TOKEN_PROCESS_FAIL";
    /**
     * These are the values of mRequestType, which tell onComplete which reply it is parsing.
     */
    public static final int GET_MSH_TOKEN = 0;
    public static final int GET_STS_TOKEN = 1;
    public static final int GET_SUBSCRIPTION_INFO = 2;
    public static final int GET_PURCHASED_INFO = 3;
    /**
     * Declared volatile, with the double-checked lock in getInstance, so other threads see a fully
     * constructed instance.
     */
    static volatile JukeTokenProcess mInstance;
    /**
     * Set true when a chain starts and cleared when onComplete ends it; steps that send a
     * follow-up request return before the clearing line.
     */
    private boolean isRunning = false;
    private int mRequestType;

    JukeTokenProcess(Context context) {
        super(context);
    }

    /**
     * Builds an HTTP Basic header value: "Basic " followed by the Base64 of CLIENT_ID + ":" +
     * CLIENT_SECRET. NO_WRAP keeps the value on one line.
     */
    private String encodeCredentials() {
        String credential = CLIENT_ID + ":" + CLIENT_SECRET;
        byte[] dat = Base64.encode(credential.getBytes(), Base64.NO_WRAP);
        StringBuilder authorization = new StringBuilder();
        authorization.append("Basic ");
        authorization.append(new String(dat));
        return authorization.toString();
    }

    /**
     * The context only matters on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static JukeTokenProcess getInstance(Context context) {
        if (mInstance == null) {
            synchronized (JukeTokenProcess.class) {
                if (mInstance == null) {
                    mInstance = new JukeTokenProcess(context);
                }
            }
        }
        return mInstance;
    }

    private String getMSHTokenEntity(String id, String password) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("grant_type", "password");
        json.put("username", id);
        json.put("password", password);
        return json.toString();
    }

    /**
     * Refresh-token grant, sent to the same endpoint with the same Basic credentials as the
     * password grant.
     */
    private String getMSHTokenEntity(String refreshToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("grant_type", "refresh_token");
        json.put("refresh_token", refreshToken);
        return json.toString();
    }

    /**
     * processSTSToken passes the MSH access token here, and it is sent as the assertion of a
     * swt-bearer grant.
     */
    private String getSTSTokenEntity(String refreshToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("grant_type", "urn:ietf:params:oauth:grant-type:swt-bearer");
        json.put("assertion", refreshToken);
        return json.toString();
    }

    private void processMSHToken(String refreshToken) throws JSONException {
        String body = getMSHTokenEntity(refreshToken);
        processMSHTokenEntity(body);
    }

    private void processMSHToken(String id, String password) throws JSONException {
        String body = getMSHTokenEntity(id, password);
        processMSHTokenEntity(body);
    }

    /**
     * mRequestType is set before sending so that onComplete parses the reply as an MSH token. The
     * URL from JukeBaseAPIs is used unless it is empty, in which case MSH_TOKEN_URL is used.
     */
    private void processMSHTokenEntity(String body) {
        mRequestType = GET_MSH_TOKEN;
        String url = JukeBaseAPIs.getMshTokenURL();
        String acceptType = "application/json";
        String authorization = encodeCredentials();
        if (TextUtils.isEmpty(url)) {
            url = MSH_TOKEN_URL;
        }
        sendHttpPostRequest(url, acceptType, authorization, body);
    }

    private void processSTSToken(String acessToken) throws JSONException {
        mRequestType = GET_STS_TOKEN;
        String url = JukeBaseAPIs.getStsTokenURL();
        String acceptType = "application/json";
        // The STS exchange carries no credentials of its own, so Authorization is sent as an empty
        // string.
        String authorization = "";
        String body = getSTSTokenEntity(acessToken);
        if (TextUtils.isEmpty(url)) {
            url = STS_TOKEN_URL;
        }
        sendHttpPostRequest(url, acceptType, authorization, body);
    }

    private void processUserPurchaseInfo() {
        mRequestType = GET_PURCHASED_INFO;
        // Always uses the fixed URL and only the first page (pageIndex=0), unlike the other steps,
        // which prefer the URL from JukeBaseAPIs.
        String url = JukeTokenProcess.USER_PURCHASE_URL;
        String acceptType = "application/json";
        sendHttpGetRequest(url, acceptType);
    }

    private void processUserSubscriptionInfo() {
        mRequestType = GET_SUBSCRIPTION_INFO;
        String url = JukeBaseAPIs.getPurchaseUserSubscriptionURL();
        String accpetType = "application/json";
        if (TextUtils.isEmpty(url)) {
            url = JukeTokenProcess.USER_SUBSCRIPTION_URL;
        }
        sendHttpGetRequest(url, accpetType);
    }

    /**
     * Starts the chain at the subscription step with the stored access token, skipping the token
     * exchange; isRunning is not set here.
     */
    public void checkUserSubscriptionInfo() {
        processUserSubscriptionInfo();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Starts sign-in with credentials; a JSONException from building the body propagates to the
     * caller.
     */
    public void loginProcess(final String id, final String password) throws JSONException {
        isRunning = true;
        processMSHToken(id, password);
    }

    @Override
    public void onComplete(String outcome) {
        // A failure status from any step ends the chain as TOKEN_PROCESS_FAIL, so the listener is
        // not told which step failed.
        if (JUKE_REQUEST_EXCEPTION.equals(outcome) || JUKE_REQUEST_FAIL.equals(outcome) || JUKE_AUTH_ERROR.equals(outcome)) {
            if (mListener != null && mListener.get() != null) {
                mListener.get().onComplete(TOKEN_PROCESS_FAIL);
            }
        } else {
            // steps that start a further request return early and stay running
            switch (mRequestType) {
                case GET_MSH_TOKEN:
                    try {
                        // The MSH refresh token is stored for later refreshTokenProcess calls, and
                        // the access token goes on to the STS exchange.
                        OnlineDataReader<JukeToken> reader = new OnlineDataReader<>(JukeToken.class);
                        JukeToken token = reader.read(outcome);
                        JukeAccountManager.getInstance().setRefreshToken(token.getRefreshToken());

                        processSTSToken(token.getAccessToken());
                        return;
                    } catch (JSONException e) {
                        try {
                            e.printStackTrace();
                            JukeAccountManager.getInstance().resetTokenInfo();
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().onComplete(JUKE_REQUEST_EXCEPTION);
                            } else {
                                isRunning = false;

                            }
                        } finally {
                            isRunning = false;
                        }
                    }
                    break;
                case GET_STS_TOKEN:
                    // The STS access token replaces the stored one, which later GET requests send
                    // as the bearer token; subscriptions are checked next.
                    OnlineDataReader<JukeToken> reader = new OnlineDataReader<>(JukeToken.class);
                    JukeToken token = reader.read(outcome);
                    JukeAccountManager.getInstance().setAccessToken(token.getAccessToken());

                    processUserSubscriptionInfo();
                    return;

                case GET_PURCHASED_INFO:
                    // Purchases are read from the "purchases" array. At least one marks the
                    // account as purchased and none clears the token info, but the listener is
                    // told TOKEN_PROCESS_SUCCEED in both cases.
                    OnlineListDataReader<JukePurchase> purchaseReader = new OnlineListDataReader<>(JukePurchase.class, "purchases");
                    List<JukePurchase> purchaseList = purchaseReader.readList(outcome);
                    if (purchaseList.size() > 0)
                        JukeAccountManager.getInstance().setPurchased(true);
                    else
                        JukeAccountManager.getInstance().resetTokenInfo();

                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onComplete(TOKEN_PROCESS_SUCCEED);
                    }
                    break;

                case GET_SUBSCRIPTION_INFO:
                    // Subscriptions are read from the "subscriptions" array into JukeToken
                    // objects, and only the first entry's expiry, active and recurring values are
                    // stored.
                    OnlineListDataReader<JukeToken> subscriptionReader = new OnlineListDataReader<>(JukeToken.class, "subscriptions");
                    List<JukeToken> subscriptionList = subscriptionReader.readList(outcome);
                    if (subscriptionList != null && subscriptionList.size() > 0) {
                        JukeAccountManager.getInstance().setExpiryDate(subscriptionList.get(0).getExpiryDate());
                        JukeAccountManager.getInstance().setIsActive(subscriptionList.get(0).getIsActive());
                        JukeAccountManager.getInstance().setIsRecurring(subscriptionList.get(0).getIsRecurring());
                        if (mListener != null && mListener.get() != null) {
                            mListener.get().onComplete(TOKEN_PROCESS_SUCCEED);
                            // Only in this branch is the listener dropped after success, so a
                            // later chain reports nothing unless registerListener is called again.
                            mListener = null;
                        }
                    } else {
                        // With no subscription, purchases are fetched only if none is recorded
                        // yet; otherwise success is reported straight away.
                        if (!JukeAccountManager.getInstance().isPurchased()) {
                            processUserPurchaseInfo();
                            return;
                        } else {
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().onComplete(TOKEN_PROCESS_SUCCEED);
                            }
                        }
                    }
                    break;

                // An unknown mRequestType returns without clearing isRunning.
                default:
                    return;
            }
        }
        // Reached after a final step or a failure status, ending the chain.
        isRunning = false;
    }

    /**
     * Popups call this after JUKE_AUTH_ERROR and wait for TOKEN_PROCESS_SUCCEED before retrying;
     * the chain starts from the stored refresh token. If building the body throws JSONException,
     * the listener receives JUKE_REQUEST_EXCEPTION and is dropped.
     */
    public void refreshTokenProcess() {
        isRunning = true;
        try {
            String refreshToken = JukeAccountManager.getInstance().getRefreshToken();
            processMSHToken(refreshToken);
        } catch (JSONException e ) {
            if (mListener != null && mListener.get() != null) {
                mListener.get().onComplete(JUKE_REQUEST_EXCEPTION);
                mListener = null;
            }
            e.printStackTrace();
        }
    }
}
