package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelrofen.camera.CameraHost;
import com.pelrofen.camera.CameraPreferences;
import com.pelrofen.camera.CameraSettings;
import com.pelrofen.camera.PreferenceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera setting indicators: one button per setting shows its value; a click moves it to the
 * next value, a long click asks to restore the defaults. A setting fixed by the scene mode shows
 * the camera's value and cannot be changed.
 */
public class IndicatorControlContainer extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener {

    private CameraPreferences prefs;
    private CameraHost listener;
    private final List<PreferenceGroup.ListPreference> shown =
            new ArrayList<PreferenceGroup.ListPreference>();
    private final Map<String, String> overrides = new HashMap<String, String>();

    public IndicatorControlContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOrientation(VERTICAL);
    }

    /** Shows the settings of the three key lists that the group holds, in that order. */
    public void initialize(Context context, PreferenceGroup group, boolean showAll,
            String[] firstKeys, String[] secondKeys, String[] rightKeys) {
        prefs = new CameraPreferences(context);
        prefs.setLocalId(context, CameraSettings.readPreferredCameraId(prefs.getGlobal()));
        removeAllViews();
        shown.clear();
        addIndicators(context, group, firstKeys);
        addIndicators(context, group, secondKeys);
        addIndicators(context, group, rightKeys);
        reloadPreferences();
    }

    private void addIndicators(Context context, PreferenceGroup group, String[] keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            PreferenceGroup.ListPreference pref = group.findPreference(key);
            if (pref != null && !shown.contains(pref)) {
                Button button = new Button(context);
                button.setTag(pref);
                button.setOnClickListener(this);
                button.setOnLongClickListener(this);
                addView(button);
                shown.add(pref);
            }
        }
    }

    public void setListener(CameraHost listener) {
        this.listener = listener;
    }

    /** Key/value pairs; a null value gives the setting back to the user. */
    public void overrideSettings(String... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) {
                overrides.remove(keyValues[i]);
            } else {
                overrides.put(keyValues[i], keyValues[i + 1]);
            }
        }
        reloadPreferences();
    }

    /** Shows the stored values again. */
    public void reloadPreferences() {
        if (prefs == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            PreferenceGroup.ListPreference pref = (PreferenceGroup.ListPreference) button.getTag();
            String fixed = overrides.get(pref.key);
            button.setText(pref.title + ": " + (fixed != null ? fixed : pref.getEntry(prefs)));
            button.setEnabled(isEnabled() && fixed == null);
        }
    }

    /** There is no popup to close: the indicators change their values in place. */
    public boolean dismissSettingPopup() {
        return false;
    }

    @Override
    public void setOrientation(int degrees) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotation(-degrees);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        reloadPreferences();
    }

    @Override
    public void onClick(View v) {
        ((PreferenceGroup.ListPreference) v.getTag()).next(prefs);
        reloadPreferences();
        if (listener != null) {
            listener.onSettingsChanged();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onSettingsReset();
        }
        return true;
    }
}
