/*
 * Handles a tap on a detail row: the view's tag selects the action, tags 5, 3 and 7 are also
 * logged, and the row's text goes with the action to DetailViewEntity.handleContactAction.
 */
package com.pelrofen.camcardhd.cards;

import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.log.ActionLogger;

class DetailItemClickListener implements View.OnClickListener {
    final DetailViewEntity cardDetail;

    DetailItemClickListener(DetailViewEntity cardDetail) {
        this.cardDetail = cardDetail;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer; a missing tag makes the unboxing fail.
        int what = (Integer) v.getTag();
        switch (what) {
            case 5:
                ActionLogger.logAction(2033);
                break;
            case 3:
                ActionLogger.logAction(2034);
                break;
            case 7:
                ActionLogger.logAction(2035);
                break;
        }
        TextView contentView = (TextView) v.findViewById(R.id.card_detail_item_text_content);
        String link = contentView.getText().toString();
        DetailViewEntity.handleContactAction(cardDetail.ownerActivity, what, link);
    }
}
