package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Rules of the playlist model: play order, saving and loading, feed reading. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Weekly Show</title><link>http://show.example.com/</link>"
			+ "<description>All the episodes</description><itunes:author>The Host</itunes:author>"
			+ "<image><url>http://show.example.com/art.png</url><title>Weekly Show</title></image>"
			+ "<item><title>Episode 2</title><description><![CDATA[<p>Second <b>one</b></p>]]></description>"
			+ "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
			+ "<enclosure url=\"http://media.example.com/ep2.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title><description>Text only</description></item>"
			+ "<item><title>Episode 1</title><itunes:summary>First</itunes:summary><itunes:author>Guest</itunes:author>"
			+ "<itunes:duration>95</itunes:duration>"
			+ "<enclosure url=\" http://media.example.com/ep1.mp3 \" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private static Playlist playlistOf(int count) {
		Playlist playlist = new Playlist();
		playlist.playlistId = "Test/playlist";
		for (int i = 0; i < count; i++)
			playlist.items.add(new AudioItem("http://media.example.com/" + i + ".mp3", "T" + i, "D" + i,
					AudioItem.MediaType.REMOTE));
		return playlist;
	}

	@Test
	public void moveNextAndPrevious_repeatOff_stopAtTheEnds() {
		Playlist playlist = playlistOf(3);
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		assertEquals("no current track: next starts at the first", 0, playlist.getCurrentIndex());
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		assertEquals("manual next on the last track stays", 2, playlist.getCurrentIndex());
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals("the list ends after the last track", -1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.movePrevious();
		assertEquals("previous on the first track stays", 0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatModes_oneTrackRepeatsOnlyAutomatically_allTracksWraps() {
		Playlist playlist = playlistOf(3);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.movePrevious();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffle_playsEveryTrackOnceInShuffleOrder_currentFirst() {
		Playlist playlist = playlistOf(8);
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(8, playlist.shuffleOrder.size());
		assertEquals(Integer.valueOf(5), playlist.shuffleOrder.get(0));

		List<Integer> played = new ArrayList<>();
		played.add(playlist.getCurrentIndex());
		for (int i = 0; i < 7; i++) {
			playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.shuffleOrder, played);
		assertEquals(8, new HashSet<>(played).size());
		playlist.movePrevious();
		assertEquals(played.get(6).intValue(), playlist.getCurrentIndex());
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void lookups_byObjectUriAndId() {
		Playlist playlist = playlistOf(3);
		AudioItem copy = new AudioItem(playlist.getItem(2).uri, "other title", null, AudioItem.MediaType.REMOTE);
		assertEquals(-1, playlist.indexOf(copy));
		assertEquals(2, playlist.indexOfUri(copy.uri));
		assertTrue(AudioItem.areSame(copy, playlist.getItem(2)));
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(copy, null));
		assertNull(playlist.getItem(3));
		playlist.setCurrentIndex(7);
		assertEquals("an invalid index is not applied", -1, playlist.getCurrentIndex());

		Playlist other = playlistOf(1);
		assertTrue(playlist.isSamePlaylist(other));
		assertFalse(playlist.isIdentical(other));
		assertFalse(playlist.isSamePlaylist(null));
	}

	@Test
	public void saveAndLoad_roundTripsThePlaylist() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = playlistOf(2);
		playlist.title = "Title";
		playlist.author = "Author";
		playlist.sourceUrl = "http://show.example.com/";
		playlist.audioFolder = "Test";
		playlist.ownerClassName = "net.calsazo.abdulbasitmujawwadmp3.Podcast21236_Episode";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		AudioItem item = playlist.getItem(1);
		item.pubDate = "Tue, 02 Jan 2024 10:00:00 +0000";
		item.duration = 3723;
		item.artist = "Guest";
		item.mediaType = AudioItem.MediaType.LIVE_STREAM;

		long before = System.currentTimeMillis();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.writeFile(context, "roundtrip.json");
		assertFalse(saver.hasFailed());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(context, "roundtrip.json");
		assertTrue(loader.timestamp >= before);
		Playlist loaded = loader.createPlaylist(context);
		assertEquals("Test/playlist", loaded.playlistId);
		assertEquals("Title", loaded.title);
		assertEquals("Author", loaded.author);
		assertEquals("http://show.example.com/", loaded.sourceUrl);
		assertEquals("Test", loaded.audioFolder);
		assertEquals(playlist.ownerClassName, loaded.ownerClassName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.size());
		AudioItem back = loaded.getItem(1);
		assertEquals(item.uri, back.uri);
		assertEquals(item.title, back.title);
		assertEquals(item.pubDate, back.pubDate);
		assertEquals(3723, back.duration);
		assertEquals("Guest", back.artist);
		assertTrue(back.mediaType.isLiveStream());
		assertNull(back.album);
	}

	@Test
	public void load_missingAndCorruptFiles() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		try {
			new Playlist.PlaylistLoader().readFile(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
			out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.readFile(context, "bad.json");
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void readFeed_channelAndEpisodesWithEnclosures() throws Exception {
		Playlist playlist = new Playlist();
		Playlist.PlaylistBuilder.readFeed(new ByteArrayInputStream(FEED.getBytes("UTF-8")), playlist);
		assertEquals("Weekly Show", playlist.title);
		assertEquals("http://show.example.com/", playlist.sourceUrl);
		assertEquals("All the episodes", playlist.description);
		assertEquals("The Host", playlist.author);
		assertEquals("http://show.example.com/art.png", playlist.imageUrl);
		assertEquals("the item without an enclosure is left out", 2, playlist.size());

		AudioItem second = playlist.getItem(0);
		assertEquals("Episode 2", second.title);
		assertEquals("http://media.example.com/ep2.mp3", second.uri);
		assertEquals("<p>Second <b>one</b></p>", second.description);
		assertEquals(3723, second.duration);
		assertEquals("The Host", second.artist);
		assertEquals("Weekly Show", second.album);
		assertTrue(second.isRemote());
		assertFalse(second.isStreamOnly());
		assertNotNull(DateParser.parse(second.pubDate));

		AudioItem first = playlist.getItem(1);
		assertEquals("http://media.example.com/ep1.mp3", first.uri);
		assertEquals("First", first.description);
		assertEquals("Guest", first.artist);
		assertEquals(95, first.duration);

		// A document cut off inside a text element or after a whole item is refused.
		for (String cut : new String[]{"<rss><channel><item><title>broken", FEED.substring(0, FEED.indexOf("</channel>"))}) {
			try {
				Playlist.PlaylistBuilder.readFeed(new ByteArrayInputStream(cut.getBytes("UTF-8")), new Playlist());
				fail(cut);
			} catch (XmlPullParserException expected) {
			}
		}
	}

	@Test
	public void builder_mixesArrayRowsAndFeed_andFailsOnAFeedItCannotFetch() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			server.put("/show.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Show/podcast_playlist", "Old title");
			builder.addTracks(new String[]{"a.mp3", "http://feeds.example.com/show.xml", "http://radio.example.com/live"},
					new String[]{"A", "", "Radio"}, new String[]{"", "", ""}, new String[]{"asset", "RSS", "stream"});
			assertTrue(builder.isPending());
			Playlist playlist = builder.build();
			assertTrue(builder.isDone());
			assertEquals(4, playlist.size());
			assertTrue(playlist.getItem(0).isAsset());
			assertEquals("Episode 2", playlist.getItem(1).title);
			assertTrue(playlist.getItem(3).mediaType.isLiveStream());
			assertEquals("Weekly Show", playlist.title);
			assertEquals("Show", playlist.audioFolder);
			assertEquals("Show/podcast_playlist", playlist.playlistId);

			Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("Show/podcast_playlist", null);
			missing.addTracks(new String[]{"http://feeds.example.com/gone.xml"}, null, null, new String[]{"rss"});
			assertNull(missing.build());
		}
	}

	@Test
	public void builder_cancelledWhileTheFeedIsFetched_returnsNull() throws Exception {
		// A server that sends the start of the feed and then stalls.
		try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(stalling.getLocalPort()));
			System.setProperty("http.nonProxyHosts", "");
			final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Show/podcast_playlist", null);
			builder.addTracks(new String[]{"http://feeds.example.com/slow.xml"}, null, null, new String[]{"rss"});
			final AtomicReference<Playlist> result = new AtomicReference<>();
			Thread thread = new Thread(() -> result.set(builder.build()));
			thread.start();
			try (Socket accepted = stalling.accept()) {
				accepted.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\n"
						+ "Connection: close\r\n\r\n<?xml version=\"1.0\"?><rss><channel><title>T</title>").getBytes("UTF-8"));
				accepted.getOutputStream().flush();
				Thread.sleep(300);
				assertTrue(builder.isRunning());
				builder.cancel();
				thread.join(5000);
			}
			assertFalse(thread.isAlive());
			assertNull(result.get());
			assertTrue(builder.isCancelled());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void isExpandable_onlyForArraysNamingAFeed() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(Playlist.isExpandable(context, R.array.Audio315800_track_types, R.array.Audio315800_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Podcast21236_track_types, R.array.Podcast21236_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Podcast28667_track_types, R.array.Podcast28667_track_files));
	}

	@Test
	public void formattersAndDates() {
		assertEquals("0:00", TextFormatter.formatMillis(999));
		assertEquals("1:05", TextFormatter.formatMillis(65000));
		assertEquals("1:02:03", TextFormatter.formatSeconds(3723));
		assertEquals(3, TextFormatter.toKilobytes(3 * 1024 + 1000));
		assertEquals(1704189600000L, DateParser.parse("Tue, 02 Jan 2024 10:00:00 +0000").getTime());
		assertEquals(1704189600000L, DateParser.parse("Tue, 2 Jan 2024 10:00:00 GMT").getTime());
		assertNull(DateParser.parse("soon"));
		assertNull(DateParser.parse(null));
	}
}
