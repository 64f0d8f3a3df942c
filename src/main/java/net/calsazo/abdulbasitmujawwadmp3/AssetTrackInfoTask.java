/*
 * A TrackInfoTask that points the metadata retriever at an asset's byte range and passes the
 * TrackDetails result to deliverDetails with no second argument.
 */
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
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
		// The offset and length are needed because an asset's descriptor may cover only a region
		// of a larger file shared with other assets.
		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverDetails((TrackDetails) result, null);
	}
}
