package com.mivorio.dev94720.app323790;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * {@link PreferenceFragmentCompat} that displays and allows the user to update preferences and
 * shows the selected entry of a list preference as its summary when it changes.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /** The default play mode preference. */
    private ListPreference playModePreference;

    /**
     * Loads the preferences to be used by the {@link PodcastPreferencesFragment}.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        // Load from XML
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode. The preference
        // must exist and be a ListPreference, or onResume fails.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Pauses fragment operations.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Resumes fragment operations.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // This refreshes on every resume because the listener is unregistered while paused, so
        // changes made then never reach onSharedPreferenceChanged.
        playModePreference.setSummary(playModePreference.getEntry().
                toString());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (settings != null) {
            // Registration here and removal in onPause must stay paired, or the fragment keeps
            // receiving changes after it stops being visible.
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Handles changes of preference settings.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference pref = findPreference(key);
        // Only list preferences are updated. A key not on this screen gives null, which fails the
        // instanceof test and is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }
}
