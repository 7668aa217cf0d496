/*
 * X509TrustManager whose server check logs validity-period and signature problems for each
 * certificate in the chain. It then hands the chain to the platform's default trust manager, whose
 * CertificateException is what rejects a chain. createSocketFactory wraps an instance of it in a
 * TLS SSLContext and returns that context's socket factory.
 */
package com.galtenor.kxqp.ssl;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        if (x509Certificates != null) {
            // Each per-certificate check only logs, and the loop continues through every entry.
            for (X509Certificate cert : x509Certificates) {
                try {
                    // Throws only when the current time falls outside the certificate's validity
                    // period.
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateExpiredException:" + e.getLocalizedMessage());
                } catch (CertificateNotYetValidException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateNotYetValidException:" + e.getLocalizedMessage());
                }


                try {
                    // Verifies the certificate against its own public key, which passes only for a
                    // self-signed certificate; for a CA-issued certificate the signature failure
                    // is logged.
                    cert.verify(cert.getPublicKey());
                } catch (CertificateExpiredException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateExpiredException:" + e.getLocalizedMessage());
                } catch (CertificateNotYetValidException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: CertificateNotYetValidException:" + e.getLocalizedMessage());
                } catch (CertificateException e) {
                    Log.w("X509TrustManager", "Throw checkClientTrusted: " + e.getLocalizedMessage());
                } catch (NoSuchAlgorithmException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: NoSuchAlgorithmException:" + e.getLocalizedMessage());
                } catch (InvalidKeyException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: InvalidKeyException:" + e.getLocalizedMessage());
                } catch (NoSuchProviderException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: NoSuchProviderException:" + e.getLocalizedMessage());
                } catch (SignatureException e) {
                    Log.w("X509TrustManager", "checkServerTrusted: SignatureException:" + e.getLocalizedMessage());
                } catch (Exception e) {
                }
            }
            // The checks above only log; the platform trust store decides whether the chain is trusted
            if (x509Certificates.length > 0 && s != null && !s.isEmpty()) {
                platformTrustManager().checkServerTrusted(x509Certificates, s);
            }
        }
    }

    /**
     * Built afresh on each call. A null KeyStore makes the factory use the system's default trust
     * store, and the first X509TrustManager it offers is returned.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Factory setup errors become CertificateException, so checkServerTrusted's callers
            // see an ordinary trust failure.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no issuers are advertised to the peer.
        return new X509Certificate[0];
    }

    public static SSLSocketFactory createSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] tm = new TrustManager[]{new TlsTrustManager()};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers leave key management to the provider's default, and trust decisions go
        // through this class alone.
        sslContext.init(null, tm, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
