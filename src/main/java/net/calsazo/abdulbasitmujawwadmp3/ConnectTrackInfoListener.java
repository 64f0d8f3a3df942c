/*
 * Callback pair for a lookup: success hands over the stream info, failure only the url that was
 * tried.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Receives the outcome of a track info lookup as stream info.
 */
public interface ConnectTrackInfoListener {
	void onTrackInfoSuccess(StreamInfo streamInfo);

	void onTrackInfoFailure(String url);
}
