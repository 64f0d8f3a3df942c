package net.calsazo.abdulbasitmujawwadmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from the tags of an asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackDetailsCallback callback) {
		super(callback);
	}

	public AssetTrackInfoTask(TrackInfoTaskCompleter completer) {
		super(completer);
	}

	public AssetTrackInfoTask(ConnectTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static TrackDetails readDetails(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverDetails((TrackDetails) result, null);
	}
}
