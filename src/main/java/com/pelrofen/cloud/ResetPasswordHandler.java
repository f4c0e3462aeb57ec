/*
 * Puts the X-IS-Email-Portal header into the caller's one-element array, except when it reads
 * "N/A", which leaves the slot untouched.
 */
package com.pelrofen.cloud;

final class ResetPasswordHandler extends ResponseHandler {
    final String[] results;

    ResetPasswordHandler(String[] resultBuff) {
        this.results = resultBuff;
    }

    @Override
    void handleResponse(HttpConnection con, int code) {
        String portal = con.getHeader("X-IS-Email-Portal");
        if (!"N/A".equals(portal)) {
            results[0] = portal;
        }
    }
}
