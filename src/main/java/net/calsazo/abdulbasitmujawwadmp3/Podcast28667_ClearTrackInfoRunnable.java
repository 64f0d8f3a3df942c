/*
 * Acts only on the Podcast28667 screen it holds. Dialog and Toast calls belong on Android's main
 * thread, so run() must execute there.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.widget.Toast;

/**
 * Closes the DLG_GETTING_INFO dialog and shows a long toast when track info could not be fetched.
 */
final class Podcast28667_ClearTrackInfoRunnable implements Runnable
{
    final Podcast28667 podcast;

    Podcast28667_ClearTrackInfoRunnable(Podcast28667 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast28667.DLG_GETTING_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
