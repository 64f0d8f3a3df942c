/*
 * Playback service: screens bind it, give it a playlist through setPlaylist and send start intents
 * that onStartCommand routes. play() builds a new MediaPlayer for each track, choosing a bundled
 * file, a cached copy or the uri, and prepares it asynchronously; onPrepared then starts or holds
 * it, and onCompletion advances the playlist. setState is the single place that copies the state
 * into the playlist and the current item's cache status, moves the foreground notification and the
 * position ticker, and broadcasts STATE_CHANGED. The static instance lets playlist managers hand
 * over loaded playlists, posted to the main thread in line with the other callbacks.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * The player. Screens bind it (the binder is an AudioCacheBinder), hand it their playlist and
 * start it with the audio actions; it plays the playlist's items with a MediaPlayer and reports
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum AudioState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "net.calsazo.abdulbasitmujawwadmp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "net.calsazo.abdulbasitmujawwadmp3.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "net.calsazo.abdulbasitmujawwadmp3.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "net.calsazo.abdulbasitmujawwadmp3.audio.action.NEXT";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hand-over calls. */
	private static AudioService instance;

	/**
	 * Taken from the PLAYER_TYPE extra of any start intent and sent in every STATE_CHANGED
	 * broadcast.
	 */
	public int playerType;
	/** Index in the playlist of the track the player holds; -1 none. */
	public int currentTrackIndex = -1;
	/** Where (ms) the next track started from scratch begins; used once. */
	public int startPosition;

	private Playlist playlist;
	private AudioState state = AudioState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; every player call that needs a prepared track
	 * checks it.
	 */
	private boolean prepared;
	/**
	 * Set when the source is a remote uri; it decides between STREAMING and PLAYING status.
	 */
	private boolean streaming;
	private boolean playingFromCache;
	private boolean cachingEnabled = true;
	/**
	 * When false, onPrepared holds the track paused instead of starting it.
	 */
	private boolean playWhenReady = true;
	/** True while the player holds a started track that a PLAY of the same index resumes. */
	private boolean resumePending;
	private String nowPlayingText;

	/** A PLAY for a playlist not held here waits for that playlist's manager to load it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private String pendingManagerPrefix;

	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	/**
	 * Runs the position ticker on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference is weak, so cacheService may still be null; every use checks it.
			if (binder instanceof AudioCacheBinder)
				cacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** A pending play is dropped when its playlist's manager reports it could not load it. */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only acts while a play is pending and the action starts with that manager's prefix,
			// so other managers' errors are ignored.
			if (pendingPlaylistId != null && pendingManagerPrefix != null
					&& intent.getAction() != null && intent.getAction().startsWith(pendingManagerPrefix)) {
				pendingPlaylistId = null;
				pendingTrackIndex = -1;
				broadcastError(getString(R.string.player_error_playlist_not_loaded));
			}
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The ticker reschedules itself only while Playing, so any other state ends the loop;
			// setState(Playing) starts it again.
			if (state == AudioState.Playing) {
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	// ----------------------------------------------------------------------------------------
	// Service life cycle

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26; IMPORTANCE_LOW shows the player without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// BIND_AUTO_CREATE creates AudioCacheService if it is not running; the binding lasts until
		// onDestroy.
		bindService(new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder on each bind, holding this service weakly.
		return new AudioCacheBinder<AudioService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// true asks the system to call onRebind when clients bind again after all have left.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// START_NOT_STICKY: the system does not restart the service for these commands after
		// killing it.
		if (action == null)
			return START_NOT_STICKY;
		// Overwritten only when present, so a later intent without the extra keeps the earlier
		// type.
		if (intent.hasExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE"))
			playerType = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);

		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// Previous and next move the playlist's cursor first; changeTrack then plays the
				// new track or, when stopped, only reports it.
				playlist.movePrevious();
				changeTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.moveNext(Playlist.AdvanceMode.MANUAL);
				changeTrack();
			}
		}
		// The START action only brings the service up.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionUpdater);
		// The receiver is registered only once a prefix has been set, so a non-null prefix is the
		// sign it needs unregistering.
		if (pendingManagerPrefix != null)
			broadcaster.unregisterReceiver(managerReceiver);
		unbindService(cacheConnection);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	// ----------------------------------------------------------------------------------------
	// Playlist hand-over from the playlist managers (may run on their worker threads)

	public static void onPlaylistLoaded(final Playlist loaded) {
		// May be called from a manager's worker thread. The service is read when the runnable
		// runs, so a service destroyed in between is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null || loaded == null)
					return;
				// Example: pending "A" and loaded "A" plays the pending index; any other loaded
				// playlist only replaces the held one when it is the same playlist.
				if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.playlistId)) {
					int index = service.pendingTrackIndex;
					service.pendingPlaylistId = null;
					service.pendingTrackIndex = -1;
					// The pending fields are cleared and the playlist set before play, which reads
					// the held playlist.
					service.setPlaylist(loaded);
					service.play(index);
				} else {
					service.adoptPlaylist(loaded);
				}
			}
		});
	}

	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && expanded != null)
					service.adoptPlaylist(expanded);
			}
		});
	}

	/** Takes the handed-over instance when it is the playlist held now. */
	private void adoptPlaylist(Playlist handedOver) {
		// Only a new instance of the playlist held now is taken; a different playlist never
		// replaces it, and none is installed when nothing is held.
		if (playlist != null && playlist != handedOver && handedOver.isSamePlaylist(playlist))
			setPlaylist(handedOver);
	}

	// ----------------------------------------------------------------------------------------
	// Members the screens call

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Another playlist replaces the held one and stops its playback. The same playlist in
	 * another instance takes over the current track, found by its uri, and state.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist == playlist)
			return;
		if (playlist != null && newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
			if (currentTrackIndex >= 0) {
				// The current item may sit at another position in the new instance; when its uri
				// is not found there, the old index is kept.
				int index = newPlaylist.indexOfUri(getCurrentItem().uri);
				if (index >= 0)
					currentTrackIndex = index;
				newPlaylist.setCurrentIndex(currentTrackIndex);
			}
			// Playback goes on untouched; only the state is copied over.
			newPlaylist.playerState = state;
			playlist = newPlaylist;
			return;
		}
		// A different playlist stops playback, marks the old one Stopped and clears the track
		// index.
		if (state != AudioState.Stopped)
			stop();
		if (playlist != null)
			playlist.playerState = AudioState.Stopped;
		playlist = newPlaylist;
		currentTrackIndex = -1;
		if (playlist != null)
			playlist.playerState = state;
	}

	public int getPlayerType() {
		return playerType;
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void setCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public AudioState getState() {
		return state;
	}

	/** The player has a prepared track (playing or paused). */
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == AudioState.Playing;
	}

	public boolean isPaused() {
		return state == AudioState.Paused;
	}

	public boolean isStopped() {
		return state == AudioState.Stopped;
	}

	public boolean isStreaming() {
		// streaming keeps its last value after a stop, so it counts only while not stopped.
		return state != AudioState.Stopped && streaming;
	}

	public boolean isPlayingFromCache() {
		return state != AudioState.Stopped && playingFromCache;
	}

	/** The track the player holds; an empty item when none. */
	public AudioItem getCurrentItem() {
		// A null from the playlist becomes an empty item, so callers can read uri without a null
		// check.
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item : AudioItem.empty();
	}

	/** Position in ms, -1 when nothing is prepared. */
	public int getCurrentPosition() {
		// Guarded by prepared, because MediaPlayer answers positions only for a prepared track.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		// Null or empty text shows the no_track string.
		return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			// The target is broadcast at once rather than at the next tick.
			broadcastPosition(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// ----------------------------------------------------------------------------------------
	// Playback

	private void onPlayIntent(Intent intent) {
		// -1 makes play() use the playlist's current index.
		int index = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", -1);
		// SEEK_TO sets startPosition, which the next onPrepared or resume uses once.
		if (intent.hasExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO"))
			startPosition = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", 0);

		// A play fired for a playlist not held here (after a download, say) has the playlist
		// loaded by its manager first; onPlaylistLoaded then plays it.
		String playlistId = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_LOAD_INTENT");
		// Deferred only when both the id and the load intent are given and the held playlist
		// differs; otherwise it plays at once.
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			String prefix = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_MANAGER_PREFIX");
			// The receiver is re-registered only when the prefix changes; the same prefix keeps
			// the existing registration.
			if (prefix != null && !prefix.equals(pendingManagerPrefix)) {
				if (pendingManagerPrefix != null)
					broadcaster.unregisterReceiver(managerReceiver);
				pendingManagerPrefix = prefix;
				IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction(prefix + "broadcast.ERROR");
				broadcaster.registerReceiver(managerReceiver, filter);
			}
			String title = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TITLE");
			if (title != null)
				setNowPlayingText(title);
			try {
				// Asks the manager to load the playlist; the answer comes back through
				// onPlaylistLoaded or managerReceiver.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent drops the pending play and reports the error.
				pendingPlaylistId = null;
				broadcastError(getString(R.string.player_error_playlist_not_loaded));
			}
			return;
		}
		play(index);
	}

	/** Plays the item at index (-1: the playlist's current one); resumes it when paused on it. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}

		// Resume path: same index, a started track held, not stopped. Example: paused and prepared
		// on 3, PLAY 3 starts it again; playing 3, PLAY 3 only seeks when SEEK_TO was given.
		if (index == currentTrackIndex && resumePending && player != null && state != AudioState.Stopped) {
			if (startPosition > 0 && prepared)
				player.seekTo(startPosition);
			// startPosition is cleared even when no seek ran, so it is not applied later.
			startPosition = 0;
			if (state == AudioState.Paused) {
				if (prepared) {
					player.start();
					setState(AudioState.Playing);
				} else {
					// Paused before preparing finished: back to Preparing, so onPrepared starts
					// the track.
					setState(AudioState.Preparing);
				}
			}
			return;
		}

		// Order matters: setItemStatus reads the current item, so the old track's status is reset
		// before the index moves to the new one.
		releasePlayer();
		setItemStatus(CacheItem.CacheStatus.STOPPED);
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		streaming = false;
		playingFromCache = false;
		resumePending = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Source order: bundled file, then a ready cached copy, then the uri itself.
			if (item.isBundled()) {
				// An asset is found relative to the playlist's audioFolder; a raw resource by its
				// name, where an unknown name gives id 0, whose open throws a RuntimeException
				// caught below.
				AssetFileDescriptor fd = item.isAsset() ? getAssets().openFd(item.getAssetPath(playlist.audioFolder))
						: getResources().openRawResourceFd(
								getResources().getIdentifier(item.getResourceName(), "raw", getPackageName()));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has taken what it needs from the descriptor, so it is closed here.
				fd.close();
			} else if (cachingEnabled && cacheService != null && !item.isStreamOnly() && cacheService.isCached(item.uri)) {
				player.setDataSource(cacheService.getFilePath(item.uri));
				playingFromCache = true;
			} else {
				player.setDataSource(item.uri);
				streaming = item.isRemote();
			}
		} catch (IOException | RuntimeException e) {
			// Any failure to open the source stops playback and reports the item through
			// failPlayback.
			failPlayback(item);
			return;
		}

		setNowPlayingText(item.title);
		// Preparing is set before prepareAsync, so onPrepared starts the track; a PAUSE in between
		// turns it to Paused and onPrepared then holds it.
		setState(AudioState.Preparing);
		broadcastTrackChanged();
		player.prepareAsync();
	}

	/** After a manual previous/next: plays the new current track unless stopped. */
	private void changeTrack() {
		startPosition = 0;
		resumePending = false;
		if (state == AudioState.Stopped) {
			// When stopped, only the index and the shown text change; nothing plays.
			currentTrackIndex = playlist.getCurrentIndex();
			AudioItem item = playlist.getCurrentItem();
			setNowPlayingText(item != null ? item.title : null);
			broadcastTrackChanged();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	private void pause() {
		if (state == AudioState.Playing) {
			player.pause();
			setState(AudioState.Paused);
			broadcastPosition(getCurrentPosition());
		} else if (state == AudioState.Preparing) {
			// stays paused once prepared
			setState(AudioState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		resumePending = false;
		// setState is skipped when already stopped, so no repeated broadcast.
		if (state != AudioState.Stopped)
			setState(AudioState.Stopped);
	}

	private void releasePlayer() {
		// Stopping the ticker first keeps it from reading a released player.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from an older, already released player are ignored.
		if (mp != player)
			return;
		prepared = true;
		// From now on, a PLAY of the same index resumes this track instead of restarting it.
		resumePending = true;
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		// Example: a PAUSE during preparation left the state Paused, so the track is held at its
		// start position.
		if (playWhenReady && state == AudioState.Preparing) {
			mp.start();
			setState(AudioState.Playing);
		} else {
			setState(AudioState.Paused);
		}
	}

	/** At the end of a track the playlist moves on by its repeat mode; past the end it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player || playlist == null)
			return;
		resumePending = false;
		startPosition = 0;
		// AUTOMATIC lets the playlist apply its repeat mode; a current index of -1 afterwards
		// means the end was passed.
		playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
		if (playlist.getCurrentIndex() == -1)
			stop();
		else
			play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			failPlayback(getCurrentItem());
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion after
		// it.
		return true;
	}

	private void failPlayback(AudioItem item) {
		stop();
		broadcastError(getString(R.string.player_error_playing, item.toString()));
	}

	// ----------------------------------------------------------------------------------------
	// State, notification, broadcasts

	private void setState(AudioState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Playing: cache status, foreground notification and ticker start. Preparing changes only
		// the playlist's state and the broadcast.
		if (newState == AudioState.Playing) {
			setItemStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startForeground(NOTIFICATION_ID, buildNotification());
			handler.removeCallbacks(positionUpdater);
			handler.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
		} else if (newState != AudioState.Preparing) {
			setItemStatus(newState == AudioState.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
			// true also removes the player's notification.
			stopForeground(true);
		}
		Intent broadcast = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE", newState.name());
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", playerType);
		// The item travels as a Parcelable AudioItem.
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.CURRENT_ITEM", getCurrentItem());
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Writes the held item's cache status as the screens' sync task does; STOPPED replaces only
	 * a status the player wrote, so a download's status stays.
	 */
	private void setItemStatus(CacheItem.CacheStatus status) {
		if (cacheService == null)
			return;
		String uri = getCurrentItem().uri;
		CacheItem.CacheStatus old = cacheService.getStatus(uri);
		// Any status but STOPPED is always written. STOPPED replaces only PLAYING, STREAMING or
		// PAUSED: an old DOWNLOADED stays as it is.
		if (status != CacheItem.CacheStatus.STOPPED || old == CacheItem.CacheStatus.PLAYING
				|| old == CacheItem.CacheStatus.STREAMING || old == CacheItem.CacheStatus.PAUSED)
			cacheService.setStatus(uri, status);
	}

	private Notification buildNotification() {
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setTicker(getNowPlayingText())
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent broadcast = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastTrackChanged() {
		Intent broadcast = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", currentTrackIndex);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPosition(int position) {
		Intent broadcast = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE", getCurrentItem().uri);
		// -1 from an unprepared player is sent as 0.
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", Math.max(position, 0));
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String message) {
		Intent broadcast = new Intent("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(broadcast);
	}
}
