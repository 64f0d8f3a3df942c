/*
 * End-to-end Robolectric tests of the Podcast21236 list screen and its episode screen against real
 * AudioService and AudioCacheService instances and a local HTTP server that serves the feed and
 * two episode files of 3000 bytes. setUp clears the static cache maps and the loaded playlist,
 * pairs each service with every action the screens bind with, and registers episode lengths with
 * ShadowMediaPlayer so playback can advance. Tests open the list and use waitFor until the manager
 * thread has filled it. They then act through row clicks, context menus built as a long press
 * builds them, and options items, checking the player, the cache and the row texts.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The podcast list Podcast21236 and its episode screen, run as a user runs them: the feed and the
 * episode files come from a local HTTP server, the services are bound and started as the screens
 * bind and start them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21236Test {
	/**
	 * Package prefix of the actions, broadcasts and extras that the screens and services use.
	 */
	private static final String P = "net.calsazo.abdulbasitmujawwadmp3.";
	/**
	 * Enclosure URLs in the feed; the server answers their paths, and ShadowMediaPlayer gets their
	 * lengths.
	 */
	private static final String EP_A = "http://media.example.com/pod/a.mp3";
	private static final String EP_B = "http://media.example.com/pod/b.mp3";

	private Application app;
	private TestHttpServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private StartedServices services;

	/**
	 * Two items with the given titles: the first has a date and a 1:35 duration, and both
	 * enclosures declare a length of 3000, matching the served bodies.
	 */
	private static byte[] feed(String first, String second) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Podcast One</title><itunes:author>Reciter</itunes:author>"
				+ "<item><title>" + first + "</title><description>About the first</description>"
				+ "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:35</itunes:duration>"
				+ "<enclosure url=\"" + EP_A + "\" type=\"audio/mpeg\" length=\"3000\"/></item>"
				+ "<item><title>" + second + "</title><description>About the second</description>"
				+ "<enclosure url=\"" + EP_B + "\" type=\"audio/mpeg\" length=\"3000\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// No cache index is in memory yet.
		AudioCacheService.registerMap("audio_cache.dat", null);
		// registerMap with null drops any cache index a previous test left in static memory, for
		// both the shared and the screen's own file.
		AudioCacheService.registerMap("Podcast21236_cache.dat", null);
		Podcast21236_PlaylistManager.setLoadedPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestHttpServer()
				.put("/podcast21236.xml", "application/rss+xml", feed("Episode A", "Episode B"))
				.put("/pod/a.mp3", "audio/mpeg", new byte[3000])
				.put("/pod/b.mp3", "audio/mpeg", new byte[3000]);
		// Lengths of 95 s for A and 60 s for B let the player prepare them; advancing 95000 ms
		// brings A to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP_A), new ShadowMediaPlayer.MediaInfo(95000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP_B), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The services run as the app runs them: both screens bind with START (and PLAY) intents.
		services = new StartedServices(app);
		// services.add keeps this instance, so started intents reach the same object that the
		// screens bind to.
		cache = services.add(Robolectric.buildService(AudioCacheService.class).create().get());
		bind(AudioCacheService.class, P + "AudioCache.action.START", cache);
		audio = services.add(Robolectric.buildService(AudioService.class).create().get());
		bind(AudioService.class, P + "audio.action.START", audio);
		// PLAY needs its own pairing, since each bind intent is matched by its action.
		bind(AudioService.class, P + "audio.action.PLAY", audio);
	}

	@After
	public void tearDown() {
		server.close();
		// ShadowMediaPlayer and DataSource keep static registrations, so they are reset to keep
		// media info from carrying over to the next test.
		ShadowMediaPlayer.resetStaticState();
		DataSource.reset();
	}

	private void bind(Class<? extends Service> cls, String action, Service s) {
		ComponentName name = new ComponentName(app, cls);
		// The binder comes from the registered instance, so bound calls and started intents reach
		// the same service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setComponent(name), name, s.onBind(new Intent(action)));
	}

	private void pump() {
		services.deliver();
	}

	/** Pumps until the condition holds; the managers and the downloader work on their own threads. */
	private void waitFor(String what, BooleanSupplier condition) {
		services.pump(what, condition);
	}

	private static RecyclerView list(Podcast21236 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static int rows(Podcast21236 screen) {
		RecyclerView.Adapter adapter = list(screen).getAdapter();
		// A null adapter means the list hasn't loaded yet; it counts as 0 rows, so waitFor keeps
		// polling.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** The row view as the list makes it. */
	private static View row(Podcast21236 screen, int position) {
		// The RecyclerView's first child is a ListView whose adapter builds the rows; without a
		// convertView each row is fresh and shows the current state.
		ListView listView = (ListView) list(screen).getChildAt(0);
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String rowTitle(Podcast21236 screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	private Podcast21236 openList() throws Exception {
		ActivityController<Podcast21236> controller = Robolectric.buildActivity(Podcast21236.class).setup();
		Podcast21236 screen = controller.get();
		// The list is filled only after the manager has expanded or loaded on its own thread, so
		// opening waits for both rows.
		waitFor("the episode list", () -> rows(screen) == 2);
		return screen;
	}

	/** Builds the row's context menu as a long press does and selects the item with the title. */
	private boolean contextItem(Activity screen, View view, int titleRes) {
		// createContextMenu has the screen add its items for this view to the builder, giving the
		// items a long press would offer.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		MenuItem item = find(menu, screen.getString(titleRes));
		// A missing item returns false without selecting anything, so asserting true also proves
		// the item was offered.
		return item != null && screen.onContextItemSelected(item);
	}

	private static MenuItem find(Menu menu, String title) {
		// contentEquals compares the title as a CharSequence, which may be styled text rather than
		// a String.
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		return null;
	}

	private static boolean hasItem(Activity screen, View view, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		return find(menu, screen.getString(titleRes)) != null;
	}

	// The list is expanded from the feed and saved, loaded from the saved file while fresh,
	// and Refresh expands it again.
	@Test
	public void openExpandsTheFeedThenLoadsTheSavedListAndRefreshReexpands() throws Exception {
		Podcast21236 screen = openList();
		assertEquals("Episode A", rowTitle(screen, 0));
		assertEquals("Episode B", rowTitle(screen, 1));
		// Saving follows the expansion on the manager's thread, so the file is checked only after
		// SAVED.
		waitFor("the saved playlist", () -> Podcast21236_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		assertTrue(app.getFileStreamPath("Podcast21236_playlist.json").exists());

		// The feed changes; a fresh saved list is still what a new screen shows.
		server.put("/podcast21236.xml", "application/rss+xml", feed("Episode C", "Episode D"));
		// The saved file is less than a day old, so a new screen loads it and ignores the changed
		// feed.
		Podcast21236 second = openList();
		assertEquals("Episode A", rowTitle(second, 0));

		// Refresh (options) fetches the feed again.
		assertTrue(second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		// Refresh expands from the feed again even while the file is fresh.
		waitFor("the refreshed list", () -> "Episode C".equals(rowTitle(second, 0)));
		assertEquals("Episode D", rowTitle(second, 1));
	}

	/** The feed with a new episode on top. */
	private static byte[] feedWithNewEpisode() {
		// replaceFirst puts the new item before the first one, so it becomes row 0 and A and B
		// move down by one.
		return new String(feed("Episode A", "Episode B"), StandardCharsets.UTF_8).replaceFirst("<item>",
				"<item><title>Episode New</title><enclosure url=\"http://media.example.com/pod/new.mp3\"/></item><item>")
				.getBytes(StandardCharsets.UTF_8);
	}

	// While playing, a refresh that adds an episode keeps the playing one, marks its row and
	// goes on to the one after it.
	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisode() throws Exception {
		Podcast21236 screen = openList();
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream));
		waitFor("playing", () -> audio.isPlaying());
		server.put("/podcast21236.xml", "application/rss+xml", feedWithNewEpisode());
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		waitFor("the refreshed list", () -> rows(screen) == 3);
		assertEquals(EP_A, audio.getCurrentItem().uri);
		// A is now row 1, and the PLAYING status follows A's URI, not its old position.
		assertEquals(label(CacheItem.CacheStatus.PLAYING), rowStatus(screen, 1));
		assertEquals(label(CacheItem.CacheStatus.NONE), rowStatus(screen, 0));
		// Advancing the main looper by A's 95000 ms ends A, and the player moves on to B, the
		// track after A in the new order.
		advance(95000);
		waitFor("the next episode", () -> EP_B.equals(audio.getCurrentItem().uri));
	}

	// The same with the playing episode's screen in front when the refresh ends: the manager hands
	// the player the expanded list.
	@Test
	public void refreshEndingBehindTheEpisodeScreenHandsThePlayerTheNewList() throws Exception {
		ActivityController<Podcast21236> list = Robolectric.buildActivity(Podcast21236.class).setup();
		Podcast21236 screen = list.get();
		waitFor("the episode list", () -> rows(screen) == 2);
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream));
		waitFor("playing", () -> audio.isPlaying());
		// Repeat ALL is set before the refresh to show that the mode survives the playlist swap.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		server.put("/podcast21236.xml", "application/rss+xml", feedWithNewEpisode());
		// The gate holds back the feed response until the countDown below, so the refresh is still
		// running while the list screen is left.
		server.gate = new CountDownLatch(1);
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		waitFor("the refresh to start", () -> Podcast21236_PlaylistManager.getStatus(app) == PlaylistStatus.EXPANDING);
		row(screen, 0).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// The list screen is paused and stopped, so it isn't in front when the refresh ends, and
		// the manager must give the player the new list itself.
		list.pause().stop();
		Podcast21236_Episode episode = Robolectric.buildActivity(Podcast21236_Episode.class, started).setup().get();
		server.gate.countDown();
		waitFor("the refresh", () -> Podcast21236_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		// 3 items: the new episode plus A and B.
		assertEquals(3, audio.getPlaylist().size());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(EP_A, audio.getCurrentItem().uri);
		advance(95000);
		// The episode screen follows the player's move to B.
		waitFor("the next episode", () -> "Episode B".equals(text(episode, R.id.title_text)));
		assertEquals(EP_B, audio.getCurrentItem().uri);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String rowStatus(Podcast21236 screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_status)).getText().toString();
	}

	private String label(CacheItem.CacheStatus status) {
		return status.getLabel(app);
	}

	private static void advance(long millis) {
		// idleFor advances the main looper's clock, which drives the shadow player's position and
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Taps a row of the list and opens the episode screen the tap starts. */
	private ActivityController<Podcast21236_Episode> openEpisode(Podcast21236 screen, int position) throws Exception {
		row(screen, position).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		ActivityController<Podcast21236_Episode> controller =
				Robolectric.buildActivity(Podcast21236_Episode.class, started).setup();
		// pump delivers the service intents that the episode screen started during setup.
		pump();
		return controller;
	}

	// A tap goes through the interstitial stand-in and opens the episode screen on that episode.
	@Test
	public void tappingAnEpisodeOpensTheEpisodeScreen() throws Exception {
		Podcast21236 screen = openList();
		row(screen, 1).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast21236_Episode.class.getName(), started.getComponent().getClassName());
		// TRACK_INDEX carries the tapped position, 1 for the second row.
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
		Podcast21236_Episode episode = Robolectric.buildActivity(Podcast21236_Episode.class, started).setup().get();
		pump();
		assertEquals("Episode B", text(episode, R.id.title_text));

		// Screens left before the services connect keep no connection.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// Screens stopped before their services connect must leave the connection count unchanged,
		// so they bind nothing that stays.
		Robolectric.buildActivity(Podcast21236.class).create().start().stop();
		Robolectric.buildActivity(Podcast21236_Episode.class, started).create().start().stop();
		pump();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	// The row's context menu streams, pauses, rewinds and stops an episode, and the row shows
	// the player state; cancel and delete act on the cache; download items stay off (cacheEnabled).
	@Test
	public void contextMenuPlaysPausesRewindsStopsCancelsAndDeletes() throws Exception {
		Podcast21236 screen = openList();
		// No download item is offered, since downloads are off for this screen.
		assertFalse(hasItem(screen, row(screen, 0), R.string.audio_context_menu_download));
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream));
		waitFor("playing", () -> audio.isPlaying());
		assertEquals(EP_A, audio.getCurrentItem().uri);
		assertEquals(label(CacheItem.CacheStatus.PLAYING), rowStatus(screen, 0));

		// 2000 ms of looper time moves the position to 2 s, shown as 0:02 and as seekbar progress
		// 2000 in milliseconds.
		advance(2000);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals(2000, ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_pause));
		waitFor("paused", () -> audio.isPaused());
		assertEquals(label(CacheItem.CacheStatus.PAUSED), rowStatus(screen, 0));
		// While paused, the menu offers stream again to resume.
		assertTrue(hasItem(screen, row(screen, 0), R.string.audio_context_menu_stream));
		assertTrue(audio.getCurrentPosition() > 0);
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_rewind));
		// Rewind reaches the service as a started intent, delivered by pump, after which the
		// position is 0.
		pump();
		assertEquals(0, audio.getCurrentPosition());
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_stop));
		waitFor("stopped", () -> audio.isStopped());

		// A download in progress can be cancelled from the row.
		cache.setStatus(EP_B, CacheItem.CacheStatus.DOWNLOADING);
		// Setting DOWNLOADING directly makes the row offer cancel without a real download running.
		assertTrue(contextItem(screen, row(screen, 1), R.string.audio_context_menu_cancel_download));
		waitFor("cancelled", () -> cache.getStatus(EP_B) == CacheItem.CacheStatus.CANCELLED);

		// A downloaded episode offers delete, which removes the file.
		assertTrue(cache.downloadFile(EP_B, false));
		// downloadFile with false starts a real fetch from the server, so the check waits for the
		// downloader thread.
		waitFor("downloaded", () -> cache.isCached(EP_B));
		File file = new File(cache.getFilePath(EP_B));
		assertTrue(file.exists());
		assertTrue(contextItem(screen, row(screen, 1), R.string.audio_context_menu_delete));
		// Deletion is confirmed by the missing file and by the toast text together.
		waitFor("deleted", () -> !file.exists()
				&& app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
	}

	// Repeat mode, go to current track, Stop and Preferences from the options menu; the
	// indicators cycle the repeat mode and toggle shuffle, and a refresh keeps the repeat mode.
	@Test
	public void optionsSetRepeatGoToCurrentStopAndOpenPreferences() throws Exception {
		Podcast21236 screen = openList();
		assertTrue(contextItem(screen, row(screen, 1), R.string.audio_context_menu_stream));
		waitFor("playing", () -> audio.isPlaying());

		View repeat = screen.findViewById(R.id.indicator_repeat);
		// Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// The chosen mode is stored by name in the SoundBoardActivity preferences file.
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		Playlist before = audio.getPlaylist();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		// The playlists are compared by identity: the refresh gives the player a new Playlist
		// object, and ALL_TRACKS must still be set afterwards.
		waitFor("the refreshed list", () -> audio.getPlaylist() != before);
		pump();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		Intent current = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast21236_Episode.class.getName(), current.getComponent().getClassName());
		// Going to the current track opens the episode screen on the playing track, index 1.
		assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		waitFor("stopped", () -> audio.isStopped());

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// Share, ringtone and track-info items are off by the screen's own flags; Refresh is kept.
	@Test
	public void shareRingtoneAndTrackInfoStayOff() throws Exception {
		Podcast21236 screen = openList();
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.refresh));
		ContextMenuBuilder context = new ContextMenuBuilder(screen);
		row(screen, 0).createContextMenu(context);
		assertTrue(context.size() > 0);
		// Every offered item must have a group id of 11 or more, so any item from a lower group
		// fails.
		for (int i = 0; i < context.size(); i++)
			assertTrue(context.getItem(i).getGroupId() >= 11);
	}

	// One episode with its title, "x of y", relative date, description and duration; it
	// follows the player's TRACK_CHANGED and a new intent.
	@Test
	public void episodeScreenShowsTheEpisodeAndFollowsTheTrackAndNewIntents() throws Exception {
		Podcast21236 screen = openList();
		ActivityController<Podcast21236_Episode> controller = openEpisode(screen, 0);
		Podcast21236_Episode episode = controller.get();
		assertEquals("Episode A", text(episode, R.id.title_text));
		assertEquals("1 of 2", text(episode, R.id.track_text));
		assertEquals("About the first", text(episode, R.id.description_text));
		assertEquals("1:35", text(episode, R.id.time_total));
		// The date is shown as relative text, so it must not be the raw pubDate, which begins with
		// the weekday.
		String date = text(episode, R.id.date_text);
		assertTrue(date.length() > 0 && !date.startsWith("Mon,"));

		episode.findViewById(R.id.play).performClick();
		waitFor("playing", () -> audio.isPlaying());
		// getNextAction gives the action string that makes the service move to the next track; it
		// is sent straight to the service.
		episode.startService(new Intent(audio.getNextAction(), null, episode, AudioService.class));
		waitFor("the next episode", () -> "Episode B".equals(text(episode, R.id.title_text)));
		assertEquals("2 of 2", text(episode, R.id.track_text));

		// newIntent moves the screen to track 0 without recreating it.
		controller.newIntent(new Intent(app, Podcast21236_Episode.class).putExtra("TRACK_INDEX", 0));
		assertEquals("Episode A", text(episode, R.id.title_text));
	}

	// Play in the preferred mode (stream), pause, seek, rewind and stop.
	@Test
	public void episodeStreamsPausesSeeksRewindsAndStops() throws Exception {
		Podcast21236 screen = openList();
		Podcast21236_Episode episode = openEpisode(screen, 0).get();
		episode.findViewById(R.id.play).performClick();
		waitFor("playing", () -> audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(label(CacheItem.CacheStatus.STREAMING), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		waitFor("paused", () -> audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		android.widget.SeekBar bar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
		// A user-driven change to 30000 ms updates the time text and the cached position at once;
		// the player seeks only after pump delivers the resulting intent.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		assertEquals("0:30", text(episode, R.id.time_current));
		assertEquals(30000, cache.getProgress(EP_A));
		pump();
		assertEquals(30000, audio.getCurrentPosition());

		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind)));
		assertEquals("0:00", text(episode, R.id.time_current));
		assertEquals(0, cache.getProgress(EP_A));
		pump();
		assertEquals(0, audio.getCurrentPosition());

		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		waitFor("stopped", () -> audio.isStopped());
	}

	// In download-then-play mode the episode is downloaded and then played from the cache.
	@Test
	public void episodeDownloadsThenPlaysInDownloadMode() throws Exception {
		// commit writes at once, so the episode screen reads DOWNLOAD_AND_PLAY as its preferred
		// mode.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD_AND_PLAY.name()).commit();
		Podcast21236 screen = openList();
		Podcast21236_Episode episode = openEpisode(screen, 1).get();
		episode.findViewById(R.id.play).performClick();
		String path = cache.getFilePath(EP_B);
		// Playback starts from the cached file's path, so ShadowMediaPlayer needs media info for
		// that path as well.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		waitFor("playing after the download", () -> audio.isPlaying());
		assertTrue(cache.isCached(EP_B));
		assertTrue(new File(path).exists());
		assertEquals(EP_B, audio.getCurrentItem().uri);
	}

	// Progress text and bar from the downloader, cancel and delete from the context menu;
	// download items stay off (downloadEnabled).
	@Test
	public void episodeShowsProgressCancelsAndDeletesDownloads() throws Exception {
		Podcast21236 screen = openList();
		ActivityController<Podcast21236_Episode> controller = openEpisode(screen, 1);
		Podcast21236_Episode episode = controller.get();
		View play = episode.findViewById(R.id.play);
		assertFalse(hasItem(episode, play, R.string.audio_context_menu_download));
		assertTrue(hasItem(episode, play, R.string.audio_context_menu_stream));

		// A downloader progress broadcast sent directly: 1024 of 4096 bytes.
		Intent progress = new Intent(P + "FileDownloader.broadcast.PROGRESS")
				.putExtra(P + "extra.FROM_URI", EP_B)
				.putExtra(P + "extra.PROGRESS_BYTES", 1024L)
				.putExtra(P + "extra.TOTAL_BYTES", 4096L);
		LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
		pump();
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading: "));
		android.widget.ProgressBar bar = (android.widget.ProgressBar) episode.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar counts in 1024-byte steps: 4096 / 1024 = 4 as maximum, 1024 / 1024 = 1 as
		// progress.
		assertEquals(4, bar.getMax());
		assertEquals(1, bar.getProgress());

		cache.setStatus(EP_B, CacheItem.CacheStatus.DOWNLOADING);
		assertTrue(contextItem(episode, play, R.string.audio_context_menu_cancel_download));
		waitFor("cancelled", () -> label(CacheItem.CacheStatus.CANCELLED).equals(text(episode, R.id.status_text)));

		// Another episode plays meanwhile; its position is not this one's progress.
		assertTrue(contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream));
		waitFor("playing", () -> audio.isPlaying());
		// A plays for 2 s while B downloads; B's stored progress must stay 0, not take A's 2000 ms
		// position.
		advance(2000);
		controller.newIntent(new Intent(app, Podcast21236_Episode.class).putExtra("TRACK_INDEX", 1));
		assertTrue(cache.downloadFile(EP_B, false));
		waitFor("downloaded", () -> cache.isCached(EP_B)
				&& label(CacheItem.CacheStatus.DOWNLOADED).equals(text(episode, R.id.status_text)));
		assertEquals(0, cache.getProgress(EP_B));
		assertTrue(contextItem(episode, play, R.string.audio_context_menu_delete));
		waitFor("deleted", () -> !cache.isCached(EP_B)
				&& app.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)));
	}

	// Go to current track, Preferences and Stop from the episode's options.
	@Test
	public void episodeOptionsGoToCurrentOpenPreferencesAndStop() throws Exception {
		Podcast21236 screen = openList();
		ActivityController<Podcast21236_Episode> controller = openEpisode(screen, 1);
		Podcast21236_Episode episode = controller.get();
		episode.findViewById(R.id.play).performClick();
		waitFor("playing", () -> audio.isPlaying());
		// The screen is moved to A while B plays, so going to the current track must bring it back
		// to B.
		controller.newIntent(new Intent(app, Podcast21236_Episode.class).putExtra("TRACK_INDEX", 0));
		assertEquals("Episode A", text(episode, R.id.title_text));

		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		assertEquals("Episode B", text(episode, R.id.title_text));

		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		waitFor("stopped", () -> audio.isStopped());
	}
}
