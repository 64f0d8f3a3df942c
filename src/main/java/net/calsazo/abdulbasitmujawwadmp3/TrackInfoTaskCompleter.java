/*
 * Base class for completion callbacks; its only method does nothing, so a subclass overrides
 * trackInfoTaskCompleted to react.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Receives the stream info of a finished track info lookup (StreamInfo.empty() when there is none).
 */
public abstract class TrackInfoTaskCompleter {
	public TrackInfoTaskCompleter() {
	}

	public void trackInfoTaskCompleted(StreamInfo streamInfo) {
	}
}
