/*
 * Shares a plain-text recommendation, with the store URL on its own line, through a chooser
 * started for result with request code 3. If no activity can handle the chooser, it opens bcr_url
 * in a viewer instead.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.pelrofen.camcardhd.R;

class ShareClickListener implements Preference.OnPreferenceClickListener {
    final SettingAboutFragment fragment;
    ShareClickListener(SettingAboutFragment fragment) {
        this.fragment = fragment;
    }
    

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String shareUrl = fragment.getString(R.string.android_market_url);
        // ACTION_SEND with type text/plain lets any app that shares text appear in the chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                fragment.getString(R.string.c_glbal_title_recomment_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, fragment.getString(
                R.string.button_recommend_str, "\n" + shareUrl));
        shareIntent.setType("text/plain");
        try {
            fragment.startActivityForResult(
                    Intent.createChooser(shareIntent,
                            fragment.getString(R.string.button_recommend)),
                    3);
        } catch (ActivityNotFoundException ex) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(fragment.getString(R.string.bcr_url)));
            fragment.startActivity(i);
        }
        return true;
    }
    
}
