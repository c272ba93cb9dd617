package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * {@link android.app.Activity} for user defined preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    /** Standard toolbar. */
    protected Toolbar toolbar;

    /**
     * Gets the default {@link PlayMode} from the preference settings.
     *
     * @param context {@link Context}
     *
     * @return The default {@link PlayMode}
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultMode = PlayMode.STREAM;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // The stored value must be the exact name of a PlayMode constant, or valueOf throws
            // IllegalArgumentException. A missing key gives STREAM.
            defaultMode = PlayMode.valueOf(
                    settings.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return defaultMode;
    }

    /**
     * Handles creation of an instance of {@link PodcastPreferences}.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the content of the activity
        setContentView(R.layout.podcast_preferences_layout);

        // Set the preference fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()).commit();

        // Layout hierarchy toolbar
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // A layout without this toolbar leaves no support action bar set from here. The null check
        // below covers that case.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Performs the relevant action  when a menu item is selected.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the home button is pressed, finish the activity
        switch (item.getItemId()) {
            case android.R.id.home:
                // The activity finishes, but the item still goes to the superclass, and its result
                // is returned.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes activity operations.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets up before being made visible.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles operations when the {@link PodcastPreferences} stops.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // ActivityHelper is notified only after the framework's own stop handling has run.
        ActivityHelper.onActivityStopped(this);
    }
}
