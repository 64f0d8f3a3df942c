/*
 * Base class of the track info lookups. Each instance holds exactly one callback, chosen by the
 * package-private constructor a subclass calls; the other two fields stay null. The default
 * doInBackground reads artist, album and year with MediaMetadataRetriever on a background thread.
 * It goes through setDataSource so that a subclass can change how the source is opened.
 * deliverDetails passes a tag result on to the callback the task holds, and ShoutcastInfoTask
 * overrides doInBackground to fetch stream info instead.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.util.HashMap;

/**
 * A cancellable track info lookup. It reports to whichever callback it was created with: file
 * tags go to a TrackDetailsCallback; the other callbacks take stream info, which a file lookup
 * does not have, so they get StreamInfo.empty().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	final TrackDetailsCallback detailsCallback;
	final TrackInfoTaskCompleter completer;
	final ConnectTrackInfoListener connectListener;
	/** What a tag lookup reads, as given to execute(). */
	Params source;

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
	 * Reads artist, album and year from the tags of params[0]; null when they can't be read. A
	 * source that can be closed is closed afterwards.
	 */
	@Override
	protected Object doInBackground(Params... params) {
		source = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// From here on, any RuntimeException, such as an IllegalArgumentException for a source
			// with no readable tags, makes the result null.
			setDataSource(retriever, source);
			TrackDetails details = new TrackDetails();
			details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return details;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Errors during cleanup are printed and swallowed, so they never replace the result
			// already returned.
			try {
				retriever.release();
				if (source instanceof Closeable)
					((Closeable) source).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Points the retriever at the source, a URL; a task for another kind of source overrides this. */
	void setDataSource(MediaMetadataRetriever retriever, Params source) {
		// The empty header map sends no extra HTTP headers.
		retriever.setDataSource((String) source, new HashMap<String, String>());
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
			// A successful file lookup counts as success with StreamInfo.empty(), since a file has
			// no stream data; a null result reports failure with the source.
			if (details != null)
				connectListener.onTrackInfoSuccess(StreamInfo.empty());
			else
				connectListener.onTrackInfoFailure(source);
		}
	}
}
