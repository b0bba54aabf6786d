/*
 * Builds a TLS context once from two assets and then runs GET requests through it: a PKCS12 store
 * supplies the private key and a PEM file supplies the certificate presented with it. Each doGet
 * opens a fresh connection, reads the whole body as UTF-8 text and records the status code.
 * getLastResponseCode reports that code, so it belongs to the most recent call.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.scom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS GET with a client certificate: the client presents the PEM certificate (asset) with the private
 * key of the PKCS12 key store (asset); the server is checked against the system's trusted certificates.
 */
public class HttpsWithCertificate {
    private final SSLContext mSslContext;
    /**
     * Stays -1 until a doGet gets a status code; a call that fails before that keeps the previous
     * value.
     */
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
        String alias = null;
        // Scans every alias and keeps the last key entry, so a store with several keys yields the
        // one listed last.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String name = aliases.nextElement();
            if (keyStore.isKeyEntry(name)) {
                alias = name;
            }
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

        X509Certificate cert;
        InputStream pem = context.getAssets().open(certAsset);
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
        } finally {
            pem.close();
        }
        // A new in-memory store pairs that key with the PEM certificate under the alias "client",
        // and the key manager offers this pair during the handshake.
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        identity.setKeyEntry("client", key, password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, password.toCharArray());

        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(kmf.getKeyManagers(), null, null);
    }

    public String doGet(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(mSslContext.getSocketFactory());
        connection.setRequestMethod("GET");
        try {
            mLastResponseCode = connection.getResponseCode();
            // Status codes of 400 and above are read from the error stream, so error bodies come
            // back as text rather than as an exception; a missing stream yields null.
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
