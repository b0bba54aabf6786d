/*
 * Builds and sends HTTP requests to the service's data API. The nested Builder must first get a
 * base URL from setApi or setSecureApi, which sets the path from a category and a method name and
 * adds the developer key. Later calls append query parameters such as credentials, ranges and
 * image sizes. build freezes the URL into a RhapsodyRequest, whose send chooses the transport from
 * the URL scheme and reports results to a Listener.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import io.mikael.urlbuilder.UrlBuilder;

import android.content.Context;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;

import java.nio.charset.Charset;
import java.util.List;

public class RhapsodyRequest extends OnlineServiceRequest {

    private static final String DIRECT_URL = "http://direct.rhapsody.com/";
    private static final String SECURE_DIRECT_URL = "https://secure-direct.rhapsody.com/";
    private static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

    /**
     * Category names passed as the first path segment to setApi or setSecureApi.
     */
    public static final String CAT_ACCOUNT = "account";
    public static final String CAT_LIBRARY = "library";
    public static final String CAT_METADATA = "metadata";
    public static final String CAT_SEARCH = "search";

    RhapsodyRequest(Context context, String url,
                    Method method, Listener listener) {
        super(context, url, method, listener);
    }

    @Override
    public void send() {
        // https URLs go through sendHttpCertificate whatever mMethod is. Plain http has only a GET
        // branch, so any other method sends nothing.
        if (mUrl.startsWith("https")) {
            EmbeddedBaseFragment.sendHttpCertificate(mContext, mUrl, mListener);
        } else {
            switch (mMethod) {
                case GET:
                    EmbeddedBaseFragment.sendHttpGetRequest(mContext, mUrl, mListener);
                    break;
            }
        }
    }

    public static class Builder {
        private Context mContext;
        /**
         * Defaults to GET, the only method send dispatches over plain http.
         */
        private Method mMethod = Method.GET;
        private Listener mListener;
        /**
         * Null until setApi or setSecureApi runs. Every parameter method dereferences it, so one
         * of those two must be called first.
         */
        private UrlBuilder mUrlBuilder;

        public Builder(Context context, Listener listener) {
            // Stores the application context, so neither the builder nor the request keeps a
            // reference to the calling activity.
            mContext = context.getApplicationContext();
            mListener = listener;
        }

        /**
         * Adapts a Requestable: a successful body is forwarded to onComplete, and failure statuses
         * are dropped, so the Requestable hears nothing on error.
         */
        public Builder(Context context, final Requestable listener) {
            mContext = context.getApplicationContext();
            mListener = new Listener() {
                @Override
                public void onSuccess(String html) {
                    listener.onComplete(html);
                }

                @Override
                public void onFailure(int status) {
                }
            };
        }

        /**
         * On success, shows the message for messageType and ignores the response body.
         */
        public Builder(final Context context, final RhapsodyMessage.MessageType messageType) {
            this(context, new SimpleListener() {
                @Override
                public void onSuccess(String html) {
                    RhapsodyMessage.showMessage(context, messageType);
                }
            });
        }

        /**
         * Example: category "library" with method "m" gives the path /library/data/methods/m.js
         * plus a developerKey query parameter, with UTF-8 encoding. Calling it again replaces the
         * builder, which drops any parameters added earlier.
         */
        private void setUrl(String prefix, String category, String method) {
            mUrlBuilder = UrlBuilder.fromString(prefix)
                    .encodeAs(Charset.forName("UTF-8"))
                    .withPath("/" + category + "/data/methods/" + method + ".js")
                    .addParameter("developerKey", DEVELOPER_KEY);
        }

        public Builder addParameter(final String name, final String value) {
            // UrlBuilder returns a new instance from addParameter, so the result is stored back;
            // without the assignment the parameter would be lost.
            mUrlBuilder = mUrlBuilder.addParameter(name, value);
            return this;
        }

        public Builder addParameter(final String name, final List<String> values) {
            // Repeats the same name for each value: values a and b give name=a&name=b. An empty
            // list adds nothing.
            for (String value : values) {
                mUrlBuilder = mUrlBuilder.addParameter(name, value);
            }
            return this;
        }

        public RhapsodyRequest build() {
            // Turns the URL into a string at this point, so later changes to the builder do not
            // affect this request.
            return new RhapsodyRequest(mContext, mUrlBuilder.toString(), mMethod, mListener);
        }

        public void send() {
            build().send();
        }

        public Builder setAccount(RhapsodyAccountManager account) {
            // Adds cobrandId, then logon and password through setLogin.
            mUrlBuilder = mUrlBuilder.addParameter("cobrandId", account.getCobrandId());
            return setLogin(account);
        }

        public Builder setApi(String category, String method) {
            setUrl(DIRECT_URL, category, method);
            return this;
        }

        public Builder setImageSize(int width, int height) {
            // Adds defineAction=1 together with the requested width and height.
            mUrlBuilder = mUrlBuilder.addParameter("defineAction", String.valueOf(1))
                    .addParameter("width", String.valueOf(width))
                    .addParameter("height", String.valueOf(height));
            return this;
        }

        public Builder setLogin(RhapsodyAccountManager account) {
            mUrlBuilder = mUrlBuilder.addParameter("logon", account.getLoginId())
                    .addParameter("password", account.getLoginPassword());
            return this;
        }

        public Builder setMetadata(RhapsodyAccountManager account) {
            mUrlBuilder = mUrlBuilder.addParameter("cobrandId", account.getCobrandId());
            return this;
        }

        public Builder setMetadata(RhapsodyAccountManager account, int filterRightsKey) {
            mUrlBuilder = mUrlBuilder.addParameter("cobrandId", account.getCobrandId())
                    .addParameter("filterRightsKey", String.valueOf(filterRightsKey));
            return this;
        }

        public Builder setMethod(Method method) {
            mMethod = method;
            return this;
        }

        public Builder setRange(int start, int end) {
            // Uses a start and end pair, while setSearchRange uses start and count.
            mUrlBuilder = mUrlBuilder.addParameter("start", String.valueOf(start))
                    .addParameter("end", String.valueOf(end));
            return this;
        }

        public Builder setSearchRange(int start, int count) {
            mUrlBuilder = mUrlBuilder.addParameter("start", String.valueOf(start))
                    .addParameter("count", String.valueOf(count));
            return this;
        }

        public Builder setSecureApi(String category, String method) {
            setUrl(SECURE_DIRECT_URL, category, method);
            return this;
        }
    }

}
