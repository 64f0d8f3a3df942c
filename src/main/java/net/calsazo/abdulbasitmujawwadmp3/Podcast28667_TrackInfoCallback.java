/*
 * Copies fetched details and the item's own fields into the screen's trackInfo fields, then
 * redraws and opens DLG_TRACK_INFO. The fields are set before updateTrackInfo and
 * prepareTrackInfoDialog, so both read the new track.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Shows the track info dialog for one item, using the fetched details when they are present.
 */
final class Podcast28667_TrackInfoCallback implements TrackDetailsCallback
{
    final Podcast28667 podcast;
    final AudioItem item;

    Podcast28667_TrackInfoCallback(Podcast28667 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails info)
    {
        podcast.removeDialog(Podcast28667.DLG_GETTING_INFO);
        // Resets the screen's earlier track info before the fields below are reassigned.
        podcast.clearTrackInfo();

        podcast.trackInfoTitle = item.title;
        // Null details fall back to empty strings, so values from an earlier track are not shown.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // There is no stream info here, so the shoutcast field is always blank.
        podcast.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the fetched details.
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        // The flag is set before the dialog is shown.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast28667.DLG_TRACK_INFO);
    }
}
