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
    public final void onError(String bad_html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. Other codes leave lastBadHtml
        // unchanged.
        if (errorCode == -3
         || errorCode == -1)
        {
            podcast.lastBadHtml = bad_html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo si)
    {
        podcast.showTrackInfo(item, si);
    }
}
