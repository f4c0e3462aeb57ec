/*
 * Copies the text of a long-pressed detail row to the system clipboard under the label "Content"
 * and confirms with a short toast.
 */
package com.pelrofen.camcardhd.cards;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class DetailItemLongClickListener implements View.OnLongClickListener {
    final DetailViewEntity cardDetail;

    DetailItemLongClickListener(DetailViewEntity cardDetail) {
        this.cardDetail = cardDetail;
    }

    @Override
    public boolean onLongClick(View v) {
        // The row must contain the card_detail_item_text_content view, because findViewById
        // returns null otherwise and reading its text fails.
        TextView contentView = (TextView) v.findViewById(R.id.card_detail_item_text_content);
        String link = contentView.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) cardDetail.ownerActivity.getSystemService(Context.CLIPBOARD_SERVICE);                                  //获得剪贴板管理器
        clipboard.setPrimaryClip(ClipData.newPlainText("Content", link));
        Toast.makeText(cardDetail.ownerActivity, R.string.a_global_msg_complete_copy, Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no regular click follows it.
        return true;
    }
}
