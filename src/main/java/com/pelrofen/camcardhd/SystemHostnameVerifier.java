package com.pelrofen.camcardhd;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates every check to the verifier that was the default when this class was initialized.
 */
final class SystemHostnameVerifier implements HostnameVerifier {
        // captured once so that installing this verifier as the default cannot recurse
        private static final HostnameVerifier PLATFORM_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    }
