package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Shows dialog 2 with only the title and description from the audio item. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio315800$18 implements Runnable {
    final Audio315800 activity;
    final AudioItem audioItem;

    Audio315800$18(Audio315800 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio315800.access$5400(this.activity);
        Audio315800.access$5600(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio315800.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        // Every field and showingTrackInfo are set before dialog 2 is shown.
        this.activity.showDialog(2);
    }
}
