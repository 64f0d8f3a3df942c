/*
 * Robolectric tests that drive the track list screen as a user would, from the launcher tap
 * through row taps, buttons, menus and dialogs, and check both the views and the bound
 * AudioService. setUp makes every asset resolve to one fake 60-second file with fixed tags, runs
 * AsyncTask work inline and binds the screen to a real service; tearDown resets that static shadow
 * state. Helpers open the screen, deliver the services it started, reach rows that may be scrolled
 * out of view and pick context menu items by group.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The track list screen Audio315800, opened from the launcher, with the app's player bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio315800Test {
	/**
	 * Prefix of the action and extra names that SetRingtoneService uses.
	 */
	private static final String R_SET = "net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.";
	/**
	 * Data source name that every asset file descriptor is mapped to, so one set of fake media
	 * info serves all tracks.
	 */
	private static final String ASSETS = "asset-file";

	private Application app;
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Audio315800> controller;
	private Audio315800 activity;
	private StartedServices services;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every asset opened by descriptor is "asset-file": 60 s long, tagged as the files are.
		DataSource.setFileDescriptorTransform((fd, offset) -> ASSETS);
		// MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay; the seek bar
		// maximum and the "1:00" total rely on it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ASSETS), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSETS),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Reciter");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSETS),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Recordings");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSETS),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// Track info lookups run their background part at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// The screen binds the player with its START intent: bind it to the app's real service.
		Intent start = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null, app, AudioService.class);
		serviceController = Robolectric.buildService(AudioService.class, start).create();
		// bindService from the screen then returns this service's binder, so the screen talks to
		// the same AudioService the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				serviceController.get().onBind(start));
		// services later hands the started service the intents the screen starts.
		services = new StartedServices(app);
		service = services.add(serviceController.get());
	}

	@After
	public void tearDown() {
		// The shadows keep static state from one test to the next, so each is reset here; the
		// service is destroyed to release it.
		serviceController.destroy();
		DataSource.reset();
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaMetadataRetriever.reset();
		ShadowPausedAsyncTask.reset();
	}

	// ---- helpers

	private static void idle() {
		// Runs every message already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(long millis) {
		// Moves the paused main looper's clock forward and runs whatever becomes due; timed UI
		// such as the seek bar and the blink relies on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen's intent as the user starts it: the launcher, then a tap on its first entry. */
	private Intent screenIntent() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the launcher through create, start and resume, so its list exists before
		// the click.
		Activity000 launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
		ListView entries = (ListView) launcher.findViewById(R.id.activity_000_list);
		entries.performItemClick(null, 0, 0);
		// The started intent is only recorded, not launched, so the test builds the screen from it
		// itself.
		Intent screen = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio315800.class.getName(), screen.getComponent().getClassName());
		return screen;
	}

	/** Opens the screen as the user does. */
	private Audio315800 open() {
		controller = Robolectric.buildActivity(Audio315800.class, screenIntent()).setup();
		activity = controller.get();
		// Called right after setup so that commands sent during start-up reach the service before
		// any assertion.
		deliverStartedServices();
		return activity;
	}

	/** Hands the services the intents the screen started, as the system would; their class names. */
	private List<String> deliverStartedServices() {
		// Cleared first so the returned list holds only this round's services; an empty list means
		// nothing was sent to the player.
		services.started.clear();
		services.deliver();
		return services.started;
	}

	private ListView rows() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// The list view is expected as the recycler's first child.
		return (ListView) recycler.getChildAt(0);
	}

	/** The row the list shows for position (built by the list's adapter when scrolled out of view). */
	private View row(int position) {
		ListView list = rows();
		// Example: with rows 1 and 2 shown, position 2 is child 1, while position 0 gives a
		// negative index and so null.
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<String> click(int id) {
		// performClick is false when the view has no click listener, so the assertion also proves
		// the button is wired.
		assertTrue(activity.findViewById(id).performClick());
		return deliverStartedServices();
	}

	/** Long-presses a row: the context menu it builds, as the screen fills it. */
	private ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu lets the row and its registered listener add their items, as a long
		// press would.
		row(position).createContextMenu(menu);
		return menu;
	}

	private boolean selectContextItem(ContextMenuBuilder menu, int group) {
		// Picks the first item of the group. The tests use groups 4, 6, 2 and 3 for share, track
		// info, notification sound and alarm, as their results show.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
				return activity.onContextItemSelected(item);
		}
		throw new AssertionError("no context menu item of group " + group);
	}

	private void tapRow(int position) {
		assertTrue(row(position).performClick());
		deliverStartedServices();
	}

	/** The options menu: the toolbar's menu, as the screen fills and prepares it. */
	private Menu optionsMenu() {
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private SharedPreferences modes() {
		// Shuffle and repeat modes are kept in this preferences file, apart from the screen's own
		// preferences.
		return app.getSharedPreferences("net.calsazo.abdulbasitmujawwadmp3.AudioActivity", 0);
	}

	@Test
	public void opensTheFixedPlaylistFromTheArraysAndKeepsTheListPosition() {
		// The list position saved when the screen was last left.
		app.getSharedPreferences("Audio315800", 0).edit().putInt("listIndex", 2).commit();
		// A screen left before the player is connected lets go of its bind.
		Robolectric.buildActivity(Audio315800.class, screenIntent()).create().start().stop().destroy();
		// Exactly one connection was unbound: the one from the screen torn down before it
		// connected.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		open();
		idle();
		// Row 2 is the last one shown and the list is scrolled past row 0, so the saved index was
		// restored.
		assertEquals(2, rows().getLastVisiblePosition());
		assertTrue(rows().getFirstVisiblePosition() > 0);
		assertEquals(3, rows().getCount());
		assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("The third track.", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
		// The screen hands its playlist to the player it bound.
		assertNotNull(service.getPlaylist());
		assertEquals(3, service.getPlaylist().size());
		assertEquals("Audio315800", service.getPlaylist().audioFolder);
		// Only expandable (feed) playlists have Refresh.
		assertNotNull(optionsMenu().findItem(R.id.share));
		assertNull(optionsMenu().findItem(R.id.refresh));

		// Pausing writes the list position and the player state into the activity's own
		// preferences.
		controller.pause();
		SharedPreferences state = activity.getPreferences(0);
		// The first wholly shown row is saved: the one restored.
		assertEquals(2, state.getInt("listIndex", -1));
		assertEquals("Stopped", state.getString("playerState", null));
	}

	@Test
	public void tappedTrackPlaysAndTheTransportButtonsDriveThePlayer() {
		open();
		// Row 1 is the second track, so the player starts Track 2 and Play gives way to Pause.
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		// From Track 2, Next gives Track 3, and two Prev taps step back to Track 1, still playing.
		click(R.id.next);
		assertEquals("Track 3", service.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// The stop button is wired by its layout (android:onClick).
		click(R.id.stop);
		assertTrue(service.isStopped());

		// Play resumes the playlist's current track.
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);

		// The options-menu Stop.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		deliverStartedServices();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void previousAndNextMoveTheListWhenThePlayerHoldsAnotherPlaylist() {
		open();
		Playlist other = new Playlist();
		other.playlistId = "other";
		service.setPlaylist(other);
		// No intent goes to the player; the screen moves its own list, and Play starts there.
		assertTrue(click(R.id.next).isEmpty());
		assertTrue(click(R.id.next).isEmpty());
		assertTrue(click(R.id.next).isEmpty());
		assertTrue(click(R.id.prev).isEmpty());
		assertFalse(service.isPlaying());
		// The moves end on the second row, which Play then starts as Track 2.
		click(R.id.play);
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void seekBarTimesTitleAndBlinkWhilePaused() {
		open();
		// Before anything plays, the title shows the no-track text and seeking is off.
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

		tapRow(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		// 60000 ms formats as 60 s, so 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals("Track 1", text(R.id.track_title));

		// Two seconds of main-looper time move the shown position to 0:02.
		advance(2000);
		assertEquals("0:02", text(R.id.time_current));

		// A drag seeks the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		// The player position may differ a little from the requested 30000 ms, so a 500 ms
		// tolerance is allowed.
		assertTrue(Math.abs(service.getCurrentPosition() - 30000) < 500);
		assertEquals("0:30", text(R.id.time_current));

		// Paused: the current time blinks; playing again: it stays shown.
		click(R.id.pause);
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		// The blink toggles every 500 ms: hidden, shown, hidden.
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		// Play makes the time visible at once, and it stays visible over the next 1500 ms.
		assertEquals(View.VISIBLE, time.getVisibility());
		advance(1500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// The title follows the player: the next track, then stop blanks it.
		click(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.stop);
		// Once stopped, the title is blank rather than the no-track text shown at start.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() {
		open();
		// The indicator saves SHUFFLE under PLAYLIST_MODE, sets the player's mode and shows a
		// toast.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// Two taps on the repeat indicator step from ONE_TRACK to ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		// Kept: a new screen starts with the stored mode, and its menu checks it.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareWhatIsPlayingAndShareOneTrack() {
		open();
		tapRow(1);
		// Share in the options menu sends the playing title inside the listening_to text.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), share.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 on row 2 shares that row's track, Track 3, while Track 2 is playing.
		assertTrue(selectContextItem(contextMenu(2), 4));
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Track 3"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheItemAndItsTags() {
		open();
		ContextMenuBuilder menu = contextMenu(0);
		// The context menu's header is the row's title.
		assertEquals("Track 1", menu.getHeaderTitle().toString());
		assertTrue(selectContextItem(menu, 6));
		// The lookup's background part has already run inline; idle runs the result callback and
		// shows the dialog.
		idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// These values come from the fake metadata set in setUp.
		assertEquals("Test Reciter", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Test Recordings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals("The first track.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// A file has no stream section, so its heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		// The lookup is done: nothing pending is saved with the screen.
		assertNull(activity.gettingTrackItem);
		assertNull(activity.trackInfoTask);
	}

	@Test
	public void untaggedFileShowsTitleAndDescriptionOnly() {
		ShadowMediaMetadataRetriever.reset();
		// The retriever throws for the asset, so the lookup returns null and the callback fills
		// artist, album and year with empty strings.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ASSETS), new IllegalArgumentException("no tags"));
		open();
		assertTrue(selectContextItem(contextMenu(1), 6));
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// Empty tag fields are hidden while the description still shows.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void liveStreamStatusPageFillsTheStreamSection() throws Exception {
		// Undoes the inline executor from setUp, so the task runs on a background thread and
		// task.get() waits for it.
		ShadowPausedAsyncTask.reset();
		open();
		AudioItem stream = new AudioItem("http://radio.example.com:8000/live", "Live", "On air",
				AudioItem.MediaType.LIVE_STREAM);
		try (TestHttpServer server = new TestHttpServer()) {
			// After the tags are stripped, the page has seven fields; the title keeps its inner
			// comma because parse splits at most seven ways.
			server.put("/7.html", "text/html",
					"<html><body>12,1,40,100,9,128,Surah Al-Fatiha, recited</body></html>".getBytes("UTF-8"));
			ShoutcastInfoTask task = new ShoutcastInfoTask(new UrlInfoCallback(activity, stream));
			task.execute("http://radio.example.com:8000/live");
			// get() returns once doInBackground is done; the result is posted to the main looper,
			// which the two idle calls drain.
			task.get();
			idle();
			idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		// The dialog title joins the item title and the stream title, so only its two ends are
		// checked.
		assertTrue(title, title.startsWith("Live") && title.endsWith("Surah Al-Fatiha, recited"));
		String section = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(section, section.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(section, section.contains(activity.getString(R.string.metadata_bitrate, 128)));
		// 12 and 9 are the current and unique listener counts from the first and fifth fields; 128
		// is the sixth field, the bitrate.
		assertTrue(section, section.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void unreadableStatusPageIsRememberedAndTheItemShownAlone() throws Exception {
		ShadowPausedAsyncTask.reset();
		open();
		AudioItem stream = new AudioItem("http://radio.example.com:8000/live", "Live", "On air",
				AudioItem.MediaType.LIVE_STREAM);
		try (TestHttpServer server = new TestHttpServer()) {
			// The page has only one field, so parse returns null and the task reports ERROR_PARSE.
			server.put("/7.html", "text/html", "<html><body>not a status line</body></html>".getBytes("UTF-8"));
			ShoutcastInfoTask task = new ShoutcastInfoTask(new UrlInfoCallback(activity, stream));
			task.execute(stream.uri);
			task.get();
			idle();
			idle();
		}
		// The failed stream is not asked again (the screen compares its uri with the last failure).
		assertEquals(stream.uri, activity.lastFailedStreamUrl);
		Dialog info = ShadowDialog.getLatestDialog();
		// onStreamInfo still ran with StreamInfo.empty(), so the dialog shows just the item.
		assertEquals("Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void notificationSoundAfterTheStoragePermission() throws Exception {
		// With storage mounted, StorageHelper.isExternalStorageAvailable() is true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioServiceTest.MediaStoreProvider mediaStore = new AudioServiceTest.MediaStoreProvider();
		// Media store inserts go to a fake provider from AudioServiceTest.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(R_SET + "RINGTONE_SET");
		filter.addAction(R_SET + "ERROR");
		// Collects the result actions, success or error, that the ringtone service broadcasts
		// locally.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		open();

		// Without the storage permission the screen asks for it first.
		assertTrue(selectContextItem(contextMenu(2), 2));
		// Request code 2 must match the code passed back to onRequestPermissionsResult below.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(deliverStartedServices().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
		// After the grant, the screen starts SetRingtoneService itself; the intent carries the
		// sound type, the folder and the row's item.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(R_SET + "RINGTONE_TYPE", -1));
		assertEquals("Audio315800", set.getStringExtra(R_SET + "AUDIO_FOLDER"));
		assertEquals("Track 3", ((AudioItem) set.getParcelableExtra(R_SET + "AUDIO_ITEM")).title);

		// The loop polls up to 250 times with 20 ms sleeps, about 5 s, idling each time so a
		// posted broadcast is delivered.
		Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
		for (int i = 0; i < 250 && results.isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(R_SET + "RINGTONE_SET", results.get(0));
		// Setting the sound also stored a default notification ringtone uri.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// With the permission held, the alarm item goes straight to the service.
		assertTrue(selectContextItem(contextMenu(0), 3));
		set = shadowOf(app).getNextStartedService();
		// Group 3 asks for the alarm sound type.
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(R_SET + "RINGTONE_TYPE", -1));
	}

	@Test
	public void goToCurrentTrack() {
		open();
		// With nothing played yet, the menu item only shows a toast.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
