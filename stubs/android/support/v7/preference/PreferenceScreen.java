// Stand-in for the support library's PreferenceScreen: the list of preferences shown by
// PreferenceFragmentCompat; c(key) finds one, l() detaches them from the list.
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

    public Preference c(String key) {
        for (Preference preference : preferences)
            if (key != null && key.equals(preference.key))
                return preference;
        return null;
    }

    public void l() {
        adapter = null;
    }

    void notifyChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
