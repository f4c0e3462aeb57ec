/*
 * Dispatches clicks from a card's tool row on the card wall. Each clicked view carries a CardTag,
 * and the view id decides the action: a choice dialog, a direct contact action, the share menu or
 * the edit screen.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Intent;
import android.view.View;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;

class CardActionListener implements View.OnClickListener{

    final CardWallPagerAdapter owner;

    CardActionListener(CardWallPagerAdapter owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // This is the CardTag that CardWallPagerAdapter attached to every action view of the card.
        final CardTag tag = (CardTag)v.getTag();
        switch(v.getId()){
        case R.id.card_addr:
            ActionLogger.logAction(2041);
            // With two or more addresses the user picks one from a dialog, and with one it is
            // acted on directly. The list is non-null here because the adapter attaches this
            // listener only to enabled buttons, and the address button is enabled only once an
            // address was added.
            if(tag.addresses.size() > 1){
                owner.showChoiceDialog(3, tag.addresses);
            } else {
                DetailViewEntity.handleContactAction(owner.context, 3, (String) tag.addresses.get(0));
            }
            break;
        case R.id.card_web:
            ActionLogger.logAction(2042);
            if(tag.webs.size() > 1){
                owner.showChoiceDialog(7, tag.webs);
            } else {
                DetailViewEntity.handleContactAction(owner.context, 7, (String) tag.webs.get(0));
            }
            break;
        case R.id.card_email:
            ActionLogger.logAction(2043);
            if(tag.emails.size() > 1){
                owner.showChoiceDialog(5, tag.emails);
            } else {
                DetailViewEntity.handleContactAction(owner.context, 5, (String) tag.emails.get(0));
            }
            break;
        case R.id.card_share:
            ActionLogger.logAction(2044);
            // The share text is built from the card id before the menu opens, so the share
            // listener receives it ready-made.
            final String shareText = CardDataHelper.buildVCardText(tag.cardId,owner.context);
            owner.showShareMenu(v, tag.cardId, tag.frontImagePath, tag.backImagePath, shareText);
            break;
        case R.id.card_edit:
            ActionLogger.logAction(2045);
            // A recognize_state of 3 is passed as the isMyCard flag to the edit-intent builder.
            boolean isMyCard = (tag.state == 3);
            Intent intent = CardUtils.createEditContactIntent(owner.context, isMyCard,
                    tag.cardId);
            owner.context.startActivity(intent);
            break;
        }
    }
}
