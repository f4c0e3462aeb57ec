/*
 * Reacts to contact entries being added, removed, focused and edited in the contact editor. On add
 * it fills each entry's label spinner and attaches a SpinnerItemListener; on removal it resyncs
 * card items and bounds and hides an emptied section. Focus and edits drive syncing through the
 * textChanged flag, and address and organization edits post the activity's saveRunnable.
 */
package com.pelrofen.camcardhd;

import android.view.View;
import android.widget.ArrayAdapter;

import com.pelrofen.camcardhd.model.CardLayoutInfo;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.ContactEntry;
import com.pelrofen.camcardhd.model.EntryListener;

import java.util.ArrayList;
import java.util.Arrays;

class EditItemCallback implements EntryListener {

    EditItemCallback(final EditContactActivity activity) {
        this.activity = activity;
        this.textChanged = false;
    }

    final EditContactActivity activity;
    /**
     * Set by onEntryChanged and cleared by onEntryFocused, so focus changes sync card items only
     * after text edits.
     */
    boolean textChanged;

    @Override
    public void onEntryAdded(final ContactEntry entry) {
        // new label array for spinner
        CardLayoutInfo layoutInfo = CardUtils.getLabelArray(
                activity.getResources(), entry.type);
        String[] labelArray = layoutInfo.labels;
        int[] labelTypes = layoutInfo.ids;
        ArrayList<String> labels = new ArrayList<String>(labelArray.length + 1);
        int spinnerIndex = 0;
        // check spinner label type
        if (entry.labelType == 0
                && entry.label != null)
            labels.add(entry.label);
        // The defaults follow a stored custom label (type 0 with text); type 0 with a null label
        // adds nothing.
        labels.addAll(Arrays.asList(labelArray));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels);
        entry.labelSpinner.setAdapter(adapter);

        // Example: with labelTypes {1, 2, 3} and labelType 3, spinnerIndex is 2, becoming position
        // 3 when labels outnumber labelTypes; a type not in the array keeps index 0, and type 0
        // selects the first item.
        if (entry.labelType > 0) {
            for (int i = 0; i < labelTypes.length; i++) {
                if (entry.labelType == labelTypes[i]) {
                    spinnerIndex = i;
                    break;
                }
            }
            // first item is CUSTOM
            int offset;
            if (labels.size() > labelTypes.length)
                offset = 1;
            else
                offset = 0;
            entry.labelSpinner.setSelection(spinnerIndex + offset);
        } else
            entry.labelSpinner.setSelection(0);

        // The listener shares labels, labelTypes and labelArray with this spinner, so the
        // custom-label dialogs rebuild the same list.
        entry.labelSpinner
                .setOnItemSelectedListener(new SpinnerItemListener(this,
                        entry, labelTypes, labels, labelArray));
    }

    /**
     * removeList false keeps the entry in contactItems but still resyncs card items and bounds.
     */
    @Override
    public void onEntryRemoved(final ContactEntry entry, boolean removeList) {
        if (removeList)
            activity.contactItems.remove(entry);

        activity.syncCardItems();
        activity.refreshBounds();
        // Once the entry's container has no child views, its section is hidden by type, 2 phone
        // through 11 event; notes (8) and nicknames (9) also show their add-menu item again.
        if (entry.container.getChildCount() == 0) {
            switch (entry.type) {
            case 2:
                activity.phoneGroup.setVisibility(View.GONE);
                break;
            case 3:
                activity.addressGroup.setVisibility(View.GONE);
                break;
            case 4:
                activity.orgGroup.setVisibility(View.GONE);
                break;
            case 5:
                activity.emailGroup.setVisibility(View.GONE);
                break;
            case 6:
                activity.imGroup.setVisibility(View.GONE);
                break;
            case 7:
                activity.websiteGroup.setVisibility(View.GONE);
                break;
            case 8:
                activity.noteGroup.setVisibility(View.GONE);
                if (activity.noteAddMenuItem != null)
                    activity.noteAddMenuItem.setVisible(true);
                break;
            case 9:
                activity.nicknameGroup.setVisibility(View.GONE);
                if (activity.nicknameAddMenuItem != null)
                    activity.nicknameAddMenuItem.setVisible(true);
                break;
            case 10:
                activity.snsGroup.setVisibility(View.GONE);
                break;
            case 11:
                activity.eventGroup.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }

        // 更新按钮行
        activity.adjustAddButtonMargins();
    }

    /**
     * Pending text edits are synced when any entry takes focus; for editFrom values other than 3,
     * 4 and 5 the entry's bound also goes to the card image fragment when one exists.
     */
    @Override
    public void onEntryFocused(ContactEntry entry, int[] bound, View view) {
        CardUtils.logInfo("EditCardActivity", "edit onFocus,isTextChanged=" + textChanged);
        if (textChanged)
            activity.syncCardItems();
        textChanged = false;

        if (activity.editFrom != 5
                && activity.editFrom != 4
                && activity.editFrom != 3) {
            CardUtils.logInfo("EditCardActivity", "item bound" + bound);
            // set image bound
            if (activity.cardImageFragment != null)
                activity.cardImageFragment.setFrontPoints(bound);
        }
    }

    /**
     * Types 3 and 4 (address and organization sections) reschedule saveRunnable on each change, so
     * edits less than 200 ms apart trigger it once, after the last.
     */
    @Override
    public void onEntryChanged(final ContactEntry entry) {
        CardUtils.logInfo("EditCardActivity", "edit onTextChanged...");
        textChanged = true;
        if (3 == entry.type
                || 4 == entry.type) {
            activity.miscGroup.removeCallbacks(activity.saveRunnable);
            activity.miscGroup.postDelayed(activity.saveRunnable, 200);
        }
    }
}
