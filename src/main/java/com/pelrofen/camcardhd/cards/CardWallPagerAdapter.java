/*
 * Shows cards as a wall of pages, four cards per page in two columns of two rows. For each card
 * slot, instantiateItem reads the card id and recognize state from the main cursor. It then
 * queries that card's data rows for emails, web addresses, postal addresses and the front and back
 * images, fills the thumbnail and enables the matching tool buttons. Finally it tags the views so
 * ToolToggleListener and CardActionListener can act on them. The dialogs and the share menu those
 * listeners open are built here by showChoiceDialog and showShareMenu.
 */
package com.pelrofen.camcardhd.cards;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

public class CardWallPagerAdapter extends PagerAdapter{

    Context context;
    private Cursor cursor;
    /**
     * One listener is shared by all thumbnails. It toggles the tool row under the tapped card.
     */
    private View.OnClickListener itemClickListener = new ToolToggleListener(this);
    /**
     * One listener is shared by all tool buttons. It reads the CardTag of the clicked button.
     */
    private View.OnClickListener actionClickListener = new CardActionListener(this);
    /**
     * These are the ids of every button in a tool row, and each of these buttons receives the
     * card's CardTag.
     */
    private final static int[] ACTION_IDS = new int[]{
        R.id.card_email,
        R.id.card_web,
        R.id.card_addr,
        R.id.card_edit,
        R.id.card_share
    };

    public CardWallPagerAdapter(Context ctx, Cursor cursor){
        this.cursor = cursor;
        context = ctx;
    }

