package com.pelrofen.camcardhd.cards;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.R;
import com.pelrofen.log.ActionLogger;

/**
 * Each choice is logged, then passed to startRequest with its own request code: 100 for the
 * camera, 103 for the gallery.
 */
class AddPhotoMenuListener implements PopupMenu.OnMenuItemClickListener {
    final DetailViewEntity cardDetail;

    AddPhotoMenuListener(DetailViewEntity cardDetail) {
        this.cardDetail = cardDetail;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_from_camera:
                ActionLogger.logAction(2036);
                cardDetail.startRequest(100);
                break;
            case R.id.add_from_gallary:
                ActionLogger.logAction(2037);
                cardDetail.startRequest(103);
                break;
        }
        return true;
    }
}
