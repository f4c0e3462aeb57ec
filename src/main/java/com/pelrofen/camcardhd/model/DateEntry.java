/*
 * Date field of a contact, created with entry type 11, that shows its value on a DateButton
 * instead of a text field. Only the three-argument inflateView is overridden, so it uses the date
 * layout, requests focus, and watches the button's text for changes. Unlike the base class it
 * attaches no focus listener.
 */
package com.pelrofen.camcardhd.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.view.DateButton;

public class DateEntry extends ContactEntry {

    public DateEntry(int labelType, String label, String data) {
        super(11, labelType, label, data);
    }

    @Override
    public View inflateView(Context context, ViewGroup root,
            EntryListener listener) {
        this.container = root;
        this.listener = listener;
        if (entryView == null) {
            entryView = View.inflate(context, R.layout.edit_entry_date, null);

            labelSpinner = (Spinner) entryView.findViewById(R.id.label);

            registerEntry();

            setDeleteListener();

            entryView.requestFocus();
            // The date is set before the watcher is added, so the initial value does not count as
            // an edit.
            DateButton datebutton = (DateButton)entryView.findViewById(R.id.edit_contact_data);
            datebutton.setDate(data);
            root.addView(entryView);

            addTextWatcher(datebutton);
        }
        return entryView;
    }

}
