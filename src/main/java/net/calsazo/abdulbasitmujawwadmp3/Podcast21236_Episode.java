/*
 * Shows one episode of a podcast playlist with play, pause, seek, download and delete controls,
 * and keeps that screen in step with two background services. onStart takes the playlist from
 * Podcast21236_PlaylistManager and shows the episode at trackIndex (or the intent's TRACK_INDEX)
 * through loadTrack. It then binds AudioService for playback and AudioCacheService for downloads
 * and saved positions, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. Most UI updates first test that the audio
 * service holds the same playlist and that its current index equals trackIndex, so that playback
 * of another episode never moves this screen's seek bar or buttons.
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

/**
 * The small overrides at the top give AndromoActivity this screen's analytics title and type, its
 * parent class list and its toolbar behaviour. The rest of the class manages the episode shown,
 * the two service bindings and the receivers.
 */
public class Podcast21236_Episode extends AndromoActivity {
    /**
     * Static, so one helper is shared by every instance of this activity. It is used only to
     * decide parent reachability for the "material" style.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource, not
        // from code, so navigation targets change with resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stays -1 until onCreate resolves it by the Podcast21236 class name. loadTrack passes it to
     * ResourceIdLookup.lookupString.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is shown. Only loadTrack sets it, and only after the playlist returns an
     * item for the index. onSaveInstanceState stores it under "Track" and onCreate reads it back
     * from there.
     */
    private int trackIndex = -1;
    /**
     * These four menu items are captured in onCreateOptionsMenu and are null before the menu
     * exists. Every updater therefore checks them for null before changing visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected cannot be reached.
     */
    private boolean shareEnabled = false;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Looks up the view lazily and caches it. onStop sets seekBar back to null, so after a restart
     * the view is found again instead of reusing a stale reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Gives 0 when there is no seek bar. This value is the SEEK_TO extra of every play intent and
     * the progress saved in the cache service for the item, so playback starts from wherever the
     * bar currently shows.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when cacheConnection reports a connection, even if the service reference it returns is
     * null. It is cleared on disconnect or in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean audioServiceBound;
    /**
     * True from the moment a bind is requested until onStop. Together with audioServiceBound it
     * stops onStart and startAudioService from binding a second time while a connection is still
     * pending.
     */
    private boolean audioServiceBinding;
    /**
     * The cache counterpart of audioServiceBinding. It makes onStart start and bind the cache
     * service only once per start and stop cycle.
     */
    private boolean cacheBindRequested;

    private AudioService audioService;
    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences. playTrack uses it
     * to choose between streaming and downloading an uncached remote episode.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted to it (the delayed status
     * reset after a delete) touch views on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The blinker flips this on each tick to alternate the visibility of the current time text.
     */
    private boolean blinkVisible;

