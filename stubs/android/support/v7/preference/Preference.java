// Stand-in for the support library's Preference: a key, title and summary shown as one row of the
// preference list.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    final Context context;
    PreferenceScreen parent;
    String key;
    CharSequence title, summary;

    public Preference(Context context) {
        this.context = context;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        // Notifies on every call; the support library notifies only when the summary differs.
        if (parent != null)
            parent.notifyChanged();
    }

    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Called when the row is tapped. */
    void onClick() {
    }
}
