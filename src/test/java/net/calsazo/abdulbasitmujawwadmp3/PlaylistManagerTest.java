/*
 * Parameterized Robolectric tests that run the same LOAD, EXPAND, SAVE and CANCEL scenarios
 * against each of the three playlist manager services. Each parameter row gives a service class
 * and three method references into its static state: a setter and a getter for the in-memory
 * playlist, and a status reader. With these, one test body serves managers whose accessor names
 * differ. A scenario writes or clears the playlist file, sends an intent through startService and
 * StartedServices.deliver, then polls in await until the receiver registered in setUp has captured
 * the expected local broadcast.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers: LOAD with a maximum age, EXPAND from the track arrays and their feed,
 * SAVE and CANCEL. Each is started as its screen starts it (the intent through startService) and
 * judged by the broadcasts it sends, its saved status and its file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this prefix for every manager, while action and broadcast names carry each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * {0} names each run after its manager, so a failure report shows which manager broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row's order must match the constructor's parameters: name, service class, setter,
		// getter, status reader.
		return Arrays.asList(new Object[][]{
				{"Audio315800", Audio315800_PlaylistManager.class,
						(Consumer<Playlist>) Audio315800_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio315800_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio315800_PlaylistManager::getStatus},
				{"Podcast21236", Podcast21236_PlaylistManager.class,
						(Consumer<Playlist>) Podcast21236_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Podcast21236_PlaylistManager::getLoadedPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Podcast21236_PlaylistManager::getStatus},
				{"Podcast28667", Podcast28667_PlaylistManager.class,
						(Consumer<Playlist>) Podcast28667_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Podcast28667_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Podcast28667_PlaylistManager::readStatus}});
	}

	private final String name;
	private final Class<? extends Service> managerClass;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final Function<ContextWrapper, PlaylistStatus> status;
	/**
	 * Built from the name; for Podcast21236 it is
	 * net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager., followed by action. or
	 * broadcast.
	 */
	private final String prefix;
	/**
	 * The file under the app's files directory that this manager reads and writes, for example
	 * Podcast21236_playlist.json.
	 */
	private final String filename;

	private Application app;
	/**
	 * Every broadcast the receiver has seen, in arrival order. await scans it from the start, so a
	 * test clears it before it expects a second broadcast with the same action.
	 */
	private final List<Intent> received = new ArrayList<>();
	private BroadcastReceiver receiver;
	private StartedServices services;

	public PlaylistManagerTest(String name, Class<? extends Service> managerClass, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status) {
		this.name = name;
		this.managerClass = managerClass;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.status = status;
		this.prefix = "net.calsazo.abdulbasitmujawwadmp3." + name + ".PlaylistManager.";
		this.filename = name + "_playlist.json";
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		services = new StartedServices(app);
		// The manager's playlist is static, so it is cleared before and after each test to keep
		// one run from seeing another run's list.
		setPlaylist.accept(null);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		// The filter the screens register.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		// The same five broadcasts are listened for in every test; await picks the one it needs by
		// action.
		for (String action : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(prefix + "broadcast." + action);
		// Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, which is
		// why await idles that looper.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		setPlaylist.accept(null);
	}

	/** Starts the manager with the intent as a screen does: startService, then the system's start. */
	private void start(Intent intent) {
		app.startService(intent);
		// Robolectric's startService only records the intent; deliver hands it to the service,
		// without which the manager would never run.
		services.deliver();
	}

	private Intent action(String action) {
		// The explicit component sends the intent to this run's manager, and the action chooses
		// the operation.
		return new Intent(prefix + "action." + action, null, app, managerClass);
	}

	/** Waits for the broadcast with this action ending, delivered on the main looper. */
	private Intent await(String broadcast) throws InterruptedException {
		// Ten seconds of wall time bound the wait. The managers work on their own threads, and
		// their broadcasts reach the receiver only when the looper is idled.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The earliest match wins, so an older match is returned again unless received was
			// cleared.
			for (Intent intent : received)
				if (intent.getAction().equals(prefix + "broadcast." + broadcast))
					return intent;
			Thread.sleep(10);
		}
		// On timeout the failure lists every broadcast that did arrive, which shows a wrong status
		// or action.
		fail("no " + broadcast + " broadcast; got " + received);
		// fail always throws, so this return is never reached.
		return null;
	}

	private Playlist sample() {
		Playlist playlist = new Playlist();
		// The id includes the manager's name, so each run checks its own id in the LOAD broadcast.
		playlist.playlistId = name + "/playlist_test";
		playlist.title = "Saved";
		playlist.items.add(new AudioItem("http://media.example.com/a.mp3", "A", "first", AudioItem.MediaType.REMOTE));
		playlist.items.add(new AudioItem("http://media.example.com/b.mp3", "B", "second", AudioItem.MediaType.REMOTE));
		return playlist;
	}

	/** Writes the playlist file as the manager would, dated ageMillis ago. */
	private void writeFile(Playlist playlist, long ageMillis) throws Exception {
		// PlaylistLoader writes the file in the manager's format; the JSON is then reopened to
		// backdate the timestamp that the LOAD age check compares.
		new Playlist.PlaylistLoader(playlist).writeFile(app, filename);
		File file = new File(app.getFilesDir(), filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A timestamp of now minus ageMillis makes the file exactly that old when it is written.
		json.put("timestamp", System.currentTimeMillis() - ageMillis);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	private Intent loadIntent(Long maxAge) {
		Intent intent = action("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A null maxAge leaves the extra out, so the manager's default limit applies; the stale
		// test shows that this default rejects a file two days old.
		if (maxAge != null)
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** The EXPAND intent of the screens, with the track arrays given. */
	private Intent expandIntent(int files, int titles, int descriptions, int types) {
		// The double-brace subclass sets basePath before build, giving the starting playlist the
		// id ending in /podcast_playlist_test that the expansion broadcasts are expected to carry.
		setPlaylist.accept(new Playlist.PlaylistBuilder(app) {{ basePath = name + "/podcast_playlist_test"; }}.build());
		Intent intent = action("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// With SAVE_AFTER_EXPANDING, a successful expansion also writes the file, so a test can
		// expect both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent podcastExpandIntent() {
		// Every manager is expanded from the Podcast21236 arrays, so every run fetches the same
		// feed.
		return expandIntent(R.array.Podcast21236_track_files, R.array.Podcast21236_track_titles,
				R.array.Podcast21236_track_descriptions, R.array.Podcast21236_track_types);
	}

	@Test
	public void load_freshFile_isLoadedAndAnnounced() throws Exception {
		// Half a day old under a one-day limit: 43,200,000 < 86,400,000 ms, so the file counts as
		// FRESH.
		writeFile(sample(), DAY / 2);
		start(loadIntent(DAY));
		Intent loaded = await("PLAYLIST_LOADED");
		assertEquals(name + "/playlist_test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(filename, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist playlist = getPlaylist.get();
		assertEquals(2, playlist.size());
		// Index 1 is the second sample item, so the saved order is kept.
		assertEquals("http://media.example.com/b.mp3", playlist.getItemUri(1));
	}

	@Test
	public void load_staleFile_notLoadedUnderTheDefaultDay_butWithNoAgeLimit() throws Exception {
		// Two days old with no MAX_AGE given: the file is found but STALE, and the in-memory
		// playlist stays null.
		writeFile(sample(), 2 * DAY);
		start(loadIntent(null));
		Intent notLoaded = await("PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status.apply(app));
		assertEquals(null, getPlaylist.get());

		// A max age of 0 turns the age check off, so the same two-day-old file now loads.
		start(loadIntent(0L));
		await("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
	}

	@Test
	public void load_missingFile_isNotFound_andACorruptOneAnError() throws Exception {
		// No file was written, so the status is NOT_FOUND.
		start(loadIntent(DAY));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		received.clear();
		// Unparseable content yields ERROR_LOADING rather than NOT_FOUND; received was cleared so
		// that await finds this second PLAYLIST_NOT_LOADED.
		try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), filename))) {
			out.write("not json".getBytes("UTF-8"));
		}
		start(loadIntent(DAY));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
	}

	@Test
	public void expand_fromTheFeedOfTheArrays_thenSaved() throws Exception {
		// The first entry of the files array is the feed URL; the server is keyed by that URL's
		// path.
		String feedUrl = app.getResources().getStringArray(R.array.Podcast21236_track_files)[0];
		try (TestHttpServer server = new TestHttpServer()) {
			server.put(new URL(feedUrl).getPath(), "application/rss+xml", PlaylistTest.FEED.getBytes("UTF-8"));
			Intent expand = podcastExpandIntent();
			// The player holds the list the expansion starts from, and is handed the expanded one.
			ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
			// The player starts with the empty playlist the expansion starts from; after the
			// expansion it must hold the expanded list, of size 2.
			player.get().setPlaylist(getPlaylist.get());
			start(expand);
			Intent expanded = await("PLAYLIST_EXPANDED");
			assertEquals(name + "/podcast_playlist_test", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// PLAYLIST_SAVED follows PLAYLIST_EXPANDED because SAVE_AFTER_EXPANDING is set.
			assertEquals(filename, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(2, player.get().getPlaylist().size());
			player.destroy();
		}
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		Playlist playlist = getPlaylist.get();
		assertEquals("Weekly Show", playlist.title);
		assertEquals(2, playlist.size());
		// ep2 comes first because the feed lists Episode 2 first, and the item without an
		// enclosure is dropped, leaving 2 items.
		assertEquals("http://media.example.com/ep2.mp3", playlist.getItemUri(0));

		// The saved file is what the next LOAD of the screen finds.
		received.clear();
		// Clearing the in-memory list proves that the next LOAD reads the file instead of reusing
		// the expanded list.
		setPlaylist.accept(null);
		start(loadIntent(DAY));
		await("PLAYLIST_LOADED");
		assertEquals("Episode 1", getPlaylist.get().getItem(1).title);
	}

	@Test
	public void expand_feedThatCannotBeFetched_isAnError_andNothingIsSaved() throws Exception {
		// The server has no path registered, so fetching the feed fails.
		try (TestHttpServer server = new TestHttpServer()) {
			start(podcastExpandIntent());
			Intent error = await("ERROR");
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals(name + "/podcast_playlist_test", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
		// A failed expansion writes no file.
		assertFalse(new File(app.getFilesDir(), filename).exists());
		assertEquals("the empty playlist stays", 0, getPlaylist.get().size());
	}

	@Test
	public void save_writesTheCurrentPlaylist_orFailsWithoutOne() throws Exception {
		setPlaylist.accept(sample());
		Intent save = action("SAVE");
		save.putExtra(EXTRA + "FILENAME", filename);
		start(save);
		assertEquals(filename, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		// A fresh loader reads the file back, checking what is on disk apart from the manager's
		// memory.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(app, filename);
		assertEquals("B", loader.createPlaylist(app).getItem(1).title);

		// With no current playlist, the same SAVE intent fails with ERROR_SAVING.
		setPlaylist.accept(null);
		start(save);
		assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
	}

	@Test
	public void cancel_whileTheFeedIsFetched_stopsTheExpansion() throws Exception {
		// A feed server that sends the start of the feed and then stalls.
		try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Pointing the HTTP proxy at this socket sends the feed request here whatever host the
			// URL names; emptying nonProxyHosts keeps any host from bypassing it.
			System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(stalling.getLocalPort()));
			System.setProperty("http.nonProxyHosts", "");
			start(podcastExpandIntent());
			// accept blocks until the manager's fetch connects; a backlog of 1 is enough for that
			// single request.
			try (Socket accepted = stalling.accept()) {
				// The response stops after the channel title and the connection stays open, so the
				// feed parser waits for more data.
				accepted.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"
						+ "<?xml version=\"1.0\"?><rss><channel><title>T</title>").getBytes("UTF-8"));
				accepted.getOutputStream().flush();
				// The pause gives the manager time to start reading before the check that an
				// expansion is running.
				Thread.sleep(300);
				assertTrue(isExpanding(name));
				// CANCEL is sent while the fetch is stalled, and CANCELLED_EXPANDING must come
				// without the rest of the feed ever arriving.
				start(action("CANCEL"));
				assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
			}
		} finally {
			// The proxy properties apply to the whole JVM, so they are cleared even when an
			// assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
		assertFalse(new File(app.getFilesDir(), filename).exists());
		// The empty starting playlist is left unchanged.
		assertEquals(0, getPlaylist.get().size());
	}

	@Test
	public void cancel_beforeAnExpansion_skipsIt() throws Exception {
		Intent expand = podcastExpandIntent();
		// A CANCEL sent before the EXPAND is kept and stops that expansion before it produces a
		// result.
		start(action("CANCEL"));
		start(expand);
		// The first error names the cancel; the manager then also reports ERROR_EXPANDING (as
		// its code does for any expansion without a result), which stops the screens' spinner.
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// Removing the first error lets await find the second ERROR broadcast, since await returns
		// the earliest match.
		received.remove(0);
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(app.getFilesDir(), filename).exists());
	}

	/**
	 * isExpanding is a static method on each manager with no shared type, so the method is chosen
	 * by the run's name.
	 */
	private boolean isExpanding(String name) {
		switch (name) {
			case "Audio315800": return Audio315800_PlaylistManager.isExpanding(app);
			case "Podcast21236": return Podcast21236_PlaylistManager.isExpanding(app);
			default: return Podcast28667_PlaylistManager.isExpanding(app);
		}
	}
}
