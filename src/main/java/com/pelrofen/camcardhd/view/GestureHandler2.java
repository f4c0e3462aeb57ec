package com.pelrofen.camcardhd.view;

/** ScrollableImageViewTouch: a drag pans a zoomed image, a double tap zooms in or back. */
class GestureHandler2 extends GestureHandler {

    GestureHandler2(ScrollableImageViewTouch view) {
        super(view);
    }
}
