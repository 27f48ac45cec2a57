/*
 * Checks TLS certificate chains. Client chains and the accepted issuers go straight to the
 * platform's default X509 trust manager. A server chain the platform refuses is still accepted if
 * it is exactly one certificate that is within its validity dates and verifies with its own public
 * key. The constructor looks up the default manager once, and every check asks it first.
 */
package com.ixbera.foobar2000;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * For connections that allow self-signed certificates (SecureSocket.flagAllowSelfSigned): a chain
 * the system trusts passes, and so does a single certificate that is signed by its own key and
 * currently valid. Anything else is refused.
 */
final class BlindTrustManager implements X509TrustManager {
    private final X509TrustManager mSystem;

    BlindTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null key store initialises the factory with the system's default anchors; its
            // KeyStoreException is rewrapped so the constructor keeps its declared exceptions.
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        X509TrustManager system = null;
        // If the factory returns several X509 managers, the last one found is kept.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) system = (X509TrustManager) tm;
        }
        mSystem = system;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mSystem.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            mSystem.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // An empty, null or multi-certificate chain gets the platform's own failure,
            // unchanged.
            if (chain == null || chain.length != 1) throw e;
            // An expired or not-yet-valid certificate throws its own CertificateException here,
            // instead of the platform's.
            chain[0].checkValidity();
            try {
                // If the signature does not verify with the certificate's own key, it is not
                // self-signed, so the original platform exception is rethrown.
                chain[0].verify(chain[0].getPublicKey());
            } catch (GeneralSecurityException notSelfSigned) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystem.getAcceptedIssuers();
    }
}
