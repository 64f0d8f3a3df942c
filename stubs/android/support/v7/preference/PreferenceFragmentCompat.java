// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment showing the
// preference screen in a ListView (title and summary per row; a tap opens the preference).
// Fields and members keep the short names the app's fragment uses: a the PreferenceManager,
// d_3 its context, b "has a screen", c "view is ready", e the handler whose message 1 binds the
// screen to the list; a() creates the preferences, b() is the screen, a(key) finds a preference.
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
    public PreferenceManager a;
    public Context d_3;
    public boolean b, c;
    public Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                bindPreferences();
        }
    };
    private ListView listView;

    public abstract void a();

    public PreferenceScreen b() {
        return a == null ? null : a.c;
    }

    public Preference a(String key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager(d_3);
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(d_3);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                b().preferences.get(position).onClick();
            }
        });
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (b)
            bindPreferences();
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c = false;
        listView = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        final PreferenceScreen screen = b();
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
                View row = convertView != null ? convertView : LayoutInflater.from(d_3)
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
