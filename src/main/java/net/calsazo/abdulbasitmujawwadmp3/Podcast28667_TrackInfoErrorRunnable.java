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
        // Dialog 3 is removed before dialog 2 is prepared and shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
