/*
 * Shows a report dialog built from the report_log layout when the preference is clicked. The
 * layout's text field and check box go to a ReportConfirmListener on the yes button, which reads
 * them only when the user confirms. The no button just closes the dialog.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrofen.camcardhd.R;

class ReportLogClickListener implements Preference.OnPreferenceClickListener {
    final SettingHelpFragment fragment;

    ReportLogClickListener(SettingHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // The layout is inflated with a null parent because the dialog, not a view group, hosts
        // it.
        View layout = View.inflate(fragment.getActivity(),
                R.layout.report_log, null);

        final EditText contentEdit = (EditText) layout
                .findViewById(R.id.content_report);

        final CheckBox attachLogBtn = (CheckBox) layout
                .findViewById(R.id.report_attachment);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.setting_report_log);
        builder.setView(layout);
        builder.setNegativeButton(R.string.alert_dialog_no, null);
        builder.setPositiveButton(R.string.alert_dialog_yes,
                new ReportConfirmListener(this, contentEdit, attachLogBtn));
        builder.create();
        builder.show();
        return true;
    }

}
