/*
 * Callback through which a file tag lookup hands its TrackDetails to the screen.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Receives the tags of a file; null when they could not be read.
 */
public interface TrackDetailsCallback {
	void onTrackDetails(TrackDetails details);
}
