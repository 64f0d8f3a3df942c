/*
 * Runs on the IntentService worker thread, one request at a time, so the file read stays off the
 * main thread. A request carries FILENAME. A fresh map is filled from that file and registered
 * with AudioCacheService only after a full read, and the outcome is broadcast locally.
 * MERGE_AND_DELETE is only passed through; the loader itself neither merges nor deletes.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files dir into a new AudioCacheMap, registers it under
 * the file's name with AudioCacheService.registerMap and then broadcasts LOADED (else
 * FILE_NOT_FOUND or ERROR), each with the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
		// A missing or empty name ends the request without any broadcast, so a listener waiting
		// for this file hears nothing.
		if (filename == null || filename.length() == 0) {
			return;
		}
		String result;
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			// A fresh map with no delete callback; readFile adds the file's entries to it.
			AudioCacheMap map = new AudioCacheMap(null);
			try {
				map.readFile(file);
				// Registered only after readFile returns, so a map left half-filled by a failed
				// read is dropped.
				AudioCacheService.registerMap(filename, map);
				result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException e) {
				result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT to match, because every category of an
		// intent must appear in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
