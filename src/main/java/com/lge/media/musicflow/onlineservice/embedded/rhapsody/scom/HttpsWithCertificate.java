package com.lge.media.musicflow.onlineservice.embedded.rhapsody.scom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS GET with a client certificate: the PKCS12 key store (asset) gives the client key, the PEM
 * certificate (asset) is the server certificate that is trusted.
 */
public class HttpsWithCertificate {
    private final SSLContext mSslContext;
    private int mLastResponseCode = -1;

    public HttpsWithCertificate(Context context, String certAsset, String p12Asset, String password)
            throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream p12 = context.getAssets().open(p12Asset);
        try {
            keyStore.load(p12, password.toCharArray());
        } finally {
            p12.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        InputStream pem = context.getAssets().open(certAsset);
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
            trustStore.setCertificateEntry("server", cert);
        } finally {
            pem.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    public String doGet(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(mSslContext.getSocketFactory());
        connection.setRequestMethod("GET");
        try {
            mLastResponseCode = connection.getResponseCode();
            InputStream in = mLastResponseCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public int getLastResponseCode() {
        return mLastResponseCode;
    }
}
