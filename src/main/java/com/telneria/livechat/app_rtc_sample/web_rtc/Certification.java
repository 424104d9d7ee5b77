/*
 * Builds an in-memory key store holding only the certificate from res/raw and a TLS context that
 * trusts exactly that store. It then installs that context as the process-wide default for both
 * SSLContext and HttpsURLConnection.
 */
package com.telneria.livechat.app_rtc_sample.web_rtc;

import android.content.Context;

import com.telneria.livechat.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the app's secure connections trust the room server's certificate, shipped in res/raw.
 */
public class Certification {

    public static void setCertificates(Context context) throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException, IOException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before use. Loading with null creates an empty one.
        trusted.load(null, null);
        // The resource is read as one X.509 certificate, and the stream is closed even when
        // parsing fails.
        try (InputStream in = context.getResources().openRawResource(R.raw.room_server)) {
            trusted.setCertificateEntry("room_server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers and the default random source, so the client presents no certificate of
        // its own.
        ssl.init(null, trust.getTrustManagers(), null);
        // From here on, every connection that takes the default context, not only the room
        // server's, trusts only this certificate. Calling this again installs an equivalent
        // context.
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }
}
