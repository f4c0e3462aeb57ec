/*
 * Runs a contact action of the stored kind on the string the user picked from the choice dialog,
 * using the dialog's which index into the items array.
 */
package com.pelrofen.camcardhd.cards;

import android.content.DialogInterface;

class ItemChoiceListener implements DialogInterface.OnClickListener{

    final CardWallPagerAdapter owner;
    final int kind;
    final String[] items;

    ItemChoiceListener(CardWallPagerAdapter owner,int kind,String[] items) {
        this.owner = owner;

        this.kind = kind;
        this.items = items;
    }

    public void onClick(DialogInterface dialog, int which) {
        DetailViewEntity.handleContactAction(owner.context, kind, items[which]);
    }
}
