/*
 * Applies the chosen position to MainActivity's browse selection. The profile fragment is marked
 * selected only when applyBrowseSelection returns true, and an empty selection does nothing.
 */
package com.pelrofen.camcardhd;

import android.view.View;
import android.widget.AdapterView;

class SearchItemSelectListener implements AdapterView.OnItemSelectedListener {
    final MainActivity activity;

    SearchItemSelectListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
        if (activity.applyBrowseSelection(i))
            activity.profileFragment.setSelected(true);
    }

    public void onNothingSelected(AdapterView adapterview) {
    }
}
