// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment showing the
// preference screen in a ListView (title and summary per row; a tap opens the preference).
// The app's fragment sets the screen through the fields: havePrefs once it has a screen, initDone
// once the view is ready, and the handler's MSG_BIND_PREFERENCES binds the screen to the list.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    public PreferenceManager preferenceManager;
    public Context styledContext;
    public boolean havePrefs, initDone;
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES)
                bindPreferences();
        }
    };
    private ListView listView;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager == null ? null : preferenceManager.preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, unthemed; the support library wraps it in a ContextThemeWrapper
        // using the theme's preferenceTheme.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(styledContext);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(styledContext);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Calls onClick directly; the support library goes through performClick, which
                // ignores disabled preferences and also runs the preference's click listener.
                getPreferenceScreen().preferences.get(position).onClick();
            }
        });
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs)
            bindPreferences();
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        listView = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        if (screen == null || listView == null)
            return;
        screen.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return screen.preferences.size();
            }

            @Override
            public Object getItem(int position) {
                return screen.preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(styledContext)
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                Preference preference = screen.preferences.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        listView.setAdapter(screen.adapter);
    }
}
