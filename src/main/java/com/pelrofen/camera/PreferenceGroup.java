/*
 * Holds the settings in the order they were added. Lookups go by key, and each ListPreference
 * reads and writes its current value in the SharedPreferences passed to it, falling back to its
 * default. The labels shown for a value come from the parallel entries array, which matches
 * entryValues index by index.
 */
package com.pelrofen.camera;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera settings the indicator controls offer, as read from res/xml/camera_preferences.xml by
 * CameraSettings.
 */
public class PreferenceGroup {

    private final List<ListPreference> items = new ArrayList<ListPreference>();

    void add(ListPreference pref) {
        items.add(pref);
    }

    void remove(ListPreference pref) {
        items.remove(pref);
    }

    public List<ListPreference> getItems() {
        return items;
    }

    /**
     * This is a linear search that returns the first setting with the key, or null when none has
     * it; each stored key must be non-null.
     */
    public ListPreference findPreference(String key) {
        for (ListPreference pref : items) {
            if (pref.key.equals(key)) {
                return pref;
            }
        }
        return null;
    }

    /** One setting: its key, title, default and the values it may take with their labels. */
    public static class ListPreference {
        public final String key;
        public final String title;
        final String defaultValue;
        CharSequence[] entries;
        CharSequence[] entryValues;

        ListPreference(String key, String title, String defaultValue,
                CharSequence[] entries, CharSequence[] entryValues) {
            this.key = key;
            this.title = title;
            this.defaultValue = defaultValue;
            this.entries = entries;
            this.entryValues = entryValues;
        }

        public String getValue(SharedPreferences prefs) {
            String value = prefs.getString(key, defaultValue);
            // A missing value with no default falls back to the first allowed value, or stays null
            // if the list is empty.
            return value != null || entryValues.length == 0 ? value : entryValues[0].toString();
        }

        public int findIndexOfValue(String value) {
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].toString().equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        /** The label of the stored value. */
        public CharSequence getEntry(SharedPreferences prefs) {
            int i = findIndexOfValue(getValue(prefs));
            // A stored value that is not among the allowed values shows as an empty label.
            return i < 0 ? "" : entries[i];
        }

        /** Stores the value after the stored one, wrapping to the first. */
        public void next(SharedPreferences prefs) {
            if (entryValues.length == 0) {
                return;
            }
            // With three values and the last one stored, (2 + 1) % 3 gives 0. An unknown stored
            // value gives -1 + 1, so the first value.
            int i = (findIndexOfValue(getValue(prefs)) + 1) % entryValues.length;
            // commit writes synchronously, so the next getValue sees the new value.
            prefs.edit().putString(key, entryValues[i].toString()).commit();
        }
    }
}
