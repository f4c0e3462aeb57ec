/*
 * Receives an action code together with the detail view it concerns.
 */
package com.pelrofen.camcardhd.cards;

public interface DetailActionCallback {

    void onAction(DetailViewEntity cardDetail, int action);
}
