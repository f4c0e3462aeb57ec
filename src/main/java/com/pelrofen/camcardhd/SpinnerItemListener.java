/*
 * Handles label choices on a contact entry's spinner. Picking the last item opens a dialog for a
 * custom label whose OK and Cancel listeners read this object's fields; any other item stores its
 * text and type on the entry. The labels list backs the spinner's adapter, and
 * CustomLabelOkListener refills it in place.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.pelrofen.camcardhd.model.ContactEntry;
import com.pelrofen.camcardhd.model.MaxLengthFilter;
import com.pelrofen.camcardhd.model.SpecialCharFilter;

import java.util.ArrayList;

class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    SpinnerItemListener(final EditItemCallback outer, final ContactEntry item,
            final int[] labelTypes, final ArrayList<String> labels,
            final String[] defaultLabels) {
        this.outer = outer;
        this.item = item;
        this.labelTypes = labelTypes;
        this.labels = labels;
        this.defaultLabels = defaultLabels;
        this.firstSelection = true;
    }

    final EditItemCallback outer;
    final ContactEntry item;
    final int[] labelTypes;
    final ArrayList<String> labels;
    final String[] defaultLabels;
    /**
     * The first non-custom selection skips markPending, so the initial setSelection made by
     * EditItemCallback does not count as an edit.
     */
    boolean firstSelection;

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // check whether is the last "Custom" item
        int count = item.labelSpinner.getCount();
        // The last position is taken as the custom option whatever labels come before it.
        if (position == (count - 1)) {
            EditText editText = new EditText(outer.activity);
            editText.setWidth(200);
            editText.setHeight(50);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter specialCharFilter = new SpecialCharFilter();
            // Input passes SpecialCharFilter and then MaxLengthFilter given 80.
            InputFilter maxLengthFilter = new MaxLengthFilter(80);
            InputFilter[] inputFilters = { specialCharFilter, maxLengthFilter };
            editText.setFilters(inputFilters);

            // When a custom label leads the list it is shown for editing; otherwise the field
            // starts empty.
            if (labels.size() > labelTypes.length)
                editText.setText(labels.get(0));
            AlertDialog.Builder customLabel = new AlertDialog.Builder(
                    outer.activity,
                    AlertDialog.THEME_HOLO_LIGHT).setTitle(
                    R.string.title_custom_label)
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok,
                            new CustomLabelOkListener(this, editText))
                    .setNegativeButton(android.R.string.cancel,
                            new CustomLabelCancelListener(this));
            customLabel.create();
            customLabel.show();
        } else {
            // Example with 4 items against 3 label types: position 0 is the custom label, type 0,
            // and position 2 takes labelTypes[1]; with no extra item position 2 takes
            // labelTypes[2].
            String label = (String) item.labelSpinner
                    .getItemAtPosition(position);
            item.label = label;
            // get label type
            if (count > labelTypes.length)
                item.labelType = position == 0 ? 0
                        : labelTypes[position - 1];
            else
                item.labelType = labelTypes[position];
            // exclude the case form entering edit view
            if (firstSelection)
                firstSelection = false;
            else
                item.markPending();
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
