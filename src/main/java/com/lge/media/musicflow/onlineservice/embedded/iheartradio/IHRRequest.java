/*
 * Collects the parts of one iHeartRadio call in a Builder, turns them into an IHRRequest, and
 * sends it through EmbeddedBaseFragment's HTTP helpers; the outcome goes to the Listener. Every
 * named setter goes through addParameter, which sorts each name into headers or parameters.
 * build() then decides where the parameters go, based on the chosen method. The path comes only
 * from setSecureApi, so that call precedes build().
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio;

import android.content.Context;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;

import io.mikael.urlbuilder.UrlBuilder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * iHeartRadio web request. The URL is
 * https://api.iheart.com/api/&lt;version&gt;/&lt;category&gt;[/&lt;profileId&gt;[/&lt;stationId&gt;]]/&lt;method&gt;,
 * where a category "name_vN" selects API version vN (default v1). Parameters go into the query
 * string of a GET and into the form body of a POST; parameters whose names start with "X-" are
 * sent as HTTP headers.
 */
public class IHRRequest extends OnlineServiceRequest {

    private static final String SECURE_API_URL = "https://api.iheart.com/";
    private static final String API_KEY = "YOUR_IHR_API_KEY";
    private static final String DEFAULT_VERSION = "v1";
    private static final String HEADER_PREFIX = "X-";

    /**
     * Package-private, so requests are made through the Builder; the entity passed to the
     * superclass is null.
     */
    IHRRequest(Context context, String url, Method method, Map<String, String> headers,
               Map<String, String> params, Listener listener) {
        super(context, url, method, headers, params, null, listener);
    }

    @Override
    public void send() {
        // Only GET and POST are handled; any other Method value sends nothing. A GET passes no
        // params here because build() has already put them into the URL.
        switch (mMethod) {
            case GET:
                EmbeddedBaseFragment.sendHttpGetRequest(mContext, mUrl, mListener, mHeaders, null);
                break;
            case POST:
                EmbeddedBaseFragment.sendHttpPostRequest(mContext, mUrl, mListener, mHeaders, mParams, null, mEntity);
                break;
        }
    }

    public static class Builder {
        private Context mContext;
        private Method mMethod = Method.GET;
        private Listener mListener;
        private String mPath;
        private final Map<String, String> mHeaders = new HashMap<>();
        private final Map<String, String> mParams = new LinkedHashMap<>();

        public Builder(Context context, Listener listener) {
            mContext = context.getApplicationContext();
            mListener = listener;
        }

        /**
         * Splits a version suffix off the category: "profile_v2" with "login" gives
         * /api/v2/profile/login, while plain "profile" gives /api/v1/profile/login. The index > 0
         * test keeps a category that starts with "_v" whole.
         */
        public Builder setSecureApi(String category, String method) {
            String version = DEFAULT_VERSION;
            int index = category.lastIndexOf("_v");
            if (index > 0) {
                version = category.substring(index + 1);
                category = category.substring(0, index);
            }
            mPath = "/api/" + version + "/" + category + "/" + method;
            return this;
        }

        public Builder setSecureApi(String category, int profileId, String method) {
            // Folds the profile id into the method segment, so ("profile", 123, "getFavorites")
            // yields /api/v1/profile/123/getFavorites.
            return setSecureApi(category, profileId + "/" + method);
        }

        public Builder setSecureApi(String category, int profileId, String stationId, String method) {
            return setSecureApi(category, profileId + "/" + stationId + "/" + method);
        }

        public Builder setPostMethod() {
            mMethod = Method.POST;
            return this;
        }

        public Builder setApiKey() {
            return addParameter("apiKey", API_KEY);
        }

        /**
         * withHeaders: profileId plus the X-User-Id / X-Session-Id headers; otherwise profileId
         * and sessionId as plain parameters.
         */
        public Builder setAccount(IHRAccountManager account, boolean withHeaders) {
            addParameter("profileId", account.getProfileId());
            if (withHeaders) {
                // The X- prefix makes addParameter send these two as headers, while profileId
                // above stays a parameter.
                addParameter("X-User-Id", account.getProfileId());
                return addParameter("X-Session-Id", account.getSessionId());
            }
            return addParameter("sessionId", account.getSessionId());
        }

        public Builder setProfile() {
            return addParameter("includePreferences", true);
        }

        public Builder setStream(String stationId, int contentId, int playedFrom) {
            return addParameter("stationId", stationId)
                    .addParameter("contentId", contentId)
                    .addParameter("playedFrom", playedFrom);
        }

        public Builder setTalkStation(IHRAccountManager account, String talkStationId) {
            return setAccount(account, false).addParameter("talkStationId", talkStationId);
        }

        public Builder setTalkShow(IHRAccountManager account, int showId) {
            return setAccount(account, false).addParameter("showId", showId);
        }

        public Builder setSearch(String keywords) {
            return addParameter("keywords", keywords);
        }

        /**
         * A null value (e.g. no stored session id) leaves the parameter out.
         */
        public Builder addParameter(String name, Object value) {
            if (value == null) {
                return this;
            }
            // Values are turned into strings, so ints and booleans may be passed, and a repeated
            // name replaces the earlier value. Headers sit in a HashMap with no order. Parameters
            // sit in a LinkedHashMap that keeps call order, which becomes the order of the query
            // string.
            if (name.startsWith(HEADER_PREFIX)) {
                mHeaders.put(name, String.valueOf(value));
            } else {
                mParams.put(name, String.valueOf(value));
            }
            return this;
        }

        public IHRRequest build() {
            // Starts from the fixed host and uses UTF-8 when encoding the path and parameters.
            UrlBuilder urlBuilder = UrlBuilder.fromString(SECURE_API_URL).encodeAs(Charset.forName("UTF-8")).withPath(mPath);
            // A POST keeps the URL without a query and hands the parameters over separately for
            // the form body.
            if (mMethod == Method.POST) {
                return new IHRRequest(mContext, urlBuilder.toString(), mMethod, mHeaders, mParams, mListener);
            }
            // For a GET every parameter goes into the query string in insertion order (for a
            // search, apiKey then keywords), and the request carries null params.
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                urlBuilder = urlBuilder.addParameter(param.getKey(), param.getValue());
            }
            return new IHRRequest(mContext, urlBuilder.toString(), mMethod, mHeaders, null, mListener);
        }

        public void send() {
            build().send();
        }
    }
}
