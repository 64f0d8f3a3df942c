package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Forwards stream info for one audio item to the activity.
 */
final class UrlInfoCallback implements ShoutcastInfoTask.Listener {
    final Audio315800 activity;
    final AudioItem audioItem;

    UrlInfoCallback(Audio315800 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String string, int n2) {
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
