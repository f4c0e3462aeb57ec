/*
 * Button handler for a group chooser. When ids is empty, it only passes true to setDialogShowing.
 * Otherwise it logs action 2015, starts an AddMembersToGroupTask with selectedIds as the contact
 * ids and ids as the group ids, then passes false to setDialogShowing.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.fragment.AddMembersToGroupTask;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;

import java.util.ArrayList;

class ExportDialogListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final ArrayList ids;
    final ArrayList selectedIds;

    ExportDialogListener(MainActivity activity1, ArrayList arraylist, ArrayList arraylist1) {
        activity = activity1;
        ids = arraylist;
        selectedIds = arraylist1;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (ids.isEmpty()) {
            CardUtils.setDialogShowing(dialog, true);
        } else {
            ActionLogger.logAction(2015);
            // The browse controller goes to the task only while its display mode is 12; in any
            // other mode the task gets null.
            ContactListController controller = activity.browseState.getDisplayMode() == 12 ? activity.browseState : null;
            AddMembersToGroupTask task = new AddMembersToGroupTask(activity, controller);
            task.setContactIds(selectedIds);
            task.setGroupIds(ids);
            task.execute();
            CardUtils.setDialogShowing(dialog, false);
        }
    }
}
