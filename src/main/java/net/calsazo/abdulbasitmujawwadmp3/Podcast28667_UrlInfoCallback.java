/*
 * On success, the stream info and the same item go straight to showTrackInfo. On error, nothing is
 * shown, and only parse or connection failures record the URL on the screen.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Handles results of looking up track info from a URL for one audio item.
 */
final class Podcast28667_UrlInfoCallback implements ShoutcastInfoTask.Listener
{
    final Podcast28667 podcast;
    final AudioItem item;

    Podcast28667_UrlInfoCallback(Podcast28667 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String streamUrl, int errorCode)
    {
        // Only ERROR_PARSE and ERROR_CONNECTION keep the stream URL. Other codes leave
        // lastFailedStreamUrl unchanged.
        if (errorCode == ShoutcastInfoTask.ERROR_PARSE
         || errorCode == ShoutcastInfoTask.ERROR_CONNECTION)
        {
            podcast.lastFailedStreamUrl = streamUrl;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo si)
    {
        // The item held since construction is passed along, so the info is shown for the track
        // that started the lookup.
        podcast.showTrackInfo(item, si);
    }
}
