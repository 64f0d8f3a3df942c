package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Forwards stream info for one audio item to the activity.
 */
final class Audio315800$16 implements UrlTrackInfoTask.Listener {
    final Audio315800 activity;
    final AudioItem audioItem;

    Audio315800$16(Audio315800 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio315800.access$3300(this.activity, this.audioItem, streamInfo);
    }

    @Override
    public final void onResult(String string, int n2) {
        // Result codes -3 and -1 share one case by fall-through and store the text in lastBadHtml.
        // All other codes are ignored.
        switch (n2) {
            case -3: 
            case -1: {
                this.activity.lastBadHtml = string;
            }
        }
    }
}
