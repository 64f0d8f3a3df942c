// Stand-in for the ad service: loads and shows no ad; an interstitial's follow-up runs at once.
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdLoader {
    /** No ad is loaded into the slot. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** No interstitial is shown, so its follow-up runs now. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void resetInterstitial() {
    }

    public static void release(Context context) {
    }
}
