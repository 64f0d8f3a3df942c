/*
 * Worker-thread writer of a registered index. The filename picks the map registered with
 * AudioCacheService, and its JSON goes to getFileStreamPath. The outcome is broadcast with every
 * extra of the request, so the requester can match the reply. Each request first posts a
 * foreground notification on the "audio_cache" channel, which onDestroy removes once the
 * IntentService stops after its queue drains. AudioCacheUpdater reuses the notification and
 * sendResult.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to that file in the app's files dir and
 * broadcasts SAVED, or ERROR, with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Lets a subclass name its worker thread.
	 */
	protected AudioCacheSaver(String name) {
		super(name);
	}

	/** Runs as a foreground service while it writes the index. */
	protected void startSaveNotification() {
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.saving_audio_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		startForeground(R.id.audio_cache_save_notification, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called first, even for a null intent, so the service is in the foreground before any
		// work or early return.
		startSaveNotification();
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
		// ERROR stays the result when no map is registered under the name or the write fails.
		String result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		if (map != null) {
			try {
				map.writeFile(getFileStreamPath(filename));
				result = "net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		sendResult(result, intent);
	}

	/** Broadcasts result, in the default category, with all the request's extras. */
	protected void sendResult(String result, Intent request) {
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras(Intent) copies all of the request's extras, so FILENAME and anything else the
		// caller added come back.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}
}
