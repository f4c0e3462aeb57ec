/*
 * On a dialog click, opens the app store page for the lite package. If no app handles the store
 * URI, it falls back to a web download link shown through a chooser, then finishes the activity.
 */
package com.pelrofen.camcardhd;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketDownloadClickListener implements DialogInterface.OnClickListener {
   
    final MainAgencyActivity activity;

    MarketDownloadClickListener(MainAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Intent searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelrofen.BCRLite"));
        // catch exception if there is no market app to handle the Intent.
        try {
            activity.startActivity(searchIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // use website uri Intent to download
            searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/software/app_lite.apk"));
            activity.startActivity(Intent.createChooser(searchIntent, null)); 
        }
        // The activity finishes on both paths, including when the store page opened normally.
        activity.finish();
    }

}
