/*
 * A Runnable for when no tags can be shown. It removes the getting-track-info dialog and opens the
 * track info dialog with the item's own text only, so the user still gets the dialog.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Shows dialog 2 with only the title and description from the audio item. Artist, album, year and
 * shoutcast are left empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio315800 activity;
    final AudioItem audioItem;

    TrackInfoErrorRunnable(Audio315800 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio315800.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        // Unlike in TrackInfoCallback, the dialog is prepared here before the fields are filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // Every field and showingTrackInfo are set before dialog 2 is shown.
        this.activity.showDialog(Audio315800.DIALOG_TRACK_INFO);
    }
}
