/*
 * Copies the token and expiry headers into the shared session. A missing expiry header gives 0,
 * which isTokenValid treats as already expired.
 */
package com.pelrofen.cloud;

final class TokenStoreHandler extends ResponseHandler
{
    public void handleResponse(HttpConnection connection, int code)
    {
        String accessToken = connection.getHeader("X-IS-Token");
        int expires = connection.getIntHeader("X-IS-Token-Expires", 0);

        EurekaClient.session.setToken(accessToken, expires);
    }
}
