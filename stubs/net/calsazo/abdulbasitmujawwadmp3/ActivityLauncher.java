// Stand-in for the ad service's interstitial follow-up: starts the given activity intent.
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