    private int toolbarColor;
    /**
     * The initial tint for icons and texts. applyToolbarColor overwrites it when a palette or
     * theme color is available.
     */
    private int accentTint = 0xDFFFFFFF;
    /**
     * Static and shared by all instances. The download entries in the context menu, and all three
     * cache items in onPrepareOptionsMenu, are shown only while it is true.
     */
    private static boolean downloadEnabled;

    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchIconColor) {
        // -1 means no palette swatch was found, so the controls bar and episode header keep their
        // layout background. The icon color is still passed on, and -1 there makes
        // applyToolbarColor fall back to the theme.
        if (swatchBgColor != -1) {
            toolbarColor = swatchBgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchIconColor);
    }

    /**
     * With -1 the icon color comes from the toolbar theme. If the theme attribute is missing,
     * accentTint keeps its current value. SRC_IN tints only the icon shapes.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeHelper.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createTheme(this, toolbarTheme));
                accentTint = iconColor;
            }
        } else {
            accentTint = iconColor;
        }

        // The same accentTint goes to the play and pause icons and to the five text views on the
        // coloured bars, so they stay readable against toolbarColor. A view missing from the
        // inflated layout is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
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

    /**
     * Handles the playback service binding. The service comes from the binder's reference. If that
     * is gone, the method returns without marking the service bound, and audioServiceBinding stays
     * true until onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioCacheBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Refreshes the seek bar right away, because the onStart call to updateSeekBar ran
            // before the service existed and did nothing.
            updateSeekBar();
            if (playlist != null) {
                // Reconciles this screen's playlist with the service's. If it is the same
                // playlist, the service's instance is adopted so both share one current index. If
                // the service holds a different playlist that is not preparing, playing or paused,
                // or holds none at all, this playlist is handed to it. An active playlist from
                // elsewhere is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.AudioState.Preparing
                            && servicePlaylist.playerState != AudioService.AudioState.Playing
                            && servicePlaylist.playerState != AudioService.AudioState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt so that onPrepareOptionsMenu can recompute the go-to-current
                // item now that a service is available.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very episode shown, the blinker is stopped so
                // the time text no longer flashes as it does for the stopped and preparing states.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.AudioState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null
                                && audioItem.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // The screen opened without a playlist. It adopts the service's playlist only if
                // that playlist is non-empty, the player type is 2, and this class's name either
                // equals the playlist's ownerClassName or contains its ownerName. The screen then
                // shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String classname = Podcast21236_Episode.this.getClass().getName();
                    if (!classname.equals(servicePlaylist.ownerClassName)
                            && !classname.contains(servicePlaylist.ownerName)) {
                        return;
                    }
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Handles the cache service binding. Once the service is connected, it selects
     * audio_cache.dat, preloads this podcast's cache file, and then shows the cache status of the
     * episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((AudioCacheBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preloadFile("Podcast21236_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        // The saved position is restored only when the audio service is not
                        // already on this exact track. If it is, updateSeekBar shows the live
                        // position instead, and a saved value would overwrite it.
                        boolean needsRestore = true;
                        if (audioService != null) {
                            needsRestore = !playlist.isSamePlaylist(audioService.getPlaylist())
                                    || audioService.currentTrackIndex != trackIndex;
                        }
                        if (needsRestore) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * startService keeps the service running after this activity unbinds, and the PLAY intent
     * reaches it through onStartCommand. A bind is made only when none exists. Otherwise the seek
     * bar is refreshed straight away, because onServiceConnected will not fire again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Does nothing until the cache service is bound. cacheConnection calls it again once the
     * service is available.
     */
    private void updateStatus(String file) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            setStatusText(status);
        }
    }

    /**
     * Gives the URI of the shown episode, or an empty string when there is no playlist or item.
     * Receivers compare broadcast URIs against this value to ignore events for other episodes.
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

    /**
     * Rejects null and empty strings, so an empty URI from getCurrentFile never counts as a match,
     * even when a broadcast also carries an empty value.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * True when the service plays this playlist, at any track. isCurrentTrackActive further
     * requires the service's index to equal the index shown here.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True only for QUEUED or DOWNLOADING. Without a cache service it is false, which hides cancel
     * entries.
     */
    private boolean isDownloadQueued(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(file);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download.
     * NONE, CANCELLED and ERROR all qualify. Without a cache service it is false.
     */
    private boolean canStartDownload(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(file);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Prefers the cache's own status and uses the fallback only when the cache reports NONE. For
     * example, a stream with status STREAMING keeps that label while playing, but an item with
     * NONE is labelled PLAYING when the player reports Playing.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = cacheService != null
                ? cacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Download and cancel are shown only for a remote item that is not cached, delete only for a
     * cached remote item. The menu is rebuilt only when a visibility actually changed, because
     * these calls come from every progress broadcast.
     */
    private void updateCacheMenuItems() {
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable = current != null && current.isRemote()
                    && !cacheService.isCached(file);

            boolean changed = false;

            if (downloadItem != null) {
                boolean show = isDownloadable && canStartDownload(file);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Here cancel is shown only while the status is DOWNLOADING. A QUEUED item keeps
                // it hidden until the download actually begins.
                boolean show = isDownloadable && cacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean show = current != null && current.isRemote() && cacheService.isCached(file);
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the line instead of showing a label, so an idle episode
            // shows no status text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free-form messages such as buffering, download progress and errors, which replace
     * the status label until the next setStatusText.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The surrounding buttons container also gets
     * the matching listener, so tapping it does whatever the visible button would do.
     */
    private void setPlayPauseVisibility(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The saved progress is in milliseconds, as formatMillis shows. Only a positive value is
     * applied, so 0 or a missing entry leaves the bar where it was.
     */
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TextFormatter.formatMillis(progress));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean show = false;
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Shown only while the service plays this playlist and its current index differs from
            // the episode on screen. For example, if the service is on index 3 and the screen
            // shows 5, the item appears so the user can jump to index 3.
            if (audioService != null && trackIndex != -1 && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                show = true;
            }
            // The menu is rebuilt only when the visibility really changes, because this runs on
            // every load and on every Playing state broadcast.
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Chooses how to start the shown episode. Local files and resources play directly. A remote,
     * non-live item needs a bound cache service: it plays from the cache if it is cached, streams
     * if the mode is STREAM, and otherwise is downloaded with an intent that plays it afterwards.
     */
    private void playTrack(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist, player type 2 and play-when-ready before the branch
            // is chosen. This happens even on the download path, where no PLAY intent follows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isResource()) {
                    if (!audioItem.mediaType.isLiveStream() && audioItem.isRemote()) {
                        // Remote playback depends on the cache for status and saved position, so
                        // without a bound cache service the user gets a toast and nothing starts.
                        if (cacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (cacheService.isCached(audioItem.uri)) {
                            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.uri, seekPosition);
                            // A cached item is labelled STREAMING only if the service is already
                            // on this file and streaming it. Otherwise it is labelled PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudioService(intent);
                            return;
                        }
                        // Streaming an uncached file is labelled PLAYING if the service already
                        // plays this file from the cache. Otherwise it is labelled STREAMING.
                        if (mode == PlaybackMode.STREAM) {
                            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.uri, seekPosition);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache()
                                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(intent);
                            return;
                        }
                        // Any other mode downloads the episode first. The current seek position is
                        // saved before the download starts, and the pending intent from
                        // Podcast21236.createPlayIntent, with a fresh request code, lets the
                        // download start playback when it finishes.
                        if (canStartDownload(audioItem.uri)) {
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                if (StorageHelper.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    // downloadFile returning false means the download was not
                                    // started, so a toast reports it. The method returns either
                                    // way.
                                    if (!cacheService.downloadFile(uri, false, true, Podcast21236.createPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                            // If canStartDownload is false, because the item is already queued,
                            // downloading, downloaded or playing, nothing more is done.
                            return;
                        }
                    }
                } else {
                    // Local and resource items skip the cache checks entirely. Their position is
                    // saved only if the cache service happens to be bound.
                    Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * An index the playlist has no item for changes nothing, and trackIndex keeps its old value.
     * Otherwise the method fills every text view, the status, the saved position, the duration,
     * the menu items and the play state for the new index.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String artist = "";
                String date = audioItem.pubDate;
                String formattedDate = "";

                // A parseable date is shown relative to now, at minute resolution with abbreviated
                // forms. A date DateParser cannot read is shown as the raw string.
                if (date != null && date.length() > 0) {
                    Date parsedDate = DateParser.parse(date);
                    Date currentDate = new Date();
                    formattedDate = parsedDate != null
                            ? DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
                            : date;
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based, so trackIndex 0 in a playlist of 12 passes 1 and 12 to the
                    // x_of_y string.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(formattedDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // Only null is replaced by the no_description text. An empty description is
                    // shown as an empty view.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView labelView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateStatus(audioItem.uri);
                // The download progress bar is kept only while this episode is downloading. Any
                // other status hides a bar left over from a previous episode.
                CacheItem.CacheStatus cacheStatus = cacheService != null
                        ? cacheService.getStatus(audioItem.uri) : CacheItem.CacheStatus.NONE;
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(audioItem.uri);

                // The seek bar works in milliseconds, so a duration of 300 seconds gives a maximum
                // of 300000. A zero or negative duration leaves the total time and the maximum as
                // they were.
                if (audioItem.duration > 0) {
                    setTotalTime(TextFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoCurrentItem();
                updateCacheMenuItems();

                // Mirrors the current player state the same way the STATE_CHANGED receiver does,
                // so a screen opened mid-playback shows the right buttons and status. The blinker
                // runs for Playing, Stopped and Preparing and stops for Paused.
                if (audioService != null) {
                    setPlayPauseVisibility(audioService.isPlaying());
                    AudioService.AudioState state = audioService.getState();
                    if (state == AudioService.AudioState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.AudioState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.AudioState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.AudioState.Preparing) {
                        // While preparing, "buffering" is shown only for a remote episode that is
                        // not cached. A cached or local one keeps its previous text.
                        startBlinking();
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                boolean isCached = cacheService != null && cacheService.isCached(audioItem.uri);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                String screenName = "Podcast (" + ResourceIdLookup.lookupString(this, podcastId) + ")";
            }
        }
    }

    /**
     * The view is looked up again on every call. The live branch applies only when the service is
     * prepared and on this exact track. Otherwise the bar shows the position saved in the cache,
     * or 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActive = false;
            if (playlist != null) {
                isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            isActive = isActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isActive) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TextFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TextFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // One update is scheduled a second later while playing. progressUpdater then
                    // keeps rescheduling itself for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TextFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is set on every call and replaces the old one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this track. The
                    // shown time and the saved progress are updated in every case, so dragging a
                    // non-playing episode sets where its next playback starts.
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        isCurrentTrack = isCurrentTrack && audioService.currentTrackIndex == trackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TextFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The pause button appears only when the service is playing this very track. Playback
            // of another episode shows play here.
            boolean playing = audioService.isPlaying() && isActive;
            setPlayPauseVisibility(playing);
        }
    }

    /**
     * Shows the start position: the bar goes to 0 and the time text to 0:00. The value saved in
     * the cache is left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        // Requires currentTimeText to have been cached already by setCurrentTime. Before that, the
        // call does nothing. The text is forced visible at the start so a blink cycle never begins
        // hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is null after onStop, and audioService is null after unbinding, so a
            // callback pending at that point ends here without rescheduling.
            if (seekBar == null || audioService == null) return;
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            boolean isCurrentTrack = false;
            if (playlist != null) {
                isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            isCurrentTrack = isCurrentTrack && audioService.currentTrackIndex == trackIndex;

            // The bar moves only for this track, but the loop keeps running while the service
            // plays anything. In the paused state it makes one last update and does not
            // reschedule.
            if (isCurrentTrack) {
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TextFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    // Toggles the current-time text on and off.
    private Blinker blinker = new Blinker(() -> {
        if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Uses the mode loaded from preferences in onStart, so a tap on play either streams or
     * downloads an uncached remote episode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }

    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }

    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Acts only when the service is on this exact track. The cache entry is marked PAUSED before
     * the PAUSE action is sent, so the status is already recorded when the state broadcast
     * arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
            if (active && audioService.currentTrackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                startService(new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Skips an id the menu already contains, so repeated calls while building the menu cannot add
     * duplicates. The ids 11 to 19 are the cases handled in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Registered on the play button, the pause button and the buttons container in onCreate.
     * Without a bound cache service or a playlist, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable =
                    current != null && current.isRemote() && !cacheService.isCached(getCurrentFile());

            // For an uncached remote episode, the entries offered are download, cancel and stream,
            // each chosen from the cache status. Other episodes get a plain play entry instead.
            if (isDownloadable) {
                if (downloadEnabled && canStartDownload(getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadQueued(getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus cacheStatus = cacheService != null
                        ? cacheService.getStatus(getCurrentFile()) : CacheItem.CacheStatus.NONE;
                // Stream is hidden while the file is streaming, downloading, downloaded, playing
                // or paused, and offered in every other status.
                if (cacheStatus != CacheItem.CacheStatus.STREAMING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING
                        && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Play is offered unless the service is playing this exact track. In that case
                // pause is offered instead.
                if (audioService == null || !isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind needs a position past 0 on the bar. Delete needs the file to be in the cache,
            // which excludes downloadable episodes.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // Cache actions call the bound service directly when one exists, and otherwise send an
        // equivalent intent to AudioCacheService. Cases that break instead of returning fall
        // through to the analytics title call before returning true.
        switch (menuItem.getItemId()) {
            case 11:
                // Download-and-play attaches a pending intent that plays this track once the
                // download completes. Without a current item the case returns true and does
                // nothing.
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast21236.createPlayIntent(this, playlist, trackIndex, current.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                playTrack(PlaybackMode.STREAM);
                break;
            case 15:
                playTrack(playMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // STOP goes to the service whenever it plays this playlist, even if it is on a
                // different track than the one shown.
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // The service is sought to 0, and the saved progress of the playlist's current
                    // item is also set to 0. The bar on screen is reset only if that item is the
                    // track shown.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub. setInflatedId with NO_ID leaves
     * the inflated view with the id from its own layout. The method then registers the context
     * menu on the three control views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21236_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }
        // The lookup runs once per instance, because podcastId keeps its value after the first
        // resolution.
        if (podcastId == -1) {
            podcastId = ResourceIdLookup.getId(this, "net.calsazo.abdulbasitmujawwadmp3.Podcast21236");
        }

        // A restored trackIndex is kept, so that onStart shows the same episode instead of the
        // intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21236_PlaylistManager.getLoadedPlaylist();
                loadTrack(index);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take the icon color from the toolbar theme until a palette
        // swatch arrives through onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The new intent replaces the stored one, and the loaded playlist replaces the current one if
     * it is present. An intent without TRACK_INDEX keeps the episode shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast21236_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An existing trackIndex, whether restored or from an earlier start, wins over the
        // intent's TRACK_INDEX. The intent is used only when nothing has been shown yet.
        if (playlist == null) {
            playlist = Podcast21236_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started. It is started later by the PLAY
        // intent in startAudioService. The START action and player type 2 travel with the bind
        // intent.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent(
                    "net.calsazo.abdulbasitmujawwadmp3.audio.action.START",
                    null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra(
                    "net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is still bound
        // from before, only the two cache files are selected and preloaded again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Podcast21236_cache.dat");
        }

        // Each receiver is registered only if it is null, and onStop sets each one back to null.
        // This gives exactly one registration per start and stop cycle.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        // Usually a no-op on first start, because the audio service connects later.
        // onServiceConnected calls this again once it does.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs before the unbinding below, so the still-bound cache service instance, or null, is
        // passed for saving.
        AudioCacheService.requestSave(this, cacheService);

        // All bind flags are reset together so that the next onStart binds both services again. A
        // bind still pending is released too, so no connection arrives while stopped.
        if (audioServiceBound || audioServiceBinding) {
            this.unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregistering here stops any broadcast from reaching views while the activity is
        // stopped. Nulling each receiver lets onStart register a fresh one.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so that lookups after the next start find the current views.
        // The null seekBar also ends a pending progressUpdater.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let the update methods change visibility without a Menu argument. Each
        // is null when the menu resource lacks that id.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The parent's three-argument overload finishes the menu with this inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the track index is saved. The playlist is taken from Podcast21236_PlaylistManager
        // again in onStart.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                int currentIndex = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                // Jumps to the playlist's current index. Without a playlist, the error_no_playlist
                // toast is shown. With a playlist but no current index, the no_current_track toast
                // is shown.
                if (currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    int messageId = R.string.error_no_playlist;
                    if (playlist != null) {
                        messageId = R.string.no_current_track;
                    }
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                // As in the context menu, stop and rewind act whenever the service plays this
                // playlist, even at another track.
                if (isPlaylistActive()) {
                    startService(new Intent("net.calsazo.abdulbasitmujawwadmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.share:

                String shareText = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (details) uri". With artist A and album B the text is "Ep
                        // (A, B) uri". With album B and a date it is "Ep (B, formatted date) uri".
                        // With no artist, album or date it is just "Ep uri". Dates DateParser
                        // cannot read are left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";

                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    details += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            itemTitle = details + ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The composed text fills the listening_to string and is sent as plain text to any
                // app that accepts SEND.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, title));
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu rebuild. Go-to-current is visible only when the service plays this
        // playlist and its current index is set and differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(activePlaylist && index != -1 && index != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateCacheMenuItems, this path also needs downloadEnabled, and cancel appears
        // for QUEUED as well as DOWNLOADING.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem current = playlist.getItem(trackIndex);
            boolean isDownloadable = current != null && current.isRemote()
                    && !cacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadQueued(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(current != null && current.isRemote() && cacheService.isCached(file));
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

    /**
     * Receives the audio service's local broadcasts for state, position, track and error. Each
     * action updates the views only for this screen's playlist or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATE");

                int playerType = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.CURRENT_ITEM");
                // The screen reacts in full only for player type 2 with a current item in the
                // broadcast. The playlist's current index must equal the shown track, and the
                // broadcast item must match the playlist's current item.
                boolean correctPlayer = (playerType == 2) && playlist != null && currentItem != null;

                if (correctPlayer && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of an AudioState constant, because
                    // valueOf accepts nothing else.
                    AudioService.AudioState audioState = AudioService.AudioState.valueOf(state);
                    setPlayPauseVisibility(audioState == AudioService.AudioState.Playing);
                    if (audioState == AudioService.AudioState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (audioState == AudioService.AudioState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (audioState == AudioService.AudioState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (audioState == AudioService.AudioState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean isCached = cacheService != null && cacheService.isCached(currentItem.uri);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (AudioService.AudioState.valueOf(state) == AudioService.AudioState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // Any state change for another player or track makes this screen show play at
                    // 0:00 with a blinking time.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE");
                // The position is applied to the bar and saved only for the shown episode's file.
                // A missing SEEK_POSITION counts as 0.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TextFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TRACK_INDEX", -1);
                // The track is reloaded only when the service plays this playlist, whose instance
                // is taken, and moved to a different index than the one shown.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlist = audioService.getPlaylist();
                    if (index != trackIndex) {
                        loadTrack(index);
                    }
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }

    }

    /**
     * Receives cache broadcasts. LOADED is matched by cache file name. Every other action is
     * matched by the URI in its extras against the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                // Either of the two cache files selected in cacheConnection can change which items
                // count as cached, so both refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21236_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar goes,
                    // the menu items are updated, and the status becomes DOWNLOADED.
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // A value of -1 means the service is not playing this track. In that case
                        // only the status is recorded. Otherwise the current playback position is
                        // saved together with DOWNLOADED.
                        int pos = -1;
                        if (isCurrentTrackActive()) {
                            pos = audioService.getCurrentPosition();
                        }
                        if (pos != -1) {
                            cacheService.setProgressAndStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 milliseconds. The posted runnable then
                    // shows PLAYING or PAUSED from the service, or else the cache status, and
                    // refreshes the menu items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PLAYING;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(cacheStatus);
                                    } else if (audioService.isPaused()) {
                                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                                        setStatusText(cacheStatus);
                                    } else if (cacheService != null) {
                                        cacheStatus = cacheService.getStatus(getCurrentFile());
                                        setStatusText(cacheStatus);
                                    }
                                } else if (cacheService != null) {
                                    cacheStatus = cacheService.getStatus(getCurrentFile());
                                    setStatusText(cacheStatus);
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast21236_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
                    // A non-empty error text from the service is shown in the error_message
                    // format. Otherwise the generic ERROR label is shown.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant for
                        // valueOf to accept it.
                        setStatusText(CacheItem.CacheStatus.valueOf(status));
                        updateCacheMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Receives the downloader's progress, cancel and error broadcasts. Each one applies only to
     * the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TOTAL_BYTES", 0L);
                    // When the total size is known, both values are turned into kilobytes for the
                    // bar. For example, 512 of 2048 shows a quarter, and the bar hides once
                    // progress reaches the total. With an unknown total of 0, only the byte count
                    // is shown and the bar is untouched.
                    if (total > 0) {
                        setStatusMessage(TextFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKb = TextFormatter.toKilobytes(progress);
                        int totalKb = TextFormatter.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TextFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // Cancel and error both hide the progress bar and refresh the menu items, so
                    // download can be offered again.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }

    }
}
