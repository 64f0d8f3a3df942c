// Stand-in for the support library's PreferenceScreen: the list of preferences shown by
// PreferenceFragmentCompat.
package android.support.v7.preference;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class PreferenceScreen extends Preference {
    final ArrayList<Preference> preferences = new ArrayList<>();
    BaseAdapter adapter;

    public PreferenceScreen(Context context) {
        super(context);
    }

    void add(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
    }

    /**
     * Only direct children are searched, unlike the support library's PreferenceGroup, which also
     * searches nested groups.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences)
            if (key != null && key.toString().equals(preference.key))
                return preference;
        return null;
    }

    public void onDetached() {
        adapter = null;
    }

    void notifyChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
