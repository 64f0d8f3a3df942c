/*
 * Reports whether external storage is mounted for reading and writing; a read-only mount counts as
 * unavailable.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.os.Environment;

/** State of the external storage where downloads are kept. */
public class StorageHelper {
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
