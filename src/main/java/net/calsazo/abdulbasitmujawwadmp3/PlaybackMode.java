/*
 * A plain two-value choice; it carries no data or behaviour of its own.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/** How a podcast episode is played: streamed, or downloaded first and then played. */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD_AND_PLAY
}
