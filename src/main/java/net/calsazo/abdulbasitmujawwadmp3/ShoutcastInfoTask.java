/*
 * Fetches a live stream's status page on a background thread and reports the parsed result on the
 * main thread. doInBackground builds the page URL from the stream URL, reads the body and hands it
 * to StreamInfo.parse; any failure sets errorCode and returns null. onPostExecute sends the result
 * to whichever callback the constructor set. A Listener gets onError and then onStreamInfo with
 * StreamInfo.empty(); the inherited completer and connectListener get the empty object or a
 * failure call.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status page (7.html at the root of the stream's server) over HTTP
 * and parses it into StreamInfo. A failure is reported with the stream's URL and a code (-1 the
 * page could not be read, -2 the server refused it, -3 the page held no status line); the callers
 * then show the item with StreamInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	static final int ERROR_CONNECTION = -1;
	static final int ERROR_RESPONSE = -2;
	static final int ERROR_PARSE = -3;

	public interface Listener {
		void onStreamInfo(StreamInfo streamInfo);

		void onError(String streamUrl, int code);
	}

	private Listener listener;
	private String streamUrl;
	/**
	 * Written in doInBackground and read in onPostExecute; it only matters when the result is
	 * null.
	 */
	private int errorCode;

	public ShoutcastInfoTask(Listener listener) {
		// The cast picks the TrackDetailsCallback overload, which a bare null could not do among
		// three constructors; only this constructor sets listener, so only the Listener branch of
		// onPostExecute runs.
		super((TrackDetailsCallback) null);
		this.listener = listener;
	}

	public ShoutcastInfoTask(TrackInfoTaskCompleter completer) {
		super(completer);
	}

	public ShoutcastInfoTask(ConnectTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... params) {
		streamUrl = params[0];
		HttpURLConnection connection = null;
		try {
			URL url = new URL(streamUrl);
			// Keeps protocol, host and port and swaps the path, so a stream on port 8000 at /live
			// is asked for /7.html on port 8000; a URL without a port passes -1, which means the
			// protocol's default.
			URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			// The server sends the status page only to a browser; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_RESPONSE;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops at the end of the stream or on cancel; a cancelled task parses
			// whatever it has read so far.
			while ((n = in.read(buffer)) != -1 && !isCancelled())
				out.write(buffer, 0, n);
			in.close();
			StreamInfo info = StreamInfo.parse(out.toString("UTF-8"));
			if (info == null)
				errorCode = ERROR_PARSE;
			return info;
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		StreamInfo info = (StreamInfo) result;
		if (listener != null) {
			if (info == null) {
				listener.onError(streamUrl, errorCode);
				info = StreamInfo.empty();
			}
			listener.onStreamInfo(info);
		}
		if (completer != null)
			completer.trackInfoTaskCompleted(info != null ? info : StreamInfo.empty());
		if (connectListener != null) {
			if (info != null)
				connectListener.onTrackInfoSuccess(info);
			else
				connectListener.onTrackInfoFailure(streamUrl);
		}
	}
}
