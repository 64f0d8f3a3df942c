/*
 * Tries each pattern in turn with a strict parser and returns the first one that matches.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates of feed items, in the RFC 822 forms RSS gives them. */
public class DateParser {
	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};

	/** The date, or null when the text is none of the known forms. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		String value = text.trim();
		for (String pattern : FORMATS) {
			// Locale.US lets English day and month names parse whatever the device language is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects a date such as 31 Feb instead of rolling it over into March.
			format.setLenient(false);
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
