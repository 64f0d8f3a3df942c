/*
 * Each constructor hands its callback, completer or listener to TrackInfoTask. onPostExecute casts
 * the task's result to TrackDetails and passes it with source to deliverDetails.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * Reads artist, album and year from the tags of a remote file, given its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	public RemoteTrackInfoTask(TrackDetailsCallback callback) {
		super(callback);
	}

	public RemoteTrackInfoTask(TrackInfoTaskCompleter completer) {
		super(completer);
	}

	public RemoteTrackInfoTask(ConnectTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverDetails((TrackDetails) result, source);
	}
}
