/*
 * Holds the numbers and title from a stream status page. parse builds a fresh object for each
 * page, while empty() returns one shared instance whose numbers stay at zero and whose title stays
 * empty.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/**
 * What a live stream's status page (7.html) reports: listener counts, status, bitrate and the
 * title now playing. empty() is one shared object, compared by reference as "no stream data".
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String streamTitle = "";

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Parses the body of a status page: "current,status,peak,max,unique,bitrate,title" inside the
	 * page's markup. The title may itself hold commas. Returns null when the page has no such line.
	 */
	static StreamInfo parse(String page) {
		// Strips every tag, then splits with limit 7 so the last field keeps its commas: the body
		// 12,1,40,100,9,128,Surah Al-Fatiha, recited gives current 12, bitrate 128 and that whole
		// title. Fewer than seven fields, or a number field that is not an integer, gives null.
		String body = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
			return null;
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.streamTitle = fields[6].trim();
		return info;
	}
}
