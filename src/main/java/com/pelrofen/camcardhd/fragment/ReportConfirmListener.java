/*
 * On the report dialog's positive button, reads the typed text and the attachment check box, and
 * starts an ErrorReportTask with them for the owning listener's fragment.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

class ReportConfirmListener implements DialogInterface.OnClickListener {
    final ReportLogClickListener owner;
    final EditText contentEdit;
    final CheckBox attachmentBox;
    
    ReportConfirmListener(ReportLogClickListener owner, EditText et, CheckBox cb) {
        this.owner = owner;
        contentEdit = et;
        attachmentBox = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String log = contentEdit.getText().toString();
        ErrorReportTask task = 
                new ErrorReportTask(owner.fragment, log, 
                        attachmentBox.isChecked());
        // An empty ArrayList array only satisfies execute's varargs; the inputs reach the task
        // through its constructor.
        task.execute(new ArrayList[0]);
    }
}
