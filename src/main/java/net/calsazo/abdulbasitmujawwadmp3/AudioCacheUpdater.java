/*
 * Marks one item as downloaded in a named index. It prefers the index's registered map, so lists
 * using that map see the change at once. Without one, it reads the file into a fresh map, or
 * starts empty when the file is missing. Either way the index file is rewritten and the result is
 * broadcast through the saver's sendResult.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache index named by
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map if it has
 * one, else in the file, and writes the file. Broadcasts SAVED, or ERROR, with all the request's
 * extras. Started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startSaveNotification();
		// Null intents and other actions end without any broadcast, though the notification was
		// already started.
		if (intent == null || !"net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.KEY");
		String path = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PATH");
		String result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.ERROR";
		// A missing filename or key leaves ERROR as the result.
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
				if (map == null) {
					map = new AudioCacheMap(null);
					if (file.exists()) {
						map.readFile(file);
					}
				}
				// Path and ready flag are set before DOWNLOADED, so a listener reacting to that
				// status finds both in place; the ready-flag change also notifies, with the status
				// still held.
				map.setFilePath(key, path);
				map.setReadyFlag(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// The file is written even when the registered map was used, so the index on disk
				// matches the map.
				map.writeFile(file);
				result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		sendResult(result, intent);
	}
}