    public void setCursor(Cursor cursor){
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        if(cursor == null){
            return 0;
        }

        // Rounds up: 9 cards give 9 / 4 = 2 full pages plus 1 partial page, so 3 pages, while 8
        // cards give exactly 2.
        int count = cursor.getCount();
        if(count % 4 == 0){
            return count / 4;
        } else {
            return count / 4 + 1;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return view == arg1;
    }

    /**
     * Returns the four thumbnails at indices 0-3 and the tool rows under them at indices 4-7, so
     * thumbnail i pairs with tool row i + 4. The order is column 1 row 1, column 1 row 2, column 2
     * row 1, column 2 row 2.
     */
    private View[] findCardViews(View parent){
        View[] views = new View[8];
        View container;
        container = parent.findViewById(R.id.card_wall_column1);
        View row1_1 = container.findViewById(R.id.card_wall_row1);
        View row1_2 = container.findViewById(R.id.card_wall_row2);
        container = parent.findViewById(R.id.card_wall_column2);
        View row2_1 = container.findViewById(R.id.card_wall_row1);
        View row2_2 = container.findViewById(R.id.card_wall_row2);

        // IV 视图
        views[0] = row1_1.findViewById(R.id.gallery_wall_card);
        views[1] = row1_2.findViewById(R.id.gallery_wall_card);
        views[2] = row2_1.findViewById(R.id.gallery_wall_card);
        views[3] = row2_2.findViewById(R.id.gallery_wall_card);

        // 工具列
        views[4] = row1_1.findViewById(R.id.card_edit_tool);
        views[5] = row1_2.findViewById(R.id.card_edit_tool);
        views[6] = row2_1.findViewById(R.id.card_edit_tool);
        views[7] = row2_2.findViewById(R.id.card_edit_tool);
        return views;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        View fragmentView = View.inflate(context, R.layout.card_full_page_item, null);
        Bitmap bitmap;
        ImageView imageView;
        final View[] views = findCardViews(fragmentView);
        // IV
        for(int i = 0; i < 4; i++){
            // 根据坐标移动到指定行及名片列
            if(cursor == null || !cursor.moveToPosition(position * 4 + i)){
                views[i].setVisibility(View.INVISIBLE);
                continue;
            }
            final long cardId = cursor.getLong(0);
            // getColumnIndex requires the main cursor to include a recognize_state column.
            final int cursorState = cursor.getInt(cursor.getColumnIndex("recognize_state"));

            Uri uri = ContentUris.withAppendedId(ContactsDataContract.personUri, cardId);
            // One query per card fetches its data rows of mimetypes 12, 5, 7, 3 and 13, which the
            // switch below sorts by type.
            Cursor dataCursor = context.getContentResolver().query(uri, null,
                    "content_mimetype in(12,5,7,3,13)", null, null);
            ArrayList emails = null;
            ArrayList webs = null;
            ArrayList addresses = null;
            String imagePath = null;
            String imageBackPath = null;
            // 三个工具列
            final View emailView = views[i + 4].findViewById(R.id.card_email);
            final View webView = views[i + 4].findViewById(R.id.card_web);
            final View addrView = views[i + 4].findViewById(R.id.card_addr);
            // Buttons start disabled and are re-enabled only for kinds that have data. That
            // enabled state also decides below whether a click listener is attached.
            emailView.setEnabled(false);
            webView.setEnabled(false);
            addrView.setEnabled(false);

            if(dataCursor != null){
                while(dataCursor.moveToNext()){
                    switch(dataCursor.getInt(dataCursor.getColumnIndex("content_mimetype"))){
                    case 5: // 邮箱
                        if(emails == null){
                            emails = new ArrayList();
                        }
                        emails.add(dataCursor.getString(dataCursor.getColumnIndex("data1")));
                        break;
                    case 7: // 网址
                        if(webs == null){
                            webs = new ArrayList();
                        }
                        webs.add(dataCursor.getString(dataCursor.getColumnIndex("data1")));
                        break;
                    case 3: // 地址
                        if(addresses == null){
                            addresses = new ArrayList();
                        }
                        addresses.add(dataCursor.getString(dataCursor.getColumnIndex("data1")));
                        break;
                    case 12: // 名片正面图
                        String path = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                        // The stored data4 value is negated before it is passed as the thumbnail
                        // orientation.
                        final int orientation = - dataCursor.getInt(dataCursor.getColumnIndex("data4"));
                        bitmap = CardUtils.decodeWallCardThumb(context, path, orientation);
                        imageView = (ImageView)views[i];
                        if (bitmap != null) {
                            imageView.setBackgroundResource(R.drawable.square);
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setBackgroundResource(R.drawable.card_default_frame);
                            imageView.setImageBitmap(null);
                        }
                        // If a card has several front-image rows, the last one read sets both the
                        // thumbnail and the path.
                        imagePath = path;
                        break;
                case 13: // 名片背面图
                    imageBackPath = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                    break;
                    default:
                    }
                }
                dataCursor.close();
            }
            if(emails != null){
                emailView.setEnabled(true);
            }
            if(webs != null){
                webView.setEnabled(true);
            }
            if(addresses != null){
                addrView.setEnabled(true);
            }

            final CardTag tag = new CardTag(this, cardId, cursorState, emails, webs, addresses,
                    imagePath, imageBackPath);

            // Every action view gets the tag, but only enabled ones get the listener. An email,
            // web or address button without data therefore never reaches CardActionListener with a
            // null list.
            for(int actionId : ACTION_IDS){
                View actionView = views[i + 4].findViewById(actionId);
                actionView.setTag(tag);
                if(actionView.isEnabled()){
                    actionView.setOnClickListener(actionClickListener);
                }
            }

            // The thumbnail's tag is the whole views array. ToolToggleListener searches it to find
            // which tool row belongs to the tapped thumbnail.
            views[i].setTag(views);
            views[i].setOnClickListener(itemClickListener);
        }
        parent.addView(fragmentView);
        return fragmentView;
    }

    /**
     * 显示邮箱等信息
     * 多重*/
    void showChoiceDialog(int dataType, ArrayList contents) {
        // The list is copied into a String array so that ItemChoiceListener can map the chosen
        // index back to its string. dataType is passed through unchanged as the action kind.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Light_Dialog_NoTitleBar_NoBackground);
        String[] choices = (String[]) contents . toArray ( new String [ contents . size () ] );
        builder.setItems(choices, new ItemChoiceListener(this,dataType,choices));
        builder.create().show();
    }

    /**
     * Anchors the popup on the share button. SharePopupListener receives the card id, both image
     * paths and the text built by buildVCardText.
     */
    final void showShareMenu(View actionView, final long cardId, final String imagePath, final String imageBackPath, final String shareText){
        PopupMenu popupMenu = new PopupMenu(context, actionView);
        popupMenu.getMenuInflater().inflate(R.menu.pop_share_card, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new SharePopupListener(this, imagePath, imageBackPath, shareText, cardId));
        popupMenu.show();
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object view) {
        View fragmentView = (View)view;
        // Clearing the four thumbnails drops the page's bitmap references before the view is
        // removed.
        View[] views = findCardViews(fragmentView);
        for(int i = 0;i < 4; i++){
            ((ImageView)views[i]).setImageBitmap(null);
        }
        parent.removeView(fragmentView);
    }

    @Override
    public int getItemPosition(Object object) {
        // 强行刷新
        return POSITION_NONE;
    }

}
