package net.calsazo.abdulbasitmujawwadmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a remote file, given its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	private String url;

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
	protected Object doInBackground(String... params) {
		url = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetTrackInfoTask.readDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverDetails((TrackDetails) result, url);
	}
}
