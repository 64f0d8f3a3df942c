/*
 * A started service. onStartCommand runs on the main thread, records each new uri and gives the
 * request its own worker thread. In that thread, download connects, checks the answer, streams the
 * body into the file and reports each step through send. A cancel request works through the
 * cancelled set, which the worker checks between chunks. When a worker ends, it clears its uri and
 * posts stopIfIdle back to the main thread, so the service stops after the last download.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one thread per request, and broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES; 0 when the length is unknown), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). Every broadcast carries the request's extras. An answer whose type starts with
 * one of UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

	/**
	 * Uris with a live worker. When add returns false, a repeat request for a uri that is already
	 * downloading is dropped with no broadcast.
	 */
	private final Set<String> running = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Uris asked to stop. This is a concurrent set because the main thread writes it while workers
	 * read it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				if (uri != null) {
					if (running.contains(uri)) {
						cancelled.add(uri);
					} else {
						// Nothing runs for it here: tell the cache so its status leaves QUEUED.
						send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED"), intent);
						stopIfIdle();
					}
				}
			} else if (uri != null && uri.length() > 0 && running.add(uri)) {
				// Clears a stale stop mark so that an old cancel can't stop this fresh request.
				cancelled.remove(uri);
				new Thread(new Runnable() {
					@Override
					public void run() {
						download(intent);
					}
				}, "FileDownloader").start();
			}
		}
		return Service.START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (running.isEmpty()) {
			stopSelf();
		}
	}

	private void send(Intent broadcast, Intent request) {
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, FROM_URI and TO_PATH included, so receivers can tell which
		// download a broadcast is about.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void download(Intent request) {
		String uri = request.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
		String toPath = request.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH");
		HttpURLConnection connection = null;
		File file = new File(toPath);
		try {
			send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADING"), request);
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code other than 200 ends the download with ERROR. The return still runs the
			// finally block, so cleanup and stopIfIdle happen.
			if (code != HttpURLConnection.HTTP_OK) {
				send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR").putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE",
						getString(R.string.download_error_http, code, uri)), request);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("net.calsazo.abdulbasitmujawwadmp3.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String refusedType : refused) {
					// Only the response type is lowercased, so refused entries must be lowercase.
					// Because this is a prefix match, "text/" refuses "text/html; charset=utf-8".
					if (type.toLowerCase(Locale.ROOT).startsWith(refusedType)) {
						send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR").putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE",
								getString(R.string.download_error_type, type, uri)), request);
						return;
					}
				}
			}
			// An unknown length comes back as -1 and is reported as 0.
			long total = Math.max(connection.getContentLengthLong(), 0);
			long bytes = 0;
			boolean stopped = false;
			// The template is copied for each send, so every broadcast carries its own
			// PROGRESS_BYTES.
			Intent progress = new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS")
					.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TOTAL_BYTES", total);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				send(new Intent(progress).putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", 0L), request);
				long lastProgress = System.currentTimeMillis();
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before the write, so once a stop is asked, at
					// most one more chunk is read and thrown away.
					if (cancelled.contains(uri)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					// Sends at most one progress broadcast per 500 ms, however small the reads
					// are. With full 16 KiB reads at 2 MB/s, that is one broadcast per about 61
					// chunks.
					if (now - lastProgress >= 500) {
						send(new Intent(progress).putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", bytes), request);
						lastProgress = now;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				file.delete();
				send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED"), request);
			} else {
				// Sends a last exact count, since the throttle may have held back the final bytes.
				send(new Intent(progress).putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", bytes), request);
				send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADED"), request);
			}
		} catch (IOException e) {
			// Covers failures in connecting, reading and writing. The early returns above come
			// before the file is opened, so they leave any file at toPath as it was.
			file.delete();
			send(new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR").putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE",
					getString(R.string.download_error, uri)), request);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			running.remove(uri);
			cancelled.remove(uri);
			// Stopping is decided on the main thread, the same thread that adds uris in
			// onStartCommand. So a new request can't slip in between the emptiness check and
			// stopSelf.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopIfIdle();
				}
			});
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
