/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services: an audio service that plays tracks and a cache service that stores
 * downloads, per-file status and saved seek positions. The playlist and trackIndex fields are the
 * shared state: loadTrack fills the page for one index, and every broadcast handler compares the
 * incoming file URI with getCurrentFile so that events for other episodes are ignored. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so every service-dependent field may be null between those calls.
 * Play requests go through playWithMode, which chooses direct play, cached play, streaming or
 * download-then-play for the item. The seek bar, status text, play/pause buttons and menu items
 * are then refreshed from service state as broadcasts arrive.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28667_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance of this page. While it is false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
	 * offers no download entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * -1 means not looked up yet; onCreate resolves it once through ResourceIdLookup.getId, and
	 * loadTrack passes it to ResourceIdLookup.lookupString.
	 */
	int analyticsId = -1;
	/**
	 * -1 means no track is shown. Only loadTrack (after the item is found) and the restored
	 * "Track" value in onCreate assign it, and onSaveInstanceState writes it back under the same
	 * key.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mode used by the play button and the context "play" entry; onStart replaces it with the
	 * stored preference each time the page starts.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * Runs the delayed status reset after a cached file is deleted; it is bound to the thread that
	 * creates the activity.
	 */
	private final Handler uiHandler = new Handler();
	private int swatchColor;
	/**
	 * Colour applied to the play and pause icons and to the time, status, track and date texts;
	 * applyControlTint overwrites it from the theme or the toolbar swatch.
	 */
	private int accentTint = -536870913;
	private AudioService audioService;
	/**
	 * True only after onServiceConnected received a live service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean audioServiceBound;
	/**
	 * Set when a bind request is sent, so onStart does not bind a second time while the connection
	 * is pending, and onStop still unbinds a request that has not connected yet.
	 */
	private boolean audioServiceBinding;
	/**
	 * Kept as single instances so updateControlButtons can swap the buttons container between play
	 * and pause without creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service is started and bound in onStart, so repeated starts before the
	 * connection arrives do not start it again; onStop clears it with cacheServiceBound.
	 */
	private boolean cacheServiceStarted;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * When it matches the service's playlist, this field is replaced by the service's own instance
	 * so that current-index changes made by the service are visible here.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Menu references are null until onCreateOptionsMenu runs; every method that changes their
	 * visibility checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	/**
	 * Visibility to apply on the next blink tick; each tick applies it and then inverts it, so the
	 * current time alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible;
	// toggles the current time text on and off while blinking
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// currentTimeText is found lazily by setCurrentTimeText, so blink ticks before the
			// first time update change nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ?
					View.VISIBLE :
					View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Polls the player once per second while it is playing and moves the seek bar and current
	 * time. It reposts itself only while the service reports playing, so a pause or stop ends the
	 * loop, and updateSeekBar starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar == null) return;
			if (audioService == null) return;
			// Neither playing nor paused means the player is idle; the loop ends here without
			// touching the bar.
			if (!audioService.isPlaying() && !audioService.isPaused()) return;
			// The live position only belongs on this page when the service runs the same playlist
			// at the same track index; otherwise the bar keeps its saved value, although polling
			// continues while something else plays.
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex);
			if (isCurrentTrack) {
				int seekPosition = audioService.getCurrentPosition();
				// A position of zero or below is shown as 0:00 with the bar at its start, because
				// formatMillis is only used for positive positions.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			// Posting through the seek bar's view queue runs the next poll on the UI thread one
			// second later.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	/**
	 * Receives the audio service's local broadcasts and mirrors playback state, position, track
	 * changes and errors onto this page.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String stateString, fileString;
			int seekPosition;
			if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE");
				int playerType = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.CURRENT_ITEM");
				// A state change applies only when the player type is 2 (the value this page gives
				// the service), the playlist's current index is this page's track and the
				// broadcast item is that same item. Any other combination means another track or
				// player is active, so the controls fall back to idle below.
				if (playerType == 2 && playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must hold the name of an AudioState constant; Enum.valueOf
					// throws for any other string, including null.
					updatePlaybackState(AudioService.AudioState.valueOf(stateString));
					if (AudioService.AudioState.valueOf(stateString) == AudioService.AudioState.Playing) {
						// Playing may mean the service moved to a different index than the one
						// shown, which changes whether the go-to-current-track item is visible.
						updateGotoTrackItem();
					}
					return;
				}
				// Reached for events about other tracks or players: the bar returns to 0:00, the
				// play button shows and any pause blink stops.
				resetSeekBar();
				updateControlButtons(false);
				stopTimeBlink();
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED".equals(action)) {
				fileString = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE");
				// Position updates for any other file are ignored, so a track playing elsewhere
				// cannot move this bar.
				if (!isCurrentFile(fileString)) return;
				seekPosition = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
				}
				// Storing the position in the cache lets restoreSavedProgress put the bar back at
				// this point when the episode is reopened.
				if (audioCacheService != null) {
					audioCacheService.setProgress(fileString, seekPosition);
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is missing; loadTrack leaves the page unchanged when the index
				// yields no item.
				int newTrackIndex = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", -1);
				// Only the service's track in this playlist, whose instance is taken, is shown.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					playlist = audioService.getPlaylist();
					// The playlist instance is taken even when the index is unchanged, so later
					// reads see the service's current state.
					if (newTrackIndex != trackIndex) {
						loadTrack(newTrackIndex);
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound; otherwise the broadcast
				// is dropped.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks download progress, cancellation and errors reported for the file whose source URI
	 * equals this page's current file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				// getCurrentFile returns an empty string when no item is shown, and the length
				// check keeps an empty URI from matching it.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TOTAL_BYTES", 0);
					// With a known total the status reads "x of y" and the progress bar is sized
					// in kilobytes from TextFormatter.toKilobytes, which keeps the values in int
					// range. Without a total only the bytes received so far are shown and the bar
					// is left as it was.
					if (totalBytes > 0) {
						setStatusMessage(TextFormatter.formatBytesOfTotal(context,
							progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TextFormatter.toKilobytes(progressBytes);
						int progressMax = TextFormatter.toKilobytes(totalBytes);
						// The progress bar is looked up lazily and kept, so the first progress
						// event after loading finds it.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(progressMax);
							downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches the maximum, for example
							// a value of 600 with a maximum of 600 gives GONE, while 300 of 600
							// stays visible.
							downloadProgress.setVisibility(progressValue < progressMax ?
								View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TextFormatter.formatBytes(context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					}
					// Download state decides which of download and cancel are visible, so the menu
					// is refreshed after each progress step.
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown in full; otherwise the
					// generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts about loading, downloading, deletion, cancellation,
	 * errors and status changes for this page's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
				// Only the two cache files this page selects and preloads count; loads of other
				// cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28667_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.DOWNLOADED;
					// The DOWNLOADED status is also written into the cache, together with the live
					// position when this track is the one loaded in the service, so the saved
					// resume point matches what is playing.
					if (audioCacheService != null && playlist != null) {
						int seekPosition = -1;
						// isCurrentTrackActive is only true when audioService is non-null, which
						// the read of the current position relies on.
						if (isCurrentTrackActive()) {
							seekPosition = audioService.getCurrentPosition();
						}
						// -1 marks that no live position was taken, so only the status is stored
						// and the saved progress is left as it was.
						if (seekPosition != -1) {
							audioCacheService.setProgressAndStatus(fromUri, seekPosition, newStatus);
						} else {
							audioCacheService.setStatus(fromUri, newStatus);
						}
					}
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// The deleted message is shown now and replaced 4500 ms later by the runnable
					// below.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// After the delay the status reverts to PLAYING or PAUSED when the service
						// reports it, and otherwise to the cache's status for the file now shown,
						// which may be a different track if the page changed meanwhile.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// A long toast also confirms the deletion, independent of the status line.
					Toast.makeText(Podcast28667_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the file in the FILE extra rather than FROM_URI, and are
				// ignored for any other file.
				String fileUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					String newStatusString = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATUS");
					if (newStatusString != null) {
						// The STATUS extra must hold the name of a CacheStatus constant; valueOf
						// throws for any other non-null string.
						CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(newStatusString);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Starts playback of this page's track in the preferred mode chosen in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is playing this page's track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Connection to the audio service. On connect it reconciles this page's playlist with the one
	 * the service holds, handing ours over only when the service is idle, or adopting the
	 * service's playlist when this page has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceReference; when get() returns null the
			// connection is ignored and audioServiceBound stays false.
			AudioCacheBinder binder = (AudioCacheBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) return;
			// The bound flag is set before updateSeekBar so later callers see a live service.
			audioServiceBound = true;
			// set initial controls state
			updateSeekBar();
			// hand our playlist to the service if required
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// check if our playlist is the same as the one the service is playing
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// same > use service playlist to get latest updates
						playlist = servicePlaylist;
					} else {
						// different > set our playlist in the service if the service playlist is not preparing, playing or paused
						if (servicePlaylist.playerState != AudioService.AudioState.Preparing &&
							servicePlaylist.playerState != AudioService.AudioState.Playing &&
							servicePlaylist.playerState != AudioService.AudioState.Paused) {
							audioService.setPlaylist(playlist);
							// Player type 2 marks the service's playlist as set by this page; the
							// STATE_CHANGED handler and the adoption check below test for it.
							audioService.playerType = 2;
						}
					}
				} else {
					// no playlist in service > pass ours to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Whether the go-to-current-track item shows depends on the service's playlist, so
				// the options menu is rebuilt after the reconciliation.
				supportInvalidateOptionsMenu();
				// blink the time if this track is the one paused in the service
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.getState() == AudioService.AudioState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					// Blinking starts only when the paused item in the service is the same item as
					// this page's track, not just the same index.
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				// no playlist passed to the activity, can we get it from the AudioService?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// The service's playlist is adopted only when its owner class name equals
						// this class's name, or its owner name is contained in it, so a playlist
						// set by another page is not taken.
						String currentClassName = Podcast28667_Episode.this.getClass().getName();
						// make sure the playlist is from this class before grabbing it
						if (currentClassName.equals(servicePlaylist.ownerClassName) || currentClassName.contains(servicePlaylist.ownerName)) {
							// now assign and update
							playlist = servicePlaylist;
							// Loading the service's current index shows the episode the service is
							// on.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every other method treat the service as unavailable
			// until the next bind.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the cache files, shows the cached
	 * status of the current track and restores its saved position when the player is not on it.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			AudioCacheBinder binder = (AudioCacheBinder) service;
			// cacheServiceBound is set even when get() gives null; all uses check
			// audioCacheService itself.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected first and the podcast's own file preloaded;
				// onStart repeats the same pair when the service is already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast28667_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						boolean isLoaded = false;
						if (audioService != null) {
							isLoaded = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						}
						// A saved position is applied only when the service does not have this
						// track loaded, because the live position from updateSeekBar takes
						// priority.
						if (!isLoaded) {
							restoreSavedProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * True when both the service and the playlist exist, the service runs the same playlist, and
	 * its current index is this page's track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Like isCurrentTrackActive but ignores which track the service is on; used for stop and
	 * rewind, which act on the whole player.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Prefers the cache's status for the file and falls back to the given default when the cache
	 * knows nothing (NONE) or is not bound. For example a DOWNLOADED file stays DOWNLOADED, while
	 * NONE with a PLAYING default becomes PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String audioUri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus result = audioCacheService != null ? audioCacheService.getStatus(audioUri) : CacheItem.CacheStatus.NONE;
		if (result == CacheItem.CacheStatus.NONE) result = defaultStatus;
		return result;
	}

	/**
	 * False without a cache service; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String audioUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(audioUri);
		return (currentStatus == CacheItem.CacheStatus.QUEUED) ||
			(currentStatus == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * False without a cache service and for files already queued, downloading, downloaded or
	 * playing; any other status, such as NONE, ERROR or CANCELLED, allows a new download.
	 */
	private boolean canDownload(String audioUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(audioUri);
		return currentStatus != CacheItem.CacheStatus.QUEUED &&
			currentStatus != CacheItem.CacheStatus.DOWNLOADING &&
			currentStatus != CacheItem.CacheStatus.DOWNLOADED &&
			currentStatus != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * A null or empty URI never matches, even though getCurrentFile returns an empty string when
	 * no item is shown.
	 */
	private boolean isCurrentFile(String audioUri) {
		if (audioUri == null || audioUri.length() <= 0) return false;
		return audioUri.equals(getCurrentFile());
	}

	/**
	 * The cache records PAUSED before the PAUSE action is sent; the buttons and blink then change
	 * only when the service broadcasts its new state.
	 */
	private void pausePlayback() {
		if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Gives the playlist to the service and plays the current track. Bundled and live items play
	 * directly; remote items play from the cache when downloaded, and otherwise either stream or
	 * start a download that plays on completion, depending on the mode.
	 */
	private void playWithMode(final PlaybackMode playerMode) {
		// An invalid track index, or no playlist at all, makes a play request do nothing.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		if (audioService != null) {
			// assign the current playlist to the audio service
			audioService.setPlaylist(playlist);
			// Player type 2 and play-when-ready are set on the bound service before the PLAY
			// intent, so the service already holds this playlist when the intent arrives.
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;
		// Bundled and live-stream items never go through the cache, so they work even when the
		// cache service is not bound.
		if (audioItem.isBundled() || audioItem.mediaType.isLiveStream()) {
			// items that play directly without the cache
			Intent serviceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
			// detect and save the current seek position to the service item cache
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			// set the UI text to Playing as this can start instantly
			setStatusText(CacheItem.CacheStatus.PLAYING);
			// send the intent to the service and (re)start it
			startAndBindService(serviceIntent);
		} else if (audioItem.isUnplayable()) {
			// nothing to do for this item type
		} else if (audioItem.isRemote()) {
			// any other files requiring cache service
			if (audioCacheService == null) {
				// Remote items need the cache service even for streaming, so without it the
				// request stops with a toast.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isCached(audioItem.uri)) {
				// file has downloaded > play regardless of mode
				Intent serviceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
				// detect and save the current seek position to the service item cache
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(audioItem.uri, seekPosition);
				// update the status to Playing or Streaming depending on current state
				CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
				// The status becomes STREAMING only when the service is already streaming this
				// same file; otherwise a cached file is labelled PLAYING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
					// playing a file from the current playlist
					if (audioService.isStreaming()) {
						newStatus = CacheItem.CacheStatus.STREAMING;
					}
				}
				setStatusText(newStatus);
				// start the audio service and bind to it to get updates
				startAndBindService(serviceIntent);
			} else {
				// file is not cached
				if (playerMode == PlaybackMode.STREAM) {
					// streaming mode - create an intent to play the URL directly
					// start by assuming we will just stream
					CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STREAMING;
					// if the current file is the one we were passed then use the playing value
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						// The reverse case: the service is already playing this file from the
						// cache, so PLAYING is shown instead of STREAMING.
						if (audioService.isPlayingFromCache()) {
							newStatus = CacheItem.CacheStatus.PLAYING;
						}
					}
					Intent serviceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
					// detect and save the current seek position to the service item cache
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(audioItem.uri, seekPosition);
					// set the UI text
					setStatusText(newStatus);
					// send the intent to the service and (re)start it
					startAndBindService(serviceIntent);
				// download with autoplay mode requested
				} else if (canDownload(audioItem.uri)) {
					String uri = audioItem.uri;
					// When canDownload is false (already queued, downloading, downloaded or
					// playing), a non-stream request does nothing; an empty URI does nothing
					// either.
					if (uri != null && uri.length() > 0) {
						// we have a valid filename
						if (StorageHelper.isExternalStorageAvailable()) {
							// external storage is available - update caching progress to the current seek position
							audioCacheService.setProgress(audioItem.uri, getSeekPosition());
							// start download
							boolean downloadStarted = audioCacheService.downloadFile(uri, false, true, Podcast28667.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()));
							// A false return from downloadFile means the download did not start,
							// which is reported with a toast.
							if (!downloadStarted) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the buttons container's click at the opposite
	 * action, so tapping it while playing pauses. Views are looked up once and kept.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a service state onto the controls. Playing shows the cache's status with PLAYING as the
	 * fallback, Paused blinks the time, Stopped resets the bar, and Preparing shows buffering only
	 * for a remote file that is not cached.
	 */
	private void updatePlaybackState(AudioService.AudioState audioState) {
		updateControlButtons(audioState == AudioService.AudioState.Playing);
		if (audioState == AudioService.AudioState.Playing) {
			updateSeekBar();
			stopTimeBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		} else if (audioState == AudioService.AudioState.Paused) {
			startTimeBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (audioState == AudioService.AudioState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		} else if (audioState == AudioService.AudioState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Shows the episode at newTrackIndex: title, position in the playlist, date, description,
	 * cache status, saved position and duration, then aligns the buttons and status with the
	 * service's state.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist == null) return;
		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null) return;
		// The index is only assigned after the item is found, so an invalid index leaves the
		// current track in place.
		trackIndex = newTrackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String when = "";
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			// A parsable date is shown relative to now with abbreviated units and minute
			// resolution; a string DateParser cannot parse is shown as it is.
			Date pubDate = DateParser.parse(audioItem.pubDate);
			Date nowDate = new Date();
			if (pubDate != null) {
				CharSequence relDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				when = relDate.toString();
			} else {
				when = audioItem.pubDate;
			}
		}
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		// The count is one-based: index 2 in a playlist of 10 passes 3 and 10 to the x_of_y
		// string.
		String countText = (trackIndex != -1 && playlist != null) ?
			getString(R.string.x_of_y, trackIndex+1, playlist.size()) :
			null;
		if (trackIndex != -1 && playlist != null) {
			if (trackTextView != null) {
				trackTextView.setText(countText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (when != null && when.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(when);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		TextView infoTextView = (TextView) findViewById(R.id.description_text);
		if (infoTextView != null) {
			// A missing description is replaced by the no_description text, so the view never
			// keeps the previous episode's text.
			infoTextView.setText(description != null ? description : getString(R.string.no_description));
		}
		TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// With displayAuthor empty the else branch runs, so the artist heading, divider and text
		// are hidden for every episode.
		String displayAuthor = "";
		if (displayAuthor.length() > 0) {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(displayAuthor);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(audioItem.uri);
		// hide any download progress unless this item is downloading
		CacheItem.CacheStatus dlStatus = audioCacheService != null ? audioCacheService.getStatus(audioItem.uri) : CacheItem.CacheStatus.NONE;
		if (dlStatus != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// restore any saved cache progress and set the seek bar
		restoreSavedProgress(audioItem.uri);
		// restore duration if known
		if (audioItem.duration > 0) {
			String durationText = TextFormatter.formatSeconds(audioItem.duration);
			setTotalTimeText(durationText);
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		updateGotoTrackItem();
		updateMenuItems();
		// The service state is applied even when it is on another track; in the playing branch
		// updateSeekBar recomputes the buttons for this track only.
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.AudioState audioServiceState = audioService.getState();
			if (audioServiceState == AudioService.AudioState.Playing) {
				updateSeekBar();
				stopTimeBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (audioServiceState == AudioService.AudioState.Paused) {
				startTimeBlink();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (audioServiceState == AudioService.AudioState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (audioServiceState == AudioService.AudioState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceIdLookup.lookupString(this, analyticsId)).append(")");
	}

	/**
	 * Re-finds the seek bar on every call and sets it from the live player when this track is
	 * loaded and prepared, or from the cached saved progress otherwise. It also installs the drag
	 * listener and sets the buttons for whether this track is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		boolean isCurrentTrack = false;
		boolean seekAdjusted = false;
		if (seekBar != null && audioService != null) {
			isCurrentTrack = (    (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex)    );
			if (audioService.isPrepared() && isCurrentTrack) {
				// update from audio player
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TextFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second updater; the updater stops on its own when
					// playback stops.
					seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
				}
				seekAdjusted = true;
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekAdjusted = true;
				}
			}
			// With neither a live nor a saved position the bar starts at zero.
			if (!seekAdjusted) {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The player is sought only when it is on this track, but
					// the time text and saved progress change in every case, so a later play
					// starts from the dragged position.
					if (fromUser && (audioService != null)) {
						// only seek the player when it is on this track
						boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(audioService.currentTrackIndex == trackIndex);
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TextFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service is playing this page's track, not when another
			// track plays.
			boolean isPlaying = (audioService.isPlaying() && isCurrentTrack);
			updateControlButtons(isPlaying);
		}
	}

	/**
	 * Resets both the bar and the current-time label to the start; the saved progress in the cache
	 * is left untouched.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the app's local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// set the toolbar
		setToolbarTitle(R.string.Podcast28667_activity_title);
		// initialise the view stub control buttons
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is filled with the episode controls layout; NO_ID keeps the inflated root's
			// own id instead of replacing it.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and container views for context menus makes a long press
			// open onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1) {
			// The identifier is looked up by name once per instance and kept in the field.
			analyticsId = ResourceIdLookup.getId(this, "net.calsazo.abdulbasitmujawwadmp3.Podcast28667");
		}
		if (savedInstanceState != null) {
			// Nothing earlier in onCreate assigns playlist, so on a new instance the loads below
			// are skipped, and onStart, which fetches the playlist, loads the restored or intent
			// index.
			trackIndex = savedInstanceState.getInt("Track");
			// update track display
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28667_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		// load the ad banner
		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is loaded into its layout here and again from onDelayedAdLoad.
		AdLoader.loadContentAd(this, adBanner);
		// volume keys change media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// tint the playback controls with the theme color
		applyControlTint(-1);
	}

	/**
	 * Starting the service before binding keeps it running after this page unbinds. If already
	 * bound, onServiceConnected will not run again, so the seek bar is refreshed directly.
	 */
	private void startAndBindService(Intent startServiceIntent) {
		startService(startServiceIntent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// load playlist if not passed and attempt to restore trackIndex from intent
		if (playlist == null) {
			// Without a playlist of its own the page takes the playlist manager's current
			// playlist.
			playlist = Podcast28667_PlaylistManager.getCurrentPlaylist();
		}
		// check the provided playlist and make sure the initial track has been loaded
		// note that the audioService may not be bound yet at this point
		if (playlist != null) {
			// A known index (restored or set earlier) is reloaded; otherwise the intent's
			// TRACK_INDEX is used when present. The services may still be unbound here, so status
			// and progress fill in later from the connection callbacks.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		// The preferred play mode is read on every start, so a change in the preferences screen
		// applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound, not started, here; the START action and player type 2
		// travel with the bind intent.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent bindIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound with BIND_IMPORTANT, and the started flag
		// prevents a second start while the first bind is pending.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast28667_cache.dat");
		}
		// register the audio service receiver with the local broadcast manager
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// register the downloader receiver with the local broadcast manager
		if (fileDownloaderReceiver == null) {
			IntentFilter filterDownload = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADED");
			filterDownload.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS");
			filterDownload.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED");
			filterDownload.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR");
			filterDownload.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filterDownload);
			}
		}
		// register the audio cache service receiver with the local broadcast manager
		if (audioCacheServiceReceiver == null) {
			IntentFilter filterCache = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADING");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED");
			filterCache.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
			filterCache.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filterCache);
			}
		}
		// refresh the seek bar state
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// The cache save is requested before the service reference is cleared below.
		super.onStop();
		// request cache save
		AudioCacheService.requestSave(Podcast28667_Episode.this, audioCacheService);
		// unbind the audio service, also while its connection is still pending
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding even when only a bind request is pending stops a late connection from
			// reaching a stopped page.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		// unbind the file cache service (if it is bound)
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		// unregister the broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// View references are dropped so the lazy getters look them up again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent replaces the current one, takes the playlist manager's current playlist when
	 * there is one, and loads its TRACK_INDEX; -1 keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			int newTrackIndex = -1;
			Playlist newPlaylist = Podcast28667_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The menu items are kept in fields so broadcast handlers can toggle their visibility
		// without a menu reference.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// The share item exists in the inflated menu and is removed when sharing is off.
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible when the service runs this playlist and its current index
		// is a valid one different from the shown track.
		if (gotoTrackItem != null) {
			boolean showGotoTrack = false;
			if (playlist != null && audioService != null) {
				boolean isActivePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currentTrack = playlist.getCurrentIndex();
				showGotoTrack = isActivePlaylist &&
					currentTrack != -1 && currentTrack != trackIndex;
			}
			gotoTrackItem.setVisible(showGotoTrack);
		}
		// Download shows for a remote, uncached file that canDownload allows, cancel while it is
		// queued or downloading, and delete once it is cached. All three are hidden without
		// downloadEnabled, the cache service or a playlist.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String audioUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownload = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(audioUri));
			if (downloadItem != null) {
				downloadItem.setVisible(showDownload && canDownload(audioUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(audioUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioCacheService.isCached(audioUri));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share: {
				// Builds "title (artist, album, date) uri" from whichever parts are present. For
				// example title Ep with only an album B gives "Ep (B) " followed by the URI. A
				// date DateParser cannot parse is left out, which leaves the brackets empty when
				// no artist or album is present.
				String shareText = "";
				String pageTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String audioTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String datePub = audioItem.pubDate;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (datePub != null && datePub.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							audioTitle = audioTitle + " (";
							Date dateValue;
							if (hasArtist) {
								audioTitle = audioTitle + artist;
								if (hasAlbum) {
									audioTitle = audioTitle + ", " + album;
								}
								if (hasDate) {
									dateValue = DateParser.parse(datePub);
									if (dateValue != null) {
										audioTitle = audioTitle + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								audioTitle = audioTitle + album;
								if (hasDate) {
									dateValue = DateParser.parse(datePub);
									if (dateValue != null) {
										audioTitle = audioTitle + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								dateValue = DateParser.parse(datePub);
								if (dateValue != null) {
									audioTitle = audioTitle + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							audioTitle = audioTitle + ")";
						}
						shareText = audioTitle + " " + audioItem.uri;
					}
					// With a playlist the shared text replaces the page title, and it stays empty
					// when the track index has no item.
					pageTitle = shareText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						// Jumps the page to the playlist's current index, the track the service is
						// on when the playlists are shared.
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// With the cache service bound the download starts directly; otherwise a DOWNLOAD
				// intent starts the service with autoplay off.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					Intent cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
					startService(cacheServiceIntent);
				}
				return true;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.stop:
				// Stop is sent only when the service runs this playlist, whatever track it is on.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.rewind:
				// Seeks the player to zero and clears the saved progress of the playlist's current
				// item, which may differ from the shown track. The bar is reset only when the
				// shown track is the one playing.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same banner layout used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adBanner);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu with ids 11 to 19, which onContextItemSelected maps to
		// actions. The header is always set, but no entries are added without the cache service
		// and a playlist.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean showDownload = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile()));
		// For a remote file that is not cached, download entries need downloadEnabled and
		// canDownload, cancel needs a queued or running download, and stream is offered unless the
		// file is streaming, downloading, downloaded, playing or paused.
		if (showDownload) {
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String audioUri = getCurrentFile();
			CacheItem.CacheStatus currentStatus = (audioCacheService != null) ? audioCacheService.getStatus(audioUri) : CacheItem.CacheStatus.NONE;
			if ((currentStatus != CacheItem.CacheStatus.STREAMING) &&
				(currentStatus != CacheItem.CacheStatus.DOWNLOADING) &&
				(currentStatus != CacheItem.CacheStatus.DOWNLOADED) &&
				(currentStatus != CacheItem.CacheStatus.PLAYING) &&
				(currentStatus != CacheItem.CacheStatus.PAUSED)) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// For local, bundled or cached items play is offered unless this track is already
			// playing, with pause and stop only when this track is active.
			if (audioService != null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
		}
		// Rewind is offered whenever the bar is past its start, even when the player is on another
		// track.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered for any cached file, whichever branch above ran.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent cacheServiceIntent;
		switch (item.getItemId()) {
			// Download-and-play creates a completion intent that plays this track. When the cache
			// service is unbound, the intent is passed in a DOWNLOAD start request with AUTOPLAY
			// set to true.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// create a download completion intent
						int requestCode = RequestCodeGenerator.next();
						PendingIntent downloadCompleteIntent = Podcast28667.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, downloadCompleteIntent);
						} else {
							cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
							cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
							startService(cacheServiceIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14: // stream
				// Stream ignores the preferred mode, while the play entry below uses it.
				playWithMode(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15: // play
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				// Stop and rewind behave exactly like the options menu entries with the same
				// names.
				if (isPlaylistActive()) {
					cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(cacheServiceIntent);
				}
				return true;
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					cacheServiceIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
					startService(cacheServiceIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate, so a recreated page returns to the same track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Without a cache service the status line is left unchanged.
	 */
	private void updateCacheStatus(String audioUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(audioUri);
			setStatusText(currentStatus);
		}
	}

	/**
	 * Looks the seek bar up once and keeps it; onStop clears the field so the next call looks it
	 * up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTimeText(final String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	private void setTotalTimeText(final String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * The bar's progress in milliseconds is the resume point for play requests; 0 when the bar is
	 * not in the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label from getLabel.
	 */
	private void setStatusText(final CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
				status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Shows go-to-current-track when the service runs this playlist on a different index than the
	 * one shown, for example track 4 playing while track 2 is shown. The menu is rebuilt only when
	 * the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean showGotoTrack = (audioService != null) &&
								(trackIndex != -1) && isPlaylistActive() &&
								((playlist == null) || playlist.getCurrentIndex() != trackIndex);
			if (currentVisible != showGotoTrack) {
				gotoTrackItem.setVisible(showGotoTrack);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares each download menu item's visibility with the current cache state and rebuilds the
	 * menu once if any item changed. Rebuilding makes onPrepareOptionsMenu recompute the items
	 * with its own rules, including downloadEnabled.
	 */
	private void updateMenuItems() {
		boolean refreshRequired = false;
		if (audioCacheService != null && playlist != null) {
			String audioUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownload = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(audioUri));
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = showDownload && canDownload(audioUri);
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					refreshRequired = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = showDownload && (audioCacheService.getStatus(audioUri) == CacheItem.CacheStatus.DOWNLOADING);
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					refreshRequired = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = showDownload && audioCacheService.isCached(getCurrentFile());
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					refreshRequired = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshRequired = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshRequired = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshRequired = true;
			}
		}
		if (refreshRequired) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The time is left visible when blinking stops, so it never stays hidden mid-blink; nothing
	 * happens until the time view has been looked up.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string with no playlist or item; the receivers
	 * reject empty URIs, so an empty result matches no broadcast.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only positive saved positions move the bar; zero or an unbound cache leaves it as it was.
	 */
	private void restoreSavedProgress(String audioUri) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(audioUri);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
			}
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so the repeated checks in
	 * onCreateContextMenu cannot add pause or stop twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, itemTitle);
		}
	}

	// -1 takes the color from the toolbar theme
	private void applyControlTint(int foregroundColor) {
		if (foregroundColor == -1) {
			int themeId = ThemeHelper.resolveResourceAttribute(this, R.attr.toolbar_theme);
			// A theme id of 0 means the toolbar theme attribute did not resolve; accentTint then
			// keeps its previous value.
			if (themeId != 0) {
				foregroundColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createTheme(this, themeId));
				accentTint = foregroundColor;
			}
		} else {
			accentTint = foregroundColor;
		}
		ImageView imageView;
		// The tint colours only the views found in the current layout; missing views are skipped.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28667_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		// -1 means no swatch colour, in which case the backgrounds stay as they are; the tint is
		// always reapplied, and a foreground of -1 falls back to the toolbar theme colour.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout;
			controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
			controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyControlTint(foregroundColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent check uses the shared ThemeHelper instance with the "material" name.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
