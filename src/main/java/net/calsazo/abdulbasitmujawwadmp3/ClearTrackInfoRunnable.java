package net.calsazo.abdulbasitmujawwadmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Audio315800 activity;

    ClearTrackInfoRunnable(Audio315800 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
