/*
 * Applies the text typed in the custom-label dialog to a contact entry, rebuilding its spinner
 * with that label first.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.Arrays;

class CustomLabelOkListener implements DialogInterface.OnClickListener {

    CustomLabelOkListener(final SpinnerItemListener parent,
            final EditText input) {
        this.parent = parent;
        this.input = input;
    }

    final SpinnerItemListener parent;
    final EditText input;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String value = input.getText().toString().trim();
        // After trimming, line breaks, tabs, colons and semicolons are removed, so "Home:2"
        // becomes "Home2".
        value = value.replaceAll("\n|\t|:|;", "");

        // Input that is empty after cleaning closes the dialog with no change to the entry.
        if (!TextUtils.isEmpty(value)) {
            // The labels list shared with SpinnerItemListener is refilled in place, the custom
            // label ahead of the defaults.
            parent.labels.clear();
            parent.labels.add(value);
            parent.labels.addAll(Arrays.asList(parent.defaultLabels));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    parent.outer.activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    parent.labels);

            parent.item.labelSpinner.setAdapter(adapter);
            parent.item.labelSpinner.setSelection(0);
            // Label type 0 with a label is the custom form that onEntryAdded reads back.
            parent.item.labelType = 0;
            parent.item.label = value;
            parent.item.markPending();
        }
    }

}
