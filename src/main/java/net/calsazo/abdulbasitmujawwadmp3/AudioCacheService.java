/*
 * Keeps one audio cache map as the current one, loads and saves it through separate loader and
 * saver services, starts downloads for single keys, and reports each change to the app as local
 * broadcasts. Four inner receivers take results from the downloader, saver, loader and updater
 * services and update shared state: currentFile, loadingFile, savingFile, queuedFile, the pending
 * key set and the change and save timestamps. A save is needed when lastChangeTime is later than
 * lastSaveTime. Saves run when the current file changes, when the last counted download ends, on
 * request and in onDestroy. Maps are also kept in a static registry keyed by file name, so the
 * saver and later selections can find them.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and as a bound service. The AudioCacheController methods at the end pass
 * straight through to whichever map cacheMap holds at the time of the call.
 */
public class AudioCacheService extends Service
		implements AudioCacheController {

	/**
	 * Assigned in onCreate. Every broadcast helper and mapStatusCallback send through it, so none
	 * of them may run before onCreate.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set on every map status change and after each accepted load. isDirty compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when a save succeeds, to savingStartTime. Example: a change at 1000, a save
	 * starting at 1500 and another change at 1600 give lastSaveTime 1500 after SAVED, and 1600 >
	 * 1500 keeps the cache dirty.
	 */
	private long lastSaveTime;
	/** When the save in progress started; changes made after it are not counted as saved. */
	private long savingStartTime;

	/**
	 * Installed on every map the service adopts (setCurrentFile, the loader merge, onCreate).
	 * Deletions done by the map then come back as a DELETED broadcast, or as an ERROR carrying the
	 * failed path in its message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback=new AudioCacheMap.DeleteCallback(){
		@Override
		public void onFileDeleted(String key, String deletedPath, boolean success) {
			if (success) {
				broadcastDeleted(key, deletedPath);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, deletedPath));
			}
		}
	};

	/**
	 * The map all delegate methods act on. setCurrentFile and the loader merge replace it, and
	 * onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Static, so it is shared by every instance in the process. registerMap creates it on first
	 * use. It is a ConcurrentHashMap, so a null map is stored by removing the name's entry rather
	 * than putting null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The name of the file being saved, or empty when no save runs. startSaving refuses to start a
	 * second save of this same name, and saver results for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * The name of the file being loaded, or empty. loadFile skips this name, and loader CANCELLED,
	 * FILE_NOT_FOUND and ERROR results only count when they match it.
	 */
	private String loadingFile;
	/**
	 * Empty until a file is selected. saveIfChanged, startSaving and the SAVE_CACHE and LOAD_CACHE
	 * fallbacks do nothing with an empty name.
	 */
	private String currentFile="";
	/**
	 * When not empty, a file whose load waits for the running save. Any saver result for
	 * savingFile (SAVED, CANCELLED or ERROR) starts that load and clears the name.
	 */
	private String queuedFile="";

	/**
	 * Raised once by each downloadFile call that passes the pending check, and lowered by
	 * endDownload. endDownload clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Keys with a download in flight. It is set back to null once it empties, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;


	/**
	 * Matches a result only when its FILENAME equals savingFile, so results of earlier or foreign
	 * saves change no state.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action=intent.getAction();
			// Only SAVED moves lastSaveTime. All three outcomes free savingFile and start the
			// queued load.
			if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime moves only on success, to when the save started. After
                    // CANCELLED or ERROR, isDirty stays true and the next saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFile = "";

                    // Load the file that was waiting for the save to finish
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
			else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
			else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
                }
            }
		}
	}


	/**
	 * Handles two kinds of load. Normal loads of currentFile are started by loadFile. Preloads
	 * carry MERGE_AND_DELETE and are started by preloadFile, which merges another file's entries
	 * into the current map and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action=intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");

                // An empty or missing FILENAME is dropped for both kinds of load.
                if (filename!=null && filename.length()>0) {
                    boolean mergeAndDelete=intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete)
                    {
                        boolean merged=false;

                        // A preload of the current file is not merged, because it would merge the
                        // map with itself.
                        if (filename.length()>0 && !filename.equals(currentFile))
                        {
                            // The merge only happens when a map is registered under the loaded
                            // name. With none, merged stays false and no LOADED is sent.
                            AudioCacheMap map=getRegisteredMap(filename);
                            if (map!=null) {
                                // The current entries are merged into the loaded map, which then
                                // becomes cacheMap. It is registered under currentFile, not under
                                // the preloaded name.
                                if (map != null) {
                                    map.deleteCallback=deleteCallback;
                                    map.statusListener=mapStatusCallback;
                                    if (map != cacheMap && cacheMap != null) {
                                        // Merge the two maps and use the merged map
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder. The file is deleted in the background, and the
                                // delete result is not used.
                                File file = getFileStreamPath(filename);
                                String filePathToDelete = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask fileDelTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    fileDelTask.execute(filePathToDelete);
                                }

                                // Remember this file so that it is not preloaded again
                                markNotFound(AudioCacheService.this, filename);


                                // Drops the registry entry under the preloaded name. The merged
                                // map stays reachable under currentFile.
                                if (filename.length()>0 && cacheMaps!=null)
                                {
                                    // Remove this map from the registered maps
                                    cacheMaps.remove(filename);
                                }
                                merged=true;
                            }
                        }
                        if (merged)
                        {
                            // Marks the cache dirty, so the next saveIfChanged writes the merged
                            // entries to currentFile.
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Adopts the map registered under this name and merges into it the entries
                        // gathered while loading. If none is registered, setCurrentFile calls
                        // loadFile, which does nothing because loadingFile still equals this name
                        // until it is cleared below.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFile))
                        {
							queuedFile="";
						}

						// The adopted map may differ from what was saved, so it is marked dirty.
						lastChangeTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename!=null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				 String filename = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
				 boolean mergeAndDelete=intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE",false);
                 if (!mergeAndDelete && filename!=null && filename.equals(loadingFile)) {
					 broadcastError();
 					 loadingFile = "";
				 }
			}

		}
	}


	/**
	 * Receives the results of AudioCacheUpdater runs, which FileDownloaderReceiver starts for
	 * downloads meant for another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.KEY");

				if (key != null && key.length() > 0) {
					// Path of the downloaded file
					String path = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PATH");

					// The autoplay PendingIntent is sent once the updater has stored the result. A
					// cancelled PendingIntent is ignored.
					boolean autoplay = intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT");
						if (pendingAutoplayIntent != null) {
							try {
								pendingAutoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// Only a key this service tracks as pending removes its entry and ends a
					// counted download. DOWNLOADED is broadcast either way.
					if (isPending(key)) {
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						broadcastDownloaded(key, path);

						// Runs after the broadcast, so listeners hear of the file before any save
						// or stopForeground that endDownload may do.
						endDownload();
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancelled or failed updates only end the count for pending keys. No
					// broadcast is sent for them.
					if (isPending(key)) {
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						endDownload();
					}
				}
			}
			else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						endDownload();
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts. A result is handled when it belongs to the current cache
	 * file, or when its key is already known to cacheMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action=intent.getAction();

			String audioCacheFileName=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME is the currentFile that downloadFile or cancelDownload
			// recorded. If the file was switched since, this is false and only keys the new map
			// knows are handled.
			boolean isCurrentAudioCache=(audioCacheFileName!=null && audioCacheFileName.equals(currentFile));

			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (key!=null && key.length()>0 &&
						(isCurrentAudioCache || cacheMap.isKnown(key))) {
					String saveToPath = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

					// Adds the key here too, which covers downloads started elsewhere. This does
					// not raise activeDownloads, and the clamp in endDownload keeps the count from
					// going below zero.
					addPending(key);

					broadcastDownloading(key, saveToPath);
				}
			}

			// The two branches below are not exclusive. A key known to cacheMap but downloaded for
			// another cache file updates cacheMap and is also forwarded to the updater.
			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (key!=null && key.length()>0) {
					// Data was directly saved into cache
					if (isCurrentAudioCache || cacheMap.isKnown(key))
					{
						String saveToPath = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH");
						// Ready flag and DOWNLOADED status are set before any broadcast. setStatus
						// reaches mapStatusCallback, which marks the cache dirty.
						cacheMap.setReadyFlag(key, true);
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT");
							if (pendingAutoplayIntent != null) {
								try {
									pendingAutoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// Read before the key is removed below, since isPending would be false
						// afterwards.
						boolean wasPending = isCurrentAudioCache || isPending(key);

						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						broadcastDownloaded(key, saveToPath);

						if (wasPending) {
							endDownload();
						}
					}

					// The downloaded path is recorded in the other cache file by
					// AudioCacheUpdater. All original extras are copied, so AUTOPLAY and
					// AUTOPLAY_INTENT reach it, and its SAVED result comes back to
					// AudioCacheUpdaterReceiver.
					if (!isCurrentAudioCache) {
						// This data is intended to be saved in another cache. Save it using AudioCacheUpdater
						String saveToPath = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH");
						if (audioCacheFileName!=null && audioCacheFileName.length()>0 &&
								key!=null && key.length()>0 &&
								saveToPath!=null && saveToPath.length()>0)
						{
							// Start a service to modify the file pointed to by audioCacheFileName
							Intent service=new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent!=null) {
								service.putExtras(intent.getExtras());
							}
							service.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUDIO_CACHE_FILENAME",audioCacheFileName);
							service.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.KEY",key);
							service.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PATH",saveToPath);

							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
				// Returns so the later action checks are skipped. The DOWNLOADING branch above has
				// no return, but no later check matches its action.
				return;
			}

			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (key!=null && key.length()>0 &&
						(isCurrentAudioCache || cacheMap.isKnown(key))) {
					long currentProgress = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.PROGRESS_BYTES", 0);
					long totalLength = intent.getLongExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TOTAL_BYTES", 0);

					// Shows only the last path part. Example: "/data/files/cache/a1.mp3" gives
					// "a1.mp3". "C:\x\b.mp3" has no '/' and gives "b.mp3". A path with no
					// separator is shown whole.
					String filenameOnly="";
					String saveToPath = intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH");
					if (saveToPath!=null)
					{
						filenameOnly=saveToPath;
						int lastSlashPos=saveToPath.lastIndexOf('/');
						if (lastSlashPos<0)
						{
							lastSlashPos=saveToPath.lastIndexOf('\\');
						}
						if (lastSlashPos>=0)
						{
							filenameOnly=saveToPath.substring(lastSlashPos+1);
						}
					}

					// Uses the shared builder and casts the byte counts to int for setProgress.
					// Counts above Integer.MAX_VALUE wrap when cast. With both extras missing, max
					// and progress are both 0.
					Notification notification = getNotificationBuilder()
							.setContentText(filenameOnly)
							.setProgress((int) totalLength, (int) currentProgress, false)
							.build();

					// Uses the same id as the startForeground notification, so this update
					// replaces it in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (key!=null && key.length()>0 &&
						(isCurrentAudioCache || cacheMap.isKnown(key))) {
					cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

					// The key is removed and the count ended only for the current cache file or a
					// tracked key. The CANCELLED status is set for every handled key.
					if (isCurrentAudioCache || isPending(key)) {
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						endDownload();
					}
				}
				return;
			}
			if ("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI");
				if (key!=null && key.length()>0 &&
						(isCurrentAudioCache || cacheMap.isKnown(key))) {
					cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
					String errorMessage=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE");
					// An error with a message from the downloader is sent on the AudioCache ERROR
					// action with ERROR_MESSAGE and FROM_URI. Without a message, the generic error
					// is sent.
					if (errorMessage!=null && errorMessage.length()>0)
					{
						// A message from the downloader goes out on the AudioCache ERROR action in
						// the ERROR_MESSAGE extra, with the key in FROM_URI. Without a message, the
						// generic error with an empty FILE is sent.
						Intent errorIntent = new Intent();
						errorIntent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
						broadcaster.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}

					if (isCurrentAudioCache || isPending(key)) {
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads=null;
							}
						}

						endDownload();
					}
				}
			}
		}
	}


	/**
	 * Saves the current map to currentFile only when isDirty. With no current file, startSaving
	 * does nothing.
	 */
	private void saveIfChanged()
	{
		if (isDirty()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Saves without checking isDirty. startSaving still skips a name whose save is already
	 * running.
	 */
	private void queueSave(String filename)
	{
		startSaving(filename,cacheMap);
	}

    /**
     * Static entry point. With a live instance it saves directly. Otherwise it starts the service
     * with SAVE_CACHE and ONLY_IF_CHANGED, which onStartCommand turns into a save of currentFile
     * when dirty. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService audioCacheService) {
		if (context!=null)
		{
			if (audioCacheService!=null)
			{
				audioCacheService.saveIfChanged();
			}
			else {
				// Save this file
				Intent saveIntent = new Intent("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
				saveIntent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ONLY_IF_CHANGED", true);

				context.startService(saveIntent);
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is registered under that name first,
	 * where the saver can look it up.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename!=null && filename.length()>0 && map!=null &&
				!filename.equals(savingFile)) {
			Intent intent=new Intent(this, AudioCacheSaver.class);

			AudioCacheService.registerMap(filename, map);

			intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
			savingFile=filename;
			// Taken just before the saver starts. Changes made after this time stay unsaved after
			// SAVED, because lastChangeTime will be later than lastSaveTime.
			savingStartTime=System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
	}

	/**
	 * Started with startService, not as a foreground service. Its result arrives at
	 * AudioCacheLoaderReceiver, where LOADED only counts if the name is still currentFile.
	 */
	void loadFile(String filename)
	{
		if (filename!=null && filename.length()>0 &&
				!filename.equals(loadingFile)) {
			Intent intent=new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
			loadingFile=filename;

			startService(intent);

			if (filename.equals(queuedFile))
			{
				queuedFile="";
			}
		}
	}

	/**
	 * filename must not be null. With no current file, the new one is adopted with merge, so
	 * entries gathered before the first selection are kept. Otherwise the old map is registered
	 * and saved under the old name, and the new file is adopted without merge. Example: going from
	 * "a" to "b" saves "a", then uses b's registered map or starts loading "b".
	 */
	public void selectFile(String filename)
	{
		if (filename.length()>0)
        {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
				registerMap(currentFile, cacheMap);
                queueSave(currentFile);
            }
            // Also reached when cacheMap is null, in which case nothing is saved before the
            // switch.
            setCurrentFile(filename, false);
        }
	}

	/**
	 * filename must not be null. The preload result is handled by the MERGE_AND_DELETE branches of
	 * AudioCacheLoaderReceiver. Names flagged by markNotFound and the current file are skipped.
	 */
	public void preloadFile(String filename)
	{
		if (filename.length()>0 && getNotFound(filename)==false) {
			if (!filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}

	/**
	 * When set, it gets each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheController.AudioCacheListener statusListener;

	/**
	 * With no registered map, a fresh empty map becomes cacheMap at once and a load is started for
	 * it. With merge false, an existing map replaces cacheMap without merging. currentFile
	 * changes in every case, so the loader's LOADED check matches the new name.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
        // currentFile is set last, after cacheMap is settled, so a LOADED result for this name
        // always finds the new name in currentFile.
        AudioCacheMap map = getRegisteredMap(filename);
        if (map==null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = mapStatusCallback;
            AudioCacheService.registerMap(filename, cacheMap);

            loadFile(filename);
        }
        else
        {
            map.deleteCallback=deleteCallback;
            map.statusListener=mapStatusCallback;

            if (merge && cacheMap!=null && map!=cacheMap) {
                // Merge the two maps and use the merged map
                map.merge(cacheMap);
            }

			cacheMap=map;
        }

        currentFile = filename;
	}


	/**
	 * Installed on every adopted map. Each status change marks the cache dirty and broadcasts
	 * STATUS_CHANGE, with the status enum name in STATUS and the key in FILE.
	 */
	private AudioCacheController.AudioCacheListener mapStatusCallback=new AudioCacheController.AudioCacheListener(){

		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime=System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.STATUS", status.name());
			intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE", key);
			broadcaster.sendBroadcast(intent);

			if (statusListener!=null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};


	/**
	 * Static so it needs only a Context. It writes a true flag under "notfound_" plus the name in
	 * the private "AudioCacheService" preferences. apply writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename!=null && filename.length()>0) {
			SharedPreferences appPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (appPreferences!=null) {
				SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
				if (appPreferencesEditor!=null) {
					appPreferencesEditor.putBoolean("notfound_" + filename, true);
					appPreferencesEditor.apply();
				}
			}
		}
	}

	/**
	 * filename must not be null. Names never flagged, and the empty name, read as false.
	 */
	private boolean getNotFound(String filename)
	{
		boolean notFound=false;
		if (filename.length()>0) {
			SharedPreferences appPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (appPreferences != null) {
				notFound = appPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save start
	 * counts as saved.
	 */
	private boolean isDirty()
    {
        return (lastChangeTime>lastSaveTime);
    }

	/**
	 * A null or empty name changes nothing. A null map removes the name's entry.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename!=null && filename.length()>0)
		{
			if (cacheMaps==null)
			{
				cacheMaps=new ConcurrentHashMap<>();
			}
			if (cacheMaps!=null)
			{
				if (map!=null)
				{
					cacheMaps.put(filename, map);
					return;
				}
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or for a name
	 * with no entry.
	 */
	public static AudioCacheMap getRegisteredMap(String filename)
	{
		AudioCacheMap map=null;
		if (filename!=null && filename.length()>0 && cacheMaps!=null)
		{
			map=cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * Built once and reused. Text and progress set by one caller stay on it until another caller
	 * changes them, which is why downloadFile clears the content text. The "audio_cache" channel
	 * it uses is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter;

		// Must come before the receivers are registered below and before any broadcast helper
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. A low-importance channel with no
		// lights, vibration, badge or lock-screen display keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map, so this only replaces a missing map or the
		// shared AudioCacheMap.EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener=mapStatusCallback;

		// Each receiver is created and registered only when its field is null, so no receiver is
		// registered twice. onDestroy unregisters each one and sets its field back to null.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				// Register the downloader receiver
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

        if (saverReceiver == null) {
            filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                // Register the saver receiver
                broadcaster.registerReceiver(saverReceiver, filter);
				// Clears any save state so that no stale name blocks startSaving.
				savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
            }
        }
		if (updaterReceiver == null) {
			filter = new IntentFilter("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.calsazo.abdulbasitmujawwadmp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	private void addPending(String key)
	{
		if (pendingDownloads==null) {
			// Created on first use. Readers treat null as empty.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	boolean isPending(String key)
	{
		// Safe with a null key and with no set, both giving false.
		return (pendingDownloads!=null && key!=null && pendingDownloads.contains(key));
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action name. START and SET_ITEM only make sure the service is running.
		String action=intent.getAction();
		if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.START".equals(action)) {
			// Nothing to do for this action
		}
		else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.SAVE_CACHE".equals(action)) {
			// Save the cache
			String filename=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, queueSave
			// gets an empty or null name and startSaving ignores it.
			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
			{
				filename=currentFile;
			}

			boolean onlyIfChanged=intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ONLY_IF_CHANGED",false);
			// requestSave sends ONLY_IF_CHANGED. Without it, the save runs even when nothing
			// changed.
			if (!onlyIfChanged || isDirty()) {
				queueSave(filename);
			}
		}
		else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.LOAD_CACHE".equals(action)) {
			// Load the cache file
			String filename=intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME");
			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
			{
				filename=currentFile;
			}

			loadFile(filename);
		}
		else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.SET_ITEM".equals(action)) {
			// Nothing to do for this action
		}
		else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DOWNLOAD".equals(action)) {
			boolean autoplay=intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY",false);
			PendingIntent pendingAutoplayIntent=intent.getParcelableExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT");
			downloadFile(intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI"),
					intent.getBooleanExtra("net.calsazo.abdulbasitmujawwadmp3.extra.OVERWRITE",false),
          autoplay,
					pendingAutoplayIntent);
		}
		else if ("net.calsazo.abdulbasitmujawwadmp3.AudioCache.action.DELETE".equals(action)) {
			deleteCachedFile(intent.getStringExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI"));
		}

		// If the system kills the service, it is not recreated unless a new start request arrives.
		return Service.START_NOT_STICKY;
	}


	/**
	 * Ends one counted download. activeDownloads is clamped at zero in case more completions
	 * arrive than were counted. When the last tracked download ends, pending changes are saved and
	 * stopForeground(true) removes the notification.
	 */
	private void endDownload()
	{
		activeDownloads--;
		if (activeDownloads<=0)
		{
			activeDownloads=0;

			// Save any changes once all downloads have finished
			saveIfChanged();

			stopForeground(true);
		}
	}

    /**
     * Shortcut that never overwrites and sends no autoplay PendingIntent.
     */
    public final boolean downloadFile(String key, boolean autoplay)
    {
        return downloadFile(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending, or when it is cached and its file exists
     * (status READY, ALREADY_IN_CACHE broadcast), or when a download was started. Returns false
     * for an empty key, a null cacheMap or no network. The foreground notification is shown before
     * these checks, and taken down again when no download is started and none other is running.
     */
    public boolean downloadFile(String key, boolean overWrite, boolean autoplay,
							 PendingIntent autoplayIntent)
	{
        // A key already in flight returns at once, before the count and notification, so nothing
        // has to be undone here.
        if (isPending(key))
        {
			// Already being downloaded
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count is raised before going to the foreground. Each later path that starts no
		// download calls endDownload to take back this increment.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap!=null && key!=null && key.length()>0) {
			// With overWrite true, the cache check is skipped and the key is downloaded again.
			if (!overWrite && cacheMap.isCached(key)) {

				String filePath=cacheMap.getFilePath(key);
				// Check for existence
				File file=new File(filePath);
				if (file.exists())
				{
					// Mark as ready in the cache
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

					Intent intent = new Intent();
					intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
					intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH", filePath);

					broadcaster.sendBroadcast(intent);

					// No download was started, so the count and notification taken above end here.
					endDownload();
					return true;
				}
			}

			// A key with no network permission, or one that fails the checks above, falls through
			// to the endDownload below and returns false.
			if (NetworkUtils.isDownloadAllowed()) {
				cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

				// The cache folder is created before the download starts, so the downloader has a
				// folder to write to.
				File cacheFolder=new File(cacheMap.getCacheFolder());
				cacheFolder.mkdirs();
				String filePath=cacheMap.createFilePath(key);

				cacheMap.setFilePath(key, filePath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY", autoplay);
				// Records which cache file the download is for. FileDownloaderReceiver compares it
				// with currentFile when the result comes back, even if the selection changed in
				// between.
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUDIO_CACHE_FILENAME",currentFile);

          intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TIMESTAMP",System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("net.calsazo.abdulbasitmujawwadmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				// Added after the downloader is started. Its DOWNLOADING broadcast adds the same
				// key again, which a set absorbs.
				addPending(key);

				return true;
			}
		}
		// No download was started, so the count and notification taken above end here.
		endDownload();
		return false;
	}


	public void cancelDownload(String key)
	{
		// Only QUEUED or DOWNLOADING keys send a cancel. The downloader's CANCELLED broadcast then
		// sets the status and ends the counted download in FileDownloaderReceiver.
		if (cacheMap!=null && key!=null && key.length()>0) {

			CacheItem.CacheStatus itemStatus=cacheMap.getStatus(key);
			if (itemStatus== CacheItem.CacheStatus.QUEUED ||
					itemStatus== CacheItem.CacheStatus.DOWNLOADING) {

				Intent intent = new Intent("net.calsazo.abdulbasitmujawwadmp3.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(), FileDownloader.class);

				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TIMESTAMP",System.currentTimeMillis());
				intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.AUDIO_CACHE_FILENAME",currentFile);

				startService(intent);
			}
		}
	}


	/**
	 * Acts only while NetworkUtils.isDownloadAllowed() reports a network and only for cached keys.
	 * Returns true when deletion started, when the file is already gone (ready flag cleared and
	 * status READY at once), or when the stored path is empty.
	 */
	public boolean deleteCachedFile(String key)
	{
		if (cacheMap!=null && key!=null && key.length()>0) {

			if (NetworkUtils.isDownloadAllowed())
			{
				boolean cached=cacheMap.isCached(key);
				if (cached) {
					String filePath = cacheMap.getFilePath(key);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							// Runs after the background delete. Success clears the ready flag and
							// sets status READY, which marks the cache dirty through
							// mapStatusCallback.
							FileDeleteTask fileDelTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onDeleted(boolean success) {
									if (success) {
										cacheMap.setReadyFlag(key, false);
										cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

										broadcastDeleted(key, filePath);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							fileDelTask.execute(filePath);
							return true;
						}
						else
						{
							cacheMap.setReadyFlag(key, false);
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}

		return false;
	}

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it only to
     * receivers inside this app through broadcaster.
     */
    void broadcastDeleted(String key, String deletedPath)
    {
		Intent intent = new Intent();
		intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH", deletedPath);
		broadcaster.sendBroadcast(intent);
	}
    void broadcastDownloading(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tell which file or key failed.
     * broadcastErrorMessage below names the key.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDownloaded(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
        intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Uses the same ERROR action as broadcastError, with ERROR_MESSAGE and FROM_URI in place of
     * FILE.
     */
    void broadcastErrorMessage(String key, String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("net.calsazo.abdulbasitmujawwadmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("net.calsazo.abdulbasitmujawwadmp3.extra.FROM_URI", key);
		broadcaster.sendBroadcast(intent);
	}


	@Override
	public void onDestroy() {

		// Receivers are unregistered before the final save. The saver's result for that save
		// therefore reaches no receiver of this instance.
		if (downloaderReceiver !=null) {
			// Unregister downloader receiver
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver !=null) {
            // Unregister saver receiver
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
			savingFile="";
        }
        if (loaderReceiver !=null) {
            // Unregister loader receiver
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
			loadingFile="";
        }
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		// Save the cache if any changes were made to it
		saveIfChanged();


		// The map may stay in the static registry after this service is gone. Clearing its
		// listeners stops it from calling back into this instance.
		if (cacheMap!=null) {
			// Release the map's callbacks
			cacheMap.statusListener=null;
			cacheMap.deleteCallback=null;
		}
		cacheMap=null;


		super.onDestroy();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder for each bind, holding this instance.
		return new AudioCacheBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, rather than onBind, when clients bind again.
		return true;
	}

	/**
	 * The setters below do nothing once onDestroy has set cacheMap to null.
	 */
	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (cacheMap !=null)
		{
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap!=null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap!=null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * With no map, the getters return fixed defaults: status NONE, progress -1, an empty
	 * CacheItem, false for isKnown and isCached, and "" for getFilePath.
	 */
	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.getStatus(key);
		}
		else
		{
			return CacheItem.CacheStatus.NONE;
		}
	}

	@Override
	public final int getProgress(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.getProgress(key);
		}
		else
		{
			return -1;
		}
	}

	public final void setReadyFlag(String key, boolean readyFlag) {
		if (cacheMap!=null)
		{
			cacheMap.setReadyFlag(key, readyFlag);
		}
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.getCacheItem(key);
		}
		else
		{
			return CacheItem.createEmpty();
		}
	}

	public final boolean isKnown(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.isKnown(key);
		}
		else
		{
			return false;
		}
	}

	public final boolean isCached(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.isCached(key);
		}
		else
		{
			return false;
		}
	}

	public final String getFilePath(String key) {
		if (cacheMap!=null)
		{
			return cacheMap.getFilePath(key);
		}
		else
		{
			return "";
		}
	}
}
