package net.calsazo.abdulbasitmujawwadmp3;

import android.os.AsyncTask;

/**
 * A cancellable track info lookup. It reports to whichever callback it was created with: file
 * tags go to a TrackDetailsCallback; the other callbacks take stream info, which a file lookup
 * does not have, so they get StreamInfo.empty().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	final TrackDetailsCallback detailsCallback;
	final TrackInfoTaskCompleter completer;
	final ConnectTrackInfoListener connectListener;

	TrackInfoTask(TrackDetailsCallback detailsCallback) {
		this(detailsCallback, null, null);
	}

	TrackInfoTask(TrackInfoTaskCompleter completer) {
		this(null, completer, null);
	}

	TrackInfoTask(ConnectTrackInfoListener connectListener) {
		this(null, null, connectListener);
	}

	private TrackInfoTask(TrackDetailsCallback detailsCallback, TrackInfoTaskCompleter completer,
			ConnectTrackInfoListener connectListener) {
		this.detailsCallback = detailsCallback;
		this.completer = completer;
		this.connectListener = connectListener;
	}

	/**
	 * Delivers the tags of a file lookup (null when they could not be read).
	 */
	void deliverDetails(TrackDetails details, String source) {
		if (detailsCallback != null)
			detailsCallback.onTrackDetails(details);
		if (completer != null)
			completer.trackInfoTaskCompleted(StreamInfo.empty());
		if (connectListener != null) {
			if (details != null)
				connectListener.onTrackInfoSuccess(StreamInfo.empty());
			else
				connectListener.onTrackInfoFailure(source);
		}
	}
}
