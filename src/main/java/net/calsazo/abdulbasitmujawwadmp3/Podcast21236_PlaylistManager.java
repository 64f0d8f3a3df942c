package net.calsazo.abdulbasitmujawwadmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent on one worker thread, one at a time. It saves the current status to
 * shared preferences so the static queries can read it with only a Context, without a running
 * service.
 */
public class Podcast21236_PlaylistManager
        extends IntentService
{
    static final String PLAYLIST_MANAGER_ACTION_PREFIX =
        "net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager.";
    private static final String PREFERENCES_NAME =
        "net.calsazo.abdulbasitmujawwadmp3.Podcast21236.PlaylistManager";
    private static final String EXTRA_PREFIX =
        "net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.";

    static final String LOAD_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String EXPAND_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String SAVE_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String CANCEL_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PREFIX =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared across service instances and kept after onDestroy. Only the load and
     * expand handlers and setLoadedPlaylist replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand sets them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast21236_PlaylistManager()
    {
        super("Podcast21236_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a file of any age is accepted. Without the extra, onHandleIntent
     * would apply its one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(LOAD_ACTION, null, context,
                                            Podcast21236_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, (long)0);
        return intent;
    }

    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Load the playlist from the specified file.
     *
     * @param filename the filename from which to load the playlist.
     * @param maxAgeMillis the maximum allowed age of the file, in milliseconds.
     *            Specify 0 for no limit.
     * @return the loaded playlist, or null on error or if the playlist is
     *           stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }
        try
        {
            // The time is taken before reading, so the file's read time does not add to its
            // measured age.
            final long before = System.currentTimeMillis();
            loader.readFile(this, filename);
            // The cancelled path returns null without changing the status, the failed path with
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Worked example: before = 1,000,000 and timestamp = 400,000 give an age of 600,000
            // ms. With maxAgeMillis = 300,000 the playlist is stale.
            final long ageMillis = before - loader.timestamp;
            // A negative age means the timestamp is later than the read start. This counts as
            // stale too, but only when a limit is set.
            if (maxAgeMillis > 0
             && (ageMillis < 0 || ageMillis > maxAgeMillis))
            {
                // playlist is too old
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller stores the playlist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (final FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the saved status. Returns UNKNOWN if nothing has been saved yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null
         && sp.contains(STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException if the saved text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcast an error of some kind, using the current status.
     *
     * @param filename the filename when broadcasting an error that occurred
     *            during loading or saving.
     * @param id the playlist id used when broadcasting an error that occurred
     *            during expanding.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Immediately update the loaded playlist.
     *
     * @param playlist the playlist to set.
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist the playlist to save.
     * @param filename the filename to which to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with no
        // write attempted.
        if (playlist != null
        && filename != null
        && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and after an IOException from writeFile.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, for broadcasts from this instance. The preference is then stored for
     * the static status queries.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a later getStatus call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Retrieve the currently loaded playlist.
     *
     * @return the loaded playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These status checks use the saved preference, not an instance field, so any component with a
     * Context can call them.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled, so a write is not cut off. Pending or running loads
        // and expansions are cancelled.
        if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
        && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The following actions use the intent extras as follows.  Note that all
     * extra keys have the {@code EXTRA_PREFIX} prefix.
     * <p>
     * 1. {@code LOAD_ACTION}
     * <ul>
     * <li>{@code MAX_AGE_EXTRA} (long, optional): the maximum allowable age of
     * the playlist data file.  Older files are considered stale.  If not
     * supplied, it is given the default value of 1 day. Set to 0 to allow
     * any age.
     * <li>{@code FILENAME_EXTRA} (String, required): The filename from which
     * to load the playlist.
     * </ul>
     * 2. {@code EXPAND_ACTION}
     * <ul>
     * <li>{@code SAVE_AFTER_EXPANDING_EXTRA} (boolean, optional): {@code true}
     * if the expanded playlist should be written to a file.
     * <li>{@code FILENAME_EXTRA} (String, optional): The filename for saving
     * the playlist.  Required if {@code SAVE_AFTER_EXPANDING_EXTRA} is true.
     * <li>{@code FILES_RES_ID} (int): The id of the resource from
     * which to retrieve the playlist item filenames.
     * <li>{@code TITLES_RES_ID} (int): The id of the resource from
     * which to retrieve the playlist item titles.
     * <li>{@code DESCRIPTIONS_RES_ID} (int): The id of the resource
     * from which to retrieve the playlist item descriptions.
     * <li>{@code TRACK_TYPES_RES_ID} (int): The id of the resource
     * from which to retrieve the playlist item track types.
     * </ul>
     * 3. {@code SAVE_ACTION}
     * <ul>
     * <li>{@code FILENAME_EXTRA} (String, required): the filename for saving
     * the currently loaded playlist.
     * </ul>
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the worker thread. A CANCEL intent still arrives here later, but it does nothing
        // here.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 86400000 ms = 24 × 60 × 60 × 1000, so the default limit is one day when the
                // extra is missing.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA,
                                                    DateUtils.DAY_IN_MILLIS);
                if (filename == null
                || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The loader or expander may have been cancelled from onStartCommand or onDestroy
                // while the file was being read. Any such cancellation is reported as
                // CANCELLED_LOADING.
                if (cancelled
                 || (loader != null && loader.isCancelled())
                 || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PREFIX
                                            + "PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getLoadedPlaylist get
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA,
                                           playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PREFIX
                                        + "PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, so receivers can tell STALE from
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                // Expanding needs a playlist that is already loaded. Without one it fails at once
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getLoadedPlaylist();
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so that cancel and error broadcasts below can name the playlist
                // being expanded.
                final String oldPlaylistId = oldPlaylist.playlistId;
                Playlist newPlaylist = null;

                // All four resource ids are needed. A missing extra reads as 0, which is no valid
                // resource id, so getStringArray throws.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename turns off saving even if the flag is set. A null filename with
                // the flag set goes on to savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false :
                                        intent.getBooleanExtra(
                                            SAVE_AFTER_EXPANDING_EXTRA, false));
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.playlistId);
                    newPlaylist = null;
                }
                else if (oldPlaylist != null)
                {
                    android.content.res.Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new playlist keeps the old id and title and copies its description,
                        // author, image URL, link, repeat mode and play order. Its items are built
                        // from the four arrays.
                        expander = new Playlist.PlaylistBuilder(
                                        oldPlaylist.playlistId,
                                        oldPlaylist.title);
                        if (expander != null)
                        {
                            final String [] files =
                                    resources.getStringArray(filesResId);
                            final String [] titles =
                                    resources.getStringArray(titlesResId);
                            final String [] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String [] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.sourceUrl = oldPlaylist.sourceUrl;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            newPlaylist = expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during the build takes priority over a built result, and the new
                // playlist is thrown away.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PREFIX
                                            + "PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra(PLAYLIST_ID_EXTRA,
                                           newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save sets its own status and broadcast, which follow the EXPANDED
                    // broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // SAVING is set before the checks in savePlaylist. It is set again there if the
                // input is accepted.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                    intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here on the main thread. A queued intent would only reach onHandleIntent
     * after the current work finishes.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        if (intent != null
                && CANCEL_ACTION.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The intent is still passed to super below, so it is queued and later ignored by
            // onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
