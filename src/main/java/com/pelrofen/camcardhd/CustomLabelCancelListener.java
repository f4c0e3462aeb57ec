/*
 * Returns a contact entry's label spinner to its stored label when the custom-label dialog is
 * cancelled.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class CustomLabelCancelListener implements DialogInterface.OnClickListener {

    CustomLabelCancelListener(final SpinnerItemListener parent) {
        this.parent = parent;
    }

    final SpinnerItemListener parent;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Positive types map to their labelTypes index, plus one when a custom label leads the
        // list (index 2 gives position 3); no match changes nothing; other types select position
        // 0.
        if (parent.item.labelType > 0) {
            for (int i = 0; i < parent.labelTypes.length; i++) {
                if (parent.item.labelType == parent.labelTypes[i]) {
                    // first item is CUSTOM
                    if (parent.labels.size() > parent.labelTypes.length)
                        parent.item.labelSpinner.setSelection(i + 1);
                    else
                        parent.item.labelSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            parent.item.labelSpinner.setSelection(0);
        }
    }

}
