package com.pelrofen.camcardhd;

import android.content.DialogInterface;

/**
 * The export choice of the selection action mode: 0 a .vcf file, 1 an .xls file, 2 the phone's
 * contact accounts.
 */
class ExportChoiceListener implements DialogInterface.OnClickListener {
    final ContactExporter exporter;

    ExportChoiceListener(ContactExporter exporter) {
        this.exporter = exporter;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                exporter.exportVcf();
                break;
            case 1:
                exporter.exportXls();
                break;
            case 2:
                exporter.showAccountChooser();
                break;
            default:
                break;
        }
    }
}
