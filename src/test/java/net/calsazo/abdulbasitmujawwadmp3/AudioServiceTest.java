/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer standing in for playback. Three
 * asset tracks lasting 1000, 2000 and 3000 ms and a live stream that fails after 500 ms are
 * registered as media info, and the service is bound with START and handed a four-item playlist.
 * Each test sends action intents through startCommand and reads the service state, positions and
 * the local broadcasts collected in `broadcasts`. Time passes only when the main looper is idled
 * or advanced, so track completions and the stream error happen only inside advance.
 * SetRingtoneService is started on its own and polled until it answers, and tearDown resets the
 * shadow's static media info and data-source transform.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * X and B are the prefixes for extras and for the player's broadcast actions.
	 */
	private static final String X = "net.calsazo.abdulbasitmujawwadmp3.extra.";
	private static final String B = "net.calsazo.abdulbasitmujawwadmp3.broadcast.";
	private static final String R_SET = "net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.";
	/**
	 * The stream's media info has an error scheduled at 500 ms.
	 */
	private static final String STREAM = "http://radio.test/live";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Incremented on every send, so each start command gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// An asset's data source is the apk opened at the asset's offset: key media info on the offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Track i is registered with a duration of 1000 * i ms: 1000, 2000 and 3000 for track1 to
		// track3, keyed by the asset's offset.
		for (int i = 1; i <= 3; i++) {
			AssetFileDescriptor fd = app.getAssets().openFd("Audio315800/track" + i + ".mp3");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(1000 * i, 0));
			fd.close();
		}
		ShadowMediaPlayer.MediaInfo streamInfo = new ShadowMediaPlayer.MediaInfo(60000, 0);
		streamInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), streamInfo);

		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		for (String action : new String[]{"POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
			filter.addAction(B + action);
		filter.addAction(R_SET + "RINGTONE_SET");
		filter.addAction(R_SET + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

		// Playlist indices 0 to 2 are track1 to track3, one higher than the index, and index 3 is
		// the live stream.
		playlist = new Playlist();
		playlist.playlistId = "Audio315800/playlist_test";
		playlist.audioFolder = "Audio315800";
		for (int i = 1; i <= 3; i++)
			playlist.items.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", AudioItem.MediaType.ASSET));
		playlist.items.add(new AudioItem(STREAM, "Live", "", AudioItem.MediaType.LIVE_STREAM));

		// As the screens do: bind with START, then hand over the playlist.
		controller = Robolectric.buildService(AudioService.class,
				new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null, app, AudioService.class)).create();
		// The player service is reached through the same binder type the cache uses, cast from its
		// raw form.
		service = (AudioService) ((AudioCacheBinder) controller.get().onBind(controller.getIntent())).serviceReference.get();
		service.setPlaylist(playlist);
		// Runs whatever setPlaylist posted before the broadcasts are cleared, so tests see only
		// their own.
		idle();
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
		DataSource.reset();
		ShadowMediaPlayer.resetStaticState();
	}

	/**
	 * idle runs tasks that are already due, while advance moves the clock so scheduled completions
	 * and errors fire.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Each call is one start command with a fresh id, followed by an idle so its posted work and
	 * broadcasts are done before asserts.
	 */
	private void send(String action, Intent extras) {
		Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action." + action, null, app, AudioService.class);
		if (extras != null)
			intent.putExtras(extras);
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	/** Audio315800.playTrack: hand over the playlist, start from scratch, PLAY the index. */
	private void playTrack(int index) {
		// Clearing startPosition and the pending resume makes PLAY start the track at 0 instead of
		// a saved place.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setResumePending(false);
		Intent extras = new Intent();
		extras.putExtra(X + "TRACK_INDEX", index);
		send("PLAY", extras);
	}

	/**
	 * Gives the STATE extras of the STATE_CHANGED broadcasts, in order.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
			if ((B + "STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(X + "STATE"));
		return states;
	}

	/**
	 * Returns the latest broadcast with this action, or null.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	@Test
	public void playsTwoItemsInTurnWithNotificationAndBroadcasts() {
		playTrack(0);
		assertEquals(AudioService.AudioState.Playing, service.getState());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.AudioState.Playing, playlist.playerState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Intent state = last(B + "STATE_CHANGED");
		assertEquals("track1.mp3", ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).uri);
		assertEquals(0, last(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));

		broadcasts.clear();
		playTrack(1);
		// Switching tracks goes through exactly one Preparing before Playing.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(1, last(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		assertEquals("Track 2", last(B + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertEquals("track2.mp3", service.getCurrentItem().uri);
		assertEquals(2000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void pauseKeepsThePlaceAndPlayResumesThenStopReleases() {
		// Index 2 is the 3000 ms track3, so a SEEK_TO of 700 lies inside it.
		Intent seek = new Intent();
		seek.putExtra(X + "TRACK_INDEX", 2);
		seek.putExtra(X + "SEEK_TO", 700);
		service.setPlaylist(playlist);
		send("PLAY", seek);
		assertTrue(service.getCurrentPosition() >= 700);

		send("PAUSE", null);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		int position = service.getCurrentPosition();
		// Pausing broadcasts the position it stopped at, together with the track's file name.
		assertEquals(position, last(B + "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
		assertEquals("track3.mp3", last(B + "POSITION_CHANGED").getStringExtra(X + "FILE"));

		// The play button: same playlist and index, pending resume left alone.
		broadcasts.clear();
		service.setPlaylist(playlist);
		service.startPosition = 0;
		Intent play = new Intent();
		play.putExtra(X + "TRACK_INDEX", playlist.getCurrentIndex());
		send("PLAY", play);
		assertTrue(service.isPlaying());
		// Resuming the same track sends only Playing; nothing is prepared again.
		assertEquals(List.of("Playing"), states());
		assertTrue(service.getCurrentPosition() >= position);

		send("STOP", null);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		// A stopped player reports -1 for its position.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(AudioService.AudioState.Stopped, playlist.playerState);
	}

	@Test
	public void seekBroadcastsTheAskedPositionPlayingAndPaused() {
		playTrack(2);
		advance(300);
		service.seekTo(2000);
		idle();
		// The broadcast carries the asked position, 2000, and not the position the player reaches
		// after the seek.
		assertEquals(2000, last(B + "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));

		// Rewind while paused; the play button then sends the bar's position as SEEK_TO.
		send("PAUSE", null);
		service.seekTo(0);
		idle();
		Intent play = new Intent();
		play.putExtra(X + "TRACK_INDEX", 2);
		// After the rewind the last POSITION_CHANGED holds 0, and that value becomes SEEK_TO.
		play.putExtra(X + "SEEK_TO", last(B + "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
		send("PLAY", play);
		assertTrue(service.isPlaying());
		// Under 1000 shows playback went on from the rewound place, not from about 2300.
		assertTrue(service.getCurrentPosition() < 1000);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// Without the stream three tracks remain, so wrapping goes from 2 to 0.
		playlist.items.remove(3);
		playTrack(2);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off, NEXT on the last track leaves the index at 2.
		send("NEXT", null);
		assertEquals(2, service.currentTrackIndex);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With repeat all, NEXT wraps from 2 to 0, and PREVIOUS later wraps from 0 back to 2.
		send("NEXT", null);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		assertEquals("track1.mp3", service.getCurrentItem().uri);
		send("PREVIOUS", null);
		assertEquals(2, service.currentTrackIndex);
		assertEquals(2, last(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));

		// With repeat one a manual move still leaves the track; while stopped it only moves.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PREVIOUS", null);
		assertEquals(1, service.currentTrackIndex);
		send("STOP", null);
		// While stopped, NEXT moves 1 to 2 and updates the text, but does not start playback.
		send("NEXT", null);
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isStopped());
		assertEquals("Track 3", service.getNowPlayingText());
	}

	@Test
	public void completionAdvancesRepeatsOneAndStopsAtTheEnd() {
		playlist.items.remove(3);
		playTrack(0);
		// 1100 ms passes the 1000 ms end of track1, so playback moves to index 1.
		advance(1100);
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts.clear();
		// Track2 lasts 2000 ms; with repeat one it restarts itself and still broadcasts
		// TRACK_CHANGED with 1.
		advance(2100);
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, last(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		advance(2100);
		assertEquals(2, service.currentTrackIndex);
		// 2100 ms moved to track3 at index 2; 3100 more passes its 3000 ms end, and as the last
		// track it stops.
		advance(3100);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void playerErrorIsBroadcastAndStops() {
		// Index 3 is the stream; advancing 600 ms passes its error at 500.
		playTrack(3);
		assertTrue(service.isStreaming());
		advance(600);
		Intent error = last(B + "ERROR");
		assertNotNull(error);
		// The message is formatted with the item's title, "Live".
		assertEquals(app.getString(R.string.player_error_playing, "Live"), error.getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void playForAnAbsentPlaylistLoadsItThenPlays() {
		// Without a playlist, PLAY must send the PendingIntent in PLAYLIST_LOAD_INTENT, stay
		// stopped and show TITLE meanwhile.
		service.setPlaylist(null);
		Intent load = Audio315800_PlaylistManager.createLoadIntent(app, "Audio315800_playlist.json");
		Intent extras = new Intent();
		extras.putExtra(X + "TRACK_INDEX", 1);
		extras.putExtra(X + "PLAYER_TYPE", 2);
		extras.putExtra(X + "PLAYLIST_ID", playlist.playlistId);
		extras.putExtra(X + "PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.");
		extras.putExtra(X + "TITLE", "Waiting");
		extras.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
		send("PLAY", extras);
		assertTrue(service.isStopped());
		assertEquals("Waiting", service.getNowPlayingText());
		boolean loadStarted = false;
		for (Intent started : shadowOf(app).getAllStartedServices())
			loadStarted |= load.getAction().equals(started.getAction());
		assertTrue(loadStarted);

		// Handing over the loaded playlist makes the service play the TRACK_INDEX and PLAYER_TYPE
		// from the earlier request.
		AudioService.onPlaylistLoaded(playlist);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(playlist, service.getPlaylist());
		assertEquals(1, service.currentTrackIndex);
		assertEquals(2, last(B + "STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", 0));
	}

	@Test
	public void playlistHandedOverByAManagerIsAdoptedWhenSame() {
		playTrack(1);
		// Same id with one item prepended, so track2 moves from index 1 to 2.
		Playlist reloaded = new Playlist();
		reloaded.playlistId = playlist.playlistId;
		reloaded.items.add(new AudioItem("track0.mp3", "New", "", AudioItem.MediaType.ASSET));
		reloaded.items.addAll(playlist.items);
		// An expansion of another list is not taken.
		AudioService.onPlaylistExpanded(new Playlist());
		AudioService.onPlaylistLoaded(reloaded);
		idle();
		assertEquals(reloaded, service.getPlaylist());
		assertEquals("the playing track is found by its uri", 2, reloaded.getCurrentIndex());
		assertEquals("track2.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// A playlist with another id is ignored, and the current one stays.
		Playlist other = new Playlist();
		other.playlistId = "Podcast21236/playlist_other";
		AudioService.onPlaylistLoaded(other);
		idle();
		assertEquals(reloaded, service.getPlaylist());
	}

	// ---- SetRingtoneService

	/** The media store, which a device has: takes the sounds added to it. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert answers with id 1 appended to the given uri, so adding a sound always
			// succeeds.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Polls up to 250 times, sleeping 20 ms between idles, about 5 s in all. It stops at the first
	 * RINGTONE_SET or ERROR and does not fail on timeout, so the asserts find nothing instead.
	 */
	private void runRingtoneService(AudioItem item) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(R_SET + "AUDIO_ITEM", item);
		intent.putExtra(R_SET + "AUDIO_FOLDER", "Audio315800");
		intent.putExtra(R_SET + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 250 && last(R_SET + "RINGTONE_SET") == null && last(R_SET + "ERROR") == null; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void ringtoneIsRefusedForALiveStreamAndWithoutStorage() throws Exception {
		// Storage is mounted here, so the refusal comes from the item being a live stream.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		runRingtoneService(playlist.getItem(3));
		assertNotNull(last(R_SET + "ERROR"));

		broadcasts.clear();
		// An asset item with storage removed must also be refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		runRingtoneService(playlist.getItem(0));
		assertNotNull(last(R_SET + "ERROR"));
		assertNull(last(R_SET + "RINGTONE_SET"));
	}
}
