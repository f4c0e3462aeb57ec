/*
 * Binds each row of the my-card list. The row id chooses the default or plain sign, a query to
 * ContactsDataContract supplies a string and an int for decodeProfileImage, and a mask marks the
 * activity's selectedCardId. The activity also serves as the click listener for every sign.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.CardUtils;

class MyCardAdapter extends CursorAdapter {
    final HDMyCardActivity activity;

    MyCardAdapter(HDMyCardActivity hdmycardactivity, Context context, Cursor cursor) {
        super(context, cursor);
        activity = hdmycardactivity;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        long l = getItemId(cursor.getPosition());
        ImageView imageview = (ImageView)view.findViewById(R.id.card_sign);
        // The row id is stored as the sign's tag, so the one activity listener can read which
        // card's sign was clicked.
        imageview.setTag(Long.valueOf(l));
        imageview.setOnClickListener(activity);
        if(l == activity.cardSelector.getMyCardId())
            imageview.setBackgroundResource(R.drawable.mycard_sign_small_default);
        else
            imageview.setBackgroundResource(R.drawable.mycard_sign_small);
        // For row id 42, this builds contact_id=42 AND content_mimetype in(12).
        String s = (new StringBuilder()).append("contact_id=").append(l).append(" AND ").append("content_mimetype").append(" in(").append(12).append(")").toString();
        String s1 = null;
        int i = 0;
        Cursor dataCursor = activity.getContentResolver().query(ContactsDataContract.CONTENT_URI, new String[] {
            "_id", "data1", "data4"
        }, s, null, null);
        if(dataCursor != null)
        {
            // Only the first matching row is read. With no match, s1 stays null and i stays 0, so
            // decodeProfileImage gets null and 0.
            if(dataCursor.moveToFirst())
            {
                s1 = dataCursor.getString(1);
                i = dataCursor.getInt(2);
            }
            dataCursor.close();
        }
        // The data4 value is passed negated, so a stored 90 arrives as -90.
        Bitmap bitmap = CardUtils.decodeProfileImage(activity, s1, -i);
        ImageView cardImage = (ImageView)view.findViewById(R.id.card_img);
        // Both branches set the background and the bitmap, because recycled row views keep
        // whatever an earlier row left there.
        if(bitmap != null)
        {
            cardImage.setBackgroundDrawable(null);
            cardImage.setImageBitmap(bitmap);
        } else
        {
            cardImage.setBackgroundResource(R.drawable.card_default_frame);
            cardImage.setImageBitmap(null);
        }
        View content = view.findViewById(R.id.content);
        // The mask is also cleared explicitly for unselected rows, so a recycled view does not
        // carry an old selection.
        if(l == activity.selectedCardId)
            content.setBackgroundResource(R.drawable.mycard_mask);
        else
            content.setBackgroundDrawable(null);
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewgroup)
    {
        return View.inflate(context, R.layout.mycard_img_item, null);
    }
}
