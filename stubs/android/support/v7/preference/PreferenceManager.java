// Stand-in for the support library's PreferenceManager: the platform's default shared
// preferences, and the inflation of a preferences XML into a PreferenceScreen; preferenceScreen is
// the screen the fragment shows.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;

public class PreferenceManager {
    private static final int[] ATTRS = {android.R.attr.key, android.R.attr.title, android.R.attr.summary,
            android.R.attr.entries, android.R.attr.entryValues, android.R.attr.defaultValue};

    static {
        Arrays.sort(ATTRS);
    }

    public PreferenceScreen preferenceScreen;

    public PreferenceManager(Context context) {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                Preference preference;
                // Unlike the support library, which builds a nested tree with one class per tag,
                // this stub maps every PreferenceScreen tag to the single root and adds every
                // other tag straight to it as a plain Preference or ListPreference, reading only
                // key, title, summary and the list attributes.
                if (name.endsWith("PreferenceScreen")) {
                    if (root == null)
                        root = new PreferenceScreen(context);
                    preference = root;
                } else if (name.endsWith("ListPreference")) {
                    preference = new ListPreference(context);
                } else {
                    preference = new Preference(context);
                }
                TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
                preference.key = a.getString(Arrays.binarySearch(ATTRS, android.R.attr.key));
                preference.title = a.getText(Arrays.binarySearch(ATTRS, android.R.attr.title));
                preference.summary = a.getText(Arrays.binarySearch(ATTRS, android.R.attr.summary));
                if (preference instanceof ListPreference) {
                    ListPreference list = (ListPreference) preference;
                    list.entries = a.getTextArray(Arrays.binarySearch(ATTRS, android.R.attr.entries));
                    list.entryValues = a.getTextArray(Arrays.binarySearch(ATTRS, android.R.attr.entryValues));
                    String defaultValue = a.getString(Arrays.binarySearch(ATTRS, android.R.attr.defaultValue));
                    list.value = getDefaultSharedPreferences(context).getString(list.key, defaultValue);
                }
                a.recycle();
                if (preference != root)
                    root.add(preference);
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot inflate the preferences XML", e);
        } finally {
            parser.close();
        }
        return root;
    }
}
