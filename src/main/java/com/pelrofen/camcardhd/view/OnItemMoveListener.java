package com.pelrofen.camcardhd.view;

/**
 * Told by TouchInterceptor when a dragged row is dropped at another position.
 */
public interface OnItemMoveListener {
    void onItemMove(int from, int to);
}
