package net.calsazo.abdulbasitmujawwadmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates of feed items (RFC 822, as RSS gives them, and a few common variants). */
public class DateParser {
	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

	/** The date, or null when the text is none of the known forms. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		String value = text.trim();
		for (String pattern : FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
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
