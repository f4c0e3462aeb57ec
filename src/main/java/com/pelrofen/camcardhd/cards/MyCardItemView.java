/*
 * Panel for one of the user's own cards. It reads the card's company, job title and name rows and
 * shows or hides the matching text views. It also handles the default-sign button by making this
 * card the default both in storage and in the owning MyCardPagerAdapter.
 */
package com.pelrofen.camcardhd.cards;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.MyCardPanel;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;

class MyCardItemView extends MyCardPanel{

    final MyCardPagerAdapter owner;
    private TextView jobTitleView;
    private TextView companyView;

    public MyCardItemView(MyCardPagerAdapter adapter, Object contextObj,
            View rootViw, long id) {
        super(contextObj, rootViw, id);
        owner = adapter;
        signImage.setOnClickListener(this);

        jobTitleView = (TextView)rootView.findViewById(R.id.detail_jobtitle);
        companyView = (TextView)rootView.findViewById(R.id.detail_company);
    }

    /**
     * A tap on the default sign stores this card as the default and updates both this panel's
     * defaultId and the adapter's selectedId, so pages built later see it. It then calls isDbFull.
     * Every click, this one included, then goes on to MyCardPanel's handler.
     */
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.image_default_sign:
            CardDataHelper.setDefaultMyCard(ownerActivity, contactId);
            defaultId = contactId;
            owner.selectedId = contactId;
            isDbFull();
            break;
        }
        super.onClick(v);
    }

    public void showNote(){
        Uri uri = ContentUris.withAppendedId(
                ContactsDataContract.personUri, contactId);

        // The query uses MyCardPagerAdapter.PROJECTION, so index 0 is data6, 1 is data4, 2 is
        // data1, 3 is content_mimetype and 4 is is_primary.
        Cursor cursor = ownerActivity.getContentResolver().query(uri,
                MyCardPagerAdapter.PROJECTION, "content_mimetype IN(4,1)", null, null);
        String jobTitle = null;
        String company = null;
        if(cursor != null){
            boolean primaryFound = false;
            while(cursor.moveToNext()){
                final int mType = cursor.getInt(3);
                // 4: 公司，1: 姓名
                if(4 == mType){
                    // For company rows, the first row is taken unless a primary row turns up. Once
                    // a row with non-zero is_primary is taken, later rows are skipped. Example:
                    // rows A (not primary), B (primary), C give B, while rows A and C with no
                    // primary give A.
                    if(!primaryFound){
                        primaryFound = (cursor.getInt(4) != 0);
                        if(primaryFound || (company == null && jobTitle == null)){
                            company = cursor.getString(0);
                            jobTitle = cursor.getString(1);
                        }
                    }
                } else if (1 == mType){
                    setDisplayName(cursor.getString(2));
                }
            }
            cursor.close();
        }
        if(TextUtils.isEmpty(company)){
            companyView.setVisibility(View.GONE);
        } else {
            companyView.setVisibility(View.VISIBLE);
            companyView.setText(company);
        }
        if(TextUtils.isEmpty(jobTitle)){
            jobTitleView.setVisibility(View.GONE);
        } else {
            jobTitleView.setVisibility(View.VISIBLE);
            jobTitleView.setText(jobTitle);
        }

        updateHeader();
    }
}
