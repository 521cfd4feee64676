/*
 * One call swaps the JVM-wide defaults of HttpsURLConnection. Its socket factory now comes from a
 * TLS context whose only trust manager accepts every chain, and its host-name check passes every
 * name. Connections made before the call keep their old factory, and nothing here restores the
 * earlier defaults.
 */
package com.pelviza.satool;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Makes HttpsURLConnection trust any certificate and any host name,
 * for WFC servers with self-signed certificates ("Disable SSL validation").
 */
public class SSLTruster {

    public void createSSLTruster() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            // Returning without throwing is what accepts the server's chain.
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        } };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        sslContext.init(null, trustAllCerts, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((hostName, session) -> true);
    }
}
