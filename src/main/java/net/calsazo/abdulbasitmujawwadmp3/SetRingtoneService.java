/*
 * onStartCommand reads the item, asset folder and sound type from the intent extras. A local item
 * goes straight to a worker thread, while a remote item first binds AudioCacheService to get its
 * cached file path. setSound copies the bytes, replaces the media store row and sets the default
 * sound. Every start with an intent ends in exactly one finish call, which broadcasts locally and
 * stops this start id.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm: copies its file
 * (asset, raw resource, local file, or the downloaded copy of a remote file) to the public
 * folder of that sound type on external storage, adds it to the media store and hands it to
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {

	private static final String EXTRA_PREFIX = "net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent gets no broadcast: the service just stops this start.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_FOLDER");
		// Without the extra, the type defaults to the ringtone.
		final int type = intent.getIntExtra(EXTRA_PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Stream-only or unplayable items, a missing item, or unavailable external storage all
		// fail at once with an ERROR broadcast.
		if (item == null || item.isStreamOnly() || item.isUnplayable()
				|| !StorageHelper.isExternalStorageAvailable()) {
			finish(false, startId);
		} else if (item.isRemote()) {
			// A remote file is used through its downloaded copy, which the cache service knows.
			bindService(new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null, this,
					AudioCacheService.class), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// Only an AudioCacheBinder can yield the service. Any other binder, or a
					// service that no longer exists, counts as not cached.
					AudioCacheService cache = binder instanceof AudioCacheBinder
							? (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get() : null;
					String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
					// The binding is needed only to read the path, so it is released before the
					// copy starts.
					unbindService(this);
					if (path == null || path.length() == 0)
						finish(false, startId);
					else
						setInBackground(item, folder, path, type, startId);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
		} else {
			setInBackground(item, folder, null, type, startId);
		}
		return START_NOT_STICKY;
	}

	private void setInBackground(final AudioItem item, final String folder, final String cachedPath,
								 final int type, final int startId) {
		// A worker thread runs the copy and the content resolver calls, because onStartCommand and
		// onServiceConnected run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok;
				try {
					ok = setSound(item, folder, cachedPath, type);
				} catch (IOException | RuntimeException e) {
					ok = false;
				}
				finish(ok, startId);
			}
		}).start();
	}

	private boolean setSound(AudioItem item, String folder, String cachedPath, int type) throws IOException {
		String directory;
		String flagColumn;
		// Each type picks both the public folder and the media store flag column. An unknown type
		// returns false before any file is opened.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			default:
				return false;
		}

		InputStream in;
		// A cached copy takes precedence, then an asset, then a raw resource, and otherwise
		// item.uri is read as a local file path.
		if (cachedPath != null) {
			in = new FileInputStream(cachedPath);
		} else if (item.isAsset()) {
			in = getAssets().open(item.getAssetPath(folder));
		} else if (item.isResource()) {
			in = getResources().openRawResource(getResources().getIdentifier(
					item.getResourceName(), "raw", getPackageName()));
		} else {
			in = new FileInputStream(item.uri);
		}

		String source = cachedPath != null ? cachedPath : item.uri;
		// For "/sdcard/cache/sura.mp3" this is "sura.mp3". A file with the same name in the target
		// folder is overwritten.
		String fileName = source.substring(source.lastIndexOf('/') + 1);
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				// The output is closed in its own finally, and the input in the outer one, so both
				// close even when the copy throws.
				out.close();
			}
		} finally {
			in.close();
		}

		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(flagColumn, true);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Deleting any row with the same file path first keeps repeated runs from adding duplicate
		// media store entries.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		Uri soundUri = resolver.insert(contentUri, values);
		// A failed insert leaves the copied file in place but reports ERROR.
		if (soundUri == null)
			return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	private void finish(boolean ok, int startId) {
		Intent broadcast = new Intent(ok ? EXTRA_PREFIX + "RINGTONE_SET" : EXTRA_PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// stopSelf with a start id only stops the service when this is its most recent start, so
		// overlapping requests each finish.
		stopSelf(startId);
	}
}
