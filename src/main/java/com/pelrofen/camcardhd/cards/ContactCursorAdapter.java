/*
 * CursorAdapter that shows contacts either as list rows (viewType 1) or as grid cells (viewType
 * 2). It shares state with the host ContactListController: displayMode, viewType, selectedIds,
 * cardId, letterIndex and the sessionHolder bitmap cache. For each row, bindView queries the
 * contact's data rows and picks out the name, company and job, text of type 15, card thumbnail and
 * logo. It then sets the check box, highlight, recognition-state icon, search match and section
 * header. Finally it asks the shared cache to load the card image (grid) or the logo (list)
 * through one of the two callbacks.
 */
package com.pelrofen.camcardhd.cards;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.image.cache.BitmapCache;
import com.pelrofen.image.cache.ImageLoadCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ContactCursorAdapter extends CursorAdapter {

    private boolean showSections = false;

    /**
     * Maps a content_mimetype number to its localized field label. The label prefixes search
     * matches in list rows.
     */
    private Map labels;
    /**
     * Capacity handed to a new BitmapCache, used only when the host has no cache yet.
     */
    private int cacheSize = 5880000;

    /**
     * Large callback for grid card images. The small callback below handles list logos.
     */
    private ImageLoadCallback largeImageCallback;
    private ImageLoadCallback smallImageCallback;
    Context context;
    final ContactListController host;

    public ContactCursorAdapter(ContactListController host, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.largeImageCallback = new ContactThumbCallback(this);
        this.smallImageCallback = new ContactSmallThumbCallback(this);
        this.host = host;
        this.context = context;
        initLabels(context);
        initImageLoader();
    }

    private void initImageLoader() {

        // The cache lives on the host and is created only when missing, so every adapter built for
        // the same host reuses it.
        if (host.sessionHolder == null) {
            host.sessionHolder = new BitmapCache(cacheSize);
        }

    }

    private void initLabels(Context context) {
        final Resources resources = context.getResources();
        labels = new HashMap();
        labels.put(1, resources.getString(R.string.name));
        labels.put(2, resources.getString(R.string.phone));
        labels.put(3, resources.getString(R.string.address));
        labels.put(4, resources.getString(R.string.company));
        labels.put(5, resources.getString(R.string.email));
        labels.put(6, resources.getString(R.string.im));
        labels.put(7, resources.getString(R.string.website));
        labels.put(8, resources.getString(R.string.note));
        labels.put(9, resources.getString(R.string.nickname));
        labels.put(10, resources.getString(R.string.sns));

    }

    /**
     * Returns the contact's data rows of types 15, 1, 4 and 12. They are sorted by type and then
     * with primary rows first, so the first type-4 row is the primary one. The caller must close
     * the cursor.
     */
    private Cursor queryContactData(long id) {

        String[] projection = new String[] { "data1", "data4", "data6", "data5", "content_mimetype" };

        ContentResolver resolver = context.getContentResolver();
        Cursor contactCursor = resolver.query(ContactsDataContract.CONTENT_URI, projection, "contact_id=" + id
                + " AND content_mimetype IN(15,1,4,12)", null, "content_mimetype ASC, is_primary DESC");
        return contactCursor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        if (view != null) {

            // The holder comes from newView's setTag.
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            CheckedTextView checkBox = holder.checkBox;

            // Column 0 of the list cursor holds the contact id. The id drives selection,
            // highlighting and the data query.
            long id = cursor.getLong(0);

            // display mode 12: multi-selection with check boxes
            if (host.displayMode == 12) {
                checkBox.setVisibility(View.VISIBLE);
                if (host.selectedIds.contains(id)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // view type 1: list, 2: grid
            if (host.viewType == 1) {
                // In list mode, the row matching host.cardId gets the pressed background, except
                // in multi-selection mode.
                if (host.cardId == id && host.displayMode != 12) {
                    view.setBackgroundResource(R.drawable.pad_profilelist_press);
                } else {
                    view.setBackgroundResource(R.drawable.card_item_selector_bg);
                }
            }

            // Recognition states 1, 2 and 3 pick a small icon in list mode and a large one in grid
            // mode. Any other state clears the icon.
            int columnIndex = cursor.getColumnIndex("recognize_state");
            int state = cursor.getInt(columnIndex);
            ImageView stateView = holder.stateView;
            String companyText = null;
            String jobText = null;
            switch (state) {
            case 1:
                if (host.viewType == 1) {
                    stateView.setImageResource(R.drawable.ic_hint_processing_small);
                } else {
                    stateView.setImageResource(R.drawable.ic_hint_processing);
                }
                break;
            case 2:
                if (host.viewType == 1) {
                    stateView.setImageResource(R.drawable.ic_hint_regfailed_small);
                } else {
                    stateView.setImageResource(R.drawable.ic_hint_regfailed);
                }
                break;
            case 3:
                if (host.viewType == 1) {
                    stateView.setImageResource(R.drawable.ic_hint_verify_small);
                } else {
                    stateView.setImageResource(R.drawable.ic_hint_verify);
                }
                break;
            default:
                stateView.setImageBitmap(null);
            }

            // One extra query runs per bound row. It is closed once its rows are read.
            Cursor dataCursor = queryContactData(id);
            String nameText = null;
            String thumbnailPath = null;
            int orientation = 0;

            String logoPath = null;
            String otherText = null;

            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    switch (dataCursor.getInt(dataCursor.getColumnIndex("content_mimetype"))) {
                    case 12:
                        thumbnailPath = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                        logoPath = dataCursor.getString(dataCursor.getColumnIndex("data5"));
                        orientation = dataCursor.getInt(dataCursor.getColumnIndex("data4"));
                        break;
                    case 15:
                        otherText = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                        break;
                    case 1:
                        nameText = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                        break;
                    case 4:
                        // Only the first type-4 row is kept. Thanks to the query's order, that is
                        // the primary one when a primary row exists.
                        if (companyText == null && jobText == null) {
                            companyText = dataCursor.getString(dataCursor.getColumnIndex("data6"));
                            jobText = dataCursor.getString(dataCursor.getColumnIndex("data4"));
                        }
                        break;
                    }
                }

                dataCursor.close();

                // A null or empty name shows the no-name placeholder.
                if (TextUtils.isEmpty(nameText)) {
                    holder.nameView.setText(R.string.no_name_label);
                } else {
                    holder.nameView.setText(nameText);
                }

                if (holder.type == 1) {
                    SpannableStringBuilder ssb = null;
                    // Search highlighting reads the type and data1 of the matched list-cursor row,
                    // not of the data query. Types with no label, or text without the keyword,
                    // leave ssb null, so the job text is shown instead.
                    if (!TextUtils.isEmpty(host.getSearchKeyword())) {
                        int type = cursor.getInt(cursor.getColumnIndex("content_mimetype"));
                        String label = (String) labels.get(type);
                        if (label != null) {
                            String content = cursor.getString(cursor.getColumnIndex("data1"));
                            int start = content.toLowerCase().indexOf(host.getSearchKeyword().toLowerCase());

                            content = (label == null ? " " : label + ": ") + content;

                            // The span start moves past the "Label: " prefix. For example, label
                            // "Phone", text "555-1234" and keyword "1234" give 4+5+2 = 11, and the
                            // span 11–15 colors "1234".
                            if (start >= 0) {
                                start = start + ((label == null ? 1 : label.length() + 2));
                                ssb = new SpannableStringBuilder(content);
                                ssb.setSpan(new ForegroundColorSpan(Color.BLUE), start, start
                                        + host.getSearchKeyword().length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }

                    // The header is shown only on the first row of a letter group. Otherwise it is
                    // hidden, so recycled views don't keep a stale header.
                    String section = findSectionLabel(cursor.getPosition());

                    if (section != null) {
                        holder.separatorView.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.list_seperator_content)).setText(section);
                    } else {
                        holder.separatorView.setVisibility(View.GONE);
                    }

                    // List rows get text fields and the logo.
                    bindProfileFields(holder, id, otherText, logoPath, companyText, jobText, ssb, state, orientation);

                } else if (holder.type == 2) {
                    // Grid cells get only the card image.
                    loadCardImage(holder, id, thumbnailPath, orientation, state);
                }
            }

        }
    }

    private void loadCardImage(ContactViewHolder holder, long id, String thumbnailPath, int rotation, int state) {

        ImageView cardView = holder.photoView;
        ImageRequest request = new ImageRequest(this, thumbnailPath, rotation);
        // The key joins rotation, state and path, so one path at another rotation or state is
        // cached separately. For example, rotation 90, state 3 and path p give "90-3-p".
        String key = rotation + "-" + state + "-" + thumbnailPath;

        host.sessionHolder.load(key, cardView, request, largeImageCallback);
    }

    /**
     * Company text goes to companyView. jobView shows the highlighted match when there is one,
     * otherwise the job text. The logo is decoded with rotation 0, while its cache key still
     * carries orientation and state.
     */
    private void bindProfileFields(ContactViewHolder holder, long id, String content2, String subcontent2,
            String content5, String content6, SpannableStringBuilder searchText, int state, int orientation) {

        holder.companyView.setText(content5);
        if (!TextUtils.isEmpty(searchText)) {
            holder.jobView.setText(searchText);
        } else {
            holder.jobView.setText(content6);
        }

        ImageView logo = holder.photoView;
        ImageRequest request = new ImageRequest(this, subcontent2, 0);
        String key = orientation + "-" + state + "-" + subcontent2;
        host.sessionHolder.load(key, logo, request, smallImageCallback);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        ContactViewHolder holder;
        View result = null;

        // Every view gets a holder tagged onto it, and grid holders have no company, job or
        // separator views. Any viewType other than 1 or 2 makes newView return null.
        if (host.viewType == 1) {
            result = inflater.inflate(R.layout.list_profile_data_layout, null);
            ImageView photoImage = (ImageView) result.findViewById(R.id.profile_card);
            ImageView photoImageState = (ImageView) result.findViewById(R.id.profile_card_state);
            TextView nameText = (TextView) result.findViewById(R.id.profile_name);
            TextView companyText = (TextView) result.findViewById(R.id.profile_job);
            TextView positionText = (TextView) result.findViewById(R.id.profile_com);
            CheckedTextView checkBox = (CheckedTextView) result.findViewById(R.id.check_box);
            ViewStub separatorStub = (ViewStub) result.findViewById(R.id.list_seperator);

            holder = new ContactViewHolder(this, 1, photoImage, photoImageState, nameText,
                    companyText, positionText, checkBox, separatorStub);

            result.setTag(holder);

        } else if (host.viewType == 2) {

            result = inflater.inflate(R.layout.grid_profile_data_layout, null);
            ImageView photoImage = (ImageView) result.findViewById(R.id.profile_card);
            ImageView photoImageState = (ImageView) result.findViewById(R.id.profile_card_state);
            TextView nameText = (TextView) result.findViewById(R.id.profile_name);
            CheckedTextView checkBox = (CheckedTextView) result.findViewById(R.id.check_box);

            holder = new ContactViewHolder(this, 2, photoImage, photoImageState, nameText,
                    null, null, checkBox, null);
            result.setTag(holder);
        }

        return result;
    }

    /**
     * Returns the letter whose start index equals pos, walking host.letterIndex in key order. The
     * loop stops once a start index exceeds pos, which relies on the keys iterating in ascending
     * index order. For example, with {A:0, B:3}, pos 3 gives "B" and pos 2 gives null. Null is
     * also returned whenever showSections is false or the index is null or empty.
     */
    private String findSectionLabel(int pos) {

        if (!showSections || host.letterIndex == null || host.letterIndex.isEmpty()) {
            return null;
        }

        Iterator iterator = host.letterIndex.keySet().iterator();
        while (iterator.hasNext()) {
            String label = (String) iterator.next();
            int index = (Integer) host.letterIndex.get(label);
            if (pos < index) {
                break;
            } else if (pos == index) {
                return label;
            }
        }

        return null;
    }

}
