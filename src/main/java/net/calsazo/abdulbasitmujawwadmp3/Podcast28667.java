/*
 * Shows a podcast's tracks in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers. onStop saves state, cancels the cache sync, unbinds and unregisters
 * them, so every callback that reads audioService or audioCacheService has to cope with null. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Podcast28667_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * turns into the active list. CacheSyncTask checks cache entries against files on disk and against
 * the player, and redraws the list when anything changed; context menu groups start downloads,
 * playback, sharing, or the permission flow for ringtones.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the inflated transport controls, its own item-click
 * and context-menu listener for PlaylistAdapter, and its own ad listener. The adapter receives
 * this instance three times in refreshListAdapter, so those interfaces must stay implemented here.
 */
public class Podcast28667 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        AdManager.AdLoadListener, AdManager.AdRefreshListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once and onPrepareDialog runs on every show. For DLG_GETTING_INFO that prepare step is what
     * starts the fetch, and DLG_TRACK_INFO is filled from the trackInfo* fields.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as the
     * group and the list index as the item id, and onContextItemSelected switches on the group.
     * They must stay different from groups 1 to 4 and 6, which share that same switch.
     */
    static final protected int CACHE_ITEM_AUTOPLAY = 11;
    static final protected int CACHE_ITEM_DOWNLOAD = 12;
    static final protected int CACHE_ITEM_CANCEL_DOWNLOAD = 13;
    static final protected int CACHE_ITEM_STREAM = 14;
    static final protected int CACHE_ITEM_PLAY = 15;
    static final protected int CACHE_ITEM_PAUSE = 16;
    static final protected int CACHE_ITEM_STOP = 17;
    static final protected int CACHE_ITEM_REWIND = 18;
    static final protected int CACHE_ITEM_DELETE = 19;

    /**
     * getEventName lowercases this and appends a suffix, so the event name comes out as
     * "podcast_event".
     */
    static final private String strPlayback = "Podcast";

    /**
     * When true, rows for remote tracks that are not cached get "download" and "download and play"
     * entries in the context menu. When false, only cancel, stream, pause, stop and rewind can
     * appear for such rows.
     */
    private static boolean sUseCacheOnly;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable hands it
     * this activity and the "material" theme name.
     */
    private static AndromoActivity.ThemeHelper sActivityHelper = new AndromoActivity.ThemeHelper();

    /**
     * Intent filter and receiver for the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so views can be touched directly.
         * Every broadcast is dropped unless the service is playing this activity's own list, so
         * events from another list cannot move this seek bar. STATE_CHANGED redraws rows so their
         * buttons match the player. POSITION_CHANGED updates the seek bar. ERROR shows its message
         * in the title slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this happened on the correct playlist
            if (!isPlaylistPlaying())
                return;

            if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE");
                intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);

                // Update the list to show the buttons changing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar is looked up again after onStop clears it.
                if (progressSeekBar == null)
                    progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                if (progressSeekBar != null) {
                    // Positions are in milliseconds, the unit TextFormatter.formatMillis expects.
                    // The max is reset from the service's duration on every update, so a track
                    // change picks up the new length without other bookkeeping. A missing extra
                    // reads as 0, which moves the bar back to the start.
                    int position = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", 0);
                    if (audioService != null)
                        progressSeekBar.setMax(audioService.getDuration());
                    progressSeekBar.setProgress(position);
                    setTimeCurrentText(TextFormatter.formatMillis(position));
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the text in statusText, so onSaveInstanceState keeps
                // the error and onCreate shows it again after recreation. A null message leaves
                // the title alone.
                String message = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Intent filter and receiver for the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop, so it only hears the cache service while the
     * activity is visible. Status changes redraw rows, so a downloading row shows its spinner.
     * DELETED shows a toast only for URIs in this playlist. LOADED restarts the cache sync. ERROR
     * shows a toast for a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the list so information gets displayed properly (spinner while downloading, etc.)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // indexOfUri gives -1 when the deleted file belongs to a track outside this
                    // playlist. Deletions made by other screens therefore pass silently.
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast28667.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                // These two names are the files this activity passes to selectFile and
                // preloadFile. A LOADED broadcast for any other cache file is ignored. Starting a
                // sync here checks every row against the entries that have just been read, and the
                // immediate redraw covers the time until the sync finishes.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28667_cache.dat"))) {
                    startCacheSync();
                    // Refresh the list so information gets displayed properly (spinner while downloading, etc.)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast28667.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Intent filter and receiver for the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both success branches take the manager's current playlist, copy over the previous list's
         * repeat and shuffle modes, hand it to the service through applyPlaylist and rebind the
         * adapter. PLAYLIST_NOT_LOADED falls back to expanding from resources. Completion or an
         * ERROR_EXPANDING hides the refresh spinner. Save and load errors change nothing on
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before `playlist` is replaced. It is true only when the service
                // is bound and either has no list or holds the list shown here. If the service is
                // busy with another playlist, the new list is not forced on it, and applyPlaylist
                // also returns early in that case.
                boolean playItNow = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get things to restore from current playlist; with none, the new one keeps its own
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : null;
                // Read from the old list before it is swapped out, so a shuffle choice made by the
                // user survives the reload. With no old list, getShuffleMode falls back to the
                // service's mode or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set it as active
                Playlist newPlaylist = Podcast28667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    if (repeatMode != null)
                        playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs after `playlist` has been reassigned, so its isIdentical()
                    // check compares the service's list against the incoming instance, not the one
                    // it replaces.
                    applyPlaylist(playlist);
                    refreshListAdapter();
                    // Only the load path saves here. The expand request already asks the manager
                    // to save through SAVE_AFTER_EXPANDING, so the expanded branch below does not
                    // call savePlaylist.
                    savePlaylist();

                    if (playItNow) {
                        audioService.setPlaylist(playlist);
                        // Every place that hands this activity's list to the service sets
                        // playerType to the same value, 2.
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved, or the saved copy was not usable, so the list is rebuilt from
                // the resource arrays. The spinner started there stays on until PLAYLIST_EXPANDED
                // or ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playItNow = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get things to restore from current playlist; with none, the new one keeps its own
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set it as active
                Playlist newPlaylist = Podcast28667_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    if (repeatMode != null)
                        playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshListAdapter();

                    if (playItNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hidden even when the manager had no playlist to give, so the spinner never stays
                // on after an expand finishes.
                hideRefreshProgress();
            } else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that
                    // PlaylistStatus does not contain, so the manager must send one of the enum's
                    // names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Task to update which items in the listview are downloading, already downloaded, etc.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread. It takes `audioService` and `audioCacheService` once at the
         * start, because onStop and onDestroy clear them on the UI thread while it runs. Its
         * Boolean result tells onPostExecute whether the list needs a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioService audioService = Podcast28667.this.audioService;
            final AudioCacheService audioCacheService = Podcast28667.this.audioCacheService;
            boolean isAnythingNew = false;

            // Without a cache service there are no entries to check, and without a playlist there
            // are no rows. In either case the result stays false and no redraw happens.
            if (playlist != null && audioCacheService != null) {
                // Both checks are read once per pass, so a change in storage or network during the
                // loop only takes effect on the next sync.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // If the audio service is playing the current playlist, we have the actual item
                if (audioService != null) {
                    // When the service is on another list, currentItem is AudioItem.empty().
                    // isSameItem is then false for every row, so no row is treated as current and
                    // no PLAYING mark is set on this list.
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate over the whole list
                    int count = playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends a long
                    // pass between rows and does not wait for the end of the list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        // Is this the current item?
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        // Check the CacheItem
                        if (audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // Forget the entry if its cached file is gone
                            if (cacheItem.available) {
                                // If external storage is unavailable, hasCacheFile is false, so
                                // every entry that was available loses its ready flag in this pass
                                // and has to be confirmed again later.
                                boolean hasCacheFile = (storageAvailable && hasCachedFile(audioCacheService, cacheItem.filePath));
                                if (!hasCacheFile) {
                                    audioCacheService.setReadyFlag(uri, false);
                                    isAnythingNew = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean hasCacheFile = (storageAvailable && hasCachedFile(audioCacheService, cacheItem.filePath));

                                if (hasCacheFile) {
                                    audioCacheService.setReadyFlag(uri, true);
                                } else {
                                    // Reset the status
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }

                                // Need to redraw so it no longer shows file created, etc.
                                isAnythingNew = true;
                            }

                            // Now actually check the current status
                            CacheItem.CacheStatus downloadStatus = cacheItem.status;

                            // If downloads are allowed, and this is queued, actually queue it
                            if (downloadAllowed && downloadStatus == CacheItem.CacheStatus.QUEUED) {
                                // A QUEUED item starts downloading only when it is downloadable
                                // and not a live stream. This requires isDownloadAllowed to be true.
                                if (item.isRemote() && !item.mediaType.isLiveStream())
                                    audioCacheService.downloadFile(item.uri, false);
                            } else if ((downloadStatus == CacheItem.CacheStatus.PLAYING || downloadStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlaylistActive || !isCurrentItem)) {
                                // Mark it as STOPPED
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                isAnythingNew = true;
                            }
                        }

                        // The current row's status is set from the live player even when the cache
                        // does not yet know the URI. Playing gives STREAMING or PLAYING depending
                        // on isStreaming, and paused gives PAUSED. A stopped player leaves the
                        // row's status as it was.
                        if (isPlaylistActive && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheStatus cacheItemStatus = audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                audioCacheService.setStatus(uri, cacheItemStatus);
                                isAnythingNew = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                isAnythingNew = true;
                            }
                        }
                    }
                } else {
                    // Iterate over the whole list
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        // Grab the URI, check if we need to take action
                        String uri = item.uri;
                        if (audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // An available entry with its file present needs no change and the
                            // loop moves on. An available entry whose file is gone loses its ready
                            // flag so the row stops showing it as downloaded.
                            if (cacheItem.available) {
                                boolean hasCacheFile = (storageAvailable && hasCachedFile(audioCacheService, cacheItem.filePath));

                                // If we have the cache file, then not much to do
                                if (hasCacheFile)
                                    continue;

                                // Otherwise forget it
                                audioCacheService.setReadyFlag(uri, false);
                                isAnythingNew = true;
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean hasCacheFile = (storageAvailable && hasCachedFile(audioCacheService, cacheItem.filePath));

                                if (hasCacheFile) {
                                    audioCacheService.setReadyFlag(uri, true);
                                } else {
                                    // Reset the status
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }

                                // Need to redraw so it no longer shows file created, etc.
                                isAnythingNew = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    if (audioCacheService == null)
                        ;
                }
            }

            // Return whether anything has changed for notification purposes
            return new Boolean(isAnythingNew);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean isAnythingNew = ((Boolean) result).booleanValue();
            // AsyncTask calls onCancelled rather than this method after a cancel, and the
            // recyclerView check protects against a view that is already gone. The adapter is
            // redrawn only when the pass changed something.
            if (!isCancelled() && isAnythingNew && recyclerView != null) { // Make sure we're still valid
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * @return true if the cached file for this track exists
     */
    private boolean hasCachedFile(AudioCacheService cacheService, String mp3Uri) {
        // Null or empty names count as "no file", and so does an unbound cache service. A name is
        // resolved to a path through getFilePath before the existence check.
        // The cache sync passes the service it read when it started.
        if (cacheService == null || mp3Uri == null || mp3Uri.length() <= 0)
            return false;

        // The value passed in is an entry's filePath, which the service turns into a full path.
        // Only existence is tested, so a file of any size counts as cached.
        File file = new File(cacheService.getFilePath(mp3Uri));
        return file.exists();
    }

    /* This is our playlist.
   */
    private Playlist playlist;

    /* This is the controller for the audio (i.e. playlist) service.
   */
    private AudioService audioService;

    /* Indicates if we have (attempted) to bind to the audio service.
     */
    private boolean audioServiceBound;

    /* Indicates if the audio service has been (attempted to be) started.
     */
    private boolean audioServiceStarted;

    /* Intent receiver for handling broadcasts from the AudioService.
    */
    private AudioServiceReceiver audioServiceReceiver;

    /* Intent receiver for handling broadcasts from the SetRingtoneService.
    */
    private SetRingtoneReceiver setRingtoneReceiver;

    /* Intent receiver for handling broadcasts from the AudioCacheService.
    */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /* Intent receiver for handling broadcasts from the PlaylistManager.
    */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Local broadcast manager.
    */
    private LocalBroadcastManager localBroadcastManager;

    /* Request for behaviors related to the ringtone menu option.
    */
    private boolean ringtoneEnabled = false;

    /* Request for behaviors related to the notification sound menu option.
    */
    private boolean notificationEnabled = false;

    /* Request for behaviors related to the alarm sound menu option.
    */
    private boolean alarmEnabled = false;

    /* Request for behaviors related to the context menu 'share' option.
    */
    private boolean contextShareEnabled = false;

    /* Request for behaviors related to the options menu 'share' option.
    */
    private boolean optionsShareEnabled = false;

    /* Set when playback should start at the first track once the list is ready.
     */
    private boolean autoPlayPending;

    /* Toggled by the blinker to flash the current time.
     */
    private boolean timeVisible = false;

    private int accentTint = 0xdfffffff;

    private int iconTint = 0xdfffffff;

    /**
     * Builds the PendingIntent that the cache service fires after a download-and-play finishes.
     * The outer intent asks AudioService to PLAY track autoPlayIndex with this activity's player
     * type, playlist id and manager prefix. It also carries a nested PendingIntent that asks the
     * playlist manager to load this podcast's saved JSON file. The caller passes a fresh
     * requestCode, because with flags 0 getService returns an existing matching PendingIntent and
     * keeps its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlistToPlay, int autoPlayIndex, String downloadTitle, int requestCode) {
        Intent intent = new Intent(
                "net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", autoPlayIndex);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
        // A null playlist leaves out the PLAYLIST_ID extra, and a null or empty downloadTitle
        // leaves out TITLE. Everything else is always added.
        if (playlistToPlay != null) {
            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_ID", playlistToPlay.playlistId);
        }
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28667_PlaylistManager.getActionPrefix());
        if (downloadTitle != null && !downloadTitle.isEmpty())
            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TITLE", downloadTitle);

        Intent loadIntent = Podcast28667_PlaylistManager.createLoadIntent(context, "Podcast28667_playlist.json");
        // The nested load intent gets its own new request code, so it never matches an earlier one
        // whose extras would be reused.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The playback mode from the preferences.
     */
    private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;

    /**
     * -1 means appNameResId has not been looked up yet. onCreate fills it in once.
     */
    private int appNameResId = -1;

    /* Handler for performing operations on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /* Display rotation at creation time.
     */
    private int displayRotation = -1;

    /* Audio service connection for the playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Both service connections take the service from an AudioCacheBinder's serviceReference. If that
        // reference yields null, the playlist block below is skipped and only the menu is
        // refreshed.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Grab the service and remember that we're bound to it
            audioService = (AudioService) ((AudioCacheBinder) binder).serviceReference.get();
            // Marked bound even when the weak reference gave null. onStart therefore does not bind
            // again, and the flag stays set until onStop or a disconnect clears it.
            audioServiceBound = true;

            // A non-empty service list that is the same playlist wins: the activity adopts the
            // service's instance, so both share the current index and modes, and the adapter is
            // pointed at it. A non-empty list from another playlist is left playing untouched.
            // Only a missing or empty service list is replaced by this one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // It's the same playlist -- use the service's instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);

                        // Notify the adapter so it can rebind
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Just set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                }

                // Kick off the sync task
                startCacheSync();

                // If we want auto playback, then start it up
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // We changed the menu, so update it
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /* Cache service connection.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service comes from the same binder type and reference field as the audio
            // service.
            audioCacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // These two file names are the ones AudioCacheServiceReceiver checks for in LOADED
            // broadcasts, so keep them in step with that check and with onStart.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast28667_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Caching is switched on only when the service is already playing this list.
                // Otherwise the service keeps whatever setting its current owner chose.
                audioService.setCachingEnabled(true);
            }
            // The adapter may not exist yet; refreshListAdapter passes the service when it creates
            // the adapter, and this call covers an adapter that was created before the bind
            // finished.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(audioCacheService);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect the adapter loses its cache controller, so rows stop querying a
            // service that is gone. audioCacheService itself is only nulled in onStop.
            audioCacheBound = false;
            trackInfoItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };

    /* Progress bar for showing how far we're in the current track.
    */
    private SeekBar progressSeekBar;

    /* View for showing the title of the current track.
    */
    private TextView trackTitleText;

    /* View for showing the current time into the current track.
    */
    private TextView timeCurrentText;

    /* Timer to update the progress bar periodically.
     */
    private Runnable progressUpdaterRunnable = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the service's position and shows it. It posts itself again one second
            // later only while the service is playing, so the updates stop on pause or stop and
            // the runnable has to be posted again to resume. A position of -1 resets the label to
            // 0:00.
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setTimeCurrentText(TextFormatter.formatMillis(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdaterRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /* View for the track info dialog.
     */
    private View trackInfoView;
    /* Scroll position in the track info dialog.
    */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog. setTrackInfo fills these fields, onPrepareDialog hides each
     * section whose string is null or empty, and onSaveInstanceState and onCreate carry them
     * across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity counts as busy with track info, and it is cleared by showTrackInfo, a cancel, or
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running. Cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up. OK and cancel clear it. onPrepareDialog only fills the
     * dialog when it is true, and onSaveInstanceState only reads the scroll position then.
     */
    boolean showingTrackInfo;
    /**
     * The stream URL whose last info fetch failed. A live stream with the same URI shows empty
     * info straight away instead of trying again. The value is saved across recreation under
     * "LastBad7Html".
     */
    volatile String lastFailedStreamUrl;
    /**
     * True when the resource track types make the list expandable. The list then comes from the
     * playlist manager, onStop saves it, onRestart reloads or expands it, and the refresh menu
     * item is shown.
     */
    private boolean playlistExpandable;

    /**
     * Each tick applies timeVisible and then flips it, so the time label alternates between
     * shown and hidden.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeCurrentText has looked up the label, and after onStop the
            // label reference stays as it was.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Both fields hold -1 when no ringtone request is waiting. Otherwise pendingPermissionRequest
     * holds 1, 2 or 3 and pendingTrackIndex holds the list index, kept while the user is away at a
     * dialog or the system settings screen. Every outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /* Toast for informing use of events (loop on, etc.)
    */
    private Toast statusToast = null;
    /**
     * Set in onCreate. Many callbacks call getAdapter on it without a null check, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and is also used as the
     * permission request code. `trackIndex` carries the list index of the track. Both are stored
     * first so the rationale dialog, onRequestPermissionsResult and onActivityResult can resume the
     * same request later.
     */
    private void checkStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {
        // Stored before any check, because the dialog's positive button reads
        // pendingPermissionRequest, and onRequestPermissionsResult and onActivityResult read both
        // fields later.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // If storage permission is already granted, the sound is set at once. Otherwise a
        // rationale dialog or the system request is shown, and the work continues in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Explain to the user why permission is useful
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Need to ask user for permission, and process response
                                        ActivityCompat.requestPermissions(Podcast28667.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Just ask them, no need for reasoning
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A requestCode other than 1, 2 or 3 sets nothing but still clears the pending fields
            // below.
            switch (requestCode) {
                case 1: // Ringtone
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's saved JSON file, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes one day normally and 0 when it is recreated with track
     * info in progress, and onRestart passes one day. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.action.LOAD",
                null, Podcast28667.this, Podcast28667_PlaylistManager.class);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Podcast28667_playlist.json");
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show dialog for permission request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by `which`. Dismissing with back
        // or an outside tap goes to the cancel listener instead, so both listeners have to clear
        // the pending state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The fetch listeners call this. It clears the in-flight fields at once and posts the dialog
     * switch to uiHandler, which was created with the activity, so the dialogs change on that
     * handler's thread. In the post the progress dialog is removed, the fields are filled, and the
     * scroll is reset so a new item opens at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (uiHandler == null)
            return;

        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DLG_GETTING_INFO);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO);
                differsFromLastFailure(item.uri);
            }
        });
    }

    // Steps of showTrackInfo, called by the track info callbacks
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(DLG_GETTING_INFO);
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save it as the new default
        SharedPreferences prefs = getSharedPreferences("net.calsazo.abdulbasitmujawwadmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    /**
     * One Toast is reused and its text replaced, so quick toggles of repeat or shuffle update a
     * single toast instead of queuing several. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        // Show notification
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode of the playlist, which the service shares once it plays this list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        showToast(message);
    }

    /**
     * Without stream info the title is the item's own and the shoutcast text is empty, so that
     * section is hidden. With stream info a non-empty stream title is added after a blank line,
     * for example item "Episode" and stream "Live" give "Episode", an empty line, then "Live". The
     * shoutcast text then lists status, current and unique listeners, peak, max and bitrate, one
     * per line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String seperator = System.getProperty("line.separator");

            // Set the title/shoutcast items
            trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? item.title + seperator
                    + seperator + streamInfo.getStreamTitle() : item.title;
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + seperator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + seperator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + seperator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + seperator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }

        // Artist, album and year are always cleared here, so after a fetch the dialog shows only
        // title, shoutcast text and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @return true if this is new
     */
    private boolean differsFromLastFailure(String uri) {
        // Make sure we don't just use the same one over and over again
        return uri != null && !uri.equals(lastFailedStreamUrl);
    }

    /* Asks the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Show the permission dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the system settings screen
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.abdulbasitmujawwadmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The text is stored before the view is touched, so it is saved even when the view cannot be
     * found. The view is looked up again when needed, because onStop and playTrackAt clear
     * trackTitleText.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(statusText);
    }

    private String statusText;

    /**
     * Hands newPlaylist to the service and moves the playback position over when the service holds
     * an earlier instance of the same list. Callers set `playlist` to newPlaylist first, so
     * isIdentical compares the service's list with the incoming one. No service list: set
     * directly. Same instance: only the player state is copied. Another instance of the same list:
     * the current item is placed in the new list. Another playlist: returns without touching the
     * service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.ensureInitialized();
            if (!activePlaylist.isIdentical(playlist)) {
                // Only carry the position over to a new instance of the same list
                if (!activePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Make sure the current index is still valid
                int index = activePlaylist.getCurrentIndex();
                // The service's index is kept if it still names the item being played. Otherwise
                // the item is looked up in the new list, first by object and then by URI. If both
                // lookups fail, or there is no current item, the index stays -1 and isValidIndex
                // stops it being applied.
                if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Try to find the item in the new list (first by object, then by URI)
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }

                // If we actually have an active entry, save it
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // Save any changed properties
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * The playlist's current index is set first, even when playback cannot start. The method
     * returns early when the adapter has no item at that position or the service is unbound.
     * Otherwise it gives the service this list and sends a PLAY intent for the index, with the
     * cache's saved position for that URI when one exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        // Make sure audio service gets the playlist
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCachingEnabled(true);

        Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, Podcast28667.this, audioService.getClass());
        audioServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", position);

        // Check the saved position of the current track
        if (audioCacheService != null) {
            // A negative saved position means there is none, so no SEEK_TO is sent. A saved
            // position of 0 is sent and plays from the start.
            int seekPos = audioCacheService.getProgress(item.uri);
            if (seekPos >= 0)
                audioServiceIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPos);
        }

        // Start playback
        startService(audioServiceIntent);
        // Cleared so the next setStatusText looks the title view up again.
        trackTitleText = null;

        // Bind if not bound
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the current track as the specified sound type. These are various defined
     * in RingtoneManager's TYPE_* constants.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // Make sure we have external storage
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) { // Can't use a live stream
                        Toast.makeText(
                                Podcast28667.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isPhone = (telephonyManager == null)
                                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast28667.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else { // Fire up a service to set this as the ringtone
                            Intent intent = new Intent(Podcast28667.this,
                                    SetRingtoneService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Podcast28667.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast
                        .makeText(Podcast28667.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast28667.this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names. Any other value throws
     * IllegalArgumentException, and the no-storage and live-stream toasts call this with the same
     * type they received.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Installs a fresh playlist as the manager's current list: manual load mode, the current
     * shuffle mode, repeat off, episodes opened in Podcast28667_Episode. It then asks the manager
     * to fill it from the four resource arrays and save it to the JSON file. The result comes back
     * as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28667_PlaylistManager.class);

        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(Podcast28667.this);
        plBuilder.basePath = PLAYLIST_ID;
        plBuilder.loadMode = Playlist.PlaylistLoadMode.MANUAL;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.activityClassName = "net.calsazo.abdulbasitmujawwadmp3.Podcast28667_Episode";
        Podcast28667_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28667_track_files);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28667_track_titles);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28667_track_descriptions);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28667_track_types);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Podcast28667_playlist.json");
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once with this activity as every listener, and later calls only swap
     * its playlist and cache controller. The scroll position saved under "listIndex" by
     * saveListState is restored. Then any pending auto-play is started: for example, autoPlayTrack
     * 2 with the service stopped plays track 2, while a service paused on this same list is left
     * alone, and the request is dropped either way.
     */
    private void refreshListAdapter() {
        if (recyclerView == null)
            return;

        // Make sure list adapter is set
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast28667.this, Podcast28667.this, Podcast28667.this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast28667));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheController(audioCacheService);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If we want to auto-play, and the player is stopped (or paused on another list), then start it up
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSamePlaylist): a stopped player, or
                // one paused on some other list, is taken over. A player that is playing is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    // Navigate to the user's selection
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    // Start at the top of the list
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The order of sources is this playlist, then the service, then SEQUENTIAL. Callers read it
     * before replacing the playlist so the current choice carries over.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Just get the playlist mode
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and the playlist's state.
     */
    private void saveListState() {
        int index;

        if (layoutManager == null)
            return;

        // Get the first *completely* visible view, and use it as default
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", index);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28667_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the current time if visible.
     */
    private void setTimeCurrentText(String timeCurrentText) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(timeCurrentText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks if we are playing the same playlist that is active in the audio service.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks if we may modify system settings (always true below API 23).
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    static private String getEventName() {
        return strPlayback.toLowerCase() + "_event";
    }

    /* The toolbar color for this activity.
     */
    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1)
            toolbarSwatchColor = swatchColor;
    }

    /**
     * If the refresh menu item exists, its action view becomes a progress layout. If it does not
     * exist yet, refreshProgressRunning records the request, and onCreateOptionsMenu calls this
     * again once it has the item, which then clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            refreshProgressRunning = false;
        } else
            refreshProgressRunning = true;
    }

    /**
     * Clears both the action view and the pending flag, so a spinner asked for before the menu
     * existed is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshProgressRunning = false;
    }

    /**
     * Kicks off the cache status checker.
     */
    private void startCacheSync() {
        // Start iterating on our playlist
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * Saves the playlist's current state.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.action.SAVE",
                null, this, Podcast28667_PlaylistManager.class);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.PlaylistManager.extra.FILENAME", "Podcast28667_playlist.json");
        Podcast28667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Menu item with refresh animation.
     */
    private MenuItem refreshMenuItem;
    /* Set if we started refreshing before creating the options menu.
     */
    private boolean refreshProgressRunning;
    /* Set if we are in a state where we want to show the refresh icon.
     */
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28667_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The transport controls of audio_main's stub call onClick(View)
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        // The name looked up here is used by both share paths when there is no track text.
        if (appNameResId == -1)
            appNameResId = ResourceIdLookup.lookupDefault(this);

        // Restore the saved state
        boolean isTrackInfoActive;
        // The track-info state is restored. A pending item means the progress dialog was fetching,
        // so it counts as active, and the playlist load below then passes a maximum age of 0.
        // statusText is shown again at once, and the refresh flags decide what the menu shows.
        if (savedInstanceState != null) {
            isTrackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoActive;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                isTrackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isTrackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play. It stays -1 unless given, and is used once
            // the list and service are both ready, in refreshListAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent and the pending
        // broadcast delivers the list. On a fresh start the expandable flag is computed again;
        // after recreation the restored value is kept. The spinner is shown only while an expand
        // is running.
        if (!Podcast28667_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28667_track_types,
                    R.array.Podcast28667_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !isTrackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built right away from the four resource
                // arrays, with manual load mode, the current shuffle mode and repeat off, and
                // shown without any broadcast.
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.basePath = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = plBuilder.loadFromResources(this, R.array.Podcast28667_track_files,
                        R.array.Podcast28667_track_titles,
                        R.array.Podcast28667_track_descriptions,
                        R.array.Podcast28667_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "net.calsazo.abdulbasitmujawwadmp3.Podcast28667_Episode";
                playlist = resourceBuilder.build();
                refreshListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28667_track_types,
                        R.array.Podcast28667_track_files);
            }
            if (Podcast28667_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The volume keys then change music volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once until removeDialog drops it. The progress dialog is removed
        // after every fetch, so the next track-info request builds a fresh one.
        switch (id) {
            case DLG_GETTING_INFO:
                // Create it and send it up
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has work to do while a fetch is running. It interrupts
                        // the task and clears the item, so a late result does not open the info
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_INFO);
                        }
                    }
                });
                return progress;
            case DLG_TRACK_INFO:
                // Create it and send it up
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    private AudioCacheController trackInfoItem;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO:
                // The sections are filled only while showingTrackInfo is set. Each one has a
                // heading, a divider and a text view, and all three are hidden together when its
                // string is null or empty.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView;
                View labelView, lineView;

                // Set the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out.
                            // Scrolling before layout has no height to move in.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                return;
            case DLG_GETTING_INFO:
                // Go get the data
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Is it a live stream?
                    if (audioItem.mediaType.isLiveStream()) {
                        // Check if we've already tried this stream previously
                        boolean newStream = differsFromLastFailure(audioItem.uri);
                        // A live stream is fetched again only when its uri differs from the last
                        // recorded failure. Otherwise empty stream info is shown at once.
                        if (newStream) {
                            // Remember what we're going to do now
                            pendingTrackItem = audioItem;

                            // This is a new stream -- go check on it
                            ConnectTrackInfoListener connectListener = new ConnectTrackInfoListener() {
                                @Override
                                public final void onTrackInfoSuccess(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public final void onTrackInfoFailure(String url) {
                                    // The failed URL is kept in lastFailedStreamUrl, which is also
                                    // saved with the instance state.
                                    lastFailedStreamUrl = url;
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(connectListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // We've already tried this one and it failed -- use that
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Remember what we're going to do now
                        pendingTrackItem = audioItem;

                        ConnectTrackInfoListener connectListener = new ConnectTrackInfoListener() {
                            @Override
                            public final void onTrackInfoSuccess(StreamInfo streamInfo) {
                                // For tracks that are not live, the fetched result is not shown.
                                // Success and failure both fill the dialog from the item's own
                                // title and description.
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }

                            @Override
                            public final void onTrackInfoFailure(String url) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };

                        if (audioItem.isAsset()) {
                            // Local assets use the FileDescriptor instead
                            AssetTrackInfoTask task = new AssetTrackInfoTask(connectListener);
                            trackInfoTask = task;

                            try {
                                // Get the file descriptor
                                AssetManager assets = getAssets();
                                String assetName = audioItem.uri;
                                String trackFolder = playlist.audioFolder;
                                // With a folder, the asset path is folder + "/" + uri, for example
                                // "audio" and "a.mp3" give "audio/a.mp3". An empty or null folder
                                // uses the uri alone.
                                if (trackFolder != null && !"".equals(trackFolder))
                                    assetName = trackFolder + "/" + assetName;

                                // Start the task
                                AssetFileDescriptor descriptor = assets.openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(connectListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog removes itself on the next loop
                    // turn.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DLG_GETTING_INFO);
                            }
                        });
                    }
                }
                return;
            default:
                return;
        }
    }

    /* This is our cache manager.
     */
    private AudioCacheService audioCacheService;
    /* Indicates if we have (attempted) to bind to the cache service.
     */
    private boolean audioCacheBound;
    /* Indicates if the cache service has been (attempted to be) started.
     */
    private boolean audioCacheStarted;
    /* Track to play automatically, as passed in the launch intent.
     */
    private int autoPlayTrack = -1;
    /* Task for synchronizing the state of the cache with that of the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
                getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Maybe register share
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                boolean isIconified = shareItem != null;
                if (isIconified) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Show the refresh item only when the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is interrupted, and audioService is cleared so broadcasts and callbacks
        // that arrive later skip the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Opens the episode screen for the tapped track.
     */
    @Override
    public void onTrackSelected(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The manager's current
        // playlist is set so the episode screen opens on the same list at TRACK_INDEX, and the
        // screen opens after the interstitial through ActivityLauncher.
        if (pos < 0)
            return;

        Intent intent = new Intent(this, Podcast28667_Episode.class);

        // Clear the top so we don't get multiple copies of the activity from hitting the back button
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast28667_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the context menu for a track in the list.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {
        // Entries are added with the list index as item id, so onContextItemSelected knows the
        // row. Rows for remote tracks that are not cached get download, stream and transport
        // entries. Other rows get play, pause, stop and rewind decided from the playlist's stored
        // player state, plus delete when cached. Nothing but the header and share is added while
        // the cache service is unbound.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isEligible = (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri));
            if (isEligible) {
                if (sUseCacheOnly) {
                    String mp3Uri = item.uri;
                    boolean isAutoPlay = false;
                    if (audioCacheService != null) {
                        // Check if the download will actually kick off
                        CacheItem.CacheStatus status = audioCacheService.getStatus(mp3Uri);
                        // "Download" is offered unless the track is queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while the
                        // track is streaming.
                        boolean isDownloadable = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (isDownloadable) {
                            isAutoPlay = true;
                        }
                    }

                    if (isAutoPlay) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        boolean isStreaming = cacheStatus == CacheItem.CacheStatus.STREAMING;
                        if (!isStreaming)
                            contextMenu.add(CACHE_ITEM_AUTOPLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(CACHE_ITEM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Are we actually running a download?
                String mp3Uri = item.uri;
                boolean isCancellable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(mp3Uri);
                    // Cancel appears only during an active download, not while a download is
                    // merely queued.
                    isCancellable = downloadStatus == CacheItem.CacheStatus.DOWNLOADING;
                }

                if (isCancellable)
                    contextMenu.add(CACHE_ITEM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);

                // Check if we can stream
                String thisUri = item.uri;
                boolean isStreamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(thisUri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    isStreamable = downloadStatus != CacheItem.CacheStatus.STREAMING && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING;
                }

                if (isStreamable)
                    contextMenu.add(CACHE_ITEM_STREAM, index, 0, R.string.audio_context_menu_stream);

                // Basic check -- is this item playing?
                boolean isPlaylistActive = false;
                isPlaylistActive = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                // A row counts as playing only when the service holds this list and the row is its
                // current index. Pause needs live playback, while stop also allows a paused
                // player; rewind needs a position past 0.
                boolean isThisItemPlaying = isPlaylistActive && playlist.isCurrentIndex(index);

                if (isThisItemPlaying && audioService.isPlaying()) {
                    String pauseString = getString(R.string.audio_context_menu_pause);
                    contextMenu.add(CACHE_ITEM_PAUSE, index, 0, pauseString);
                }

                if (isThisItemPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    String stopString = getString(R.string.audio_context_menu_stop);
                    contextMenu.add(CACHE_ITEM_STOP, index, 0, stopString);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        String rewindString = getString(R.string.audio_context_menu_rewind);
                        contextMenu.add(CACHE_ITEM_REWIND, index, 0, rewindString);
                    }
                } else {
                    // For a row that is not current, rewind appears when the cache holds a saved
                    // position greater than 0, so the user can clear it before playing.
                    int seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        String rewindString = getString(R.string.audio_context_menu_rewind);
                        contextMenu.add(CACHE_ITEM_REWIND, index, 0, rewindString);
                    }
                }
            } else {
                boolean isPlaylistActive = false;
                isPlaylistActive = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                boolean isThisItemPlaying = isPlaylistActive && playlist.isCurrentIndex(index);
                // This branch uses playerState, which applyPlaylist copies from the service,
                // instead of asking the service. Play is hidden only when this row is current and
                // that state is Playing; pause also accepts Preparing.
                AudioService.AudioState audioState = playlist.playerState;
                if (!isThisItemPlaying || audioState != AudioService.AudioState.Playing) {
                    String playString = getString(R.string.audio_context_menu_play);
                    contextMenu.add(CACHE_ITEM_PLAY, index, 0, playString);
                }

                if (isThisItemPlaying) {
                    if (audioState == AudioService.AudioState.Playing || audioState == AudioService.AudioState.Preparing) {
                        String pauseString = getString(R.string.audio_context_menu_pause);
                        contextMenu.add(CACHE_ITEM_PAUSE, index, 0, pauseString);
                    }
                    if (audioState != AudioService.AudioState.Stopped) {
                        String stopString = getString(R.string.audio_context_menu_stop);
                        contextMenu.add(CACHE_ITEM_STOP, index, 0, stopString);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        String rewindString = getString(R.string.audio_context_menu_rewind);
                        contextMenu.add(CACHE_ITEM_REWIND, index, 0, rewindString);
                    }
                } else {
                    int seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        String rewindString = getString(R.string.audio_context_menu_rewind);
                        contextMenu.add(CACHE_ITEM_REWIND, index, 0, rewindString);
                    }
                }

                // Offer to delete downloaded files
                if (item != null && audioCacheService.isCached(item.uri)) {
                    String deleteString = getString(R.string.audio_context_menu_delete);
                    contextMenu.add(CACHE_ITEM_DELETE, index, 0, deleteString);
                }
            }
        }

        // Offer sharing if enabled
        if (contextShareEnabled)
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list index set when the menu was built. -1 marks an item this
        // activity did not add, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 shows track info: the item becomes pendingTrackItem, and showing the progress
        // dialog triggers the fetch in onPrepareDialog.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.mediaType.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DLG_GETTING_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case CACHE_ITEM_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLiveStream()) {
                        // A fresh request code keeps this autoplay intent from matching an earlier
                        // PendingIntent and reusing its extras.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache bound, the download is queued directly and the service
                        // fires the play intent when it finishes. When unbound, the same URI,
                        // autoplay flag and intent are sent as a DOWNLOAD start request.
                        if (audioCacheService != null) {
                            // Initiate the download, we'll be notified in the pending intent
                            audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            // Ask the service to start up
                            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CACHE_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.mediaType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            // Ask the service to start up
                            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CACHE_ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Request cancellation of the item
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CACHE_ITEM_STREAM:
            case CACHE_ITEM_PLAY:
                // Stream and play share playTrackAt, which passes any saved position as SEEK_TO.
                // Whether the track streams or plays from cache is up to the service.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CACHE_ITEM_PAUSE:
                // Pause and stop only act when the service holds this list and the row is its
                // current item, which is the same test that put them in the menu.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                return true;
            case CACHE_ITEM_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                return true;
            case CACHE_ITEM_REWIND:
                // For the current row the player seeks to 0 and the saved position is cleared. For
                // any other row only the saved position is cleared. Without the cache service a
                // row that is not current is left unchanged and no redraw happens.
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isThisItemPlaying = isPlaylistActive && playlist.isCurrentIndex(index);
                    boolean isModified = false;
                    if (isThisItemPlaying) {
                        // If so, tell the player and the cache
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);

                        isModified = true;
                    } else if (audioCacheService != null) {
                        // Otherwise, just reset the saved position
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);

                        isModified = true;
                    }

                    if (isModified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case CACHE_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // With the cache bound the file is deleted directly. Otherwise a
                            // DELETE request starts the service. In both cases the DELETED
                            // broadcast shows the toast.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // For groups 1–3, the menu group doubles as the permission request code, and the list
            // index is passed as `trackIndex`.
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) // Set it
                        checkStoragePermissionAndSetRingtone(1, index);
                    else    // Request write settings permission
                        requestWriteSettingsPermission(1, index);
                }
                return true;
            case 2:  // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) // Set it
                        checkStoragePermissionAndSetRingtone(2, index);
                    else    // Request write settings permission
                        requestWriteSettingsPermission(2, index);
                }
                return true;
            case 3:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) // Set it
                        checkStoragePermissionAndSetRingtone(3, index);
                    else    // Request write settings permission
                        requestWriteSettingsPermission(3, index);
                }
                return true;
            case 4: // Share
                if (contextShareEnabled) {
                    String message = null;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            message = describeItem(audioItem);
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // No message means something went wrong
                    if (message != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, ResourceIdLookup.lookupString(this, appNameResId));
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettingsPermission uses. If the user granted
            // write access in settings, the stored request continues to the storage check.
            // Otherwise the pending request is dropped.
            case 50: // Write settings permission
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        checkStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first switch handles items that act and return at once. Repeat and shuffle items
        // fall through to the second switch, and anything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track: {
                // If we have a playlist, and it's active, then show the current track
                if (playlist != null && audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlaylistActive && index != -1) {
                        // Start the details activity for the current track
                        Intent intent = new Intent(this, Podcast28667_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast28667_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // Start the list at the position it's currently displaying
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case R.id.share: {
                // Figure out what to share
                String intentText = "";
                AudioItem currentItem = null;
                // When the player is prepared, the share text is the now-playing text inside
                // listening_to, unless that text is the "no track" placeholder, followed by the
                // current item's URI. Otherwise the playlist's current item is described. With no
                // text at all, the message names the app.
                if (audioService != null && audioService.isPrepared()) {
                    // We have an active audio item
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        intentText = getString(R.string.listening_to, nowPlayingText);

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (intentText.length() > 0)
                            intentText += " ";
                        intentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Just report what we've got
                    intentText = describeItem(playlist.getCurrentItem());
                }

                // Use if we didn't get any additional text
                String message = null;
                if (intentText.length() != 0)
                    message = intentText;
                else
                    message = getString(R.string.listening_to, ResourceIdLookup.lookupString(this, appNameResId));

                // Go
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            }
        }

        boolean isPlaylistChanged = false;
        // Menu changes pass a null message, so no toast appears. Repeat items need a playlist;
        // shuffle items are always taken as handled, even though setShuffleMode has no effect
        // without a playlist.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isPlaylistChanged = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isPlaylistChanged = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isPlaylistChanged = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isPlaylistChanged = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isPlaylistChanged = true;
                break;
        }

        // If we changed something, then don't send this to the default handler
        if (isPlaylistChanged)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    /**
     * Remember if we're retaining configuration.
     */
    private boolean retainingConfig;

    /**
     * Get a description of a track.
     */
    private String describeItem(AudioItem audioItem) {
        // With a title, the text is the title, optional details in parentheses, then the URI. For
        // example album "A", artist "B" and a pubDate give "Title (A, B, date) uri", with the date
        // shortened by formatDateTime. Without a title only the URI is used, and with neither the
        // heading is empty. The result is always placed in the listening_to string.
        String headings = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.pubDate;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist)
                            details += ", " + artist;
                        if (haveYear) {
                            Date parsedDate = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(Podcast28667.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            Date parsedDate = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(Podcast28667.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (haveYear) {
                            Date parsedDate = DateParser.parse(year);
                            details += DateUtils.formatDateTime(Podcast28667.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                headings = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    headings = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, headings);
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause, so a return or refresh
        // restores the same scroll.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps a non-configuration instance, which happens for a
        // configuration change. onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed when the activity comes back. An EXPANDED status
        // expands again, and SAVED reloads with a maximum age of one day. Any other status leaves
        // the current list as it is.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast28667_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Start the superclass call as normal
        super.onSaveInstanceState(outState);

        // Remember if we're still getting track info
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastFailedStreamUrl);

        // Get the description data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written and the restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so changes made in PodcastPreferences
        // apply when the user returns.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Attempt to bind to the audio service
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Attempt to bind to the cache service -- which will start it up, too
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;

            // Get the AudioCacheService running and bound
            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // Get our binding to it
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY;
            bindService(intent, audioCacheServiceConnection, flags);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast28667_cache.dat");
            }
        }

        // Set up a broadcast receiver to field the intents from the audio cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        // Set up a broadcast receiver to field the intents from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Set up a broadcast receiver to field the intents from the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Set up a broadcast receiver to field the intents from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.calsazo.abdulbasitmujawwadmp3.Podcast28667.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    protected void onStop() {
        // Do the usual thing first
        super.onStop();

        // Save the expandable playlist unless the manager is busy
        if (playlistExpandable && !Podcast28667_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Kill the cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService -- we're going to stop receiving callbacks through that
        if (audioServiceBound || audioServiceStarted) {
            // A binding still waiting for its callback, or one whose service disconnected, is
            // released too. The started flag is reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // Unbind from the cache service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheController(null);
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Stop listening to the cache service
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Stop listening to the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to the set ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening to the playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the playback controls
        trackTitleText = null;
        progressSeekBar = null;

        // Hide the refresh icon
        hideRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this list and the list has
        // a current index, the same test onOptionsItemSelected applies.
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            boolean isShowCurrentTrackMenuOption = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaylistActive && index != -1)
                    isShowCurrentTrackMenuOption = true;
            }
            goToCurrentTrackItem.setVisible(isShowCurrentTrackMenuOption);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                // pendingTrackIndex holds the list index stored when the request began, not a
                // sound type. The sound type comes from the request code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        // Play hands this whole list to the service and asks it to play the list's current index,
        // or 0 when there is no playlist. Pause and stop send their actions to whichever service
        // is bound, whatever list it holds.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the list's current index moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle switches between SEQUENTIAL and SHUFFLE and shows a toast. Any mode other
            // than SEQUENTIAL, including null, turns into SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle the repeat mode
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
            // time. With no playlist it starts from OFF, so the first tap asks for ONE_TRACK.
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

    /**
     * The id of this activity's playlist.
     */
    static private final String PLAYLIST_ID = "Podcast28667/podcast_playlist_596918_409637_28667";

    /**
     * Created in onCreate. saveListState reads the first fully visible row from it, and
     * refreshListAdapter scrolls it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
}
