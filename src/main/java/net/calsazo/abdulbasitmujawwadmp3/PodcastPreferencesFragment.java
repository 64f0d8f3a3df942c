package net.calsazo.abdulbasitmujawwadmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must follow super.onCreate, or the check below throws.
        if (this.a == null)
        {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen prefScreen =
                this.a.a(d_3, b());

        // Install the inflated screen and schedule binding of its preferences.
        PreferenceManager manager = this.a;
        boolean changed;
        // Only a different screen counts as a change. Repeating the same screen sets nothing and
        // sends no message.
        if (prefScreen != manager.c) {
            if (manager.c != null)
                manager.c.l();
            manager.c = prefScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && prefScreen != null) {
            b = true;
            if (c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }
        // onResume uses this without a null check, so the inflated screen must hold a
        // DEFAULT_PLAY_MODE preference.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a(playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only list preferences are refreshed. Other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            listPref.a(listPref.f());
        }
    }
}
