/*
 * Builds the settings screen from R.xml.preferences and keeps each list preference's summary
 * showing its chosen entry. It listens for preference changes only while the fragment is resumed.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Requires the preference manager to exist, so this must run after super.onCreate;
        // otherwise it fails at once.
        if (this.preferenceManager == null)
        {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen prefScreen = this.preferenceManager.inflateFromResource(styledContext,
                R.xml.preferences, getPreferenceScreen());

        // Install the inflated screen and schedule binding of its preferences.
        boolean changed;
        // A new screen replaces the old one, which is detached first. When the screen actually
        // changed, a bind message is posted only if initialisation is done and none is already
        // queued, so the preferences are bound once.
        if (prefScreen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null)
                preferenceManager.preferenceScreen.onDetached();
            preferenceManager.preferenceScreen = prefScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && prefScreen != null) {
            havePrefs = true;
            if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
                handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
        // Kept so onResume can show the current entry as the summary when the screen appears.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, stops summary updates while the
        // fragment is not in the foreground.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen give null, and other preference types fail the
        // instanceof test, so only list preferences have their summary refreshed.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            listPref.setSummary(listPref.getEntry());
        }
    }
}
