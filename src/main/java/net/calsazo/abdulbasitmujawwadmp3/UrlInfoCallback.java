/*
 * Connects ShoutcastInfoTask to the screen: stream info becomes the track info dialog for one
 * audio item, and some failures are recorded on the activity.
 */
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
        // On failure this still runs, after onError, with StreamInfo.empty(), so the item is shown
        // either way.
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // ERROR_PARSE and ERROR_CONNECTION share one case by fall-through and store the url in
        // lastFailedStreamUrl. All other codes are ignored.
        switch (errorCode) {
            case ShoutcastInfoTask.ERROR_PARSE: 
            case ShoutcastInfoTask.ERROR_CONNECTION: {
                this.activity.lastFailedStreamUrl = streamUrl;
            }
        }
    }
}
