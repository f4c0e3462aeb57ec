/*
 * MyCardHelper subclass that only stores the loader callbacks which create it.
 */
package com.pelrofen.camcardhd;

class MyCardLoaderHelper extends MyCardHelper {

    private final CardPagerLoaderCallbacks owner;

    MyCardLoaderHelper(CardPagerLoaderCallbacks owner) {
        this.owner = owner;
    }

}
