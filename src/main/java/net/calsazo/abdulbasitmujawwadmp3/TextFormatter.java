/*
 * Formats durations as clock strings, and byte counts through Android's Formatter, with the
 * caller's format string supplying the surrounding text.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.text.format.Formatter;

/** Times and byte counts as shown on screen. */
public class TextFormatter {

	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatMillis(int ms) {
		// Truncates to whole seconds: 59999 ms shows as 0:59.
		return formatSeconds(ms / 1000);
	}

	public static String formatSeconds(int s) {
		if (s < 0)
			s = 0;
		// Example: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 125 s gives "2:05". Negative
		// input shows "0:00".
		int hours = s / 3600;
		int minutes = (s / 60) % 60;
		int seconds = s % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	/** The format with the two sizes, e.g. "Downloading 1.2 MB of 3.4 MB". */
	public static String formatBytesOfTotal(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
	}

	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Whole kilobytes, for progress bars. */
	public static int toKilobytes(long bytes) {
		// Integer division drops the remainder: 1536 bytes give 1.
		return (int) (bytes / 1024);
	}
}
