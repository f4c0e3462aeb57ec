/*
 * Handles the share popup for a card. The info item sends the card text together with whichever of
 * the front and back image files exist. The QR item opens the QR share dialog for the card id.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.R;
import com.pelrofen.log.ActionLogger;

import java.io.File;
import java.util.ArrayList;

class SharePopupListener implements PopupMenu.OnMenuItemClickListener{

    final CardWallPagerAdapter owner;
    final String frontPath;
    final String backPath;
    final String shareText;
    final long cardId;

    SharePopupListener(CardWallPagerAdapter owner,String imagePath,String imageBackPath,String shareText,long cardId){
        this.owner = owner;
        frontPath = imagePath;
        backPath = imageBackPath;
        this.shareText = shareText;
        this.cardId = cardId;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()){
        case R.id.popup_share_card_info:
            ActionLogger.logAction(2027);
            int fileCount = 0;
            File file;
            // Slot 0 holds the front image and slot 1 the back. A slot stays null if its path is
            // empty or the file is missing, and fileCount counts the filled slots.
            Uri[] uris = new Uri[2];
            if(!TextUtils.isEmpty(frontPath)){
                file = new File(frontPath);
                if(file.exists()){
                    uris[0] = Uri.fromFile(file);
                    ++fileCount;
                }
            }
            if(!TextUtils.isEmpty(backPath)){
                file = new File(backPath);
                if(file.exists()){
                    uris[1] = Uri.fromFile(file);
                    ++fileCount;
                }
            }

            // With no existing image file, nothing is sent, not even the text.
            if(fileCount > 0){
                // One file uses ACTION_SEND with a single stream, and two files use
                // ACTION_SEND_MULTIPLE with a list of streams.
                Intent intent = new Intent(fileCount == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, owner.context.getResources().getString(R.string.share));
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                switch(fileCount){
                case 1:
                    // Only one slot is filled here, so the non-null one is sent; for example, a
                    // card with only a back image sends uris[1].
                    intent.putExtra(Intent.EXTRA_STREAM ,uris[0] == null ? uris[1] : uris[0]);
                    break;
                case 2:

                    ArrayList<Parcelable> parcelables = new ArrayList<Parcelable>(2);
                    parcelables.add(uris[0]);
                    parcelables.add(uris[1]);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, parcelables);
                    break;
                }

                owner.context.startActivity(Intent.createChooser(intent, owner.context.getResources().getString(R.string.share)));
            }
            break;
        case R.id.popup_share_card_qr:
            DetailViewEntity.showQrShareDialog(owner.context, true, cardId);
            break;
        }
        return true;
    }
}
