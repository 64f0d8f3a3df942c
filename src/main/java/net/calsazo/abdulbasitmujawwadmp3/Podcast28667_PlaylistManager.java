/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND fills
 * the current playlist with tracks from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through readStatus, and each outcome goes out
 * as a local broadcast. The playlist lives in a static field, so EXPAND and SAVE act on whatever
 * the last LOAD, EXPAND or setCurrentPlaylist stored. CANCEL is handled in onStartCommand on the
 * main thread, so it can stop work the worker is still running.
 */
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

public class Podcast28667_PlaylistManager extends IntentService {
    /**
     * Builds a LOAD intent for the given file with a maximum age of 0. loadPlaylist treats 0 as no
     * limit, so a load started this way never ends STALE. Without the extra, onHandleIntent would
     * apply a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Podcast28667_PlaylistManager.class);
        loadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, such as the prefix followed by
     * action.LOAD, so receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * The answer comes from the persisted status, so it reflects the last setStatus call, not this
     * caller's own state.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when nothing has been
     * stored yet. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
        }
        return result;
    }

    /**
     * Written on the worker thread and read on the main thread by onDestroy. It is volatile so
     * each thread sees the latest value.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     * Other components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for each load and each save. It is kept in a field so onStartCommand and onDestroy
     * can mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here. Once it is set, later LOADs on this
     * instance report CANCELLED_LOADING and later EXPANDs skip building.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, before any intent is handled, and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast28667_PlaylistManager() {
        super("Podcast28667_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends the ERROR broadcast with the current status name, which is how receivers tell kinds of
     * failure apart. The file name and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null)
            broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", playlistFile);
        if (playlistId != null)
            broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Podcast28667_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets another component install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast28667_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the loaded playlist, or null with the status set to the reason. The loader is stored
     * in playlistLoader before reading, so a CANCEL that arrives meanwhile can mark it.
     * FileNotFoundException is caught before IOException, its superclass, so a missing file is
     * reported as NOT_FOUND rather than ERROR_LOADING.
     */
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the age counts from the start of this call.
                // Example: with maxAge 86400000 and timestamp 90000000 ms before now, the age
                // exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(this, playlistFile);
                // A cancelled load returns null without changing the status, a failed one with
                // ERROR_LOADING.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if ((playlistLoader.isCancelled() || playlistLoader.hasFailed()))
                    return null;
                long age = now - playlistLoader.timestamp;
                // A maxAge of 0 or less turns the check off. A negative age, where timestamp is
                // later than now, also counts as stale.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // On success the status becomes FRESH and AudioService is told, both before the
                // caller stores the playlist as current.
                result = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled on teardown. This is skipped while the status is
        // SAVING, so a save in progress is left to finish writing.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isDone())) {
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time, so CANCEL is acted on here,
        // on the main thread, rather than waiting behind the running job. The worker checks the
        // flag and the loader and expander states after its current step. The intent still goes to
        // super, so it is also queued and reaches onHandleIntent, which ignores it.
        if ((startIntent != null) &&
                (getActionPrefix() + "action.CANCEL").equals(startIntent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFile = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME");
            // The limit defaults to one day when the intent has no maximum-age extra.
            final long maxAge = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (playlistFile != null) {
                if (!"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAge);
                    // Cancellation wins over the result: a playlist that did load is discarded,
                    // and the ERROR broadcast carries CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            Podcast28667_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", playlistFile);
                            broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            // Reached only when the file name is null or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFile, null);
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The current playlist is the template: its ID, title and other metadata are copied
            // into the expanded playlist. So EXPAND needs a prior LOAD or setCurrentPlaylist.
            final Playlist emptyPlaylist = currentPlaylist;
            if (emptyPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlistId = emptyPlaylist.playlistId;
            final int filesResId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFile = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING extra and a name that is not empty. A null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean save = (!("".equals(playlistFile)) &&
                    intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, emptyPlaylist.playlistId);
            } else if (emptyPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder is stored in playlistExpander, so CANCEL and onDestroy can stop
                    // it while addTracks runs. The four resource arrays are passed together to
                    // addTracks.
                    playlistExpander = new Playlist.PlaylistBuilder(emptyPlaylist.playlistId,
                            emptyPlaylist.title);
                    if (playlistExpander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.title = emptyPlaylist.title;
                        playlistExpander.author = emptyPlaylist.author;
                        playlistExpander.sourceUrl = emptyPlaylist.sourceUrl;
                        playlistExpander.imageUrl = emptyPlaylist.imageUrl;
                        playlistExpander.repeatMode = emptyPlaylist.repeatMode;
                        playlistExpander.shuffleMode = emptyPlaylist.shuffleMode;
                        playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, so a cancel that lands during addTracks discards any result.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // AudioService hears of the expanded playlist before currentPlaylist is replaced
                // and PLAYLIST_EXPANDED goes out. The optional save then moves the status on to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    savePlaylist(playlist, playlistFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with no current playlist the save ends as
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String playlistFile = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, playlistFile);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // This should have been picked up by onStartCommand
        }
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED. ok stays false when
     * the playlist is null, when the name is null or empty, or when writeFile throws. All of these
     * cases end in the same ERROR_SAVING broadcast. The new loader replaces playlistLoader, so
     * onDestroy sees it saving and, with status SAVING, leaves it alone.
     */
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private void savePlaylist(Playlist playlist, String playlistFile) {
        boolean ok = false;
        if ((playlist != null) && (playlistFile != null) && (!"".equals(playlistFile))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.writeFile(this, playlistFile);
                ok = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", playlistFile);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously. So
     * readStatus in another component sees the change as soon as this returns. Every caller runs
     * inside onHandleIntent, which keeps the blocking write off the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
