// Stand-in for the support library's LocalBroadcastManager: an in-process registry of receivers
// matched by IntentFilter, delivering broadcasts on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Map<Context, LocalBroadcastManager> instances = new HashMap<>();

    private final Context appContext;
    private final Handler handler;
    private final ArrayList<Object[]> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * One instance per application context here; the support library keeps a single instance for
     * the whole process.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (instances) {
            // One registry per application (a test host makes a new application per test).
            Context app = context.getApplicationContext();
            LocalBroadcastManager instance = instances.get(app);
            if (instance == null) {
                instance = new LocalBroadcastManager(app);
                instances.put(app, instance);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new Object[]{receiver, filter});
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (int i = receivers.size() - 1; i >= 0; i--)
                if (receivers.get(i)[0] == receiver)
                    receivers.remove(i);
        }
    }

    /** Queues the intent for every receiver whose filter matches; returns false if none does. */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (receivers) {
            for (Object[] entry : receivers) {
                IntentFilter filter = (IntentFilter) entry[1];
                if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matched.add((BroadcastReceiver) entry[0]);
            }
        }
        if (matched.isEmpty())
            return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched)
                    receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
