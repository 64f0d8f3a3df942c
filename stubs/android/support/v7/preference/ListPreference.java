// Stand-in for the support library's ListPreference: a choice among entries, stored under its key
// as the chosen entry value. A tap opens a platform
// single-choice dialog.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListPreference extends Preference {
    CharSequence[] entries, entryValues;
    String value;

    public ListPreference(Context context) {
        super(context);
    }

    public void setValue(String value) {
        this.value = value;
        // Persists on every call and never refreshes the row; the support library persists only a
        // changed or first value and then calls notifyChanged.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    int findIndexOfValue(String value) {
        if (value != null && entryValues != null)
            for (int i = 0; i < entryValues.length; i++)
                if (value.contentEquals(entryValues[i]))
                    return i;
        return -1;
    }

    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index >= 0 && entries != null ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setValue(entryValues[which].toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
