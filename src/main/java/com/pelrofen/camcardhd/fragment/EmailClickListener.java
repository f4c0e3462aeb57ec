/*
 * Builds a mailto: URI from the TextView's text and starts a chooser for ACTION_SENDTO, so the
 * user picks which mail app writes the message.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;

final class EmailClickListener implements View.OnClickListener {
    final TextView emailView;
    final Context context;
    
    EmailClickListener(TextView view, Context context) {
        emailView = view;
        this.context = context;
    }
    @Override
    public void onClick(View v) {
        // The text is read at click time, not at construction, so later edits to the view are
        // used.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                .parse("mailto:" + emailView.getText()));
        context.startActivity(Intent
                .createChooser(intent, context.getText(R.string.email_selector)));
    }
}
