/*
 * Shows the preferences screen: an activity that hosts PodcastPreferencesFragment under a toolbar
 * with an up button. It also offers a static reader for the default playback mode stored by that
 * screen.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when
     * the key is absent. A stored value that is not a PlaybackMode name makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode result = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", result.name()));
        }
        return result;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Replacing rather than adding keeps a single fragment in the container when the activity
        // is recreated.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
            bar.setDisplayShowCustomEnabled(false);
            bar.getTitle();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button closes the activity, and the event is still passed to super.
        if (itemId == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdLoader.release runs on every stop, not only when the activity is destroyed.
        AdLoader.release(this);
    }
}
