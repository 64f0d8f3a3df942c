/*
 * Turns a finished tag lookup into the track info dialog. It removes the getting-track-info
 * dialog, clears the activity's fields, fills them from the audio item and the tags, refreshes the
 * views and then shows the dialog.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoCallback implements TrackDetailsCallback {
    final Audio315800 activity;
    final AudioItem audioItem;

    TrackInfoCallback(Audio315800 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {
        this.activity.removeDialog(Audio315800.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result sets artist, album and year to empty strings, not null. Title and
        // description always come from the audio item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A file has no stream section, so the shoutcast field is always blank here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled, unlike in
        // TrackInfoErrorRunnable, which prepares it before filling them.
        this.activity.prepareTrackInfoDialog();
        // Dialog 3 is removed first, and every field and showingTrackInfo are set before dialog 2
        // is shown.
        this.activity.showDialog(Audio315800.DIALOG_TRACK_INFO);
    }
}
