/*
 * X509 trust manager that accepts a server chain only for four key-exchange types, after checking
 * the leaf certificate's dates and then running the platform's default trust manager over the
 * whole chain. getSSLContext wraps a new instance in an SSL context and returns null on failure.
 * apply installs such a context's socket factory as the process-wide default for
 * HttpsURLConnection.
 */
package com.zenvetia.cloudstorage;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AllCertificatesAndHostsTruster implements X509TrustManager {

    @Override
    public final X509Certificate[] getAcceptedIssuers() {

        // An empty array, so no issuer list is advertised.
        X509Certificate[] x509Certificates = new X509Certificate[0];
        return x509Certificates;
    }

    /**
     * The body is empty, so every client chain passes without checks.
     */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // Null or empty input is reported as IllegalArgumentException, not CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
        }

        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
        }

        // Case-insensitive whitelist: "ecdhe_rsa" passes, while "DHE_RSA" falls to the else branch
        // and is refused.
        if (authType.equalsIgnoreCase("ECDHE_RSA") ||
                authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                authType.equalsIgnoreCase("RSA") ||
                authType.equalsIgnoreCase("ECDSA")) {

            try {
                // Only the leaf, chain[0], is checked here for being expired or not yet valid. Any
                // failure is rethrown as CertificateException without its cause.
                chain[0].checkValidity();
            }
            catch (Exception e) {
                throw new CertificateException("Certificate is not valid or trusted");
            }

            // The chain must also be trusted by the platform's trust store.
            getDefaultTrustManager().checkServerTrusted(chain, authType);
        }
        else {
            throw new CertificateException("Certificate is not trust");
        }
    }

    private static X509TrustManager getDefaultTrustManager() throws CertificateException {

        try {
            // A new factory is built on every call. The null KeyStore below makes it use the
            // platform's default trust store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager returned is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Unable to load the default trust manager", e);
        }

        throw new CertificateException("No default X509TrustManager available");
    }

    public static SSLContext getSSLContext() {

        TrustManager[] trustManager = new TrustManager[] { new AllCertificatesAndHostsTruster() };

        SSLContext sslContext = null;

        try {
            // On any failure this method logs and returns null, so callers must check the result.
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new java.security.SecureRandom());
        }
        catch (Exception e) {
            Log.e("CertHostTruster", "Unable to initialize the Trust Manager to trust all the SSL certificates and HTTPS hosts.", e);
            sslContext = null;
        }

        return sslContext;
    }

    public static void apply() {

        TrustManager[] trustManager = new TrustManager[] { new AllCertificatesAndHostsTruster() };

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new java.security.SecureRandom());
            // Replaces the default factory for every later HttpsURLConnection in the process that
            // doesn't set its own; on failure the previous default stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception e) {
            Log.e("CertHostTruster", "Unable to initialize the Trust Manager to trust all the SSL certificates and HTTPS hosts.", e);
        }
    }
}
