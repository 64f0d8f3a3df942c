/*
 * Shows the dialog when details are unavailable. prepareTrackInfoDialog runs right after
 * clearTrackInfo, before the item's fields are assigned; updateTrackInfo then runs on the filled
 * fields.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Shows the track info dialog from the item alone: its title and description, with artist, album
 * and year left blank.
 */
final class Podcast28667_TrackInfoErrorRunnable implements Runnable
{
    final Podcast28667 podcast;
    final AudioItem item;

    Podcast28667_TrackInfoErrorRunnable(Podcast28667 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // DLG_GETTING_INFO is removed before DLG_TRACK_INFO is prepared and shown.
        podcast.removeDialog(Podcast28667.DLG_GETTING_INFO);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        // These blanks replace any values left from an earlier track.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast28667.DLG_TRACK_INFO);
    }
}
