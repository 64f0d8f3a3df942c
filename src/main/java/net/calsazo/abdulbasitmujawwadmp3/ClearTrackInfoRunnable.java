/*
 * Holds the activity so that removing the dialog and showing the toast can be posted as one step
 * to the UI thread, where dialog and toast calls belong.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.widget.Toast;

/**
 * Removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long toast.
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Audio315800 activity;

    ClearTrackInfoRunnable(Audio315800 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio315800.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
