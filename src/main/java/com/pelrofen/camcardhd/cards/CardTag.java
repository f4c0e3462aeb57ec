/*
 * Bundles one card's id, recognize state, contact lists and image paths, so the card wall can
 * attach them as a view tag and click listeners can read them back.
 */
package com.pelrofen.camcardhd.cards;

import java.util.ArrayList;

class CardTag {

    final CardWallPagerAdapter owner;

    public long cardId;
    public int state;
    /**
     * Each list is null when the card has no entry of that kind.
     */
    public ArrayList emails;
    public ArrayList webs;
    public ArrayList addresses;
    public String frontImagePath;
    String backImagePath;

    public CardTag(CardWallPagerAdapter adapter, final long cardId, final int state, final ArrayList emails, final ArrayList webs
            , final ArrayList addresses, final String frontImagePath,final String backImagePath){
        owner = adapter;
        this.cardId = cardId;
        this.state = state;
        this.emails = emails;
        this.webs = webs;
        this.addresses = addresses;
        this.frontImagePath = frontImagePath;
        this.backImagePath = backImagePath;
    }

}
