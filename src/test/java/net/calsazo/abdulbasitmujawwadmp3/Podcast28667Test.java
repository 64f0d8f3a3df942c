/*
 * Drives the podcast list screen and its episode screen through Robolectric against a local HTTP
 * server that serves an RSS feed and two episode files. setUp creates the cache service and then
 * the player service, and registers each one's own binder so that bindService from the screens
 * reaches these same instances. It hands both to StartedServices, whose pump runs queued work
 * until a condition holds. Each test opens the list through the launcher and waits until the
 * adapter and the player's playlist are filled. It then acts through clicks, menus and broadcasts
 * and checks player state, cache state and view text.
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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The podcast list Podcast28667 and its episode screen, opened from the launcher, the feed and the
 * episode files served by TestHttpServer, player and cache bound as the screens bind them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28667Test {
	/**
	 * The enclosure URLs that feed() writes for items one and two; the player's current item and
	 * the cache are keyed by these strings.
	 */
	private static final String EP1 = "http://media.example.com/p28667/ep1.mp3";
	private static final String EP2 = "http://media.example.com/p28667/ep2.mp3";
	/**
	 * Size of the zero-filled body served for each episode file.
	 */
	private static final int EP_BYTES = 200_000;

	private Application app;
	private TestHttpServer server;
	private ServiceController<AudioCacheService> cacheController;
	private ServiceController<AudioService> playerController;
	private AudioCacheService cache;
	private AudioService player;
	/**
	 * Holds the started services so pump can run their queued work between test steps.
	 */
	private StartedServices services;
	private ActivityController<Podcast28667> listController;
	private Podcast28667 list;
	private Podcast28667_Episode episode;
	private ActivityController<Podcast28667_Episode> episodeController;
	/**
	 * Status lines recorded by the progress receiver in the download test; JUnit builds a new
	 * instance per test, so the list starts empty each time.
	 */
	private final List<String> progressTexts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Set before either service is created below, so both see mounted storage from their first
		// call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These calls reset static state keyed by the two cache file names and the current
		// playlist, which would otherwise carry over from an earlier test in the same run.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Podcast28667_cache.dat", null);
		Podcast28667_PlaylistManager.setCurrentPlaylist(null);
		server = new TestHttpServer();
		server.put("/podcast28667.xml", "application/rss+xml", feed("Episode One", "Episode Two"));
		server.put("/p28667/ep1.mp3", "audio/mpeg", new byte[EP_BYTES]);
		server.put("/p28667/ep2.mp3", "audio/mpeg", new byte[EP_BYTES]);
		// Each episode, streamed or played from its cache file, lasts 65 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));

		// The cache, then the player (which binds the cache), bound as the screens bind them.
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// The player is created only after this binding is registered, because it binds the cache
		// during its own creation.
		Intent cacheStart = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null, app,
				AudioCacheService.class);
		// bindService for this intent now returns the binder from the cache's own onBind, so every
		// client shares the instance held in cacheController.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
				new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(cacheStart));
		services = new StartedServices(app);
		cache = services.add(cacheController.get());
		Intent start = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null, app, AudioService.class);
		playerController = Robolectric.buildService(AudioService.class, start).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
				new ComponentName(app, AudioService.class), playerController.get().onBind(start));
		player = services.add(playerController.get());
	}

	@After
	public void tearDown() {
		// Destroyed in the reverse order of creation, since the player is bound to the cache.
		playerController.destroy();
		cacheController.destroy();
		server.close();
		// Clears the media info provider installed in setUp, along with other static player state.
		ShadowMediaPlayer.resetStaticState();
		Podcast28667_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Builds a feed with one item per title, where item i links to ep(i+1).mp3, so feed("A","B")
	 * links to EP1 and EP2, and a third title links to ep3.mp3. Each item's duration is 1:05,
	 * which agrees with the 65000 ms the media info provider reports.
	 */
	private static byte[] feed(String... titles) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss><channel><title>Podcast Two</title>");
		for (int i = 0; i < titles.length; i++)
			xml.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
					.append(".</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>")
					.append("<itunes:duration>1:05</itunes:duration><enclosure url=\"http://media.example.com/p28667/ep")
					.append(i + 1).append(".mp3\" type=\"audio/mpeg\"/></item>");
		return xml.append("</channel></rss>").toString().getBytes();
	}

	// ---- running what Android would run

	private void pump(BooleanSupplier done) {
		// Keeps running queued service and broadcast work until done returns true.
		services.pump(done);
	}

	private void pump() {
		// A single delivery pass with no condition, for steps whose effects must be in place
		// before the next assertion.
		services.deliver();
	}

	// ---- the screens

	/** Opens the list as the user does: the launcher, then its third entry. */
	private Podcast28667 open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity000 launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
		((ListView) launcher.findViewById(R.id.activity_000_list)).performItemClick(null, 2, 2);
		Intent screen = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Podcast28667.class.getName(), screen.getComponent().getClassName());
		listController = Robolectric.buildActivity(Podcast28667.class, screen).setup();
		list = listController.get();
		// Waits for both the rows and the player's playlist, because later taps and transport
		// controls act on the player's list, not only on the adapter.
		pump(() -> count() > 0 && player.getPlaylist() != null && player.getPlaylist().size() > 0);
		return list;
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
	}

	private int count() {
		// Returns 0 while the adapter is still unset, so pump conditions can poll this before the
		// screen has loaded.
		return adapter() != null ? adapter().getItemCount() : 0;
	}

	private View row(int position) {
		// The rows live in a ListView that is the RecyclerView's first child; subtracting the
		// first visible position turns an adapter position into a child index.
		ListView rows = (ListView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private ContextMenuBuilder rowMenu(int position) {
		// A new menu is built on every call, so its items reflect the current player and cache
		// status; tests call rowMenu again after each action for that reason.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(position).createContextMenu(menu);
		return menu;
	}

	private static MenuItem group(Menu menu, int group) {
		// Returns null when no item has the group, which the tests use to assert that an item is
		// not offered.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private static MenuItem id(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() == id)
				return menu.getItem(i);
		return null;
	}

	private void select(Activity activity, MenuItem item) {
		// Fails with the "menu item" message when a lookup returned null, rather than passing null
		// into the activity.
		assertNotNull("menu item", item);
		activity.onContextItemSelected(item);
		pump();
	}

	private static Menu optionsMenu(Activity activity) {
		// The options menu is read from the toolbar as it is shown, so items hidden or removed by
		// the screen are seen as the user sees them.
		return ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private void option(Activity activity, int id) {
		// Fails unless the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(id));
		pump();
	}

	/** Taps a row; the interstitial stand-in lets it go on and the episode screen opens. */
	private Podcast28667_Episode tapRow(int position) {
		assertTrue(row(position).performClick());
		pump();
		// Reading the started intent consumes it, so the next call sees only later starts.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast28667_Episode.class.getName(), next.getComponent().getClassName());
		episodeController = Robolectric.buildActivity(Podcast28667_Episode.class, next).setup();
		episode = episodeController.get();
		pump();
		return episode;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void download(String uri) {
		// The cache must accept the request; the wait then lasts until the file is fully cached.
		assertTrue(cache.downloadFile(uri, false));
		pump(() -> cache.isCached(uri));
	}

	// ---- the list

	@Test
	public void listIsExpandedFromTheFeedSavedThenLoadedAndRefreshed() {
		open();
		assertEquals(2, adapter().getItemCount());
		assertEquals("Episode One", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		// Saving happens after the list has loaded, so the wait must end on SAVED before the file
		// check.
		pump(() -> Podcast28667_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
		assertTrue(new File(app.getFilesDir(), "Podcast28667_playlist.json").exists());
		// The activity is destroyed so the next open builds a fresh one that must load what was
		// saved.
		listController.pause().stop().destroy();

		// Fresh saved playlist: loaded without the feed.
		server.put("/podcast28667.xml", "application/rss+xml", feed("Episode One", "Episode Two", "Episode Three"));
		open();
		// Still 2 although the feed now has three items, which shows that the saved playlist was
		// used and the feed was not read.
		assertEquals(2, adapter().getItemCount());
		// Refresh re-expands from the feed.
		assertNotNull(optionsMenu(list).findItem(R.id.refresh));
		option(list, R.id.refresh);
		// The third row appears only after the refreshed feed has been parsed, so this waits for
		// it.
		pump(() -> count() == 3);
		assertEquals("Episode Three", adapter().getItem(2).title);
	}

	@Test
	public void tappedEpisodeOpensTheEpisodeScreen() {
		open();
		tapRow(1);
		assertEquals("Episode Two", text(episode, R.id.title_text));
		// The row at index 1 appears one-based, out of the two items.
		assertEquals("2 of 2", text(episode, R.id.track_text));
	}

	@Test
	public void contextMenuStreamsPausesStopsRewindsAndDeletes() {
		open();
		ContextMenuBuilder menu = rowMenu(0);
		assertEquals("Episode One", menu.getHeaderTitle().toString());
		// Download items are off by the screen's own flag (sUseCacheOnly); stream is offered.
		assertNull(group(menu, Podcast28667.CACHE_ITEM_DOWNLOAD));
		select(list, group(menu, Podcast28667.CACHE_ITEM_STREAM));
		assertTrue(player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals(EP1, player.getCurrentItem().uri);
		// An extra pass lets the row's status text catch up with the player's new state.
		pump();
		assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_status)).getText().toString());

		// The item's status follows the player: a paused episode offers Stream again, the one
		// left by Next no longer reads "Streaming", a stopped one offers Stream again.
		select(list, group(rowMenu(0), Podcast28667.CACHE_ITEM_PAUSE));
		assertTrue(player.isPaused());
		// Moving to 20 s makes the rewind visible as a return to 0, within a 100 ms tolerance.
		player.seekTo(20000);
		select(list, group(rowMenu(0), Podcast28667.CACHE_ITEM_REWIND));
		assertEquals(0, player.getCurrentPosition(), 100);
		select(list, group(rowMenu(0), Podcast28667.CACHE_ITEM_STREAM));
		assertTrue(player.isPlaying());
		list.findViewById(R.id.next).performClick();
		pump();
		assertEquals(EP2, player.getCurrentItem().uri);
		// After Next, the first row's status is cleared.
		assertEquals("", ((TextView) row(0).findViewById(R.id.row_status)).getText().toString());
		select(list, group(rowMenu(1), Podcast28667.CACHE_ITEM_STOP));
		assertTrue(player.isStopped());
		assertNotNull(group(rowMenu(1), Podcast28667.CACHE_ITEM_STREAM));

		// A downloaded episode offers play and delete; delete removes the file.
		download(EP2);
		String path = cache.getFilePath(EP2);
		assertTrue(new File(path).exists());
		menu = rowMenu(1);
		assertNull(group(menu, Podcast28667.CACHE_ITEM_STREAM));
		assertNotNull(group(menu, Podcast28667.CACHE_ITEM_PLAY));
		select(list, group(menu, Podcast28667.CACHE_ITEM_DELETE));
		// Deletion runs asynchronously; the wait ends only when the status is back to READY and
		// the file is gone.
		pump(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.READY && !new File(path).exists());
		assertFalse(cache.isCached(EP2));
	}

	@Test
	public void transportControlsRepeatGotoCurrentStopAndPreferences() {
		open();
		list.findViewById(R.id.play).performClick();
		pump();
		assertTrue(player.isPlaying());
		assertEquals(EP1, player.getCurrentItem().uri);
		list.findViewById(R.id.next).performClick();
		pump();
		assertEquals(EP2, player.getCurrentItem().uri);
		list.findViewById(R.id.stop).performClick();
		pump();
		assertTrue(player.isStopped());

		option(list, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The mode is stored under REPEAT_MODE as the enum's name, in the preferences file named
		// here.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("net.calsazo.abdulbasitmujawwadmp3.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		// The indicators go on from the mode in force: repeat cycles, shuffle toggles.
		list.findViewById(R.id.indicator_repeat).performClick();
		// Starting from ALL_TRACKS, each tap on the indicator moves to the next mode: first OFF,
		// then ONE_TRACK.
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		list.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		// Play after Stop stays on the second track chosen by Next, which is why the goto intent
		// below carries index 1.
		list.findViewById(R.id.play).performClick();
		pump();
		option(list, R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast28667_Episode.class.getName(), current.getComponent().getClassName());
		// The episode screen is started with the zero-based index of the track that is playing.
		assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

		option(list, R.id.stop);
		assertTrue(player.isStopped());
		option(list, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShareAndRingtoneAreOffByTheScreensFlags() {
		open();
		assertNull(optionsMenu(list).findItem(R.id.share));
		ContextMenuBuilder menu = rowMenu(0);
		for (int group : new int[]{1, 2, 3, 4, 6})
			assertNull(group(menu, group));
	}

	// ---- the episode screen

	@Test
	public void showsTheEpisodeAndFollowsTrackChangesAndNewIntents() {
		open();
		tapRow(0);
		assertEquals("Episode One", text(episode, R.id.title_text));
		assertEquals("1 of 2", text(episode, R.id.track_text));
		assertEquals("About Episode One.", text(episode, R.id.description_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertFalse(text(episode, R.id.date_text).isEmpty());
		// Agrees with the 65 s that the media info provider reports and with the feed's duration.
		assertEquals("1:05", text(episode, R.id.time_total));

		// The player moves on: TRACK_CHANGED.
		Intent changed = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
		changed.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", 1);
		// Sent the same way the player announces a move, with the index of the new track.
		LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
		pump();
		assertEquals("Episode Two", text(episode, R.id.title_text));

		// A new intent for the first episode.
		Intent again = new Intent(app, Podcast28667_Episode.class).putExtra("TRACK_INDEX", 0);
		// Delivered to the running activity rather than to a new one, so the screen must switch
		// its shown episode when a new intent arrives.
		episodeController.newIntent(again);
		assertEquals("Episode One", text(episode, R.id.title_text));

		// The player plays the other podcast's list and moves on there: this screen stays.
		Podcast21236_PlaylistManager.setLoadedPlaylist(null);
		server.put("/podcast21236.xml", "application/rss+xml", feed("Other One", "Other Two"));
		Podcast21236 other = Robolectric.buildActivity(Podcast21236.class).setup().get();
		pump(() -> ((RecyclerView) other.findViewById(R.id.recycler)).getAdapter() != null);
		other.findViewById(R.id.play).performClick();
		pump(() -> player.isPlaying());
		other.findViewById(R.id.next).performClick();
		pump();
		assertEquals("Other Two", player.getCurrentItem().title);
		// TRACK_CHANGED from the other podcast's list must not move this screen off its own
		// episode.
		assertEquals("Episode One", text(episode, R.id.title_text));
	}

	@Test
	public void playsStreamingPausesSeeksRewindsStopsAndDownloadsThenPlays() {
		open();
		tapRow(0);
		episode.findViewById(R.id.play).performClick();
		pump(() -> player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals(EP1, player.getCurrentItem().uri);
		assertEquals("Streaming", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set, as a drag would; 30000 ms lies within the
		// 65000 ms duration.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		pump();
		assertEquals(30000, player.getCurrentPosition(), 100);
		option(episode, R.id.rewind);
		assertEquals(0, player.getCurrentPosition(), 100);

		episode.findViewById(R.id.pause).performClick();
		pump();
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		// Seek and rewind while paused: Play then starts from the start and the status follows the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
		pump();
		option(episode, R.id.rewind);
		pump();
		episode.findViewById(R.id.play).performClick();
		pump(() -> player.isPlaying());
		// A wider 1 s tolerance, since playback has been running before the position is read.
		assertEquals(0, player.getCurrentPosition(), 1000);
		assertEquals("Streaming", text(episode, R.id.status_text));
		option(episode, R.id.stop);
		assertTrue(player.isStopped());
		// A stopped episode shows an empty status line.
		assertEquals("", text(episode, R.id.status_text));

		// Download-then-play, the other preferred mode: the second episode is fetched, then played.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
		Intent second = new Intent(app, Podcast28667_Episode.class).putExtra("TRACK_INDEX", 1);
		// Built as a new activity after the preference is written, not delivered as a new intent.
		episode = Robolectric.buildActivity(Podcast28667_Episode.class, second).setup().get();
		pump();
		episode.findViewById(R.id.play).performClick();
		pump(() -> player.isPlaying());
		// In this mode the file is fully cached before playback starts, so it is already cached
		// once playing.
		assertTrue(cache.isCached(EP2));
		assertEquals(EP2, player.getCurrentItem().uri);
	}

	@Test
	public void downloadProgressCancelAndDeleteFromTheEpisodeScreen() {
		// Set before the list opens, so the episode screen downloads before it plays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
		open();
		tapRow(0);
		// The screen's status line while the downloader reports progress.
		IntentFilter progress = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS");
		// The filter also matches progress intents that carry the default category, as well as
		// intents with no category.
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records what the screen shows at the moment each progress broadcast is
				// delivered.
				progressTexts.add(text(episode, R.id.status_text));
			}
		}, progress);
		episode.findViewById(R.id.play).performClick();
		pump(() -> cache.isCached(EP1));
		assertFalse(progressTexts.isEmpty());
		// The last recorded line must fit the pattern; the first argument shows that line if it
		// does not.
		assertTrue(progressTexts.get(progressTexts.size() - 1), progressTexts.get(progressTexts.size() - 1)
				.matches("Downloading: .+ of .+"));
		pump(() -> player.isPlaying());
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		option(episode, R.id.stop);

		// Delete (context menu of the controls): the file goes, the status says so.
		String path = cache.getFilePath(EP1);
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		// The menu is built from the play control's context menu and searched by item id, not by
		// group.
		episode.findViewById(R.id.play).createContextMenu(menu);
		select(episode, id(menu, 19));
		pump(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.READY && !new File(path).exists());
		assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));

		// Cancel is offered while a download runs, and ends it.
		cache.setStatus(EP1, CacheItem.CacheStatus.DOWNLOADING);
		menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.play).createContextMenu(menu);
		assertNotNull(id(menu, 13));
		// Download items stay off by the screen's flag (downloadEnabled).
		assertNull(id(menu, 12));
		// The download option stays in the toolbar menu but is hidden.
		assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());
	}

	@Test
	public void gotoCurrentTrackPreferencesAndStop() {
		open();
		row(1).performClick();
		pump();
		// Discards the intent from the row click; this test builds the episode screen itself with
		// a different index.
		shadowOf(list).getNextStartedActivity();
		select(list, group(rowMenu(1), Podcast28667.CACHE_ITEM_STREAM));
		assertTrue(player.isPlaying());
		episode = Robolectric.buildActivity(Podcast28667_Episode.class,
				new Intent(app, Podcast28667_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		pump();
		assertEquals("Episode One", text(episode, R.id.title_text));
		// Downloaded while the other episode plays: its position is not kept as this one's.
		player.seekTo(30000);
		download(EP1);
		pump();
		// The downloaded episode keeps progress 0, so the playing episode's position is not
		// recorded against it.
		assertEquals(0, cache.getProgress(EP1));
		option(episode, R.id.goto_current_track);
		// Jumping to the current track shows the episode that is playing, not the one the screen
		// was opened for.
		assertEquals("Episode Two", text(episode, R.id.title_text));

		option(episode, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		option(episode, R.id.stop);
		assertTrue(player.isStopped());
	}
}
