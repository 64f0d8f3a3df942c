/*
 * An activity that lists one podcast's episodes and drives playback through a bound AudioService
 * and a bound AudioCacheService that downloads and tracks cached files. The playlist is built
 * straight from resource arrays, or, for expandable lists, requested from
 * Podcast21236_PlaylistManager, whose answers arrive as local broadcasts. The receivers for those
 * broadcasts are registered in onStart and removed in onStop. The fields playlist, audioService
 * and cacheService are shared by every path, and the services connect asynchronously, so most
 * methods first check them for null. Each connection starts a CacheSyncTask that brings cache
 * statuses in line with the files and the player, and context-menu choices turn into service calls
 * or intents.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the click, ad and adapter callback interfaces so the activity itself receives them;
 * refreshAdapter passes this three times to the PlaylistAdapter constructor, once for each
 * adapter-facing role.
 */
public class Podcast21236 extends AndromoActivity
	implements
		View.OnClickListener,
		AdManager.AdLoadListener,
		AdManager.AdRefreshListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it with the
	 * "material" style.
	 */
	private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Static and read in onCreateItemContextMenu, where it gates the download-and-play and
	 * download entries for remote tracks that are not cached.
	 */
	private static boolean cacheEnabled;
	/**
	 * Set in onCreate from the track type and file arrays or from the saved state; onRestart
	 * reloads the list and onStop saves it only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or audio connection starts track 0, provided the player
	 * is stopped or paused on another list; both places clear it afterwards.
	 */
	private boolean startPlaybackPending;
	/**
	 * Holds the most recently started sync task; onStop cancels this one and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
	 * and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * The list shown by the adapter. audioConnection may replace it with the service's own
	 * instance when both describe the same list, so index, shuffle and repeat changes made here
	 * then act on what the player uses.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheController currentTrackCallback;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; audioBindRequested below is
	 * set as soon as the bind is issued.
	 */
	private boolean audioBound;
	private boolean cacheBound;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Last status line; kept here so onSaveInstanceState can carry it across recreation and
	 * onCreate can show it again.
	 */
	private String statusText;
	/**
	 * One toast reused by showToast, so quick repeated toggles replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int toolbarSwatch;
	private MenuItem refreshItem;
	private int accentTint = -536870913;
	private int iconTint = -536870913;
	/**
	 * Set before bindService returns a connection, so onStart does not bind twice and onStop still
	 * unbinds a bind that has not connected yet.
	 */
	private boolean audioBindRequested = false;
	private boolean cacheStartRequested = false;
	/**
	 * These feature flags start false; the ringtone, notification and alarm flags gate context
	 * groups 1 to 3, and shareEnabled gates group 4 and the share entry in the item menu.
	 */
	private boolean ringtoneSetEnabled = false;
	private boolean notificationSetEnabled = false;
	private boolean alarmSetEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * onCreateOptionsMenu pins the share item to the toolbar when true and removes it otherwise.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each run of timeBlinker, alternating the current-time view between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int TRACK_INFO_DIALOG = 2;
	public static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * True while the info dialog should be up; the OK button and cancel clear it, onPrepareDialog
	 * fills nothing when it is false, and onCreate loads the playlist with a zero max age when it
	 * is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after the text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, and a non-null value on
	 * restore makes onCreate load the playlist with a zero max age.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo before results are shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by differsFromLastFailure and carried across recreation under its own key in the saved
	 * state.
	 */
	volatile String lastFailedStreamUrl;

	int appNameResId = -1;
	/**
	 * Both hold -1 when no request is pending. The codes 1, 2 and 3 stand for ringtone,
	 * notification and alarm, and together with the track index they survive the round trip
	 * through the permission dialog and the settings screen.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;

	/**
	 * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
	 * asset failure path run there and may touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds a PendingIntent that starts AudioService with the PLAY action for one track, player
	 * type 2, the playlist id, the manager's action prefix and the title. Inside it sits a second
	 * PendingIntent that asks the playlist manager to load the saved JSON list, so the service can
	 * rebuild the playlist when it fires later. The download-and-play menu action hands the result
	 * to the cache service for autoplay after the download.
	 */
	static PendingIntent createPlayIntent(Context caller, Playlist playlist,
			int trackIndex, String title, int requestCode) {
		Intent playIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, caller,
				AudioService.class);
		playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_ID", playlist.playlistId);
		}
		// The prefix lets the service address this playlist manager's actions rather than another
		// podcast's.
		String prefix = Podcast21236_PlaylistManager.getActionPrefix();
		playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		// A null or empty title adds no TITLE extra.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast21236_PlaylistManager.createLoadIntent(caller,
				"Podcast21236_playlist.json");
		// A fresh request code keeps this PendingIntent apart from earlier ones; with flags 0 a
		// matching intent with the same code would return the existing PendingIntent with its old
		// extras.
		int reqCode = RequestCodeGenerator.next();
		PendingIntent loadPendingIntent = PendingIntent.getService(caller, reqCode, loadIntent, 0);
		playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		// The caller's requestCode likewise keeps play intents for different tracks distinct.
		return PendingIntent.getService(caller, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share text for an item. With a title, details in parentheses follow it in the
	 * order album, artist, date, and the uri comes last. For example, title "Ep" with only artist
	 * "Host" gives "Ep (Host) " followed by the uri. Without a title only the uri is used, and a
	 * null item gives an empty name. The result is always listening_to formatted with that name,
	 * so it is not empty even when the name is.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String dateString = audioItem.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;
				// Parentheses are added only when at least one detail exists; a bare title is
				// followed directly by a space and the uri.
				if (hasAlbum || hasArtist || hasDate) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasDate) {
							// The date is parsed from the item's pubDate text and shown in the
							// locale's abbreviated date form, without the time.
							Date date = DateParser.parse(dateString);
							details += ", ";
							details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						details += artist;
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							details += ", ";
							details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date date = DateParser.parse(dateString);
						details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title = details + ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				trackName = title + audioItem.uri;
			} else {
				String name = audioItem.uri;
				if (name != null && name.length() > 0) {
					trackName += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Processes a permission request on Marshmallow and later. The access to
	 * external storage requires permissions now.
	 */
	private void requestSoundPermission(int requestCode, final int trackIndex) {
		// Stored before any branch so the dialog listeners, onRequestPermissionsResult and
		// onActivityResult know which sound type and track this request is for.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears when the system reports that an explanation should be
			// shown; only its positive button asks the system again, while declining or cancelling
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast21236.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else { // Permission has already been granted
			// With storage access already granted, the code maps straight to the sound type and
			// the pending state is cleared at once, since no callback will follow.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing the allowed age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent(
				"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.action.LOAD",
				null, this, Podcast21236_PlaylistManager.class);
		loadIntent.putExtra(
				"net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME",
				"Podcast21236_playlist.json");
		loadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling the dialog with back goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Ties a lookup result to the item it was started for, so showTrackInfo can use that item's
	 * title, description and uri.
	 */
	class TrackInfoTaskCompleted extends TrackInfoTaskCompleter {

		private final AudioItem audioItem;

		TrackInfoTaskCompleted(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void trackInfoTaskCompleted(final StreamInfo result) {
			showTrackInfo(audioItem, result);
		}
	}

	/**
	 * Shows the info dialog for a finished lookup. The task references are cleared first, so a
	 * later cancel of the progress dialog finds no task and does nothing. The dialog work is
	 * posted to the main-thread handler, which removes the progress dialog, fills the info fields
	 * and shows TRACK_INFO_DIALOG. Artist, album and year are always emptied here, so
	 * onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					// A null result and the shared StreamInfo.empty() instance, compared by
					// identity, both get the title-only fallback; onPrepareDialog passes that
					// instance when it skips a stream lookup.
					if (result != null && result != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty stream title is placed under the item title, separated by a
						// blank line.
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + result.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Status reads online for any non-zero status value, followed by lines for
						// current and unique listeners, peak, maximum and bitrate, each from its
						// own string resource.
						trackInfoShoutcast = getString(result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ newline +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastFailure(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastFailedStreamUrl. onPrepareDialog skips the
	 * stream lookup for the uri held in lastFailedStreamUrl.
	 */
	private boolean differsFromLastFailure(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUrl);
	}

	/**
	 * On Android 6 and later, changing system sounds needs the write-settings grant, which only
	 * the system settings screen can give. The positive button opens that screen for this package
	 * with request code 50; onActivityResult then checks the grant and continues to the storage
	 * step with the remembered code and track.
	 */
	private void requestSettingsPermission(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.calsazo.abdulbasitmujawwadmp3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Keeps the text in statusText for the saved state. The view is looked up again when null,
	 * since onStop and playTrack clear the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * shared preferences file, which getRepeatMode reads back. commit writes synchronously before
	 * the toast. The options menu passes null text, which shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("net.calsazo.abdulbasitmujawwadmp3.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(text);
	}

	/**
	 * Null or empty text shows nothing; otherwise the one cached toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Show the text in a toast
			if (text != null) {
				if (text.length() > 0) {
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					if (toast != null) {
						toast.setText(text);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Applies the order to the playlist, which the service shares once it plays this list, and
	 * shows the text in the same reused toast as setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The list is reshuffled only on switching to SHUFFLE; switching to SEQUENTIAL only
			// records the mode on the playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		showToast(text);
	}

	/**
	 * False without a cache service or with an empty name, so CacheSyncTask treats such entries as
	 * not on disk. The task passes the service it read when it started.
	 */
	private boolean isCachedOnDisk(AudioCacheService cacheService, String filename) {
		if (cacheService != null && filename != null && filename.length() > 0) {
			// The cache service turns the stored file name into a full path, and the file's
			// existence decides the result.
			String path = cacheService.getFilePath(filename);
			File cachedFile = new File(path);
			return cachedFile.exists();
		}
		return false;
	}

	/**
	 * Hands one track to SetRingtoneService after checks made in order: external storage mounted,
	 * a playlist present, a valid index, not a live stream, and for ringtones a phone-capable
	 * device. Each failed check shows its own long toast. The service reports back with
	 * RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				boolean isLiveStream = audioItem.mediaType.isLiveStream();
				boolean isConnectedToPhoneNetwork = true;
				if (isLiveStream) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a
					// device without telephony, and that blocks ringtones alone while notification
					// and alarm sounds still go through.
					if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
						isConnectedToPhoneNetwork = true;
					} else {
						isConnectedToPhoneNetwork = false;
					}
					if (!isConnectedToPhoneNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Prevent setting a ringtone on a Wi-Fi-only Android device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else { // audioItem can be set as a ringtone
						// The intent carries the item itself, the playlist's audio folder for
						// resolving bundled files, and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names for the error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "podcast_event", the lowercased activity name with a suffix.
	 */
	private static String getEventName() {
		String activityName = "Podcast";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A playlist built
	 * with the same base path, current shuffle and repeat modes and episode activity is handed
	 * over first through the static setLoadedPlaylist. SAVE_AFTER_EXPANDING makes the manager
	 * store the result itself, which is why the PLAYLIST_EXPANDED handler does not call
	 * savePlaylist. The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status,
	 * or onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast21236_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.basePath = "Podcast21236/podcast_playlist_596918_409637_21236";
		builder.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = "net.calsazo.abdulbasitmujawwadmp3.Podcast21236_Episode";
		Podcast21236_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast21236_track_files);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast21236_track_titles);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast21236_track_descriptions);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast21236_track_types);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME",
				"Podcast21236_playlist.json");
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist and,
	 * once bound, the cache controller. It scrolls to the row saved by saveListState. A pending
	 * autoplay then starts only when the player is stopped, or paused on a different list, so a
	 * track paused in this list is not replaced. The pending request is cleared even when nothing
	 * starts. In onCreate the service is not yet bound, so audioConnection handles autoplay
	 * instead.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// cacheService may still be null here; cacheConnection passes the controller to the
			// adapter when it connects.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast21236));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheController(cacheService);
				}
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing has been saved yet.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Start the first track if needed (and allowed)
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !useCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else if (startPlaybackPending) {
				boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !useCurrentPlaylist)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Takes the mode from the playlist first, then from the service, and falls back to SEQUENTIAL.
	 * Callers that replace the playlist read it beforehand, so the old list's mode carries over.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * The mode last chosen, as setRepeatMode stores it, or OFF when none was stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("net.calsazo.abdulbasitmujawwadmp3.SoundBoardActivity",
				MODE_PRIVATE);
		// Only setRepeatMode writes this key, using mode.name(), so valueOf reads back a name it
		// produced.
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Key for the current track index written by saveListState.
	 */
	private static final String PREFS_TRACK_INDEX = "currentTrack";

	/**
	 * Stores the first fully visible row together with the playlist's player state and current
	 * index in the activity's own preferences. It writes nothing when no layout manager exists.
	 */
	private void saveListState() {
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid out list reports NO_POSITION, which is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0; // we'll start with the first item
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt(PREFS_TRACK_INDEX,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same list; the previous and next buttons and the audio
	 * broadcast receiver switch their behaviour on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before Android 6 the write-settings permission is granted at install, so no settings round
	 * trip is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * If the refresh menu item does not exist yet, startProgressWhenReady remembers the request
	 * and onCreateOptionsMenu starts the indicator once the item is created. The flag also survives
	 * in the saved state.
	 */
	private void startRefreshIndicator() {
		if (refreshItem != null) {
			// Swaps the refresh icon for the progress layout.
			MenuItemCompat.setActionView(refreshItem, R.layout.menu_item_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The list travels to the manager through the static setLoadedPlaylist before the service
	 * starts, and the manager writes it to the JSON file. The PLAYLIST_SAVED broadcast that
	 * follows needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.action.SAVE",
				null, this, Podcast21236_PlaylistManager.class);
		intent.putExtra(
				"net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME",
				"Podcast21236_playlist.json");
		Podcast21236_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void adoptPlaylist(Playlist newPlaylist) {
		// Nothing happens until both the service and a new list exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// The index is only reworked when the service holds a different instance; if that
				// instance is a different list altogether the method returns and the service keeps
				// it.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused when it still points at the item the service
					// is playing. Otherwise the playing item is looked up in the new list, first
					// by item and then by uri. For example, if the service sits at index 3 but its
					// current item is now at 5 in the new list, 5 becomes current; if neither
					// lookup finds it, the result is -1 and the new list's index is left as it
					// was.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the player's state, so menus and rows show the right playing
				// or paused status.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached too when the service holds no list at all, in which case the new list is
			// simply installed.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(
				this, Podcast21236_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21236_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(Podcast21236.this, new ActivityLauncher(
				Podcast21236.this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
			// Local items, stream-only items and cached remote items get the playback entries;
			// remote items not yet cached fall to the download and stream branch.
			if (item == null || !item.isRemote() || item.isStreamOnly()
					|| cacheService.isCached(item.uri)) {
				// Regular playback controls
				boolean isItemPlaying =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
				AudioService.AudioState state = playlist.playerState;
				// Play is offered unless this row is the one the service is playing right now.
				if (!isItemPlaying || state != AudioService.AudioState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isItemPlaying) {
					if (state == AudioService.AudioState.Playing
							|| state == AudioService.AudioState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.AudioState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					// Rewind is offered for the playing row once its position is past zero, and
					// for other rows when the cache holds a saved position above zero.
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null &&
						cacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			} else {
				// Download and streaming options for remote tracks that are not cached
				if (cacheEnabled) {
					CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
					// Download entries appear only when the status is none of QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING; download-and-play is also hidden while the track is
					// streaming.
					boolean isItemNotCachingOrCached = status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (isItemNotCachingOrCached) {
						if (cacheService.getStatus(item.uri) !=
								CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				boolean isItemPlaying = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// Pause needs the player to be playing this row; stop and rewind also accept a
				// paused player.
				if (isItemPlaying && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isItemPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
		}
		// Added for every valid row while sharing is enabled, whichever branch ran above.
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21236_activity_title);
	}

	// Parent class names from the resources
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The base activity uses this to decide whether an up navigation target exists.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& pendingTrackIndex != -1) {
					requestSoundPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else { // Permission not granted
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// The adapter redraw below uses recyclerView, which onCreate always sets.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveNext(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// getPlayOrder is read rather than the playlist field because it falls back to the
				// service or SEQUENTIAL when no playlist is loaded yet.
				Playlist.ShuffleMode playOrder = getPlayOrder();
				if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
					playOrder = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playOrder, getString(R.string.audio_shuffle_is_on));
				} else {
					playOrder = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playOrder, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The stored preference is the source here, so the cycle continues from the last
				// saved mode even across restarts.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Track to start automatically, read from the launching intent's AutoPlayTrack extra; -1 means
	 * none. audioConnection or refreshAdapter consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			boolean handled = true;
			switch (item.getGroupId()) {
				case 1:
					// Each sound type first needs the write-settings grant; when that is already
					// held the storage permission step runs at once.
					if (ringtoneSetEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationSetEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, position);
						} else {
							requestSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmSetEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Download and play. A fresh play PendingIntent is registered before the download
				// starts, so the cache service can begin playback when the file is ready. When
				// bound it is called directly; otherwise a DOWNLOAD intent carrying the same
				// autoplay data starts the service. Live streams are skipped because they cannot
				// be downloaded.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote()) {
							if (audioItem.mediaType.isLiveStream()) {
								break;
							}
							// Register an autoplay action before starting the downloader
							int requestCode = RequestCodeGenerator.next();
							PendingIntent autoplayIntent = createPlayIntent(this,
									playlist, position, audioItem.title, requestCode);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false,
											true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent(
											"net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								break;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote()) {
							// Live streams can't be downloaded
							if (audioItem.mediaType.isLiveStream()) break;
							// Plain download. When the service is not bound, the DOWNLOAD intent
							// starts it with AUTOPLAY set to false.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false);
							} else {
								Intent downloadIntent = new Intent(
										"net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Pause, stop and rewind act on the player only when it plays this list and this
				// row is current, and they keep caching enabled for the service.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setCachingEnabled(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setCachingEnabled(true);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// For the playing row the player seeks to 0 and the saved position is reset. For
				// any other row only the cache's saved position is reset, which playTrack later
				// passes as SEEK_TO. The rows are redrawn only when one of these happened.
				case 18:
					boolean rewound = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setCachingEnabled(true);
							audioService.seekTo(0);
							rewound = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, directly or through a DELETE intent; the DELETED
				// broadcast then shows a toast when the uri belongs to this list.
				case 19:
					if (playlist != null) {
						AudioItem cachedItem = playlist.getItem(position);
						if (cachedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(cachedItem.uri);
							} else {
								Intent delIntent = new Intent(
										"net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								delIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI",
										cachedItem.uri);
								startService(delIntent);
							}
						}
					}
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// lookup from gettingTrackInfo.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.mediaType.isLiveStream();
							gettingTrackInfo = selectedItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				// Shares describeTrack's text through ACTION_SEND. An empty result falls back to
				// listening_to formatted with the name looked up from appNameResId.
				case 4:
					if (shareEnabled) {
						String trackName = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								trackName = describeTrack(audioItem);
								if (trackName.length() == 0) {
									String unknownTrackTitle = ResourceIdLookup
											.lookupString(this, appNameResId);
									trackName = getString(R.string.listening_to,
											unknownTrackTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackName);
							} else {
								intent = null;
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					handled = false;
					break;
			}
			if (handled) return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are registered and unregistered through this instance in onStart and
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21236_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes in content do not
		// change the child layout size in the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The transport controls of audio_main's stub call onClick(View)
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		// appNameResId is resolved once, with -1 meaning not yet looked up.
		// ResourceIdLookup.lookupString uses it for the fallback share text.
		if (appNameResId == -1) {
			appNameResId = ResourceIdLookup.lookupDefault(this);
		}
		// True when a lookup was in progress before recreation.
		boolean trackInfoNeedsUpdate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The key string is used as it stands; onSaveInstanceState writes the same key.
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			trackInfoNeedsUpdate = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// While the manager is loading or expanding, a result broadcast is expected, so no second
		// request is sent.
		if (!Podcast21236_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast21236_track_types,
					R.array.Podcast21236_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending or visible info dialog passes a max age of 0; otherwise
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms, is passed.
				loadPlaylist(showingTrackInfo || trackInfoNeedsUpdate ?
						0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A fixed list is built from the four resource arrays and given the stored repeat
				// mode and the current play order.
				Playlist.PlaylistBuilder
						builder = new Playlist.PlaylistBuilder(this);
				builder.basePath
						= "Podcast21236/podcast_playlist_596918_409637_21236";
				Playlist.PlaylistBuilder trackBuilder = builder
						.loadFromResources(this,
								R.array.Podcast21236_track_files,
								R.array.Podcast21236_track_titles,
								R.array.Podcast21236_track_descriptions,
								R.array.Podcast21236_track_types);
				trackBuilder.loadMode = Playlist.PlaylistLoadMode.MANUAL;
				trackBuilder.shuffleMode = getPlayOrder();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = "net.calsazo.abdulbasitmujawwadmp3.Podcast21236_Episode";
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are derived from the resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Podcast21236_track_types,
						R.array.Podcast21236_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Podcast21236_PlaylistManager
					.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		// The volume buttons should adjust the audio media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							}
						});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
		if (shareMenuVisible) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}
		refreshItem = null;
		if (needRefreshAction) {
			refreshItem = optionsMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, optionsMenu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			boolean started = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Same condition as onPrepareOptionsMenu uses to show this item: the service plays
				// this list and a current index is set.
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					Intent trackIntent = new Intent(
							this, Podcast21236_Episode.class);
					trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					trackIntent.putExtra("TRACK_INDEX", currentTrack);
					Podcast21236_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(trackIntent);
					started = true;
				}
			}
			if (!started) {
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.share) {
			String trackName;
			if (audioService != null && audioService.isPrepared()) {
				trackName = "";
				String playerTitle = audioService.getNowPlayingText();
				if (playerTitle != null && playerTitle.length() > 0) {
					// The no_track placeholder text is not shared; only the uri is appended in
					// that case.
					if (!playerTitle.equals(getString(R.string.no_track))) {
						trackName += getString(R.string.listening_to, playerTitle);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackName.length() > 0) trackName += " ";
					trackName += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = describeTrack(playlist.getCurrentItem());
			} else {
				trackName = "";
			}
			if (trackName.length() == 0) {
				String unknownTrackTitle = ResourceIdLookup
						.lookupString(this, appNameResId);
				trackName = getString(R.string.listening_to,
						unknownTrackTitle);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
			startActivity(intent);
			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return (handled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;
		View labelView, lineView;
		TextView textView;
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (!showingTrackInfo || trackInfoView == null)
					return;
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would use the old height.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// The lookup starts here, each time the progress dialog is shown. Live streams use
				// the stream info task unless the uri equals lastFailedStreamUrl. Bundled assets are
				// read from the playlist's audio folder, and everything else goes to the URL task.
				final AudioItem selectedItem = gettingTrackInfo;
				if (selectedItem != null) {
					boolean isLiveStream = selectedItem.mediaType.isLiveStream();
					if (isLiveStream) {
						if (differsFromLastFailure(selectedItem.uri)) {
							gettingTrackInfo = selectedItem;
							ShoutcastInfoTask shoutcastTask =
									new ShoutcastInfoTask(
											new TrackInfoTaskCompleted(selectedItem));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { selectedItem.uri });
						} else {
							showTrackInfo(selectedItem, StreamInfo.empty());
						}
					} else {
						gettingTrackInfo = selectedItem;
						boolean fromAssets = selectedItem.isAsset();
						TrackInfoTaskCompleter completer =
								new TrackInfoTaskCompleted(selectedItem);
						if (fromAssets) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(completer);
							trackInfoTask = assetTask;
							try {
								AssetFileDescriptor descriptor;
								// A playlist audio folder prefixes the asset path: folder "audio"
								// with uri "ep1.mp3" opens "audio/ep1.mp3"; a null or empty folder
								// uses the uri as it stands.
								String filePath = selectedItem.uri;
								String directory = playlist.audioFolder;
								boolean useSubdirectory = directory != null && !"".equals(directory);
								if (useSubdirectory) {
									filePath = directory + "/" + filePath;
								}
								descriptor = getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[] { descriptor });
							} catch (IOException e) {
								// When the asset cannot be opened the lookup is abandoned and the
								// progress dialog is removed through a post, so the removal runs
								// after the dialog has been shown.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completer);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { selectedItem.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean showGotoCurrent = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					showGotoCurrent = true;
				}
			}
			if (showGotoCurrent) {
				gotoCurrent.setVisible(true);
			} else {
				gotoCurrent.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resetInterstitial();
			PlaylistStatus playlistStatus = Podcast21236_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to match this activity's while
			// bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Podcast21236_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast21236_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is released too, so no connection arrives while stopped.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// recyclerView is set in onCreate, so only the adapter can be missing here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		AudioCacheService.requestSave(
				this, cacheService);
		if (cacheBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Drop view references that are no longer valid
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		if (colorPrimary != -1) {
			toolbarSwatch = colorPrimary;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * On connecting, the service is fetched from the binder's reference. If the service already
	 * holds a non-empty copy of this list, its instance replaces ours so both share index and
	 * state. If it holds nothing, ours is installed, and if it plays another list that list is
	 * left alone. A cache sync and any pending autoplay follow. With no playlist loaded yet, the
	 * PLAYLIST_LOADED handler does the handover later.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			AudioCacheBinder playerBinder = (AudioCacheBinder) binder;
			audioService = (AudioService) playerBinder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				boolean isShared = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					isShared = playlist.isSamePlaylist(servicePlaylist);
					if (isShared) { // Sync now playing track
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCachingEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCachingEnabled(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Called in every case so the go-to-current item reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			audioBound = false;
		}
	};

	/**
	 * Selects the shared audio_cache.dat file and preloads this podcast's own cache file. The
	 * LOADED broadcast for either file later triggers another sync. Setting the adapter's
	 * controller lets rows show download state, and a sync runs right away with what is already
	 * loaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			AudioCacheBinder cacheBinder = (AudioCacheBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Podcast21236_cache.dat");
			if (audioService != null) {
				if (playlist != null) {
					boolean samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist) { // Sync now playing track
						audioService.setCachingEnabled(true);
					}
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			// Rows lose the cache controller so they stop asking the dead service; cacheService
			// itself stays set until onStop.
			cacheBound = false;
			currentTrackCallback = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * Starts one track in this playlist. The list's current index moves first, then the item is
	 * read through the adapter, so without an adapter only the index changes. A saved position of
	 * 0 or more from the cache goes along as SEEK_TO. The title view reference is cleared so
	 * setStatusText looks it up again. When the service is not bound, the same play intent also
	 * binds it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCachingEnabled(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int savedPosition = cacheService.getProgress(audioItem.uri);
				if (savedPosition >= 0) {
					playIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", savedPosition);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED install the returned list the
	 * same way; only LOADED saves it back, since expansion asked the manager to save. NOT_LOADED
	 * falls back to expansion. Among errors, only an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Decided before the field is replaced: the service takes the new list when it
				// holds none or holds the same list as the one currently shown.
				boolean useCurrentPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						useCurrentPlaylist = true;
					} else if (audioService.getPlaylist()
							.isSamePlaylist(playlist)) {
						useCurrentPlaylist = true;
					}
				}
				// Read before playlist is replaced, so the stored repeat mode and the outgoing
				// list's play order carry over to the loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				Playlist loadedPlaylist = Podcast21236_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					adoptPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (useCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				expandPlaylist();
			} else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean useCurrentPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						useCurrentPlaylist = true;
					} else if (audioService.getPlaylist()
							.isSamePlaylist(playlist)) {
						useCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				Playlist loadedPlaylist = Podcast21236_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					adoptPlaylist(playlist);
					refreshAdapter();
					if (useCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshIndicator();
			} else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
			} else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				String status = intent.getStringExtra(
						"net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus;
				if (status != null) {
					// The status extra holds a PlaylistStatus name, and valueOf turns it back into
					// the enum.
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws the rows; a deletion shows a
	 * toast only when the uri is in this list, since other lists share the cache; a LOADED for
	 * either of this activity's cache files starts another sync and redraws; an ERROR with a
	 * non-empty message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(intentAction)) {
				// Update the list of tracks
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (
					"net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED"
							.equals(intentAction) ||
					"net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(intentAction)) {
				String intentFilename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (intentFilename != null &&
						intentFilename.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(intentFilename);
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED"
					.equals(intentAction)) {
				String intentFilename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (intentFilename != null &&
						intentFilename.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(intentFilename);
						if (index != -1) {
							Toast.makeText(Podcast21236.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED"
					.equals(intentAction)) {
				String cacheName = intent
						.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
				if (cacheName != null) {
					// Only the shared file and this podcast's file trigger a sync; other podcasts'
					// cache files are ignored.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast21236_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute(new Void[0]);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED"
					.equals(intentAction)) {
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR"
					.equals(intentAction)) {
				String message = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
				if (message != null &&
						message.length() > 0) {
					Toast.makeText(Podcast21236.this,
							message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Parameters and result are raw Objects; the result is a Boolean telling onPostExecute
		 * whether any status changed.
		 */
		public CacheSyncTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object[] objectArr) {
			// Runs off the main thread. For each item it keeps the ready flag in line with the
			// file on disk, resets a missing download to NONE, starts queued downloads when
			// downloading is allowed, turns stale PLAYING or STREAMING into STOPPED, and writes
			// the player's state for the item now playing. It returns whether anything changed. The
			// services are read once, since onStop and onDestroy clear the fields on the main
			// thread meanwhile.
			final AudioCacheService cacheService = Podcast21236.this.cacheService;
			final AudioService audioService = Podcast21236.this.audioService;
			boolean modified = false;
			if (playlist != null && cacheService != null) {
				boolean cacheUsable = NetworkUtils.isStorageAvailable();
				boolean allowDownloads = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, a placeholder item stands in for the service's
					// current one, so matching against it marks nothing as playing here.
					AudioItem serviceItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String audioFile = audioItem.uri;
							boolean isPlaying = audioItem.isSameItem(serviceItem);
							if (cacheService.isKnown(audioFile)) {
								CacheItem cacheItem = cacheService.getCacheItem(audioFile);
								if (cacheItem.available) {
									// Example: an entry flagged available whose file no longer
									// exists, or whose storage is unavailable, loses its ready
									// flag and counts as a change.
									if (!(cacheUsable && isCachedOnDisk(cacheService, cacheItem.filePath))) {
										// Cached file can't be used
										cacheService.setReadyFlag(audioFile, false);
										modified = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheUsable && isCachedOnDisk(cacheService, cacheItem.filePath)) {
										cacheService.setReadyFlag(audioFile, true);
									} else {
										// Downloaded file is missing
										cacheService.setStatus(audioFile, CacheItem.CacheStatus.NONE);
									}
									modified = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued remote downloads start here once downloads are allowed;
								// live streams and local items stay queued.
								if (allowDownloads && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.mediaType.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!currentPlaylist || !isPlaying)) {
									cacheService.setStatus(audioFile, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}
							}
							if (currentPlaylist && isPlaying) {
								CacheItem.CacheStatus newCacheStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newCacheStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newCacheStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									newCacheStatus = CacheItem.CacheStatus.PAUSED;
								} else {
									// A player that is neither playing nor paused leaves the
									// current item's status as it is.
									continue;
								}
								cacheService.setStatus(audioFile, newCacheStatus);
								modified = true;
							}
						}
					}
				} else {
					// Without an audio service only the disk checks run; no downloads start and no
					// player state is written.
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String audioFile = audioItem.uri;
							if (cacheService.isKnown(audioFile)) {
								CacheItem cacheItem = cacheService.getCacheItem(audioFile);
								if (cacheItem.available) {
									if (cacheUsable && isCachedOnDisk(cacheService, cacheItem.filePath)) {
										continue;
									}
									cacheService.setReadyFlag(audioFile, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && isCachedOnDisk(cacheService, cacheItem.filePath)) {
										cacheService.setReadyFlag(audioFile, true);
									} else {
										cacheService.setStatus(audioFile, CacheItem.CacheStatus.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean modified = (Boolean) obj;
			if (isCancelled() || !modified.booleanValue()) {
				return;
			}
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, ignoring any that arrive while the service
	 * plays a different list. A state change redraws the rows. A position update moves the seek
	 * bar and time label, and an error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED"
					.equals(intentAction)) {
				intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE");
				intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				// The seek bar is looked up again after onStop clears it. Its maximum follows the
				// duration of the track now playing.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The position extra is in milliseconds, and 0 is used when it is missing.
					int currentPosition = intent.getIntExtra(
							"net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", 0);
					if (audioService != null) {
						// The maximum is reset on each update, so a track change picks up the new
						// duration.
						seekBar.setMax(audioService.getDuration());
					}
					seekBar.setProgress(currentPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TextFormatter.formatMillis(currentPosition));
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED"
					.equals(intentAction)) {
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR"
					.equals(intentAction)) {
				String message = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// Toggles the visibility of the current time view
	private Blinker timeBlinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					// Does nothing until the time view has been looked up.
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(
								timeVisible ? View
										.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	/**
	 * Moves the seek bar and time label to the player's position and posts itself again one second
	 * later while playing, so updates stop once the player pauses or stops, or when the seek bar
	 * is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 shows "0:00" in the label instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TextFormatter.formatMillis(currentPosition));
						}
					} else {
						seekBar.setProgress(currentPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};
}
