/*
 * Exercises the audio cache service end to end under Robolectric. Each test binds the service,
 * asks it to download, delete, save or load, then checks the file on disk, the item status and the
 * saved index. Evidence comes from the local broadcasts recorded in `seen`, and `await` drives
 * `services.pump` until a matching intent shows up, so the helper services only run while a test
 * pumps or delivers. setUp clears both registered maps and consumes the start-up load ERROR, so
 * every test begins with an empty index and an empty broadcast list. Downloads are answered by
 * TestHttpServer from bodies put on it before downloadFile is called.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AudioCacheService bound as the screens bind it, its helper services run as Android would
 * start them, downloads served by TestHttpServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra the service sends starts with this prefix; find and await take only
	 * the part after it.
	 */
	private static final String P = "net.calsazo.abdulbasitmujawwadmp3.";
	private static final String EPISODE = "http://podcasts.example.com/episodes/one.mp3";
	/**
	 * INDEX is the index the service is bound to in every test; LEGACY is a second index file that
	 * only the merge test writes and preloads.
	 */
	private static final String INDEX = "audio_cache.dat";
	private static final String LEGACY = "Podcast21236_cache.dat";

	private Application app;
	private TestHttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private StartedServices services;
	/** AudioCache.* and FileDownloader.* broadcasts seen, in order. */
	private final List<Intent> seen = new CopyOnWriteArrayList<>();
	/**
	 * The copy-on-write list lets find iterate over seen while the receiver adds to it.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seen.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The maps are held in a static registry on AudioCacheService, so clearing them here makes
		// the bound service read INDEX afresh instead of reusing an earlier test's map.
		AudioCacheService.registerMap(INDEX, null);
		AudioCacheService.registerMap(LEGACY, null);
		server = new TestHttpServer();
		// A broadcast whose action is not listed here is never recorded, so find and await would
		// miss it.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		for (String action : new String[]{"PROGRESS", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		services = new StartedServices(app);
		bindCache();
		// The index file is not there yet: the first load ends in ERROR before a test begins.
		await("AudioCache.broadcast.ERROR", null, null);
		// Clearing here keeps the start-up ERROR from being taken for a test's own ERROR.
		seen.clear();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// The controller is null only when the resume test destroyed it and failed before
		// rebinding.
		if (controller != null) {
			controller.destroy();
		}
		server.close();
	}

	/** Creates the service and binds to it the way the screens do, then selects the shared index. */
	private void bindCache() {
		// Only create() runs; no start command is sent, and the binder comes straight from onBind.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		@SuppressWarnings("unchecked")
		AudioCacheBinder<AudioCacheService> binder = (AudioCacheBinder<AudioCacheService>)
				controller.get().onBind(new Intent(app, AudioCacheService.class));
		// The bound instance is handed to the helper that runs started services; deliver then runs
		// whatever selectFile asked to start.
		cache = services.add(binder.serviceReference.get());
		cache.selectFile(INDEX);
		services.deliver();
	}

	/**
	 * Returns the first recorded match, in arrival order. With extra null only the action counts;
	 * otherwise value must be non-null and equal the string under P + "extra." + extra. For
	 * example, ("AudioCache.broadcast.DOWNLOADED", "FROM_URI", EPISODE) needs that action and
	 * FROM_URI equal to the episode URL.
	 */
	private Intent find(String action, String extra, String value) {
		for (Intent intent : seen) {
			if ((P + action).equals(intent.getAction())
					&& (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Pumps until a match exists, then looks it up again and returns it.
	 */
	private Intent await(String action, String extra, String value) {
		services.pump(action, () -> find(action, extra, value) != null);
		return find(action, extra, value);
	}

	/**
	 * The bytes vary with the index, so a truncated or shifted file fails the comparison: byte 0
	 * is 7, byte 1 is 38, and byte 9 is 286, kept as 30.
	 */
	private static byte[] audioBytes(int size) {
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++) {
			body[i] = (byte) (i * 31 + 7);
		}
		return body;
	}

	/**
	 * Shared setup for tests that need a finished download: it serves the body, waits for
	 * DOWNLOADED for this episode and returns the cached path.
	 */
	private String download(byte[] body) {
		server.put("/episodes/one.mp3", "audio/mpeg", body);
		assertTrue(cache.downloadFile(EPISODE, false));
		await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", EPISODE);
		return cache.getFilePath(EPISODE);
	}

	@Test
	public void downloadsIntoTheCacheFolder() throws Exception {
		byte[] body = audioBytes(100_000);
		server.put("/episodes/one.mp3", "audio/mpeg", body);

		assertTrue(cache.downloadFile(EPISODE, false));
		// The notification must already exist when downloadFile returns, before anything is
		// pumped.
		assertNotNull("download notification", shadowOf(cache).getLastForegroundNotification());
		Intent done = await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", EPISODE);

		String path = cache.getFilePath(EPISODE);
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(path.startsWith(cache.cacheMap.getCacheFolder()));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(EPISODE));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
		CacheItem item = cache.getCacheItem(EPISODE);
		assertTrue(item.available);
		// The screens check their files with CacheItem.filePath: a path resolves to itself.
		assertEquals(path, cache.getFilePath(item.filePath));
		// The first PROGRESS for the episode carries the full length as TOTAL_BYTES, here 100000.
		Intent progress = find("FileDownloader.broadcast.PROGRESS", "FROM_URI", EPISODE);
		assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		// The index is saved once the last download is over.
		services.pump(() -> app.getFileStreamPath(INDEX).exists());
		// This is only checked after the pump, once no download is left running.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelsARunningDownload() {
		server.put("/episodes/one.mp3", "audio/mpeg", audioBytes(8_000_000));

		assertTrue(cache.downloadFile(EPISODE, false));
		// Nothing has been pumped yet, so the item is still QUEUED when the cancel is made.
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EPISODE));
		cache.cancelDownload(EPISODE);
		await("FileDownloader.broadcast.CANCELLED", "FROM_URI", EPISODE);
		// The CANCELLED status is only visible after the downloader's broadcast has been handled,
		// so this needs a pump of its own.
		services.pump(() -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.CANCELLED);

		assertFalse(cache.isCached(EPISODE));
		// getFilePath still gives a path for an episode that is not cached; the file must not
		// exist there.
		assertFalse(new File(cache.getFilePath(EPISODE)).exists());
		assertNull(find("AudioCache.broadcast.DOWNLOADED", null, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aFailedDeleteIsReportedForTheEpisode() throws Exception {
		String path = download(audioBytes(10_000));
		// Something the delete cannot remove stands where the file was.
		File file = new File(path);
		assertTrue(file.delete());
		assertTrue(file.mkdir());
		assertTrue(new File(file, "inside").createNewFile());

		// true only means the request was taken; the failure arrives later as an ERROR naming the
		// path.
		assertTrue(cache.deleteCachedFile(EPISODE));
		Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", EPISODE);

		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
		// After a failed delete the episode stays cached.
		assertTrue(cache.isCached(EPISODE));
	}

	@Test
	public void askingAgainForACachedFileAnswersFromTheCache() {
		String path = download(audioBytes(10_000));
		// Clearing the record means the check below sees only services started by the second
		// request.
		services.started.clear();

		assertTrue(cache.downloadFile(EPISODE, false));
		Intent again = await("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", EPISODE);

		assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(services.started.contains(FileDownloader.class.getName()));
		// An answer from the cache leaves the item READY rather than DOWNLOADED.
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));
		// No download runs, so the download notification goes again.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aFileGoneFromDiskIsDownloadedAgain() {
		String path = download(audioBytes(10_000));
		// The index still lists the episode as cached while its file is gone.
		assertTrue(new File(path).delete());
		services.started.clear();

		assertTrue(cache.downloadFile(EPISODE, false));
		// Both conditions are awaited, since the file can exist before the status is updated.
		services.pump(() -> new File(cache.getFilePath(EPISODE)).exists()
				&& cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED);

		assertTrue(services.started.contains(FileDownloader.class.getName()));
	}

	@Test
	public void anHtmlAnswerIsRefusedWithAMessageForTheEpisode() {
		server.put("/episodes/one.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());

		assertTrue(cache.downloadFile(EPISODE, false));
		// Screens read the text under ERROR_MESSAGE, the episode screens match on FROM_URI.
		Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", EPISODE);

		String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
		assertNotNull(message);
		assertTrue(message, message.contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(EPISODE));
		assertFalse(cache.isCached(EPISODE));
		assertFalse(new File(cache.getFilePath(EPISODE)).exists());
	}

	@Test
	public void aServerErrorIsReported() {
		// This path was never put on the server; the message must carry the 404 it answers with.
		assertTrue(cache.downloadFile("http://podcasts.example.com/episodes/missing.mp3", false));
		Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", "http://podcasts.example.com/episodes/missing.mp3");

		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void resumePositionSurvivesSaveAndLoadOfTheIndex() {
		cache.setProgress(EPISODE, 61_000);
		cache.setStatus(EPISODE, CacheItem.CacheStatus.PAUSED);
		// The save runs in the AudioCacheSaver helper, and SAVED names the file written.
		AudioCacheService.requestSave(app, cache);
		await("AudioCache.broadcast.SAVED", "FILENAME", INDEX);
		assertNotNull("the saver runs in the foreground",
				shadowOf(services.get(AudioCacheSaver.class)).getLastForegroundNotification());

		// A new process: nothing in memory, the index is read from the file.
		controller.destroy();
		controller = null;
		// Lets any pending starts from the destroyed service run before the map is dropped.
		services.deliver();
		// Dropping the registered map forces the next bind to read INDEX from disk.
		AudioCacheService.registerMap(INDEX, null);
		seen.clear();
		bindCache();
		await("AudioCache.broadcast.LOADED", "FILENAME", INDEX);

		assertEquals(61_000, cache.getProgress(EPISODE));
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
	}

	@Test
	public void legacyScreenIndexIsMergedAndDeleted() throws Exception {
		// A map built on its own writes the same file format the loader reads, standing in for a
		// screen's older index.
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setProgressAndStatus(EPISODE, 42_000, CacheItem.CacheStatus.PAUSED);
		File legacyFile = app.getFileStreamPath(LEGACY);
		legacy.writeFile(legacyFile);
		// An entry already in memory that the merge must keep.
		cache.setProgress("http://podcasts.example.com/episodes/two.mp3", 5_000);

		cache.preloadFile(LEGACY);
		await("AudioCache.broadcast.LOADED", "FILENAME", LEGACY);
		// The legacy file is deleted after LOADED is sent, so it is awaited separately.
		services.pump(() -> !legacyFile.exists());

		assertEquals(42_000, cache.getProgress(EPISODE));
		assertEquals(5_000, cache.getProgress("http://podcasts.example.com/episodes/two.mp3"));
		assertNull(AudioCacheService.getRegisteredMap(LEGACY));
		// Marked not found: it is not loaded again.
		services.started.clear();
		// The legacy name is now marked not found, so a second preload starts no AudioCacheLoader.
		cache.preloadFile(LEGACY);
		services.deliver();
		assertFalse(services.started.contains(AudioCacheLoader.class.getName()));
	}

	@Test
	public void downloadFinishedAfterAnotherIndexWasSelectedGoesToItsOwnIndex() {
		server.put("/episodes/one.mp3", "audio/mpeg", audioBytes(10_000));
		assertTrue(cache.downloadFile(EPISODE, false));
		// The screen switches index before the downloader is started.
		cache.selectFile("other_cache.dat");

		// Waits for both the updater start and DOWNLOADED, since the index write happens in the
		// updater.
		services.pump(() -> services.started.contains(AudioCacheUpdater.class.getName())
				&& find("AudioCache.broadcast.DOWNLOADED", "FROM_URI", EPISODE) != null);

		// Reads INDEX straight from disk, apart from the map the service now has selected.
		AudioCacheMap saved = new AudioCacheMap(null);
		try {
			saved.readFile(app.getFileStreamPath(INDEX));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertTrue(saved.isCached(EPISODE));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(EPISODE));
		// setUp clears only INDEX and LEGACY, so this map is dropped here to keep it out of later
		// tests.
		AudioCacheService.registerMap("other_cache.dat", null);
	}
}
