/*
 * Shows one audio playlist and drives a bound playback service and an audio cache service from it.
 * The seek bar, time labels, title, play/pause buttons and shuffle/repeat indicators all reflect
 * what those services report. The playlist is either built at once from resource arrays, or
 * requested from the playlist manager service, whose results come back as local broadcasts.
 * onStart binds the playback service and registers the receivers, and onStop saves, unbinds and
 * unregisters. When the service connects, the activity either adopts the service's matching
 * playlist or hands over its own, then runs any pending auto-play. Shuffle and repeat modes
 * persist in a named preferences file, while the list scroll position and player state go to the
 * activity's own preferences.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control-bar button, and as the item-click and context-menu
 * listener for the PlaylistAdapter built in refreshPlaylistView; it also takes the ad loader
 * callbacks of the base activity.
 */
public class Audio315800
	extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
			AdManager.AdLoadListener, AdManager.AdRefreshListener
{
	// Identifiers
	private static final String PREFS_NAME = "net.calsazo.abdulbasitmujawwadmp3.AudioActivity";
	/**
	 * Both preference keys hold enum constant names, written by setShuffleMode and setRepeatMode
	 * and parsed back with valueOf in getShuffleMode and getRepeatMode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String ANALYTICS_CATEGORY = "Audio";
	/**
	 * Request code for the system write-settings screen started by requestWriteSettings;
	 * onActivityResult matches it and then reads the permission again itself.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These three values play three roles: the pendingType marker, the permission request code
	 * passed to requestPermissions, and the keys of the switches that map them to RingtoneManager
	 * types in setSoundWithPermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	// One day
	private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

	// Context menu groups
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Context-menu items use the group id to pick the action and the item id to carry the playlist
	 * position, so onContextItemSelected can act on the row without other state.
	 * onCreateItemContextMenu adds groups 6 and 1 to 4; onContextItemSelected also handles groups
	 * 11 to 19.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_STREAM_CACHE = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_UNCACHE = 13;
	private static final int CONTEXT_MENU_PLAY_NATIVE = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for managed dialogs: showDialog creates each one once through onCreateDialog and runs
	 * onPrepareDialog on every show, until removeDialog drops it.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so a single helper serves every instance of this activity; isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	// Audio service and connection
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when the field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Stays null until cacheConnection connects; every cache action in onContextItemSelected falls
	 * back to a startService intent to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	// Track info dialog
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog. setStreamTrackInfo fills
	 * them, onPrepareDialog reads them, and they pass through instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog is up. It is saved as
	 * a parcelable, so onCreate treats a restored value as a dialog to restore.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and clearTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream address compared by differsFromLastFailure to skip a new stream query; volatile makes
	 * a write from any thread visible to the UI thread's reads.
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it gates the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present,
	 * checked in onServiceConnected and refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean returningFromConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the spinner. It is kept across recreation through instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController pendingRequest;
	// UI controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId = -1;
	/**
	 * pendingType and pendingTrackIndex carry a ringtone request across the permission dialogs and
	 * the system settings screen; -1 in both means nothing is pending, and every denial, cancel or
	 * completion resets them.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
	/**
	 * A single Toast is reused by showToast, so quick mode changes replace the shown text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	private int accentTint = -536870913;
	private int iconTint = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; the track info steps use
	 * it to reach the UI after a fetch ends.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra, -1 for none. Whichever of onServiceConnected
	 * and refreshPlaylistView first sees both a playlist and the service consumes it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service once bindService in onStart or playTrack succeeds, and
	 * reconciles the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's serviceReference; the null checks below
			// cover the case where it yields nothing.
			audioService = (AudioService) ((AudioCacheBinder) service).serviceReference.get();
			audioServiceBound = true;

			// update buttons
			refreshPlayerUi();

			// A paused service on this playlist makes the current time blink, so the paused state
			// shows at once after reconnecting.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.AudioState.Paused) {
				startBlinking();
			}

			// Either the activity adopts the service's playlist or the service takes the
			// activity's. If the service already holds the same playlist, for example after the
			// activity was recreated while music played, the service's object and current index
			// win and the adapter is rebound to it. If the service has none or an empty one, the
			// activity's playlist is copied in. A different non-empty playlist in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// playlist already exists, so use the service's one
						playlist = servicePlaylist;
						// The start position and resume flag are cleared in the same way at every
						// point in this class that hands a playlist to the service.
						audioService.startPosition = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// no playlist or empty playlist exists, so copy the new one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}

				// An explicit track from the launching intent takes precedence over the generic
				// pending auto-play of track 0; both flags are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// restore persisted user modes
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference remains until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Receives the cache service; while it is connected, cache actions call it directly instead of
	 * sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// The cache file is selected before the activity-specific file is preloaded; the order
			// of the two calls is kept.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio315800_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// A request held for the cache service is dropped when the service goes away.
			pendingRequest = null;
		}
	};

	// Toggles the current time display while paused
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current-time label and then flips blinkVisible;
			// starting from false, the first tick hides the label, the next shows it.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position and mirrors it on the seek bar and label. A position of
			// -1 means none; ProgressBar clamps -1 to 0, and the label shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TextFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reschedules itself one second later only while the service is playing, so
					// the loop ends by itself on pause or stop; refreshPlayerUi starts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	@Override
	public final void onTrackSelected(int location) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored before anything
		// is played.
		if (location < 0)
			return;

		playTrack(location);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int location) {
		// Create an item context menu
		if (playlist != null && playlist.isValidIndex(location)) {
			// A resolvable item gives a titled header and the track info entry; otherwise only a
			// generic header is used. The remaining entries depend on the enabled flags. For all
			// entries the item id is the position that onContextItemSelected reads back.
			AudioItem audioItem = playlist.getItem(location);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, location, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony; hasPhoneService treats
			// an unavailable TelephonyManager as having one.
			if (ringtoneEnabled && hasPhoneService())
				contextMenu.add(CONTEXT_MENU_RINGTONE, location, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, location, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, location, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(CONTEXT_MENU_SHARE, location, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio315800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system write-settings screen. The result code is not used;
		// canWriteSettings is asked again, and a granted permission resumes the stored request
		// through setSoundWithPermission, which may still ask for storage access.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Write settings has been granted
					if (pendingType != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingType, pendingTrackIndex);
				} else {
					// Permission was denied
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 without a playlist. Player type 0 matches the value sent from
			// onStart and the stream-cache play intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int itemIndex = playlist == null ? 0 : playlist.getCurrentIndex();
				serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", itemIndex);
				serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService
						.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService
						.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Move to previous item in playlist (manual)
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService
						.getClass()));
			} else {
				if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			}
		} else if (viewId == R.id.next) {
			// Move to next item in playlist (manual)
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService
						.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, and setShuffleMode persists the
			// choice and shows the toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycle through repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
			// to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		// The item id carries the playlist position set when the menu was built; -1 marks an item
		// this class did not create, which goes to super.
		int location = menuItem.getItemId();
		if (location == -1)
			return super.onContextItemSelected(menuItem);

		int menuId = menuItem.getGroupId();
		switch (menuId) {
			// Storing the item and showing the progress dialog is enough: onPrepareDialog for that
			// dialog starts the actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(location);
					if (track != null) {
						track.mediaType.isLiveStream();
						gettingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Ringtone, notification and alarm share one path. If system settings can be written,
			// setSoundWithPermission checks storage access next; otherwise requestWriteSettings
			// explains, opens the settings screen, and onActivityResult resumes.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, location);
					else
						requestWriteSettings(REQUEST_CODE_SET_RINGTONE, location);
				}
				return true; // we handled it

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, location);
					else
						requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, location);
				}
				return true; // we handled it

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_CODE_SET_ALARM, location);
					else
						requestWriteSettings(REQUEST_CODE_SET_ALARM, location);
				}
				return true; // we handled it

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(location);
						if (track != null) {
							String message = buildNowPlayingText(track);
							if (message.length() == 0)
								message = getString(R.string.listening_to, ResourceIdLookup.lookupString(this, appNameResId));

							// The share text goes out through a plain-text ACTION_SEND chooser; a
							// missing item or playlist shows an error toast instead.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Cache item, then play it
			case CONTEXT_MENU_STREAM_CACHE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLiveStream()) {
						// The play PendingIntent and the nested load PendingIntent each take a
						// fresh request code, so the system does not match them with each other or
						// with earlier PendingIntents of the same component.
						int requestCode = RequestCodeGenerator.next();
						Playlist activePlaylist = playlist;
						String title = audioItem.title;

						Intent playTrackIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", location);
						playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);

						if (activePlaylist != null) {
							playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_ID", activePlaylist.playlistId);
						}
						playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio315800_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TITLE", title);

						// Pending intent that reloads the playlist when playback starts
						Intent loadPlaylistIntent = Audio315800_PlaylistManager.createLoadIntent(this, "Audio315800_playlist.json");
						playTrackIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service gets a direct call. Otherwise a DOWNLOAD
							// intent carries the same uri, auto-play flag and PendingIntent to a
							// newly started cache service.
							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
							else {
								Intent cacheIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			// Same eligibility as stream-and-cache, but the download is queued without any
			// auto-play intent.
			case CONTEXT_MENU_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent cacheIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			case CONTEXT_MENU_UNCACHE:
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(location);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			// Both play entries go through playTrack; the native and stream variants are not told
			// apart here.
			case CONTEXT_MENU_PLAY_NATIVE:
			case CONTEXT_MENU_PLAY_STREAM:
				playTrack(location);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only if the service holds this playlist and the chosen row is
				// its current track, so they never affect another item.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_REMOVE_FROM_CACHE:
				// Resets the cached progress of the item to 0. For the current track of the
				// service's playlist, playback also seeks to the start. The list is redrawn only
				// when something was changed, and without a cache service nothing changes for
				// other rows.
				if (audioService != null && playlist != null) {
					boolean notifyDataSetChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(location), 0);
						}
						notifyDataSetChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(location), 0);
						notifyDataSetChanged = true;
					}

					if (notifyDataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(location);
					if (track != null) {
						// A bound cache service deletes directly and returns; otherwise a DELETE
						// intent starts the cache service with the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, restores any saved dialog and title state, then obtains the playlist
		// in one of three ways. If the manager is idle, an expandable list is loaded through it. A
		// fixed list is built here from resources. If the manager is busy, its broadcast will
		// deliver the list later.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio315800_activity_title);

		// Set up music control buttons in UI
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id, and the stub's id is not
			// passed on.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app-name resource feeds the share fallback text; -1 means it has not been looked up
		// yet.
		if (appNameResId == -1)
			appNameResId = ResourceIdLookup.lookupDefault(this);

		// true if the track info dialog is shown or being prepared
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restoring the saved state. Besides the dialog texts, this brings back the title, the
			// refresh-spinner request and the expandable flag, so the menu and control bar match
			// what was shown before recreation.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved fetch in progress also counts as restoring track info, even if the dialog
			// itself was not yet showing.
			if (gettingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (!Audio315800_PlaylistManager.isLoadingOrExpanding(this)) {

			// Determine if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio315800_track_types, R.array.Audio315800_track_files);

			if (playlistExpandable) {
				needRefreshAction = true; // enable refresh

				// An expandable list is requested from the manager with a one-day maximum age.
				// While track info is being shown or restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// A fixed playlist is assembled synchronously from four parallel resource arrays
				// with the persisted modes, and the list is bound at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.basePath = "Audio315800/playlist_596918_409637_315800";

				// Content in resources only
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadFromResources(this,
						R.array.Audio315800_track_files, R.array.Audio315800_track_titles,
						R.array.Audio315800_track_descriptions, R.array.Audio315800_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already working, and its broadcast will deliver the list. The flags
			// are recomputed only on a fresh start, since saved state already carries them. The
			// spinner is shown while expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio315800_track_types, R.array.Audio315800_track_files);
			}

			if (Audio315800_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 asks applyToolbarTint for the theme default until onToolbarSwatchReady supplies a
		// header tint.
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the track info layout is kept in trackInfoView, so onPrepareDialog can
		// fill it and onSaveInstanceState can read its scroll position.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears showingTrackInfo, so a
								// later recreation does not restore it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch, forgets the item and
						// removes the dialog, so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the options menu. Share is shown as an always-visible action when enabled and
		// removed otherwise. Refresh is kept only when needRefreshAction is set.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// refreshMenuItem is cached for the spinner helpers. It is set to null when refresh is
			// removed, and startRefreshAnimation then only records a start for later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load fills the same content ad container used in onCreate.
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped here rather than in onStop,
		// because the reference is kept across stop and start.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position and state, then asks the manager to rebuild
				// the playlist; the spinner runs until PLAYLIST_EXPANDED or an expanding error
				// arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// The repeat submenu items apply only with a playlist and pass a null message,
					// so no toast appears.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// Share text comes from the service when a track is prepared: the now-playing text
				// unless it is the no_track string, plus a web address when the item has one.
				// Otherwise it comes from the playlist's current item, and as a last resort from
				// the app name.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, statusText);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri()) {
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}

				// If playback has never been started, message will still be blank
				if (message.length() == 0)
					message = getString(R.string.listening_to, ResourceIdLookup.lookupString(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		// General menu items
		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onPause() {
		// Save list position before leaving activity
		super.onPause();
		savePlaybackState();

		returningFromConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text together when the value is non-empty, and hides all three
			// otherwise. A missing title is replaced by a placeholder string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch that suits the item. A live stream is queried unless its uri equals
			// the last failure, in which case empty stream info is shown at once. An asset is read
			// through an AssetFileDescriptor, and anything else by its uri. Without an item,
			// ClearTrackInfoRunnable is posted.
			AudioItem track = gettingTrackItem;
			if (track != null) {
				if (track.mediaType.isLiveStream()) {
					// Live streams: query the stream server, unless it already failed for this uri
					if (differsFromLastFailure(track.uri)) {
						gettingTrackItem = track;
						ShoutcastInfoTask urlTrackInfoTask = new ShoutcastInfoTask(new UrlInfoCallback(this, track));
						trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}

				gettingTrackItem = track;
				TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, track);
				if (track.isAsset()) {
					AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
					trackInfoTask = assetTrackInfoTask;
					try {
						String uriString = track.uri;
						// After recreation the playlist may still be loading; the uri is then
						// opened as it is.
						String parentFolder = playlist != null ? playlist.audioFolder : null;
						// The asset path is joined with the playlist's audio folder when one is
						// known; with folder "a" and uri "b.mp3" it opens "a/b.mp3", with no
						// folder just "b.mp3".
						String fullFilename = parentFolder != null && !"".equals(parentFolder)
								? parentFolder + "/" + uriString : uriString;
						assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
						return;
					} catch (IOException e) {
						// An unopenable asset clears the fetch state and posts
						// TrackInfoErrorRunnable, instead of leaving the progress dialog waiting
						// for a task that never ran.
						e.printStackTrace();

						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null)
							handler.post(new TrackInfoErrorRunnable(this, track));
						return;
					}
				}
				RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
				trackInfoTask = remoteTrackInfoTask;
				remoteTrackInfoTask.execute(new String[]{track.uri});
				return;
			}
			if (handler != null)
				handler.post(new ClearTrackInfoRunnable(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		// Check current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Storage permission answer for a ringtone request. The request code equals the pending
		// type and is mapped to the RingtoneManager constant, and the track comes from
		// pendingTrackIndex. The pending pair is reset afterwards for every request code,
		// including those passed to super.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
			case REQUEST_CODE_SET_NOTIFICATION:
			case REQUEST_CODE_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType;
					switch (requestCode) {
						case REQUEST_CODE_SET_RINGTONE:
							ringtoneType = RingtoneManager.TYPE_RINGTONE;
							break;
						case REQUEST_CODE_SET_NOTIFICATION:
							ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
							break;
						case REQUEST_CODE_SET_ALARM:
							ringtoneType = RingtoneManager.TYPE_ALARM;
							break;
						default:
							ringtoneType = RingtoneManager.TYPE_RINGTONE;
							break;
					}
					setRingtoneFromItem(pendingTrackIndex, ringtoneType);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
		// and SAVED reloads the saved file with the one-day age limit. Other statuses leave the
		// playlist as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resetInterstitial();
			PlaylistStatus playlistStatus = Audio315800_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Playlist was destroyed when activity was stopped, so expand again
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming recreation as a configuration change; onPause clears the mark again.
		returningFromConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Persist track info dialog
		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastFailedStreamUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the playback service, registers the three local receivers and redraws the control
		// bar; a still-null service leaves the bar in its disabled state until onServiceConnected.
		super.onStart();

		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// audioServiceStarted marks a bind already requested, so a bind still in flight is not
		// repeated; BIND_AUTO_CREATE creates the service if it is not running.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent audioIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// State, text, position, track and error broadcasts from the service all go to
			// AudioServiceReceiver, which ignores them unless the service holds this playlist.
			IntentFilter intentFilter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			// The load, not-loaded, save, expand and error results of the playlist manager arrive
			// here; the playlist itself is read afterwards from the manager's current playlist.
			IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		// The playlist is saved only when the manager is not already saving or expanding, so a
		// running job is not overlapped.
		super.onStop();

		// save the playlist
		if (playlistExpandable && !Audio315800_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for onServiceConnected is undone too. Unbinding leaves the
		// audioService field set; only onDestroy clears it.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view and seek bar makes setTrackTitle look the view up again;
		// refreshPlayerUi then also rewrites the title, because trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int bgTint, final int headerTint) {
		if (bgTint != -1) {
			toolbarColor = bgTint;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(headerTint);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist index moves first, so the highlight and later share or save calls see the
	 * chosen row. The track is read from the adapter's playlist. Without that item or without a
	 * service nothing is sent. Otherwise the service receives the playlist and a PLAY intent for
	 * the index, and a missing binding is requested again with the same intent.
	 */
	private void playTrack(int location) {
		// play the track at the given index
		if (playlist != null)
			playlist.setCurrentIndex(location);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (adapter.playlist != null) ? adapter.playlist.getItem(location) : null;
		}

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", location);
			startService(serviceIntent);

			// Forces the next refreshPlayerUi to rewrite the title for the new track.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// When a new bind was requested, the UI refresh happens in onServiceConnected instead
			// of here.
			refreshPlayerUi();
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever its play state; most controls
	 * use this as their guard.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.action.LOAD",
				null, this, Audio315800_PlaylistManager.class);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Audio315800_playlist.json");
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the manager a bare playlist with base path and persisted modes, then asks it to fill
	 * it from the four resource arrays and save the result to the JSON file. The spinner starts
	 * here and stops on PLAYLIST_EXPANDED or an expanding error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio315800_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.basePath = "Audio315800/playlist_596918_409637_315800";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();

		Audio315800_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		// Resources ID for local assets
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315800_track_files);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315800_track_titles);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315800_track_descriptions);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315800_track_types);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Audio315800_playlist.json");
		// Save now, automatic refresh on restore
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, scrolls to the saved row and then handles auto-play. The
	 * adapter is created once and later only rebound, which keeps the list's scroll and view
	 * state.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			// Rebind adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences(Context.MODE_PRIVATE) is the activity's private file, separate from
		// getPrefs(); listIndex is written by savePlaybackState.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Handle auto-play
		if (playlist != null && audioService != null) {
			// Auto-play starts a track only when the service is stopped, or paused on another
			// playlist, so playback of this playlist is not interrupted. autoPlayTrack is cleared
			// even when nothing was played, and autoPlayPending after either branch.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			} else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * A named file shared by every instance of this activity; it holds only the shuffle and repeat
	 * mode names.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF as default. valueOf either returns a constant or throws, so
	 * the fallback chain (playlist, then service, then OFF) applies only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
	 * the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible;
			// refreshPlaylistView scrolls back to it. With a playlist, the player state name and
			// current index are also saved, and commit writes them synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Save player state
						editor.putString("playerState", playlist.playerState.name());
						// Save current track
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the lowercase event name from the category, "Audio" giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Publishes this playlist as the manager's current playlist before asking it to save, since
	 * the manager saves whatever playlist it holds at that point.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.action.SAVE",
				null, this, Audio315800_PlaylistManager.class);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Audio315800_playlist.json");
		Audio315800_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds the share line. For title T with album A and year Y it gives "T (A, Y)". With
		// only artist R it gives "T (R)", and with only year Y "T (Y)". A web address is appended
		// after a space. A track without a title falls back to its uri, and the result is always
		// wrapped in the listening_to string.
		String message = "";
		if (audioItem != null) {
			String textNowPlaying = audioItem.title;
			if (textNowPlaying != null && textNowPlaying.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.pubDate;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					textNowPlaying += " (";
					if (hasAlbum) {
						textNowPlaying += album;
						if (hasArtist) {
							textNowPlaying += ", " + artist;
						}
						if (hasYear) {
							textNowPlaying += ", " + year;
						}
					} else {
						if (hasArtist) {
							textNowPlaying += artist;
							if (hasYear) {
								textNowPlaying += ", " + year;
							}
						} else {
							if (hasYear) {
								textNowPlaying += year;
							}
						}
					}
					textNowPlaying += ")";
				}

				// Add the track's web address
				if (audioItem.hasWebUri()) {
					if (textNowPlaying.length() > 0)
						textNowPlaying += " ";
					textNowPlaying += audioItem.uri;
				}

				message = textNowPlaying;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					message = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Stores the pending request, then checks storage write access. With it granted, the ringtone
	 * is set at once and the pending pair cleared. Otherwise access is requested, after an
	 * explanation dialog when the platform asks for one, with the pending type as request code;
	 * onRequestPermissionsResult continues from there.
	 */
	private void setSoundWithPermission(int ringtoneType, int location) {
		pendingType = ringtoneType;
		pendingTrackIndex = location;
		int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			int requestCode = ringtoneType;
			// Should we show an explanation?
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio315800.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (ringtoneType) {
				case REQUEST_CODE_SET_RINGTONE:
					setRingtoneFromItem(location, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtoneFromItem(location, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setRingtoneFromItem(location, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		// StreamInfo.empty() is compared by identity, so only that exact object takes the plain
		// branch. With stream info, the stream title follows the track title after a blank line.
		// The status text lists online or offline state (status != 0 means online), current,
		// unique, peak and maximum listeners, and bitrate. Artist, album and year are emptied, so
		// onPrepareDialog hides those sections.
		String shoutcast;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String LINE_SEPARATOR = System.getProperty("line.separator");

			trackInfoTitle = (streamInfo.getStreamTitle().length() > 0)
					? audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR + streamInfo.getStreamTitle()
					: audioItem.title;

			int statusResourceId = streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			shoutcast = getString(statusResourceId) + LINE_SEPARATOR
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + LINE_SEPARATOR
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + LINE_SEPARATOR
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + LINE_SEPARATOR
					+ getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * The fetch state is cleared at once, while the dialog work is posted to the main thread.
	 * There the progress dialog is removed, the texts filled, the scroll reset to the top and the
	 * info dialog shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastFailure(audioItem.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo, called by the track info callbacks
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	/**
	 * Rebuilds the control bar from the service. It is enabled only while the service holds this
	 * playlist. A prepared track sets range, title, position and total time, and starts the
	 * one-second updater if it plays. Otherwise everything resets to zeros and no_track, blinking
	 * stops and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// ready to play this playlist
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is unknown, no text is set, or the
					// text is no_track, so other text already in the bar, such as an error
					// message, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getCurrentPosition();

					String text;
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TextFormatter.formatMillis(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					int durationValue = audioService.getDuration();
					setTotalTime(durationValue != -1 ? TextFormatter.formatMillis(durationValue) : "0:00");

					// Start listening for updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}

				} else {
					// not ready to play this playlist
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on every refresh. Dragging seeks only while the
				// service still holds this playlist, though the label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TextFormatter.formatMillis(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// not ready to play any playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				// Revert title to default
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Records the pending request and shows the explanation dialog. OK opens the system
	 * write-settings screen for this package, where onActivityResult picks up. Cancel or back
	 * clears the pending pair.
	 */
	private void requestWriteSettings(int ringtoneType, int location) {
		pendingType = ringtoneType;
		pendingTrackIndex = location;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings_intent.setData(Uri.parse("package:net.calsazo.abdulbasitmujawwadmp3"));

						startActivityForResult(write_settings_intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on earlier versions the method reports
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else
			result = true;
		return result;
	}

	/**
	 * Applies the repeat mode to service, playlist and indicator, persists it, and shows a toast
	 * only when a non-empty message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		// Save as persistent default
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Temporarily display state
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void startBlinking() {
		if (blinkHandler != null)
			blinkHandler.start();
	}

	/**
	 * Blinking stops only when the time label exists, and the label is then forced visible, so a
	 * stop during the hidden phase does not leave it invisible.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes bar and label.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The activity playlist is reshuffled first. The service playlist then copies that shuffle
	 * order when its item count matches or it is empty, so both play in the same order. For
	 * example, 10 items on both sides copy the order, while 10 against 12 makes the service
	 * shuffle on its own. The order is copied into a new list, so later changes to one list do not
	 * reach the other.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean synced = false;
				if (playlist != null) {
					// reuse this playlist's shuffle order when it fits the service playlist
					if (playlist != null && playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
								playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							synced = true;
						}
					}
				}
				if (!synced)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save as persistent default
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Temporarily display state
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolours with the accent tint and keeps the current drawable; the other
		// modes restore the shuffle icon and the icon tint.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one icon with the accent tint. ALL_TRACKS uses the plain
		// repeat icon in the accent tint, and OFF the same icon in the icon tint.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeHelper.resolveColorAttribute(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Restore persisted user modes on the indicators
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands a freshly loaded playlist to the service, keeping the current track if it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is neither the old one nor the same as the new one, the
		// service is left untouched. Otherwise the service's current index is kept if it still
		// points at the playing item, or the playing item is looked up in the new list, by item
		// and then by uri. The player state is copied over and the new list handed to the service.
		// Callers assign playlist to the new list first, so isIdentical compares against it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service resolves.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * The text is stored in statusText even when the view is missing, so the state check in
	 * refreshPlayerUi and the saved state still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reports a phone only when telephony says so; a null TelephonyManager counts as having one,
	 * and only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhoneService = true;
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * Without the refresh menu item, the start is recorded in startProgressWhenReady and done
	 * later by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
			startProgressWhenReady = false;
		} else {
			// start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// The deferred start is cancelled even when there is no menu item to reset.
		startProgressWhenReady = false;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		// One click listener serves both buttons and tells them apart by the which argument; back
		// or outside taps go to the cancel listener.
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		dialogBuilder.create().show();
	}

	private void setRingtoneFromItem(int location, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and phone service when the type is ringtone. Each failure shows its own toast. A passing
		// item goes to SetRingtoneService with its audio folder and type.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(location))
					audioItem = playlist.getItem(location);

				if (audioItem != null) {
					if (audioItem.mediaType.isLiveStream()) {
						Toast.makeText(Audio315800.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio315800.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(Audio315800.this, SetRingtoneService.class);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(Audio315800.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
			} else
				Toast.makeText(Audio315800.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		} else {
			Toast.makeText(Audio315800.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The accent comes from headerTint, or from the toolbar theme's primary text colour when
	 * headerTint is -1. If the theme has no toolbar style either, the previous accent remains. The
	 * icon tint is derived from the toolbar theme and the accent, and both are applied to the
	 * play, pause, navigation, indicator and time controls.
	 */
	private void applyToolbarTint(int headerTint) {
		if (headerTint == -1) {
			// Get theme default
			int mainToolbarId = ThemeHelper.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (mainToolbarId != 0) {
				accentTint = ThemeHelper.getPrimaryTextColor(ThemeHelper.createTheme(this, mainToolbarId));
			}
		} else
			accentTint = headerTint;

		iconTint = accentTint;

		// Icon tint derived from the toolbar theme
		int mainToolbarId = ThemeHelper.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (mainToolbarId != 0) {
			iconTint = ThemeHelper.getIconTint(ThemeHelper.createTheme(this, mainToolbarId), accentTint);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentTint);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentTint);
	}

	/**
	 * Pause is shown instead of play only when the service is playing this playlist; exactly one
	 * of the two buttons is visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Java matches case labels regardless of their order, so the leading default still catches
	 * only unknown types. Every caller passes one of the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
		}
		return ringtoneTypeName;
	}

	/**
	 * True only for a non-null uri that differs from the last failed stream address; a null uri
	 * gives false. With no recorded failure, any non-null uri gives true.
	 */
	private boolean differsFromLastFailure(String uri) {
		boolean isNew = false;

		if (uri != null) {
			if (!uri.equals(lastFailedStreamUrl)) {
				isNew = true;
			}
		}

		return isNew;
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results to the screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// && binds tighter than ||, so the service is updated when it is present and has
				// no playlist or the same one as the activity's previous list. The check runs
				// before playlist is replaced, since afterwards it would compare with the new
				// list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio315800_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the persisted modes before being synced, shown and
					// saved back through the manager; the control bar is refreshed, and the time
					// blinks if the service is paused on it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.AudioState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from resources.
				expandPlaylist();
				return;
			}
			// Handled like a load, except that the manager saves the expanded list itself, and the
			// spinner started by expandPlaylist is stopped here.
			if ("net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio315800_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts on the control bar, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE");
				intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
				switch (AudioService.AudioState.valueOf(state)) {
					// Preparing shows the new title and the pause button and zeroes progress.
					// Stopped resets progress and blanks a real title. Playing runs a full
					// refresh, which also restarts the one-second updater. Paused shows play and
					// starts blinking. After any state change the list is redrawn.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only move the bar and label; a seek bar dropped in onStop is
				// skipped.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TextFormatter.formatMillis(position));
				}
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the service is stopped blanks
				// the title, unless the title currently shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.AudioState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR".equals(action)) {
				// Only the ERROR action changes the title here, to the error message when one is
				// supplied.
				String errorMessage = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning activity, read throughout doInBackground, so it has to be assigned before
		 * execute.
		 */
		Audio315800 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentItem = track.isSameItem(currentItem);
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An entry marked available loses its ready flag when storage is
								// gone or its file is missing. A DOWNLOADED entry that is not
								// available regains the flag if its file exists, and falls back to
								// NONE otherwise.
								if (cacheItem.available) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setReadyFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setReadyFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isRemote() && !track.mediaType.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the track is
							// skipped without marking a change.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheStatus playStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										playStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										service = activity.audioCacheService;
										playStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									playStatus = CacheItem.CacheStatus.PAUSED;
								}
								service.setStatus(uri, playStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setReadyFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setReadyFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any cache entry was changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
