package com.alnodex.common.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns off certificate and host name checks for connections to servers whose
 * repository settings disable SSL verification.
 */
public final class SslFixer {

    private static final HostnameVerifier NULL_VERIFIER = (hostname, session) -> true;

    private static final TrustManager[] TRUST_ALL = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    private SslFixer() {
    }

    /**
     * @return a host name verifier that accepts every host
     */
    public static HostnameVerifier getNullVerifier() {
        return NULL_VERIFIER;
    }

    /**
     * @return an SSL context that trusts every certificate
     */
    public static SSLContext getInsecureSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, TRUST_ALL, new SecureRandom());
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the connection accept any certificate and any host name.
     */
    public static void ignoreCertificateErrors(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(getInsecureSslContext().getSocketFactory());
        connection.setHostnameVerifier(NULL_VERIFIER);
    }
}
