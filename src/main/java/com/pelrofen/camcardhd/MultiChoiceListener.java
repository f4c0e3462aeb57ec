/*
 * Mirrors a multi-choice dialog's checkboxes into selectedIds. The which index looks up a Long in
 * ids, which is added when checked and removed when unchecked.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import java.util.ArrayList;

class MultiChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
    final MainActivity activity;
    final ArrayList ids;
    final ArrayList selectedIds;

    MultiChoiceListener(MainActivity activity1, ArrayList arraylist, ArrayList arraylist1) {
        activity = activity1;
        ids = arraylist;
        selectedIds = arraylist1;
    }

    public void onClick(DialogInterface dialoginterface, int which, boolean isChecked) {
        Long tr = (Long) ids.get(which);
        if (isChecked) {
            // The contains check keeps selectedIds free of duplicates when a row is checked twice.
            if (!selectedIds.contains(tr)) {
                selectedIds.add(tr);
            }
        } else if (selectedIds.contains(tr)) {
            // tr is a Long, so this call resolves to remove(Object) and deletes by value, not by
            // position.
            selectedIds.remove(tr);
        }
    }
}
