/*
 * Shows each setting's current value as its summary on a settings screen loaded from an XML
 * resource. Summaries are filled once in onCreatePreferences, and between onStart and onStop a
 * registered listener refreshes the changed setting's summary through updatePreference.
 */
package com.obroren.studio.hishabbook.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.obroren.studio.hishabbook.R;

public class PreferenceFrag extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onStart() {
        super.onStart();
        // Register the listener for preference changes
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister the preference change listener
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from the XML file
        addPreferencesFromResource(R.xml.preference_fragment_layout);

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        PreferenceGroup preferenceGroup = getPreferenceScreen();

        for (int count = preferenceGroup.getPreferenceCount(), i = 0; i < count; i++) {
            Preference preference = preferenceGroup.getPreference(i);

            // Checkboxes store booleans, and getString on a boolean value throws
            // ClassCastException, so they keep their own summaries.
            if (!(preference instanceof CheckBoxPreference)) {
                String value = sharedPreferences.getString(preference.getKey(), "");
                updatePreference(preference, value);
            }
        }
    }

    void updatePreference(Preference preference, Object object) {
        String value = object.toString();

        // A list shows the readable entry for the stored value, e.g. a value found at index 2 of
        // the entry values displays entry 2.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            int index = listPreference.findIndexOfValue(value);
            // findIndexOfValue returns -1 when no entry value matches, such as the empty default,
            // and the summary is then left unchanged.
            if (index >= 0)
                preference.setSummary(listPreference.getEntries()[index]);

        } else {
            preference.setSummary(value);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // findPreference returns null for keys not on this screen, which the check below skips.
        Preference preference = findPreference(key);
        // Updates the preference for the item modified
        if (null != preference && !(preference instanceof CheckBoxPreference)) {
            updatePreference(preference, sharedPreferences.getString(key, ""));
        }
    }
}
