package com.mivorio.dev94720.app323790;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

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
    public final void a() {
        // Make sure we're supposed to be initializing the preferences.
        if (a_4 == null) {
            // Calling this before super.onCreate fails at once with an unchecked exception.
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // Load from XML
        final PreferenceScreen pref = a_4.a(d_3, b());

        // Replace any existing preference hierarchy with the new preference hierarchy.
        boolean result = false;
        // The hierarchy is swapped only when the inflated screen differs from the one already
        // held, so inflating the same screen again changes nothing.
        if (pref != a_4.c) {
            if (a_4.c != null) {
                a_4.c.l();
            }
            a_4.c = pref;
            result = true;
        }

        if (result && pref != null) {
            b = true;
            // The hasMessages test keeps at most one message 1 in the queue.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode. The preference
        // must exist and be a ListPreference, or onResume fails.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().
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

        Preference pref = a(key);
        // Only list preferences are updated. A key not on this screen gives null, which fails the
        // instanceof test and is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }

    }
}
