/*
 * Mutable record of one cached download: a status whose label comes from string resources, an
 * availability flag and the local file path; callers read and set the public fields directly.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;

/** The download cache's record of one remote file, keyed by the item's uri. */
public class CacheItem {

	public enum CacheStatus {
		NONE(R.string.cache_status_none), QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading), DOWNLOADED(R.string.cache_status_downloaded),
		READY(0), PLAYING(R.string.cache_status_playing), STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused), STOPPED(0), CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/** Text shown for this status; "" for STOPPED and READY. */
		public String getLabel(Context context) {
			// A zero id marks a status with no text, so getString is never called with it.
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	/** The downloaded file is there and can be played. */
	public boolean available;
	public String filePath = "";

	/**
	 * Every field starts at its default: NONE, not available, empty path.
	 */
	public static CacheItem createEmpty() {
		return new CacheItem();
	}
}
