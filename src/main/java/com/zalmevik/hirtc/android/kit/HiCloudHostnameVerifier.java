/*
 * Accepts a TLS hostname only if the platform's default HttpsURLConnection verifier, captured at
 * class load, accepts it, and rejects a null hostname or session outright.
 */
package com.zalmevik.hirtc.android.kit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HiCloudHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean result = false;
        if (hostname != null && session != null) {
            result = PLATFORM_VERIFIER.verify(hostname, session);
        }
        return result;
    }
}
