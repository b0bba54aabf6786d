/*
 * Base for service requests that pass their result to a single weakly held listener as one string.
 * Subclasses call sendHttpGetRequest or sendHttpPostRequest, whose callbacks give onComplete
 * either the response body or one of the status constants. onComplete forwards that string
 * unchanged unless a subclass overrides it, as JukeTokenProcess does to drive its chain.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.process;

import android.content.Context;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class JukeProcessLibrary implements Requestable {
    /**
     * These status strings are sent to listeners in place of a body, and listeners tell them apart
     * from bodies by string equality.
     */
    public static final String JUKE_REQUEST_SUCCEED = "REQUEST_SUCCEED";
    public static final String JUKE_REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    public static final String JUKE_REQUEST_FAIL = "REQUEST_FAIL";
    public static final String JUKE_AUTH_ERROR = "AUTH_ERROR";
    protected Context mContext;
    /**
     * Held weakly, so a popup or screen that is gone is not kept alive; once the listener is
     * collected, results are dropped silently.
     */
    protected WeakReference<Requestable> mListener = null;

    public JukeProcessLibrary(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onComplete(String outcome) {
        if( mListener != null && mListener.get() != null ) {
            mListener.get().onComplete(outcome);
        }
    }

    public void registerListener(Requestable listener) {
        // Replaces any earlier listener, so only the most recently registered one receives
        // results.
        mListener = new WeakReference<Requestable>(listener);
    }

    protected void sendHttpGetRequest(String url, String acceptType) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", acceptType);

        // The bearer token is attached only to URLs starting with "https"; any other url is sent
        // without an Authorization header.
        if (url.startsWith("https")) {
            String token = "Bearer " + JukeAccountManager.getInstance().getAccessToken();
            headers.put("Authorization", token);
        }

        EmbeddedBaseFragment.RequestListener listener = new EmbeddedBaseFragment.RequestListener() {
            @Override
            public void onFailed(int responseCode) {
                // 401 (token no longer valid) is reported as JUKE_AUTH_ERROR, on which listeners
                // refresh the token; every other failure as JUKE_REQUEST_EXCEPTION.
                JukeProcessLibrary.this.onComplete(responseCode == 401 ? JUKE_AUTH_ERROR : JUKE_REQUEST_EXCEPTION);
            }

            @Override
            public void onSuccess(String outcome) {
                JukeProcessLibrary.this.onComplete(outcome);
            }
        };

        EmbeddedBaseFragment.sendHttpGetRequest(mContext, url, listener, headers, null);
    }

    /**
     * The caller supplies the Authorization value as is, which lets token requests send Basic
     * credentials or an empty value. Every failure here, 401 included, is reported as
     * JUKE_REQUEST_EXCEPTION.
     */
    protected void sendHttpPostRequest(String url, String acceptType, String authorization, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", acceptType);
        headers.put("Authorization", authorization);

        EmbeddedBaseFragment.RequestListener listener = new EmbeddedBaseFragment.RequestListener() {
            @Override
            public void onFailed(int responseCode) {
                JukeProcessLibrary.this.onComplete(JUKE_REQUEST_EXCEPTION);
            }

            @Override
            public void onSuccess(String outcome) {
                JukeProcessLibrary.this.onComplete(outcome);
            }
        };

        EmbeddedBaseFragment.sendHttpPostRequest(mContext, url, listener, headers, null, null, body);
    }
}
