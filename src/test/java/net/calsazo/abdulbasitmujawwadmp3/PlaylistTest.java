/*
 * Robolectric unit tests of the Playlist model alone: the current track under manual and automatic
 * advance, the shuffle order, and reading an RSS feed into a playlist. playlistOf builds a list of
 * remote items directly; the tests step through it with moveNext and movePrevious and compare the
 * current index with the expected order. FEED is also used by PlaylistManagerTest, which serves it
 * over HTTP for its expansion test.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.xmlpull.v1.XmlPullParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Rules of the playlist model: play order and feed reading. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Three items: the first has an enclosure, a CDATA description and a duration over an hour;
	 * the second has no enclosure and must be dropped; the third takes its description from the
	 * summary element, has its own author and a seconds-only duration, and its enclosure URL is
	 * padded with spaces that the reader must trim.
	 */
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

	/**
	 * Item i has the URI ending in i.mp3 and title Ti, so an index maps straight to its item; the
	 * list starts with no current track.
	 */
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
		// An AUTOMATIC advance past the last track, with repeat off, ends the list at -1, whereas
		// a MANUAL next keeps the last track.
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals("the list ends after the last track", -1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.movePrevious();
		assertEquals("previous on the first track stays", 0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffle_playsEveryTrackOnceInShuffleOrder_currentFirst() {
		Playlist playlist = playlistOf(8);
		// The current track 5 must lead the shuffle order, so shuffling doesn't interrupt the
		// track being played.
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(8, playlist.shuffleOrder.size());
		assertEquals(Integer.valueOf(5), playlist.shuffleOrder.get(0));

		List<Integer> played = new ArrayList<>();
		played.add(playlist.getCurrentIndex());
		// Seven automatic steps after the first visit the other 7 of the 8 tracks in shuffleOrder
		// order; a set size of 8 shows that none repeats.
		for (int i = 0; i < 7; i++) {
			playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.shuffleOrder, played);
		assertEquals(8, new HashSet<>(played).size());
		// Previous walks the shuffle order backwards, to played[6].
		playlist.movePrevious();
		assertEquals(played.get(6).intValue(), playlist.getCurrentIndex());
		// The manual next returns to the last shuffled track, and the automatic step past it ends
		// the list at -1, as in sequential order.
		playlist.moveNext(Playlist.AdvanceMode.MANUAL);
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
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
		// 1:02:03 reads as hours, minutes and seconds: 3600 + 120 + 3 = 3723; the third item's 95
		// is plain seconds.
		assertEquals(3723, second.duration);
		// With no author on the item, the channel's author is used, and the album is the channel
		// title.
		assertEquals("The Host", second.artist);
		assertEquals("Weekly Show", second.album);
		assertTrue(second.isRemote());
		assertFalse(second.isStreamOnly());
		// The pubDate is kept as text that DateParser can read back.
		assertNotNull(DateParser.parse(second.pubDate));

		AudioItem first = playlist.getItem(1);
		assertEquals("http://media.example.com/ep1.mp3", first.uri);
		assertEquals("First", first.description);
		assertEquals("Guest", first.artist);
		assertEquals(95, first.duration);

		// A document cut off inside a text element or after a whole item is refused.
		for (String cut : new String[]{"<rss><channel><item><title>broken", FEED.substring(0, FEED.indexOf("</channel>"))}) {
			// The first cut ends inside the title text, the second after the last whole item but
			// before the closing tags; both must throw instead of returning a partial list.
			try {
				Playlist.PlaylistBuilder.readFeed(new ByteArrayInputStream(cut.getBytes("UTF-8")), new Playlist());
				fail(cut);
			} catch (XmlPullParserException expected) {
			}
		}
	}

}
