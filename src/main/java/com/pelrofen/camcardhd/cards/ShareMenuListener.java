/*
 * Handles the share popup. The QR item opens the QR share dialog for the contact. The info item
 * shares the contact's detail text, together with whichever of its two card images exist on disk,
 * through a system chooser. Returning true marks every click as handled, including items that
 * match neither case.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.R;
import com.pelrofen.log.ActionLogger;

import java.io.File;
import java.util.ArrayList;

class ShareMenuListener implements PopupMenu.OnMenuItemClickListener {
    final DetailViewEntity cardDetail;

    ShareMenuListener(DetailViewEntity cardDetail) {
        this.cardDetail = cardDetail;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Uri firstUri = null;
        Uri secondUri = null;

        switch (item.getItemId()) {
            case R.id.popup_share_card_qr:
                // Unlike the info item, this path logs nothing.
                DetailViewEntity.showQrShareDialog(cardDetail.ownerActivity, true, cardDetail.contactId);
                break;
            case R.id.popup_share_card_info:
                ActionLogger.logAction(2027);
                // count is how many of imagePaths[0] and imagePaths[1] name existing files;
                // imagePaths needs at least two entries.
                int count = 0;
                if (!TextUtils.isEmpty(cardDetail.imagePaths[0])) {
                    File file1 = new File(cardDetail.imagePaths[0]);
                    if (file1.exists()) {
                        firstUri = Uri.fromFile(file1);
                        count++;
                    }
                }
                if (!TextUtils.isEmpty(cardDetail.imagePaths[1])) {
                    File file2 = new File(cardDetail.imagePaths[1]);
                    if (file2.exists()) {
                        secondUri = Uri.fromFile(file2);
                        count++;
                    }
                }
                // When no image exists, nothing is shared, even if detail text is present.
                if (count > 0) {
                    // One file goes as a single EXTRA_STREAM Uri with ACTION_SEND; two go as a Uri
                    // list with ACTION_SEND_MULTIPLE.
                    String action = count == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
                    Intent intent = new Intent(action);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, cardDetail.ownerActivity.getString(R.string.share));
                    intent.putExtra(Intent.EXTRA_TEXT, cardDetail.detailText == null ? "" : cardDetail.detailText.toString());

                    switch (count) {
                        case 1:
                            // With one file, whichever Uri was set is used, for example secondUri
                            // when only imagePaths[1] exists.
                            Object object = firstUri == null ? secondUri : firstUri;
                            intent.putExtra(Intent.EXTRA_STREAM, (Uri) object);
                            break;
                        case 2:
                            ArrayList<Uri> uris = new ArrayList<Uri>(2);
                            uris.add(firstUri);
                            uris.add(secondUri);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            break;
                    }
                    cardDetail.ownerActivity.startActivity(Intent.createChooser(intent, cardDetail.ownerActivity.getResources().getString(R.string.share)));
                }
                break;
        }
        return true;
    }
}
