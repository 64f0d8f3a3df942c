/*
 * Static checks that combine the state of the cache storage with the device's active network.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the download cache can be used and whether a download can start. */
public class NetworkUtils {

	/** The cache lives on external storage: usable while it is mounted. */
	public static boolean isStorageAvailable() {
		return StorageHelper.isExternalStorageAvailable();
	}

	/** A download can start: the storage is there and the device has a network connection. */
	public static boolean isDownloadAllowed() {
		if (!isStorageAvailable())
			return false;
		// Takes the application context from the process itself, so callers need not pass one; if
		// none exists yet, the answer is false.
		Context context = ActivityThread.currentApplication();
		if (context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
