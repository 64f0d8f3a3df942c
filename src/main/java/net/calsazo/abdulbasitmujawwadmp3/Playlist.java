/*
 * Holds an ordered list of AudioItems with a current index, and moves through it following the
 * repeat and shuffle rules. The nested builder turns resource arrays into a playlist; for feed
 * rows it fetches each RSS feed over HTTP and parses it into one item per episode enclosure. The
 * nested loader writes a playlist to a timestamped JSON file in the app's files folder and reads
 * it back. toJson and fromJson connect the two, so only the fields they list survive a save; the
 * current index, shuffle order and player state start fresh after a load. Builder and loader each
 * keep a volatile state that another thread may set to CANCELLED while work runs; they check it
 * between steps and return early.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, repeat and shuffle modes and the details of its source
 * (a podcast feed). Built by {@link PlaylistBuilder}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the move. AUTOMATIC: the current track has finished. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: the player goes on to the next track by itself. */
	public enum PlaylistLoadMode { MANUAL, AUTOMATIC }

	/** Track type of a row in the *_track_types arrays that names an RSS feed to expand. */
	public static final String TYPE_RSS = "rss";

	/**
	 * Shared by all playlists and created on first need. shuffle calls ensureInitialized itself,
	 * so it never runs with null.
	 */
	private static Random random;

	public String playlistId;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	/** The web page of the feed's channel. */
	public String sourceUrl;
	/** Assets folder of the bundled tracks ("Audio315800" for "Audio315800/playlist_..."). */
	public String audioFolder = "";
	/** Class name of the screen that shows this playlist's items. */
	public String ownerClassName = "";
	/** Name of the screen family that owns this playlist (the first part of its id). */
	public String ownerName = "";
	public PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * The play order, as a list of item indexes. isShuffled rebuilds it whenever its size no
	 * longer matches items, for example after items are added.
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public ArrayList<AudioItem> items = new ArrayList<>();
	public AudioService.AudioState playerState = AudioService.AudioState.Stopped;
	/**
	 * -1 when nothing is current. items is public, so changing it directly leaves this value as it
	 * was; getItem then gives null for an index past the end.
	 */
	private int currentIndex = -1;

	public Playlist() {
	}

	/** Sets up what all playlists share: the random source of the shuffle order. */
	public static synchronized void ensureInitialized() {
		if (random == null)
			random = new Random();
	}

	/**
	 * True when the track arrays name a feed, so the playlist has to be expanded (and is then
	 * loaded from its saved file) instead of being built straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Rows are paired by position up to the shorter array. A type of "RSS " counts because
		// both sides are trimmed, but a row whose file is blank doesn't count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_RSS.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current index; -1 means none. Other invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, so when there is no current track every index answers false.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item object, -1 if absent. */
	public int indexOf(AudioItem item) {
		// Compares by identity, so an equal item from another instance, such as one loaded from
		// file, isn't found here; indexOfUri matches by value instead.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	/** Index of the first item with this uri, -1 if absent. */
	public int indexOfUri(String uri) {
		if (uri != null)
			for (int i = 0; i < items.size(); i++)
				if (uri.equals(items.get(i).uri))
					return i;
		return -1;
	}

	/** Same playlist (same id), possibly another instance of it. */
	public boolean isSamePlaylist(Playlist other) {
		// A playlist without an id is never the same as any playlist, not even itself.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** This very playlist object. */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/** A new random play order; the current track, if any, comes first. */
	public void shuffle() {
		ensureInitialized();
		// Example: five items with current index 2. Indexes 0, 1, 3 and 4 are shuffled, say to 4,
		// 0, 3, 1, and then 2 is put in front, giving 2, 4, 0, 3, 1. With no current track, all
		// indexes are shuffled.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		shuffleOrder = order;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return false;
		// Also called from positionOf and indexAt, so a size change reshuffles the order in the
		// middle of a move.
		if (shuffleOrder == null || shuffleOrder.size() != items.size())
			shuffle();
		return true;
	}

	/** Position of an index in the play order. */
	private int positionOf(int index) {
		// The int is boxed, so List.indexOf looks for the value, not a position; an index missing
		// from the order gives -1.
		return isShuffled() ? shuffleOrder.indexOf(index) : index;
	}

	/** Index at a position of the play order. */
	private int indexAt(int position) {
		return isShuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * Moves to the next track in play order. A manual move always leaves the current track; at
	 * the end it wraps round with ALL_TRACKS, else it stays. An automatic move repeats the track
	 * with ONE_TRACK, wraps round with ALL_TRACKS, and ends the list (index -1) with OFF.
	 */
	public void moveNext(AdvanceMode mode) {
		int size = items.size();
		if (size == 0)
			return;
		// With no current track, either move starts at the first track in play order, whatever the
		// modes are; with shuffle, that is the first entry of shuffleOrder.
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return;
		}
		// ONE_TRACK holds back only automatic moves. It is checked after the -1 case, so a list
		// with no current track still starts.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return;
		// Example: shuffle order 2, 0, 1 with current index 0. Position 1 becomes 2, so index 1 is
		// next. From index 1, position 3 is past the end, and only ALL_TRACKS wraps it to index 2.
		int position = positionOf(currentIndex) + 1;
		if (position >= size) {
			if (repeatMode == RepeatMode.ALL_TRACKS)
				position = 0;
			else if (mode == AdvanceMode.AUTOMATIC) {
				currentIndex = -1;
				return;
			} else
				return;
		}
		currentIndex = indexAt(position);
	}

	/** Moves to the previous track in play order; from the first it wraps round with ALL_TRACKS. */
	public void movePrevious() {
		int size = items.size();
		if (size == 0)
			return;
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return;
		}
		int position = positionOf(currentIndex) - 1;
		// ONE_TRACK acts like OFF here: at the first position the move is ignored.
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return;
			position = size - 1;
		}
		currentIndex = indexAt(position);
	}

	/** Part of a playlist id before its '/', which names its screen family and assets folder. */
	private static String ownerOf(String id) {
		// Example: "Audio315800/playlist_a" gives "Audio315800". An id without a slash is returned
		// whole, and null gives "".
		if (id == null)
			return "";
		int slash = id.indexOf('/');
		return slash >= 0 ? id.substring(0, slash) : id;
	}

	/**
	 * org.json drops a key whose value is null, so null fields are left out of the file;
	 * fromJson's optString defaults bring them back as null.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("playlistId", playlistId);
		json.put("title", title);
		json.put("author", author);
		json.put("description", description);
		json.put("imageUrl", imageUrl);
		json.put("sourceUrl", sourceUrl);
		json.put("audioFolder", audioFolder);
		json.put("ownerClassName", ownerClassName);
		json.put("ownerName", ownerName);
		// Enums are stored by name, so renaming a constant makes older files fail in valueOf.
		json.put("loadMode", loadMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			JSONObject entry = new JSONObject();
			entry.put("uri", item.uri);
			entry.put("title", item.title);
			entry.put("description", item.description);
			entry.put("artist", item.artist);
			entry.put("album", item.album);
			entry.put("pubDate", item.pubDate);
			entry.put("duration", item.duration);
			entry.put("mediaType", item.mediaType.name());
			array.put(entry);
		}
		json.put("items", array);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		// Optional fields fall back to null or "". The three modes, the items array and each
		// item's uri and mediaType are required: a missing one throws JSONException.
		Playlist playlist = new Playlist();
		playlist.playlistId = json.optString("playlistId", null);
		playlist.title = json.optString("title", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.sourceUrl = json.optString("sourceUrl", null);
		playlist.audioFolder = json.optString("audioFolder", "");
		playlist.ownerClassName = json.optString("ownerClassName", "");
		playlist.ownerName = json.optString("ownerName", "");
		playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
					entry.optString("description", null), AudioItem.MediaType.valueOf(entry.getString("mediaType")));
			item.artist = entry.optString("artist", null);
			item.album = entry.optString("album", null);
			item.pubDate = entry.optString("pubDate", null);
			item.duration = entry.optInt("duration", 0);
			playlist.items.add(item);
		}
		return playlist;
	}

	/*********************************************************************************************
	 * Builds a playlist from the track arrays. A row whose type is "rss" names a feed: build()
	 * fetches it and adds one item per episode. Another thread may cancel() while it builds.
	 */
	public static class PlaylistBuilder {
		/**
		 * IDLE until tracks are added, then PENDING, RUNNING inside build, and DONE afterwards.
		 * Once CANCELLED is set, build returns null without starting.
		 */
		private enum BuilderState { IDLE, PENDING, RUNNING, DONE, CANCELLED }

		/** Playlist id, "Folder/name". */
		public String basePath;
		public String activityClassName;
		public String sourceUrl;
		public String title;
		public String author;
		public String imageUrl;
		public String description;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Rows of four strings: the trimmed file or feed URL, the title, the description and the
		 * trimmed type. build reads them by position.
		 */
		private final List<String[]> entries = new ArrayList<>();
		/**
		 * Volatile because cancel is called from another thread while build runs.
		 */
		private volatile BuilderState state = BuilderState.IDLE;
		/**
		 * The feed connection in flight, published so that cancel can disconnect it and break a
		 * blocked connect or read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		/** Builder of an expanded playlist that keeps the id and title of the one it replaces. */
		public PlaylistBuilder(String playlistId, String title) {
			this.basePath = playlistId;
			this.title = title;
		}

		public PlaylistBuilder loadFromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/** Adds one entry per file; the other arrays may be shorter. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Example: three files and two titles give a third row whose title is "". A null array
			// fills that column with "" in every row.
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[]{files[i].trim(),
						titles != null && i < titles.length ? titles[i] : "",
						descriptions != null && i < descriptions.length ? descriptions[i] : "",
						types != null && i < types.length ? types[i].trim() : ""});
			}
			// Only IDLE moves to PENDING; a builder that is running, done or cancelled keeps its
			// state.
			if (state == BuilderState.IDLE)
				state = BuilderState.PENDING;
			return this;
		}

		/**
		 * Builds the playlist, fetching the feeds it names. Returns null when a feed can't be
		 * fetched or read, or when cancelled.
		 */
		public Playlist build() {
			if (state == BuilderState.CANCELLED)
				return null;
			state = BuilderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.playlistId = basePath;
			// Both take the id's prefix. The title, image, link, description and author set below
			// may later be overwritten by a feed's channel data.
			playlist.audioFolder = ownerOf(basePath);
			playlist.ownerName = ownerOf(basePath);
			if (activityClassName != null)
				playlist.ownerClassName = activityClassName;
			playlist.title = title;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.sourceUrl = sourceUrl;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			try {
				for (String[] entry : entries) {
					// Checked before each row. A cancel during a fetch disconnects the connection,
					// which makes the fetch throw and land in the catch below.
					if (state == BuilderState.CANCELLED)
						return null;
					// The file column holds the feed URL. Its episodes are added at this row's
					// place, between the items of earlier and later rows.
					if (TYPE_RSS.equalsIgnoreCase(entry[3])) {
						fetchFeed(entry[0], playlist);
					} else {
						playlist.items.add(new AudioItem(entry[0], entry[1], entry[2],
								AudioItem.MediaType.fromTypeName(entry[3])));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// One failing feed discards the whole playlist, including the rows already built.
				e.printStackTrace();
				// Keeps CANCELLED, so that isCancelled, not isDone, reports a build that was
				// stopped by cancel.
				if (state != BuilderState.CANCELLED)
					state = BuilderState.DONE;
				return null;
			}
			if (state == BuilderState.CANCELLED)
				return null;
			// currentIndex is still -1 here, so every index gets shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			state = BuilderState.DONE;
			return playlist;
		}

		private void fetchFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
			HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Published before getResponseCode, which is where the connect happens, so cancel can
			// reach a connection that is still opening.
			connection = conn;
			try {
				// Allows 15 s to connect and 30 s for each read, so a stalled server fails with a
				// timeout, which is an IOException, instead of hanging the build.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + feedUrl);
				InputStream in = conn.getInputStream();
				try {
					readFeed(in, playlist);
				} finally {
					in.close();
				}
			} finally {
				// Cleared before the disconnect, so cancel does not act on a connection that has
				// finished.
				connection = null;
				conn.disconnect();
			}
		}

		/** Reads an RSS document into the playlist: channel details and one item per enclosure. */
		static void readFeed(InputStream in, Playlist playlist) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// Namespace processing is off, so prefixed tags arrive with names such as
			// "itunes:duration", which the literal comparisons below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take the encoding from the XML declaration or from
			// the bytes.
			parser.setInput(in, null);
			AudioItem item = null;
			boolean inImage = false;
			String channelTitle = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						item = new AudioItem();
						item.mediaType = AudioItem.MediaType.REMOTE;
						// The album is the channel title read so far, so it stays null if the
						// channel's title comes after its first item.
						item.album = channelTitle;
					} else if ("image".equals(name)) {
						inImage = true;
					} else if (item != null) {
						// Inside an item, these tags fill the item and never the channel.
						// <itunes:summary> fills only an empty description, and a later
						// <description> still replaces it. With several enclosures, the last url
						// wins.
						if ("title".equals(name))
							item.title = readText(parser);
						else if ("description".equals(name))
							item.description = readText(parser);
						else if ("itunes:summary".equals(name) && item.description == null)
							item.description = readText(parser);
						else if ("pubDate".equals(name))
							item.pubDate = readText(parser).trim();
						else if ("itunes:duration".equals(name))
							item.duration = parseDuration(readText(parser));
						else if ("itunes:author".equals(name))
							item.artist = readText(parser).trim();
						else if ("enclosure".equals(name))
							item.uri = parser.getAttributeValue(null, "url");
					} else if (inImage) {
						// Inside <image>, only <url> is taken; its title and link are skipped so
						// they can't replace the channel's.
						if ("url".equals(name))
							playlist.imageUrl = readText(parser).trim();
					} else if ("title".equals(name)) {
						channelTitle = readText(parser).trim();
						playlist.title = channelTitle;
					} else if ("link".equals(name)) {
						playlist.sourceUrl = readText(parser).trim();
					} else if ("description".equals(name)) {
						playlist.description = readText(parser);
					} else if ("itunes:author".equals(name)) {
						playlist.author = readText(parser).trim();
					} else if ("itunes:image".equals(name) && playlist.imageUrl == null) {
						// <itunes:image> only fills an empty imageUrl, while an <image> url always
						// overwrites it, so <image> wins whichever order they come in. An imageUrl
						// set on the builder also keeps this from applying.
						playlist.imageUrl = parser.getAttributeValue(null, "href");
					}
				} else if (event == XmlPullParser.END_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						// An item without a non-blank enclosure URL, such as a text-only post, is
						// dropped.
						if (item != null && item.uri != null && item.uri.trim().length() > 0) {
							item.uri = item.uri.trim();
							// A missing episode author falls back to the channel author read so
							// far.
							if (item.artist == null)
								item.artist = playlist.author;
							playlist.items.add(item);
						}
						item = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				}
			}
			// A document that ends with elements still open is rejected rather than kept as a
			// partial feed.
			if (parser.getDepth() > 0)
				throw new XmlPullParserException("Feed ends before its elements close", parser, null);
		}

		/** Text of the current element, nested markup skipped; ends on its end tag. */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			StringBuilder text = new StringBuilder();
			// Depth 1 stands for the element whose start tag was just read. Text of nested
			// children is kept, so "a<b>b</b>c" gives "abc". The parser is left on the element's
			// own end tag, which readFeed's loop then steps past.
			int depth = 1;
			while (depth > 0) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG)
					depth++;
				else if (event == XmlPullParser.END_TAG)
					depth--;
				else if (event == XmlPullParser.TEXT)
					text.append(parser.getText());
				else if (event == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("Feed ends inside an element", parser, null);
			}
			return text.toString();
		}

		/** Seconds of "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
		static int parseDuration(String value) {
			if (value == null)
				return 0;
			int seconds = 0;
			try {
				// Each new part multiplies the total so far by 60 and adds itself: "1:02:03" gives
				// (1 × 60 + 2) × 60 + 3 = 3723. "12.5" gives 12, and "" or "1:x" gives 0.
				for (String part : value.trim().split(":"))
					seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** Stops the build; may be called from another thread while a feed is being fetched. */
		public void cancel() {
			// The state is set before disconnecting, so when the disconnect makes the fetch throw,
			// build already sees CANCELLED. The connection is read once into a local because
			// fetchFeed may clear the field meanwhile.
			state = BuilderState.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null)
				conn.disconnect();
		}

		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}

		public boolean isDone() {
			return state == BuilderState.DONE;
		}
	}

	/*********************************************************************************************
	 * Saves a playlist to a JSON file in the app's files folder, with the time it was written,
	 * and loads it back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile: readFile checks for CANCELLED, which no method here sets, so
		 * another thread assigns it directly to stop a read.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was written (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file. Throws FileNotFoundException when there is none, and
		 * IOException when it can't be read or parsed.
		 */
		public void readFile(Context context, String filename) throws IOException {
			// A loader cancelled before it starts reads nothing and keeps its playlist.
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.LOADING;
			String text;
			try {
				// The name is resolved inside the app's files folder. A missing file's
				// FileNotFoundException is an IOException, so it is rethrown.
				text = readTextFile(new File(context.getFilesDir(), filename));
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancel that came during the read discards the text without parsing it.
			if (state == LoaderState.CANCELLED)
				return;
			try {
				JSONObject json = new JSONObject(text);
				// Parsed into a local first, so a bad file leaves the earlier playlist in place.
				Playlist loaded = fromJson(json.getJSONObject("playlist"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from valueOf on an unknown enum name; both kinds
				// of failure are reported as IOException.
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			// A cancel during parsing keeps CANCELLED, even though the playlist has already been
			// replaced.
			if (state != LoaderState.CANCELLED)
				state = LoaderState.DONE;
		}

		/** Writes the playlist file, stamped with the current time. */
		public void writeFile(Context context, String filename) throws IOException {
			// Needs a playlist, from the constructor or an earlier readFile; it doesn't check for
			// CANCELLED.
			state = LoaderState.SAVING;
			try {
				JSONObject json = new JSONObject();
				// The stamp is taken before the write, so it holds the new time even if the write
				// fails.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("playlist", playlist.toJson());
				writeTextFile(new File(context.getFilesDir(), filename), json.toString());
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.DONE;
		}

		/** The file's UTF-8 text. */
		static String readTextFile(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					bytes.write(buffer, 0, n);
				// Decoded only after all bytes are in, so a multi-byte character split across two
				// reads stays whole.
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		/** Writes the text to the file as UTF-8, in place of what it held. */
		static void writeTextFile(File file, String text) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			// The context is not used; this returns null if nothing was loaded or passed in.
			return playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
