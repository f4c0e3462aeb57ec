/*
 * Holds one postal address of a contact being edited, shows its six parts in an edit layout and
 * turns the edited values into one provider operation on the contacts data table. inflateView
 * builds the view once, fills it from the fields and wires focus listeners that report a rectangle
 * index to the entry listener. updateDataFromView copies the text back, and buildOperation calls
 * it before choosing insert, update, delete or nothing from the inherited state. boxRects holds up
 * to two image rectangles, which are written to data10 only on insert.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.vcard.TextUtils;

public class AddressEntry extends ContactEntry {
    public String street;
    public String extendStreet;
    public String postcode;
    public String city;
    public String province;
    public String country;

    /**
     * Filled through setBoxRect; the focus listeners report slot 0 for most fields and slot 1 for
     * the postcode. buildOperation reads indices 0, 1, 4 and 5 of each inner array, so each one
     * set must hold at least six ints.
     */
    int[][] boxRects;

    /**
     * Rectangles given to the constructor, kept only when the array has at least two entries; only
     * inflateView reads them, to pick the postcode focus index.
     */
    public int[][] initialBoxRects;

    public int[][] getBoxRects() {
        return boxRects;
    }

    /**
     * Set the corresponding boxRect.
     *
     * @param boxRect the position of the %i :0= street, 1=postcode
     */
    public void setBoxRect(int[] boxRect, int i) {
        // The two slots are created on first use; an index of 2 or more is ignored, while a
        // negative index throws.
        if (boxRects == null) {
            boxRects = new int[2][];
        }
        if (i < 2) {
            boxRects[i] = boxRect;
        }
    }
    public AddressEntry(int labelType, String label, String street, String extendStreet, String city,
                 String province, String country, String postcode, int[][] boxRects) {
        super(3, labelType, label, null);
        this.street = street;
        this.extendStreet = extendStreet;
        this.postcode = postcode;
        this.city = city;
        this.province = province;
        this.country = country;
        // Dropping arrays shorter than two keeps the initialBoxRects[1] read in inflateView in
        // bounds.
        if (boxRects != null && boxRects.length > 1) {
            this.initialBoxRects = boxRects;
        }
    }

    public AddressEntry(int labelType, String label, String street, String extendStreet, String city,
                 String province, String country, String postcode) {
        this(labelType, label, street, extendStreet, city, province, country, postcode, null);
    }
    @Override
    public View inflateView(Context context, ViewGroup container, EntryListener listener) {
        this.container = container;
        this.listener = listener;
        boolean canShowDetail = false;
        // The view is built only once; later calls return the cached view without refilling the
        // texts or adding it to the container again.
        if (entryView == null) {
            entryView = View.inflate(context, R.layout.edit_entry_address, /** root **/null);
            TextView textView = (TextView) entryView.findViewById(R.id.box_street);
            textView.setText(street);
            textView = (TextView) entryView.findViewById(R.id.box_extend_street);
            textView.setText(extendStreet);
            textView = (TextView) entryView.findViewById(R.id.box_postcode);
            textView.setText(postcode);
            textView = (TextView) entryView.findViewById(R.id.box_city);
            textView.setText(city);
            textView = (TextView) entryView.findViewById(R.id.box_province);
            textView.setText(province);
            textView = (TextView) entryView.findViewById(R.id.box_country);
            textView.setText(country);

            labelSpinner = (Spinner) entryView.findViewById(R.id.edit_contact_label);

            // When a postcode rectangle exists, from the constructor or from setBoxRect, focusing
            // the postcode reports rectangle 1; otherwise it reports rectangle 0 like the other
            // fields.
            if ((initialBoxRects != null && initialBoxRects[1] != null)
                    || (boxRects != null && boxRects[1] != null)) {
                canShowDetail = false;
            } else {
                canShowDetail = true;
            }
            setFocusListener(R.id.box_province, 0);
            setFocusListener(R.id.box_country, 0);
            setFocusListener(R.id.box_city, 0);

            setFocusListener(R.id.box_street, 0);
            setFocusListener(R.id.box_extend_street, 0);
            setFocusListener(R.id.box_postcode, canShowDetail ? 0 : 1);

            registerEntry();
            setDeleteListener();

            addTextWatcher(R.id.box_province);
            addTextWatcher(R.id.box_country);
            addTextWatcher(R.id.box_city);
            addTextWatcher(R.id.box_extend_street);
            addTextWatcher(R.id.box_street);
            addTextWatcher(R.id.box_postcode);
            container.addView(entryView);
        }
        return entryView;
    }

    private void setFocusListener(int resid, int i) {
        View view = entryView.findViewById(resid);
        if (view != null) {
            view.setOnFocusChangeListener(new AddressFocusListener(this, i));
        }
    }

    /**
     * Order is extend street, street, city, province, postcode, country, and each separator is
     * kept even when a part is null. With only city "Paris" and country "France" set, the result
     * is two spaces, Paris, three spaces, France.
     */
    public String toAddressString() {
        StringBuilder builder = new StringBuilder();
        if (extendStreet != null) {
            builder.append(extendStreet);
        }
        builder.append(" ");
        if (street != null) {
            builder.append(street);
        }
        builder.append(" ");
        if (city != null) {
            builder.append(city);
        }
        builder.append(" ");
        if (province != null) {
            builder.append(province);
        }
        builder.append(" ");
        if (postcode != null) {
            builder.append(postcode);
        }
        builder.append(" ");
        if (country != null) {
            builder.append(country);
        }
        return builder.toString();
    }

    @Override
    public void updateDataFromView() {
        // Needs inflateView to have run, since entryView is null before that. An empty box gives
        // an empty string here, not null.
        street = ((TextView) entryView.findViewById(R.id.box_street)).getText().toString();
        extendStreet = ((TextView) entryView.findViewById(R.id.box_extend_street)).getText().toString();
        postcode = ((TextView) entryView.findViewById(R.id.box_postcode)).getText().toString();
        city = ((TextView) entryView.findViewById(R.id.box_city)).getText().toString();
        province = ((TextView) entryView.findViewById(R.id.box_province)).getText().toString();
        country = ((TextView) entryView.findViewById(R.id.box_country)).getText().toString();
    }

    @Override
    public boolean isDataEmpty() {
        // buildOperation uses this to skip an insert or to turn an update into a delete.
        return TextUtils.isEmpty(extendStreet) && TextUtils.isEmpty(street) && TextUtils.isEmpty(city)
               && TextUtils.isEmpty(province) && TextUtils.isEmpty(country) && TextUtils.isEmpty(postcode);
    }

    @Override
    public ContentProviderOperation buildOperation(long rawContactId) {
        ContentProviderOperation.Builder builder = null;
        boolean isEmpty;
        Uri uri;
        // Pulls the typed values into the fields first, so every branch below sees what the user
        // entered.
        updateDataFromView();
        isEmpty = isDataEmpty();
        // State 0 gives no operation. State 1 inserts unless the entry is empty. State 2 updates
        // the rowId row, or deletes it if every part was cleared. State 3 deletes that row.
        switch(state) {
            case 0:
                return null;
            case 1:
                if (isEmpty) {
                    return null;
                }
                builder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
                // Each rectangle becomes left, top, [4]-[0], [5]-[1], with -1,-1,-1,-1 for a
                // missing slot. For example, {10,20,0,0,110,60} gives "10,20,100,40,". Updates
                // never rewrite data10.
                if (boxRects != null) {
                    int right;
                    int bottom;
                    String position = "";
                    if (boxRects[0] == null) {
                        position += "-1,-1,-1,-1,";
                    } else {
                        right = boxRects[0][4] - boxRects[0][0];
                        bottom = boxRects[0][5] - boxRects[0][1];
                        position += (boxRects[0][0] + "," + boxRects[0][1] + "," + right + "," + bottom + ",");
                    }
                    if (boxRects[1] == null) {
                        position += "-1,-1,-1,-1";

                    } else {
                        right = boxRects[1][4] - boxRects[1][0];
                        bottom = boxRects[1][5] - boxRects[1][1];
                        position += (boxRects[1][0] + "," + boxRects[1][1] + "," + right + "," + bottom);
                    }
                    //save box coords
                    builder.withValue("data10", position);
                }
                break;
            case 2:
                uri = ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, rowId);
                if (isEmpty) {
                    return ContentProviderOperation.newDelete(uri).build();
                }
                builder = ContentProviderOperation.newUpdate(uri);
                break;
            case 3:
                uri = ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, rowId);
                return ContentProviderOperation.newDelete(uri).build();
            default:
                break;
        }
        // Insert and update share this column mapping. data1 gets the joined text from
        // toAddressString.
        builder.withValue("contact_id", rawContactId);
        builder.withValue("content_mimetype", type);
        builder.withValue("data2", labelType);
        // Only label type 0 stores the free-text label; for other types data3 is not set.
        if (labelType == 0) {
            builder.withValue("data3", label);
        }
        builder.withValue("data4", street);
        builder.withValue("data5", extendStreet);
        builder.withValue("data6", this.city);
        builder.withValue("data7", province);
        builder.withValue("data8", postcode);
        builder.withValue("data9", country);
        builder.withValue("data1", toAddressString());
        ContentProviderOperation oper = builder.build();
        return oper;
    }
}
