/*
 * Base for requests whose subclasses implement send() using the stored URL, method, headers,
 * params and body. The constructor wraps the caller's Listener in an
 * EmbeddedBaseFragment.RequestListener kept in mListener; that wrapper turns a null success body
 * into a 408 failure and logs each failure with the URL before forwarding the code.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.springframework.http.HttpStatus;

public abstract class OnlineServiceRequest {
    private static final String TAG = OnlineServiceRequest.class.getSimpleName();
    protected Context mContext = null;
    protected String mEntity;
    protected Map<String, String> mHeaders;
    protected Method mMethod = Method.GET;
    protected Map<String, String> mParams;
    protected EmbeddedBaseFragment.RequestListener mListener;
    protected String mUrl = null;

    public interface Listener {
        void onFailure(int code);

        void onSuccess(String response);
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * No-op Listener, so callers can override just the callback they need.
     */
    public static class SimpleListener implements Listener {
        public void onSuccess(String response) {
        }

        public void onFailure(int code) {
        }
    }

    public abstract void send();

    protected OnlineServiceRequest(Context context, String url, Method method, Listener listener) {
        // The short form sends no headers, params or body.
        this(context, url, method, null, null, null, listener);
    }

    protected OnlineServiceRequest(Context context, String url, Method method, Map<String, String> headers, Map<String, String> params, String entity, final Listener listener) {
        this.mContext = context;
        this.mUrl = url;
        this.mMethod = method;
        this.mHeaders = headers;
        this.mParams = params;
        this.mEntity = entity;
        // The caller's listener may be null: both callbacks check it and then only log or do
        // nothing.
        this.mListener = new EmbeddedBaseFragment.RequestListener() {
            public void onSuccess(String response) {
                if (listener != null) {
                    // A null body is reported as a timeout, onFailure(408), instead of
                    // onSuccess(null).
                    if (response == null) {
                        listener.onFailure(HttpStatus.REQUEST_TIMEOUT.value());
                    } else {
                        listener.onSuccess(response);
                    }
                }
            }

            public void onFailed(int code) {
                Log.e(OnlineServiceRequest.TAG, "Request failed: " + OnlineServiceRequest.this.mUrl + " on " + this);
                if (listener != null) {
                    listener.onFailure(code);
                }
            }
        };
    }
}
