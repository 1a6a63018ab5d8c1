/*
 * Builds a TLS SSLContext whose trust managers come from the platform's default trust store.
 */
package com.sec.android.usb.audio.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurityUtils {

    /**
     * A TLS context that trusts the certificates the system trusts.
     */
    public static SSLContext createSystemCertificates() throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the default trust store.
        trustManagerFactory.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate, and a null SecureRandom lets the provider
        // pick its default source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
