/*
 * Copies the X-IS-UserID response header into the caller's buffer, which queryUserId returns as
 * text.
 */
package com.pelrofen.cloud;

final class QueryUserIdHandler extends ResponseHandler {
    final StringBuffer buffer;

    QueryUserIdHandler(StringBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void handleResponse(HttpConnection con, int responseCode) {
        // A missing header appends the text "null".
        buffer.append(con.getHeader("X-IS-UserID"));
    }
}
