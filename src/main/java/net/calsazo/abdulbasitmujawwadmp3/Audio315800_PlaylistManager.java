package net.calsazo.abdulbasitmujawwadmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Status is kept in SharedPreferences so the static queries can read it without a service
 * instance.
 */
public class Audio315800_PlaylistManager extends IntentService {
	private static final String actionPrefix = "net.calsazo.abdulbasitmujawwadmp3.Audio315800.PlaylistManager.";

	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/*********************************************************************************************
	 * Constructor.
	 */
	public Audio315800_PlaylistManager() {
		super("Audio315800_PlaylistManager");
	}

	/*********************************************************************************************
	 * Creates an Intent that loads the specified playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
		// however old it is.
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio315800_PlaylistManager.class);

		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/*********************************************************************************************
	 * Getter for the actionPrefix property.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/*********************************************************************************************
	 * Loads the playlist from the specified file, unless it is older than the maximum age.
	 *
	 * @return The loaded playlist, if any.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();

				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now-loader.timestamp;

					// A timestamp in the future gives a negative age, which also counts as stale.
					// A maxAgeMillisecs of 0 or less accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist. A cancelled load returns
						// null and leaves the status as it was.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/*********************************************************************************************
	 * Static class method that allows callers to find the current status of this
	 * Service class from the saved <code>SharedPreferences</code> data.
	 *
	 * @param context The <code>Context</code> to use for the lookup.
	 *
	 * @return The current <code>PlaylistStatus</code> from preferences, if any.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix without its trailing dot; setStatus uses
		// the same name.
		SharedPreferences preferences = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), MODE_PRIVATE);

		// A stored value that is not a PlaylistStatus constant name makes valueOf throw
		// IllegalArgumentException.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/*********************************************************************************************
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename The name of the playlist <code>File</code> concerned, if any.
	 * @param playlistId The ID of the playlist concerned, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		// Set up the broadcast Intent
		broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set up with additional data and broadcast it
		broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/*********************************************************************************************
	 * Sets the current playlist to the specified playlist data object.
	 *
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*********************************************************************************************
	 * Saves the specified playlist, using the specified filename.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the playlist file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false if save throws IOException, which leads to ERROR_SAVING and an error
		// broadcast below.
		boolean saved = false;

		// A null playlist, or a null or empty filename, fails at once without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Configure a loader with the playlist data for saving
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					// SAVED is set before the saved broadcast is built.
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent broadcast = new Intent();

					// Set up the broadcast Intent
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set up with additional data and broadcast it
					broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*********************************************************************************************
	 * Sets the current status of this Service and saves it to its
	 * <code>SharedPreferences</code>.
	 *
	 * @param newStatus The status to save.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/*********************************************************************************************
	 * Returns the current playlist.
	 *
	 * @return The current playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*********************************************************************************************
	 * Static class method that allows callers to find out whether or not this
	 * Service class is currently expanding a playlist.
	 *
	 * @param context The <code>Context</code> in which to perform the query.
	 *
	 * @return Whether or not this Service class is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*********************************************************************************************
	 * Static class method that allows callers to find out whether or not this
	 * Service class is currently loading or expanding a playlist.
	 *
	 * @param context The <code>Context</code> in which to perform the query.
	 *
	 * @return Whether or not this Service class is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*********************************************************************************************
	 * Static class method that allows callers to find out whether or not this
	 * Service class is currently saving or expanding a playlist.
	 *
	 * @param context The <code>Context</code> in which to perform the query.
	 *
	 * @return Whether or not this Service class is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*********************************************************************************************
	 * Initialisation to be performed when the service is created.
	 * <p>Obtains the local broadcast manager used to report results.</p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*********************************************************************************************
	 * Cleans-up when the service is terminated for any reason.
	 * <p>Cancels any loading or expansion that is still in progress.</p>
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not cut short. Otherwise
		// the loader is cancelled and the expander paused.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			String action = intent.getAction();

			// Actions are matched by full name, and unknown actions do nothing.
			if ((actionPrefix+"action.LOAD").equals(action)) {
				Playlist playlist = null;

				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				// Get details of the load request
				String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME");
				// Without this extra, a playlist older than 86,400,000 ms (24 hours) is treated as
				// stale.
				long maxAgeMillisecs = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If we were cancelled while loading, report it as an error
					if (cancelled  || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// currentPlaylist is replaced before the loaded broadcast goes out, so
							// receivers can read it with getCurrentPlaylist.
							Intent broadcast = new Intent();

							// Set up the broadcast Intent
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set up with additional data and broadcast it
							currentPlaylist = playlist;
							broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
						// receivers which.
						Intent broadcast = new Intent();
						// Set up the broadcast Intent
						broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((actionPrefix+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Get details of the playlist expansion to be performed
				Playlist playlistBuilding = getCurrentPlaylist();

				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
				// set it first.
				if (playlistBuilding == null)  {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The ID is taken before expanding, so error broadcasts still name the source
					// playlist.
					String playlistId = playlistBuilding.playlistId; // Used when reporting errors
					int filesId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// When onStartCommand has set cancelled, nothing is expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBuilding.playlistId);
					} else if (playlistBuilding != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Expand the specified playlist using the specified resources
							expander = new Playlist.PlaylistBuilder(playlistBuilding.playlistId, playlistBuilding.title);
							if (expander != null) {
								// Load the files, titles, descriptions, and track type arrays
								String files[] = resources.getStringArray(filesId);
								String titles[] = resources.getStringArray(titlesId);
								String descriptions[] = resources.getStringArray(descriptionsId);
								String trackTypes[] = resources.getStringArray(trackTypesId);

								expander.author = playlistBuilding.author;
								expander.imageUrl = playlistBuilding.imageUrl;
								expander.description = playlistBuilding.description;
								expander.sourceUrl = playlistBuilding.sourceUrl;
								expander.repeatMode = playlistBuilding.repeatMode;
								expander.shuffleMode = playlistBuilding.shuffleMode;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder is reported as CANCELLED_EXPANDING even if build()
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService about the playlist expansion
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();

							// Set up the broadcast Intent
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set up with additional data and broadcast it
							currentPlaylist = playlist;
							broadcast.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so EXPANDED is then replaced
						// by SAVING and then by SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((actionPrefix+"action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself. For a missing playlist or filename it
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME"));
			} else if ((actionPrefix+"action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((actionPrefix+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() without a start ID stops the service, and onDestroy then repeats the
				// loader and expander cancellation.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
