/*
 * Read-side view of the download cache that lists query by item uri. AudioCacheListener is the
 * callback side, which AudioCacheMap fires on status changes and also on ready-flag changes,
 * passing the unchanged status.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * What a list needs to know of the download cache: the status and the saved position of an item,
 * by its key (the item's uri). AudioCacheService implements it.
 */
public interface AudioCacheController {

	CacheItem.CacheStatus getStatus(String key);

	int getProgress(String key);

	/**
	 * Told of every status change of an item in a cache map.
	 */
	interface AudioCacheListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
