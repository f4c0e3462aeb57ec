/*
 * Holds what a cache callback decodes: an image path, the stored rotation, and the adapter that
 * made the request.
 */
package com.pelrofen.camcardhd.cards;

class ImageRequest {

    final ContactCursorAdapter host;
    String path;
    int rotation;

    public ImageRequest(ContactCursorAdapter host, String path, int rotation) {
        this.host = host;
        this.path = path;
        this.rotation = rotation;
    }

};
