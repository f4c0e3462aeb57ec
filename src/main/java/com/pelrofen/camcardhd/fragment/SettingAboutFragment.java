/*
 * Shows the about preferences and builds the about dialog. onCreate loads the preference XML. It
 * wires the about entry to an AboutClickListener and, when present, the recommend entry to a
 * ShareClickListener. createAboutDialog inflates the about layout and fills the message with the
 * app version string. It returns the dialog unshown, with click listeners already on its email and
 * web views.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;

public class SettingAboutFragment extends PreferenceFragment {

    public SettingAboutFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_about);
        // The about entry is used without a null check; only the recommend entry is checked.
        Preference aboutPreference = findPreference("setting_about");
        aboutPreference.setOnPreferenceClickListener(new AboutClickListener(this));
        aboutPreference = findPreference("setting_recommend");
        if (aboutPreference != null) {
            aboutPreference.setOnPreferenceClickListener(new ShareClickListener(this));
        }
    }
    
    /**
     * Creates the about dialog.
     * @param context
     * @return
     */
    public static AlertDialog createAboutDialog(Context context) {
        final View view = View.inflate(context, R.layout.about, null);
        TextView emailView = (TextView)view.findViewById(R.id.bcrEmail);
        // With the movement method cleared, a click on the email view is handled by
        // EmailClickListener.
        emailView.setMovementMethod(null);
        emailView.setOnClickListener(new EmailClickListener(emailView, context));
        AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle(R.string.title_about)
            .setIcon(R.drawable.logo)
            .setPositiveButton(android.R.string.ok, null)
            .setView(view)
            .create();
        // Unlike the other dialogs here, a touch outside cancels this one.
        builder.setCanceledOnTouchOutside(true);
        
        final TextView messageView = (TextView)view.findViewById(R.id.message);
        final String version = context.getString(R.string.app_version);
        final String summary = context.getString(R.string.bcr_app_about, version);
        messageView.setText(summary);
        // The web view's click listener is given the dialog itself.
        DismissClickListener webClickListener = new DismissClickListener(builder);
        view.findViewById(R.id.bcrWeb).setOnClickListener(webClickListener);
        return builder;
    }
}
